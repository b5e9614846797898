/*
 * MyBatis mapper for MessageMonitorFilter records: lookup by id, alone or with an organization id,
 * criteria search, and single-row insert, update and delete, each write returning an affected-row
 * count.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.MessageMonitorFilterSearchCriteria;
import com.garravan.irt.common.model.MessageMonitorFilter;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface MessageMonitorFilterMapper {

    MessageMonitorFilter getById(String messageMonitorFilterId);

    /**
     * Returns null when no row matches; more than one match throws TooManyResultsException.
     */
    MessageMonitorFilter getByIdAndOrganizationId(String messageMonitorFilterId, String organizationId);

    List<MessageMonitorFilter> searchByCriteria(MessageMonitorFilterSearchCriteria messageMonitorFilterSearchCriteria);

    int insert(MessageMonitorFilter messageMonitorFilter);

    int update(MessageMonitorFilter messageMonitorFilter);

    int deleteById(String messageMonitorFilterId);
}
