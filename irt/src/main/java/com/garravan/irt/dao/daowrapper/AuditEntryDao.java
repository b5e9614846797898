/*
 * Routes audit entry searches and inserts to an AuditEntryMapper, including the link rows that tie
 * an entity to an audit entry. Each call gets its mapper from the inherited
 * getMapperWithCurrentContext. Methods that take a batchMode flag pass it on to that lookup. The
 * constructor hands AbstractDao both the default mapper and the bean qualified as
 * batchAuditEntryMapper.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.AuditEntrySearchCriteria;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.audit.EntityToAuditEntryLink;
import com.garravan.irt.dao.AuditEntryMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class AuditEntryDao extends AbstractDao<AuditEntryMapper> {

    public AuditEntryDao(
        AuditEntryMapper mapper,
        @Qualifier(value = "batchAuditEntryMapper") AuditEntryMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<AuditEntry> searchByCriterias(List<AuditEntrySearchCriteria> criterias, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriterias(criterias);
    }

    /**
     * This overload takes no batch flag, so it uses the no-argument mapper lookup. Use the
     * overload below when the call must follow the caller's batchMode choice.
     */
    public int insert(AuditEntry auditEntry) {
        return getMapperWithCurrentContext().insert(auditEntry);
    }

    public int insert(AuditEntry auditEntry, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(auditEntry);
    }

    public int insertEntityToAuditEntryLink(EntityToAuditEntryLink entityToAuditEntryLink, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insertEntityToAuditEntryLink(entityToAuditEntryLink);
    }
}
