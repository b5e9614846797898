package com.garravan.irt.common.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A step of an iFlow (its id) that runs an XSLT mapping, with the mapping's name.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class XsltMappingCallActivity {

    private String id;

    private String name;
}
