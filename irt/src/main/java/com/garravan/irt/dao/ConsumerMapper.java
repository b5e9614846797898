/*
 * MyBatis mapper for consumers: lookups by id, criteria search, insert, update, and single or bulk
 * delete.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.ConsumerSearchCriteria;
import com.garravan.irt.common.model.projection.PairOfStringAndInteger;
import com.garravan.irt.common.model.supporttool.Consumer;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ConsumerMapper {

    Consumer getById(String id);
    Consumer getByIdAndOrganizationId(String id, String organizationId);
    /**
     * Returns consumer counts for the given agents as pairs of a string and an integer rather than
     * as a map.
     */
    List<PairOfStringAndInteger> getCountOfConsumersByAgentIds(List<String> agentIds);
    List<Consumer> searchByCriteria(ConsumerSearchCriteria criteria);
    int insert(Consumer consumer);
    int update(Consumer consumer);
    int deleteById(String id);
    int deleteByIds(List<String> consumerIds);
}
