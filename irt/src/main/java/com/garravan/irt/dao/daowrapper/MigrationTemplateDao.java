/*
 * Wraps the migration-template mapper for lookups, inserts, updates and deletes scoped by
 * organization id. Most operations come in two forms: one takes isBatchMode and picks the regular
 * or batch mapper, and one uses the base class's no-argument mapper choice. Nothing is chunked
 * here, and the mapper's results pass straight through.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.MigrationTemplate;
import com.garravan.irt.dao.MigrationTemplateMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class MigrationTemplateDao extends AbstractDao<MigrationTemplateMapper> {

    public MigrationTemplateDao(
        MigrationTemplateMapper mapper,
        @Qualifier("batchMigrationTemplateMapper") MigrationTemplateMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    /**
     * Uses the no-argument mapper choice; the overload below lets the caller pick batch mode.
     */
    public List<MigrationTemplate> selectMigrationTemplates(String organizationId) {
        return getMapperWithCurrentContext().selectMigrationTemplates(organizationId);
    }

    public List<MigrationTemplate> selectMigrationTemplates(String organizationId, boolean isBatchMode) {
        return getMapperWithCurrentContext(isBatchMode).selectMigrationTemplates(organizationId);
    }

    public MigrationTemplate selectByIdAndOrganizationId(String id, String organizationId) {
        return getMapperWithCurrentContext().selectByIdAndOrganizationId(id, organizationId);
    }

    /**
     * Returns nothing, so the caller gets no count of inserted rows from the mapper.
     */
    public void insert(MigrationTemplate migrationTemplate, boolean isBatchMode) {
        getMapperWithCurrentContext(isBatchMode).insert(migrationTemplate);
    }

    public void insert(MigrationTemplate migrationTemplate) {
        getMapperWithCurrentContext().insert(migrationTemplate);
    }

    public void update(MigrationTemplate migrationTemplate, boolean isBatchMode) {
        getMapperWithCurrentContext(isBatchMode).update(migrationTemplate);
    }

    public void update(MigrationTemplate migrationTemplate) {
        getMapperWithCurrentContext().update(migrationTemplate);
    }

    /**
     * Deletes only where both the id and the organization id match, since both go to the mapper.
     */
    public void deleteByIdAndOrganizationId(String id, String organizationId) {
        getMapperWithCurrentContext().deleteByIdAndOrganizationId(id, organizationId);
    }
}
