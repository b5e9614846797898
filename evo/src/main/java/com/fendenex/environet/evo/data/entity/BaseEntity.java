/*
 * Mapped superclass that adds audit fields and an optimistic-lock version to the id from
 * BaseIdentifierEntity.
 */
package com.fendenex.environet.evo.data.entity;

import javax.persistence.MappedSuperclass;
import javax.persistence.Version;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Setter;

@Data
@EqualsAndHashCode(callSuper = true)
@MappedSuperclass
public abstract class BaseEntity extends BaseIdentifierEntity {

    private long createdDateTime;
    private long updatedDateTime;
    private String createdBy;
    private String lastUpdatedBy;

    /**
     * Hibernate bumps this on each update and rejects stale writes, and it has no setter.
     */
    @Version
    @Setter(AccessLevel.NONE)
    private int version;
}
