/*
 * Loads transports together with their ticket and landscape information for a set of transport ids
 * through a MyBatis mapper, passing the batchMode flag to the inherited mapper lookup.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.devops.transportsoverview.TransportWithTicketAndLandscapeInformation;
import com.garravan.irt.dao.TransportsOverviewMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;
import java.util.Set;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class TransportsOverviewDao extends AbstractDao<TransportsOverviewMapper> {

    public TransportsOverviewDao(TransportsOverviewMapper mapper, @Qualifier("batchTransportsOverviewMapper") TransportsOverviewMapper batchMapper, SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<TransportWithTicketAndLandscapeInformation> getTransportsWithTicketAndLandscapeInformationByTransportIds(Set<String> transportIds, boolean batchMode) {
        // The whole id set goes to the mapper in one call, without the splitting into parts that
        // TransportDao applies to long id lists.
        return getMapperWithCurrentContext(batchMode).getTransportsWithTicketAndLandscapeInformationByTransportIds(transportIds);
    }
}
