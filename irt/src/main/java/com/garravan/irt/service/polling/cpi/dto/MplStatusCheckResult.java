/*
 * Holds two lists of test run ids, split by whether at least one MPL finished or whether MPLs are
 * still unfinished.
 */
package com.garravan.irt.service.polling.cpi.dto;

import lombok.Getter;

import java.util.ArrayList;
import java.util.List;

@Getter
public class MplStatusCheckResult {

    private final List<String> testRunIdsHavingAtLeastOneFinishedMpl = new ArrayList<>();

    private final List<String> testRunIdsHavingNotFinishedMpls = new ArrayList<>();
}
