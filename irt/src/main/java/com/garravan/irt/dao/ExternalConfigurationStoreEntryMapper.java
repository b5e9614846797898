/*
 * MyBatis mapper for external configuration store entries: lookup by id alone or by id within an
 * organization, criteria search, insert, update, and single or bulk delete.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.ExternalConfigurationStoreEntrySearchCriteria;
import com.garravan.irt.common.model.ExternalConfigurationStoreEntry;

import java.util.List;

import org.apache.ibatis.annotations.Flush;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ExternalConfigurationStoreEntryMapper {

    ExternalConfigurationStoreEntry getById(String id);
    ExternalConfigurationStoreEntry getByIdAndOrganizationId(String id, String organizationId);
    List<ExternalConfigurationStoreEntry> searchByCriteria(ExternalConfigurationStoreEntrySearchCriteria criteria);
    int insert(ExternalConfigurationStoreEntry externalConfigurationStoreEntry);
    int update(ExternalConfigurationStoreEntry externalConfigurationStoreEntry);
    int deleteById(String id);
    int deleteByIds(List<String> externalConfigurationStoreEntryIds);

    /**
     * Forces queued batch statements to execute and returns their results as a raw List.
     */
    @Flush
    List flush();
}
