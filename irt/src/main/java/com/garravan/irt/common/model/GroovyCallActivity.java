/*
 * Plain mutable holder pairing an id with a script name and a method name, using Lombok-generated
 * accessors and constructors.
 */
package com.garravan.irt.common.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class GroovyCallActivity {

    private String id;

    private String scriptName;

    private String methodName;

}
