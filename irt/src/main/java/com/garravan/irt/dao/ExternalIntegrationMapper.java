/*
 * MyBatis mapper for external integrations with id lookups, optionally scoped to an organization,
 * criteria search, insert, update and single delete.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.ExternalIntegrationSearchCriteria;
import com.garravan.irt.common.model.ExternalIntegration;

import java.util.List;

import org.apache.ibatis.annotations.Flush;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ExternalIntegrationMapper {

    ExternalIntegration getById(String id);
    ExternalIntegration getByIdAndOrganizationId(String id, String organizationId);
    List<ExternalIntegration> searchByCriteria(ExternalIntegrationSearchCriteria criteria);
    int insert(ExternalIntegration externalIntegration);
    int update(ExternalIntegration externalIntegration);
    int deleteById(String id);

    /**
     * Flushes batched inserts, updates and deletes and returns the raw batch results.
     */
    @Flush
    List flush();
}
