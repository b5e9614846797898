/*
 * Lists the integration objects and test cases to export; both start as empty lists, so an unset
 * field reads as empty, not null.
 */
package com.garravan.irt.common.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;

@Getter
@Setter
@ToString
public class ExportRequest {

    private List<String> integrationObjectIds = new ArrayList<>();

    private List<String> testCaseIds = new ArrayList<>();
}
