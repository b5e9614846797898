// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.tpm.entity;

import com.garravan.integration.tpm.enumtypes.TpmObjectType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Header data of one Cloud TPM object (trading partner, agreement, MIG ...), with the raw JSON it
 * was read from and the objects it refers to.
 */
@Data
@NoArgsConstructor
public class TpmObjectMetadata {

    private TpmObjectType tpmObjectType;
    private String objectId;
    private String displayedName;
    private String version;
    private String versionId;
    private String status;
    private AdministrativeData administrativeData = new AdministrativeData();
    private List<TpmObjectReference> tpmObjectReferences = new ArrayList<>();
    private String jsonPayload;

    @Data
    @NoArgsConstructor
    public static class AdministrativeData {
        private String createdBy;
        private Date createdAt;
        private String modifiedBy;
        private Date modifiedAt;
    }
}
