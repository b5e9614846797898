/*
 * Models one ticket-to-transport node in the overview, holding its IDs, status, dates, landscape
 * name and path. Each node links to further nodes through its successor list, so nodes form a
 * tree. Lombok generates the accessors, builder and constructors. The import date is filled from
 * the transport's serialized additional data, not from a Date.
 */
package com.garravan.irt.devops.transportsoverview.dto;

import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.devops.transportsoverview.domain.TicketToTransportId;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import net.minidev.json.annotate.JsonIgnore;

@Getter
@Setter
@ToString
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class TicketToTransportNode {

    private TicketToTransportId ticketToTransportId;
    private String technicalTicketId;
    private String technicalTransportId;
    private String status;
    private Date creationDate;
    private String landscapeName;
    private Date importedDate;
    private String fullPath;

    /**
     * This list may be null when a node is built without it.
     */
    private List<TicketToTransportNode> nextTicketAndVerticalSuccessorNodes;

    // Takes the import end date from the transport's serialized additional data, if present
    @JsonIgnore
    public void setImportedDate(String additionalDataInput) {
        Transport.AdditionalData additionalData = Transport.deserializeAdditionalData(additionalDataInput);
        // importedDate is left unchanged when the data deserializes to null or has no import
        // process info, so an earlier value is kept.
        if (Optional.ofNullable(additionalData).isPresent() && Optional.ofNullable(additionalData.getImportProcessInfo()).isPresent()) {
            this.importedDate = additionalData.getImportProcessInfo().getEndDate();
        }
    }
}
