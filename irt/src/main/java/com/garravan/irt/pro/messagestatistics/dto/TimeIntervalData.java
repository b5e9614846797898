package com.garravan.irt.pro.messagestatistics.dto;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The time intervals for which the message statistics servlet keeps statistics, each as the map
 * of its elements (such as Begin and End).
 */
@Getter
@Setter
@ToString
public class TimeIntervalData {

    private List<Map<String, String>> intervals;
}
