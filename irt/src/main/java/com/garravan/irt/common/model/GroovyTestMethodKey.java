package com.garravan.irt.common.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Identifies a tested method of a Groovy script: the script name and the method name.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GroovyTestMethodKey {

    private String scriptName;

    private String methodName;
}
