/*
 * Holds the party, component, interface name and interface namespace of one mapping entry, and
 * rebuilds the pipe-joined text form of the entry from those fields.
 */
package com.garravan.irt.common.facade.scenariomapping;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@ToString
public class ParsedScenarioMappingDto {

    private String party;
    private String component;
    private String interfaceName;
    private String interfaceNamespace;

    public String toStringRepresentation() {
        String result = String.format(
                "%s|%s|%s|%s",
                StringUtils.defaultIfBlank(party, ""),
                component,
                StringUtils.defaultIfBlank(interfaceName, ""),
                StringUtils.defaultIfBlank(interfaceNamespace, "")
        );
        // When both interface fields are blank, the trailing "||" is removed. For example, a blank
        // party with component "ERP" formats to "|ERP||" and is returned as "|ERP".
        return StringUtils.removeEnd(result, "||");
    }
}
