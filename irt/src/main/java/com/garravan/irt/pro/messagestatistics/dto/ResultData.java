package com.garravan.irt.pro.messagestatistics.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The statistics table of a message statistics answer: the column names and, per row, the entries
 * in column order. Both stay null when the answer has no data.
 */
@Getter
@Setter
@ToString
public class ResultData {

    private List<String> columnNames;

    private List<List<String>> rowValues;
}
