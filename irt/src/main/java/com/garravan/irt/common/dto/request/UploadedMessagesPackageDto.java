/*
 * Groups several typed upload DTOs under one correlation id, with descriptive info strings and an
 * aggregator flag.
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
public class UploadedMessagesPackageDto {

    private String correlationId;
    private String messageInfo;
    private String partnerInfo;
    private boolean testWithAggregator;
    /**
     * Starts as an empty list, so it is not null unless a caller sets null.
     */
    private List<AbstractUploadedMessageDto> messages = new ArrayList<>();

}
