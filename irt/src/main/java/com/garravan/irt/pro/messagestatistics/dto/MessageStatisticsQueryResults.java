package com.garravan.irt.pro.messagestatistics.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Answer of the message statistics servlet: its result code and text, and the statistics table.
 */
@Getter
@Setter
@ToString
public class MessageStatisticsQueryResults {

    private ResultMetadata resultMetadata;

    private ResultData resultData;
}
