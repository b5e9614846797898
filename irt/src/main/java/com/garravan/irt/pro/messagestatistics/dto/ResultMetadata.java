package com.garravan.irt.pro.messagestatistics.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The Result element of a message statistics answer; code "OK" means the query succeeded.
 */
@Getter
@Setter
@ToString
public class ResultMetadata {

    private String code;

    private String text;

    private String details;
}
