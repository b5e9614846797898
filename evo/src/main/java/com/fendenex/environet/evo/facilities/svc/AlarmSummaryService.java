package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmSummaryDto;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.springframework.stereotype.Service;

/**
 * Alarm summaries by category, as the Niagara server keeps them.
 */
@Service
public class AlarmSummaryService {

    private final NiagaraClient niagaraClient;

    public AlarmSummaryService(NiagaraClient niagaraClient) {
        this.niagaraClient = niagaraClient;
    }

    public QueryResult<AlarmSummaryDto> getAlarmSummaries(Query query) {
        return niagaraClient.sendRequest(NiagaraRequestBuilder.get("/alarm-summaries").withQuery(query).build(),
                QueryResult.class, AlarmSummaryDto.class);
    }

    /** The summary of the category, or null when the server has none; ids may hold spaces, as "Info Alarm Class" does. */
    public AlarmSummaryDto getAlarmSummary(String categoryId) {
        String path = "/alarm-summaries/" + URLEncoder.encode(categoryId, StandardCharsets.UTF_8).replace("+", "%20");
        return niagaraClient.sendRequest(NiagaraRequestBuilder.get(path).build(), AlarmSummaryDto.class);
    }
}
