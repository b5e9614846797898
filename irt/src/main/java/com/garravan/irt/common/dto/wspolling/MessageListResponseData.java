/*
 * Wraps one page of adapter framework message data together with a map of right-bound dates per
 * key; doesHavePagesToCheck decides whether another page is worth requesting.
 */
package com.garravan.irt.common.dto.wspolling;

import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import org.apache.commons.collections.MapUtils;

@Getter
@Setter
@AllArgsConstructor
public class MessageListResponseData {

    private List<AdapterFrameworkData> adapterFrameworkDataList;
    private Map<String, Date> rightBoundDateMap;

    public boolean doesHavePagesToCheck() {
        // True only when the date map has at least one entry and the page holds 500 or more items;
        // a page of 499 items, or any page with an empty or null date map, means no further pages.
        return MapUtils.isNotEmpty(rightBoundDateMap) && adapterFrameworkDataList.size() >= 500;
    }
}
