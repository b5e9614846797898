/*
 * Holds one page of alert search results, along with the total number of matching alerts and the
 * number of pages available.
 */
package com.garravan.irt.common.dto.response;

import com.garravan.irt.common.model.supporttool.Alert;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@ToString
public class AlertsSearchResult {

    @Getter
    @Setter
    int totalCountOfObjects;
    @Getter
    @Setter
    int countOfPages;
    @Getter
    @Setter
    List<Alert> alerts;
}
