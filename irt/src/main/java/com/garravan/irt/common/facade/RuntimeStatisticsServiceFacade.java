package com.garravan.irt.common.facade;

import com.garravan.irt.common.model.stats.TestRunStatistics;

import java.util.Map;

/**
 * Declares one query that returns TestRunStatistics for an organization, keyed by String in a Map.
 */
public interface RuntimeStatisticsServiceFacade {

    Map<String, TestRunStatistics> getTestRunStatistics(String organizationId);
}
