/*
 * Holds a chart background's class name and its outer and inner radii as strings. Lombok `@Data`
 * generates the accessors, equals, hashCode and toString.
 */
package com.fendenex.environet.evo.charts.dto;

import lombok.Data;

@Data
public class BackgroundDto {
    String className;
    String outerRadius;
    String innerRadius;

    public BackgroundDto(String className, String outerRadius, String innerRadius) {
        this.className = className;
        this.outerRadius = outerRadius;
        this.innerRadius = innerRadius;
    }
}
