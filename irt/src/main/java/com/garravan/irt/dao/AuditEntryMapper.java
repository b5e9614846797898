/*
 * MyBatis mapper that writes audit entries and the links from entities to them. It searches with
 * several criteria in one call and purges entries per organization by maximum event date and event
 * level.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.AuditEntrySearchCriteria;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.audit.EntityToAuditEntryLink;
import com.garravan.irt.common.model.enumeration.EventLevel;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Flush;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.executor.BatchResult;

@Mapper
public interface AuditEntryMapper {

    int insert(AuditEntry auditEntry);
    int insertEntityToAuditEntryLink(EntityToAuditEntryLink entityToAuditEntryLink);
    List<AuditEntry> searchByCriterias(List<AuditEntrySearchCriteria> criterias);
    int deleteByDateAndEventLevel(
            Date maxDateOfEvent,
            EventLevel eventLevel,
            String organizationId
    );

    /**
     * Executes statements a batch executor has queued and returns one BatchResult per statement
     * with its update counts.
     */
    @Flush
    List<BatchResult> flush();
}
