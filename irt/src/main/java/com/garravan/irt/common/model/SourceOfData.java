/*
 * Serializable record of where test case data came from: dates, integration object, deployed
 * version, archive path, source type and a formatted description. Lombok generates accessors,
 * equality, a builder and both constructors.
 */
package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.TestCaseSourceDataType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.Date;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SourceOfData implements Serializable {
    private Date creationDate;
    private String integrationObjectName;
    private String deployedVersion;
    private Date lastChangeDate;
    private String archivePath;
    private TestCaseSourceDataType testCaseSourceDataType;
    private String sourceOfDataFormattedDescription;
    private boolean hasManuallyAppendedMessages;
}
