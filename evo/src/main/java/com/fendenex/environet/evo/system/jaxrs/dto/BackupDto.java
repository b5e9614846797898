/*
 * Backup record with its creation time, file path, size and version; Lombok generates the
 * accessors.
 */
package com.fendenex.environet.evo.system.jaxrs.dto;

import lombok.Data;

@Data
public class BackupDto {

    private java.util.Date created;
    private java.lang.String filePath;
    private long fileSize;
    private java.lang.String version;
}
