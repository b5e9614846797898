/*
 * Entity record holding transport and ticket identifiers, a status, a landscape name, a creation
 * date and free-form additional data, with Lombok-generated accessors, builder and constructors.
 */
package com.garravan.irt.common.model.devops.transportsoverview;

import com.garravan.irt.common.model.AbstractEntity;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.Date;

/**
 * Equality and hash code also cover the fields inherited from AbstractEntity, because callSuper is
 * true.
 */
@Getter
@Setter
@Builder
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
public class TransportWithTicketAndLandscapeInformation extends AbstractEntity {

    private String technicalTransportId;

    private String technicalTicketId;

    private String status;

    private String landscapeName;

    private Date creationDate;

    private String additionalData;

}
