/*
 * Lists every column a configuration-parameter report row can hold, each with the header text
 * written for it. Which columns appear, and in what order, is chosen per registry type by the
 * column lists in CsvRow.
 */
package com.garravan.irt.devops.transport.transportconfiguration.configparamsreport.csv;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum CsvColumn {

    OBJECT_TYPE("Object type"),
    SOURCE_OBJECT_NAME("Source object name"),
    TARGET_OBJECT_NAME("Target object name"),
    PARAMETER_TYPE("Parameter type"),
    PARAMETER_NAME("Parameter name"),
    NON_TRANSPORTABLE("Non transportable"),
    CREDENTIALS_PARAMETER("Credentials parameter"),
    INHERIT_FROM_SOURCE("Inherit from source"),
    INHERIT_FROM_TARGET("Inherit from target"),
    SECURITY_CONTENT_REFERENCE("Security content reference"),
    SOURCE_VALUE("Source value"),
    OLD_TARGET_VALUE("Old target value"),
    NEW_TARGET_VALUE("New target value");

    private final String columnHeader;

}
