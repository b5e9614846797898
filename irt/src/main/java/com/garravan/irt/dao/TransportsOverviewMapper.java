package com.garravan.irt.dao;

import com.garravan.irt.common.model.devops.transportsoverview.TransportWithTicketAndLandscapeInformation;

import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Mapper;

/**
 * Mapper for data retrieval to build transports overview
 */
@Mapper
public interface TransportsOverviewMapper {

    /**
     * Selects transports with ticket and landscape information from database
     *
     * @param transportIds - reflects ids of Transport to be selected
     * @return list of TransportWithTicketAndLandscapeInformation instances
     */
    List<TransportWithTicketAndLandscapeInformation> getTransportsWithTicketAndLandscapeInformationByTransportIds(Set<String> transportIds);

}
