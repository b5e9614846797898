/*
 * Pairs an input and an output MessageTestData, with Lombok generating both constructors,
 * accessors and toString.
 */
package com.garravan.irt.common.dto.testgroovygeneration;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class GroovyTestData {

    private MessageTestData input;
    private MessageTestData output;


}
