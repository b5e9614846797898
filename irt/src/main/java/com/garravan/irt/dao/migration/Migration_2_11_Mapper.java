/*
 * MyBatis mapper that reads an organization's transport/ticket id pairs and message monitor filter
 * id/status pairs, and writes a transport's technical transport id from the Transport it is given.
 */
package com.garravan.irt.dao.migration;

import com.garravan.irt.common.model.projection.PairOfStringAndMessageMonitorFilterStatus;
import com.garravan.irt.common.model.projection.PairOfStrings;
import com.garravan.irt.common.model.transport.Transport;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface Migration_2_11_Mapper {

    List<PairOfStrings> getAllTransportIdAndTicketIdPairsByOrganizationId(String organizationId);

    int updateTechnicalTransportId(Transport transport);

    List<PairOfStringAndMessageMonitorFilterStatus> getAllMessageMonitorFilterIdAndMessageMonitorFilterStatusPairsByOrganizationId(String organizationId);
}
