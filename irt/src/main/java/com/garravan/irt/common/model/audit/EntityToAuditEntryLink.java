/*
 * Links an audited entity to an audit entry, keeping the entity's type and title alongside the two
 * ids.
 */
package com.garravan.irt.common.model.audit;

import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.enumeration.EntityType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Only entityId and auditEntryId count for equals and hashCode, so two links between the same pair
 * are duplicates in a set.
 */
@Data
@EqualsAndHashCode(callSuper = false, onlyExplicitlyIncluded = true)
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class EntityToAuditEntryLink extends AbstractEntity {

    @EqualsAndHashCode.Include
    private String entityId;

    @EqualsAndHashCode.Include
    private String auditEntryId;

    private EntityType entityType;

    private String entityTitle;

}
