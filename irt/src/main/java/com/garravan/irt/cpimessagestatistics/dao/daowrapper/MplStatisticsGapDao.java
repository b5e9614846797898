/*
 * Wraps the statistics-gap mapper so its time-range read and its insert run on either the plain or
 * the batch mapper, picked per call by batchMode through getMapperWithCurrentContext from
 * AbstractDao. Both methods pass their arguments through unchanged.
 */
package com.garravan.irt.cpimessagestatistics.dao.daowrapper;

import com.garravan.irt.common.model.cpimessagestatistics.MplStatisticsGap;
import com.garravan.irt.cpimessagestatistics.dao.MplStatisticsGapMapper;
import com.garravan.irt.dao.config.DaoComponent;
import com.garravan.irt.dao.daowrapper.AbstractDao;

import java.time.LocalDateTime;
import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class MplStatisticsGapDao extends AbstractDao<MplStatisticsGapMapper> {

    /**
     * The unqualified mapper and the one qualified as batchMplStatisticsGapMapper are both handed,
     * with the session factory, to AbstractDao.
     */
    public MplStatisticsGapDao(
        MplStatisticsGapMapper mapper,
        @Qualifier("batchMplStatisticsGapMapper") MplStatisticsGapMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<MplStatisticsGap> retrieveMplStatisticsGapBetweenSpecificTimeRangeAndByAgentId(LocalDateTime fromDate, LocalDateTime toDate, String agentId, boolean batchMode) {
        // fromDate and toDate go to the mapper's dateFrom and dateTo in that order.
        return getMapperWithCurrentContext(batchMode).retrieveMplStatisticsGapBetweenSpecificTimeRangeAndByAgentId(fromDate, toDate, agentId);
    }

    public int insert(MplStatisticsGap mplStatisticsGap, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(mplStatisticsGap);
    }

}
