/*
 * Flattens a ProTransport and its transport information into plain fields. Identifiers, direction
 * and type become strings, and administrative dates and users are copied from the admin info. The
 * transported objects become a map from external object id to the string form of their XI key. The
 * no-argument constructor leaves every field unset except that key map, which starts empty.
 */
package com.garravan.irt.devops.transport.dto;

import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.pro.ejbclient.dto.ProTransport;
import com.sap.aii.ib.bom.gen.XiReference;
import com.sap.aii.ib.core.transport.api.transportInfo.TpInformation;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Getter
@Setter
@ToString
@NoArgsConstructor
public class FileTransportPayloadDto {

    private String id;
    private String transportRequestId;
    private String transportDirection;
    private String transportType;
    private RegistryType registryType;
    private List<String> trackedObjectVersionIds;
    private String warnings;
    private String errors;
    private boolean needToDoSynchronization;

    private Date importDate;
    private Date exportDate;
    private Date creationDate;
    private String importUser;
    private String exportUser;
    private String creationUser;
    private boolean anonymized;
    private String transportListName;

    /**
     * Initialized here so both constructors start with an empty map; the ProTransport constructor
     * fills it, and the no-argument one leaves it empty rather than null.
     */
    private Map<String, String> externalObjectIdIdToXiKeyValue = new HashMap<>();

    /**
     * Nested results are dereferenced without checks, so a missing transport information, admin
     * info or content info, or a null id, direction or type, throws NullPointerException.
     */
    public FileTransportPayloadDto(ProTransport proTransport) {

        TpInformation tpInformation = proTransport.getTransportInformation();
        this.id = tpInformation.getTransportId().toString();
        this.transportRequestId = tpInformation.getTpRequestId();
        this.transportDirection = tpInformation.getTransportDirection().toString();
        this.transportType = tpInformation.getTransportType().toString();

        this.registryType = proTransport.getRegistryType();
        this.trackedObjectVersionIds = proTransport.getTrackedObjectVersionIds();
        this.warnings = proTransport.getWarnings();
        this.errors = proTransport.getErrors();
        this.needToDoSynchronization = proTransport.isNeedToDoSynchronization();

        this.importDate = tpInformation.getAdminInfo().getImportDate();
        this.exportDate = tpInformation.getAdminInfo().getExportDate();
        this.creationDate = tpInformation.getAdminInfo().getCreationDate();
        this.importUser = tpInformation.getAdminInfo().getImportUser();
        this.exportUser = tpInformation.getAdminInfo().getExportUser();
        this.creationUser = tpInformation.getAdminInfo().getCreationUser();
        this.anonymized = tpInformation.getAdminInfo().getAnonymized();

        this.transportListName = tpInformation.getTpContentInfo().getVersionsetCaption();

        // Each value is reduced to getKey().toString(): external id E1 mapped to an XiReference
        // whose key prints as K1 yields the entry E1 to K1. A null reference or key throws.
        Map<String, XiReference> externalObjectIdToTransportedObject = proTransport.buildExternalObjectIdToTransportedObjectMap();
        for (Map.Entry<String, XiReference> entry : externalObjectIdToTransportedObject.entrySet()) {
            this.externalObjectIdIdToXiKeyValue.put(entry.getKey(), entry.getValue().getKey().toString());
        }
    }

}
