/*
 * MyBatis mapper for MigrationTemplate rows keyed by organization id. Its writes return void, so
 * callers get no affected-row count to check.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.MigrationTemplate;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface MigrationTemplateMapper {

    List<MigrationTemplate> selectMigrationTemplates(String organizationId);

    /**
     * Returns null when no row matches both arguments.
     */
    MigrationTemplate selectByIdAndOrganizationId(String id, String organizationId);

    void insert(MigrationTemplate migrationTemplate);

    void update(MigrationTemplate migrationTemplate);

    void deleteByIdAndOrganizationId(String id, String organizationId);
}
