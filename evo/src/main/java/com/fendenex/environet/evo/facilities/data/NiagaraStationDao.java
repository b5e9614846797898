/*
 * Talks to the station on the Niagara server. Each public method builds one request with
 * NiagaraRequestBuilder and sends it through the shared NiagaraClient. Reads (station, station
 * file, alarm classes) name the DTO class to unmarshal. Writes (update, action, e-mail) carry a
 * DTO as the request entity and pass null for the response type. A JAXBException from a write is
 * rethrown as DataSourceException with the cause kept. The class holds no state of its own beyond
 * the client.
 */
package com.fendenex.environet.evo.facilities.data;

import com.fendenex.common.jaxrs.dto.NiagaraSendEmailDto;
import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmClassDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationFileDto;
import com.fendenex.environet.evo.jaxrs.DataSourceException;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBException;

import org.springframework.stereotype.Repository;

/**
 * The station itself on the Niagara server: its state, actions, files, mail and alarm classes.
 */
@Repository
public class NiagaraStationDao {

    /**
     * Injected through the constructor; every request this class makes goes through it.
     */
    private final NiagaraClient niagaraClient;

    public NiagaraStationDao(NiagaraClient niagaraClient) {
        this.niagaraClient = niagaraClient;
    }

    public StationDto getStation() {
        return niagaraClient.sendRequest(NiagaraRequestBuilder.get("/station").build(), StationDto.class);
    }

    public void updateStation(StationDto stationDto) {
        try {
            // Null as the response type means no reply object is returned; the call is made only
            // for its effect.
            niagaraClient.sendRequest(NiagaraRequestBuilder.put("/station").entity(stationDto).build(), null);
        } catch (JAXBException e) {
            // DataSourceException needs no throws clause here, so it is unchecked, and the
            // JAXBException travels as its cause.
            throw new DataSourceException("Error marshaling Station", e);
        }
    }

    /** Asks the station to perform the action the DTO names. */
    public void performAction(StationDto stationDto) {
        try {
            niagaraClient.sendRequest(NiagaraRequestBuilder.post("/station/action").entity(stationDto).build(), null);
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling Station", e);
        }
    }

    /** Where the station keeps the file of the directory. */
    public StationFileDto getStationFile(String stationDirectory, String fileName) {
        // The server reads the values under the keys directory and fileName. HashMap accepts null
        // values, so a null directory or name is not rejected here.
        Map<String, String> params = new HashMap<>();
        params.put("directory", stationDirectory);
        params.put("fileName", fileName);
        return niagaraClient.sendRequest(NiagaraRequestBuilder.get("/station/file").withParams(params).build(), StationFileDto.class);
    }

    public void sendEmail(NiagaraSendEmailDto emailDetails) {
        try {
            niagaraClient.sendRequest(NiagaraRequestBuilder.post("/station/email").entity(emailDetails).build(), null);
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling e-mail", e);
        }
    }

    public QueryResult<AlarmClassDto> getAlarmClasses(Query query) {
        // The element type is passed separately because QueryResult.class carries no type argument
        // after erasure.
        return niagaraClient.sendRequest(NiagaraRequestBuilder.get("/station/alarm-classes").withQuery(query).build(),
                QueryResult.class, AlarmClassDto.class);
    }
}
