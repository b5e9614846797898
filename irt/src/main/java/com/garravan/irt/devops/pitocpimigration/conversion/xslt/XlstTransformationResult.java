/*
 * Holds what an XSLT run yields: an optional name and external call type, string maps of extension
 * elements and external properties, and log messages grouped by log type.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.xslt;

import com.garravan.irt.devops.pitocpimigration.conversion.handler.dto.ExternalCallType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Getter
@Setter
@ToString
public class XlstTransformationResult {

    private String name;
    private ExternalCallType externalCallType;
    private Map<String, String> extensionElements = new LinkedHashMap<>();
    private Map<String, String> externalProperties = new LinkedHashMap<>();
    /**
     * Each log type maps to its messages in arrival order, and linked maps keep keys in
     * first-insertion order.
     */
    private Map<MigrationLogType, List<String>> migrationLogTypeToMessagesMap = new LinkedHashMap<>();
}
