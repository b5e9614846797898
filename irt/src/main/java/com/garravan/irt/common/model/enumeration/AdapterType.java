/*
 * Enumerates adapter kinds, each carrying a title that can differ in case or spelling from the
 * constant name, as IDOC has the title IDoc. One factory maps an exact title back to its constant
 * and falls back to UNDEFINED with a logged warning; another collects every constant whose name,
 * not title, contains a given fragment in any case.
 */
package com.garravan.irt.common.model.enumeration;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum AdapterType {
    AS2("AS2"),
    BC("BC"),
    CIDX("CIDX"),
    EDI_SEPARATOR("EDISeparator"),
    FILE("File"),
    HTTP("HTTP"),
    HTTP_AAE("HTTP_AAE"),
    IDOC("IDoc"),
    IDOC_AAE("IDoc_AAE"),
    JDBC("JDBC"),
    JMS("JMS"),
    MAIL("Mail"),
    MARKETPLACE("Marketplace"),
    OFTP("OFTP"),
    REST("REST"),
    RFC("RFC"),
    RNIF("RNIF"),
    RNIF11("RNIF11"),
    SFTP("SFTP"),
    SOAP("SOAP"),
    WS("WS"),
    WS_AAE("WS_AAE"),
    X400("X400"),
    XI("XI"),
    UNDEFINED("UNDEFINED"),
    ANY("ANY");

    private static final Logger log = LoggerFactory.getLogger(AdapterType.class);

    private String title;

    AdapterType(String title) {
        this.title = title;
    }

    /**
     * Matching is exact and case-sensitive on the title, so "idoc" or a null name yields
     * UNDEFINED; values are scanned in declaration order and the first match is returned.
     */
    public static AdapterType createFromAdapterMetadataName(String adapterMetadataName) {
        for (AdapterType adapterType : AdapterType.values()) {
            if (adapterType.title.equals(adapterMetadataName)) {
                return adapterType;
            }
        }
        log.warn(String.format("Unexpected adapter metadata name was found during AdapterType object creation: %s", adapterMetadataName));
        return AdapterType.UNDEFINED;
    }

    public static List<AdapterType> convertFromPartOfAdapterType(String partOfAdapterType) {
        // Blank or null input returns null rather than an empty list, so callers must check for
        // both.
        if (StringUtils.isBlank(partOfAdapterType)) {
            return null;
        }
        List<AdapterType> enumElements = new ArrayList<>();
        for (AdapterType adapterType : AdapterType.values()) {
            // Matches on the constant name, so "idoc" finds IDOC and IDOC_AAE, but the title
            // "EDISeparator" finds nothing because the name EDI_SEPARATOR holds an underscore.
            if (StringUtils.containsIgnoreCase(adapterType.name(), partOfAdapterType)) {
                enumElements.add(adapterType);
            }
        }
        return enumElements;
    }

    public String getTitle() {
        return title;
    }
}
