/*
 * Reads, updates and deletes alarms held by a Niagara server by building REST requests with
 * NiagaraRequestBuilder and sending them through the injected NiagaraClient. A single alarm is
 * addressed by /alarms/ plus its id, while batch calls go to /alarms with a Query that selects the
 * alarms. Alarms that come back have their links passed to addNiagaraServerToExternalLinks before
 * they are returned. Batch updates and deletes return a BatchResultDto instead.
 */
package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmDto;
import com.fendenex.environet.evo.jaxrs.DataSourceException;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import javax.xml.bind.JAXBException;

import org.springframework.stereotype.Repository;

@Repository
public class NiagaraAlarmDao {
	private final NiagaraClient niagaraClient;

	public AlarmDto getAlarm(String catId) {
		// The id is appended to the path exactly as given.
		NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get("/alarms/" + catId).build();
		AlarmDto alarmDto = niagaraClient.sendRequest(niagaraRequestDto, AlarmDto.class);

		if (alarmDto != null) {
			niagaraClient.addNiagaraServerToExternalLinks(alarmDto.getLinks());
		}

		return alarmDto;
	}

	public QueryResult<AlarmDto> getAlarms(Query query) {
		NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get("/alarms").withQuery(query).build();
		// AlarmDto.class is passed alongside QueryResult.class to give the element type of the
		// generic result.
		QueryResult<AlarmDto> queryResult = niagaraClient.sendRequest(niagaraRequestDto, QueryResult.class, AlarmDto.class);

		if (queryResult != null) {
			// Every alarm in the result has its links handled the same way as in getAlarm.
			for (AlarmDto alarmDto : queryResult.getResults()) {
				niagaraClient.addNiagaraServerToExternalLinks(alarmDto.getLinks());
			}
		}

		return queryResult;
	}

	public AlarmDto updateAlarm(AlarmDto alarmDto, String catId) {
		NiagaraRequestDto niagaraRequestDto;

		try {
			niagaraRequestDto = NiagaraRequestBuilder.put("/alarms/" + catId).entity(alarmDto).build();
		} catch (JAXBException jaxbe) {
			// Marshaling failures of the alarm body are rethrown as DataSourceException, so the
			// checked JAXBException does not reach callers.
			throw new DataSourceException("Error marshaling Alarm", jaxbe);
		}

		AlarmDto updatedAlarmDto = niagaraClient.sendRequest(niagaraRequestDto, AlarmDto.class);

		if (updatedAlarmDto != null) {
			niagaraClient.addNiagaraServerToExternalLinks(updatedAlarmDto.getLinks());
		}

		return updatedAlarmDto;
	}

	public BatchResultDto updateAlarms(Query query, AlarmDto alarmDto) {
		NiagaraRequestDto niagaraRequestDto;

		try {
			// The query selects which alarms receive the fields carried by alarmDto.
			niagaraRequestDto = NiagaraRequestBuilder.put("/alarms").withQuery(query).entity(alarmDto).build();
		} catch (JAXBException jaxbe) {
			throw new DataSourceException("Error marshaling Alarm", jaxbe);
		}

		return niagaraClient.sendRequest(niagaraRequestDto, BatchResultDto.class);
	}

	public void deleteAlarm(String catId) {
		NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.delete("/alarms/" + catId).build();
		// Passes null as the response type and ignores whatever sendRequest returns.
		niagaraClient.sendRequest(niagaraRequestDto, null);
	}

	public BatchResultDto deleteAlarms(Query query) {
		// The query selects which alarms are deleted, and the server's outcome comes back as a
		// BatchResultDto.
		NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.delete("/alarms").withQuery(query).build();

		return niagaraClient.sendRequest(niagaraRequestDto, BatchResultDto.class);
	}

	public NiagaraAlarmDao(NiagaraClient niagaraClient) {
		this.niagaraClient = niagaraClient;
	}
}
