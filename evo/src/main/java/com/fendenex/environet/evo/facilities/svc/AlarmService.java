/*
 * Passes alarm queries to NiagaraAlarmDao and returns its result unchanged; the service holds no
 * state beyond the injected DAO.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.environet.evo.facilities.data.NiagaraAlarmDao;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmDto;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import org.springframework.stereotype.Service;

/**
 * The alarms of the Niagara station.
 */
@Service
public class AlarmService {

    private final NiagaraAlarmDao niagaraAlarmDao;

    public AlarmService(NiagaraAlarmDao niagaraAlarmDao) {
        this.niagaraAlarmDao = niagaraAlarmDao;
    }

    /**
     * Nothing is checked or mapped here, so a null query reaches the DAO as it is.
     */
    public QueryResult<AlarmDto> getAlarms(Query query) {
        return niagaraAlarmDao.getAlarms(query);
    }
}
