/*
 * Collects adapter-framework message records for a list of message ids through the monitor client
 * and returns them newest first. It issues two searches: one matching the ids and one for those
 * messages with their successors. It converts the hits of both into AdapterFrameworkIrtData,
 * merges them into a set so records found by both searches appear once, and sorts by end time.
 */
package com.garravan.irt.service;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.defaultnamespace.MessageSearchReturnValue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

import static com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData.buildFromAdapterFrameworkData;

@Slf4j
@Service
@RequiredArgsConstructor
public class AdapterMessageMonitorService {

    private final AdapterMessageMonitorClient adapterMessageMonitorClient;

    /**
     * Both remote searches run before either result is checked. The duplicate removal depends on
     * AdapterFrameworkIrtData's equals and hashCode.
     */
    public List<AdapterFrameworkIrtData> getAdapterFrameworkIrtData(ConnectionProperties connectionProperties, List<String> ids) {
        Set<AdapterFrameworkIrtData> adapterFrameworkIrtDataSet = new HashSet<>();
        MessageSearchReturnValue idsSearchResult = adapterMessageMonitorClient.getMessagesByIDs(connectionProperties, ids, ids, ids);
        MessageSearchReturnValue successorsSearchResult = adapterMessageMonitorClient.getMessagesWithSuccessors(connectionProperties, ids);
        // The emptiness check guards the getList().getValue() chain below, which is only
        // dereferenced for non-empty results.
        if (!adapterMessageMonitorClient.isMessageSearchReturnValueEmpty(idsSearchResult)) {
            for (AdapterFrameworkData adapterFrameworkData : idsSearchResult.getList().getValue().getAdapterFrameworkData()) {
                AdapterFrameworkIrtData adapterFrameworkIrtData = buildFromAdapterFrameworkData(adapterFrameworkData);
                adapterFrameworkIrtDataSet.add(adapterFrameworkIrtData);
            }
        }
        if (!adapterMessageMonitorClient.isMessageSearchReturnValueEmpty(successorsSearchResult)) {
            for (AdapterFrameworkData adapterFrameworkData : successorsSearchResult.getList().getValue().getAdapterFrameworkData()) {
                AdapterFrameworkIrtData adapterFrameworkIrtData = buildFromAdapterFrameworkData(adapterFrameworkData);
                adapterFrameworkIrtDataSet.add(adapterFrameworkIrtData);
            }
        }
        // HashSet iteration order is unspecified, so the sort is what gives the caller a stable
        // order.
        List<AdapterFrameworkIrtData> adapterFrameworkIrtDataList = new ArrayList<>(adapterFrameworkIrtDataSet);
        // Records without an end time come first, then the rest by descending end time. For
        // example, end times 10, null and 30 come back as null, 30, 10.
        adapterFrameworkIrtDataList.sort(Comparator.comparing(AdapterFrameworkIrtData::getEndTime, Comparator.nullsFirst(Comparator.reverseOrder())));
        return adapterFrameworkIrtDataList;
    }
}
