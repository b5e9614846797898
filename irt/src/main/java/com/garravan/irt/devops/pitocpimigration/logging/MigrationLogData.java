/*
 * Collects migration log entries in one list created with the object; MigrationLogger appends
 * through the getter.
 */
package com.garravan.irt.devops.pitocpimigration.logging;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@Getter
@ToString
@Slf4j
public class MigrationLogData {

    private final List<MigrationLogDataEntry> migrationLogDataEntryList = new ArrayList<>();
}
