/*
 * Reads and writes alarm classes on the station server through NiagaraClient: each method builds a
 * request with NiagaraRequestBuilder, and the client sends it and reads the answer. Every method
 * that acts on a single class builds its path with path, which percent-encodes the id.
 */
package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmClassDto;
import com.fendenex.environet.evo.jaxrs.DataSourceException;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.xml.bind.JAXBException;

import org.springframework.stereotype.Repository;

/**
 * Alarm classes on the Niagara server.
 */
@Repository
public class NiagaraAlarmClassDao {

    private final NiagaraClient niagaraClient;

    public NiagaraAlarmClassDao(NiagaraClient niagaraClient) {
        this.niagaraClient = niagaraClient;
    }

    public QueryResult<AlarmClassDto> getAlarmClasses(Query query) {
        // Gives an empty result rather than null when the server sends no body.
        return niagaraClient.sendRequest(NiagaraRequestBuilder.get("/alarm-classes").withQuery(query).build(),
                QueryResult.class, AlarmClassDto.class);
    }

    public AlarmClassDto getAlarmClass(String alarmClassId) {
        // Null when the server answers 404, because the client maps a GET 404 to null.
        return niagaraClient.sendRequest(NiagaraRequestBuilder.get(path(alarmClassId)).build(), AlarmClassDto.class);
    }

    public AlarmClassDto createAlarmClass(AlarmClassDto alarmClassDto) {
        try {
            // Building the request body can throw JAXBException, which is rethrown unchecked as a
            // DataSourceException.
            return niagaraClient.sendRequest(NiagaraRequestBuilder.post("/alarm-classes").entity(alarmClassDto).build(), AlarmClassDto.class);
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling alarm class", e);
        }
    }

    public AlarmClassDto updateAlarmClass(AlarmClassDto alarmClassDto, String alarmClassId) {
        try {
            return niagaraClient.sendRequest(NiagaraRequestBuilder.put(path(alarmClassId)).entity(alarmClassDto).build(),
                    AlarmClassDto.class);
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling alarm class", e);
        }
    }

    public void deleteAlarmClass(String alarmClassId) {
        // A null response type makes the client skip reading the answer; a 404 still throws, since
        // the client maps 404 to null only for GET.
        niagaraClient.sendRequest(NiagaraRequestBuilder.delete(path(alarmClassId)).build(), null);
    }

    /** The path of the alarm class; ids may hold spaces, as "Info Alarm Class" does. */
    private static String path(String alarmClassId) {
        // URLEncoder encodes for forms and turns a space into '+', which a path would keep as a
        // literal '+'; the replace gives "Info%20Alarm%20Class". A '+' in the id was already
        // encoded as %2B, so the replace cannot touch it.
        return "/alarm-classes/" + URLEncoder.encode(alarmClassId, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
