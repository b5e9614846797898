package com.garravan.irt.pro.adaptermessagemonitor.dto;

import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;

import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * One page of a message search by scenario ids: the entries found and the date the next page
 * starts from, null when the system gave none.
 */
@Getter
@ToString
@AllArgsConstructor(staticName = "of")
public class GetMessagesByScenarioIdsResult {

    private final List<AdapterFrameworkData> adapterFrameworkDataList;

    private final Date paginationDate;
}
