package com.fendenex.environet.evo.facilities.jaxrs.dto;

import java.util.Map;

import lombok.Data;

/**
 * A snapshot of the cached live values, taken once so that many objects can be converted without
 * a cache read each.
 */
@Data
public class CachedValuesDto {
    private Map<String, ComponentStatusDto> componentStatusMap;
    private Map<String, PointStatusDto> pointStatusMap;
    private Map<String, String> pointValueMap;
    private Map<String, Long> lastSuccessfulPollMap;
}
