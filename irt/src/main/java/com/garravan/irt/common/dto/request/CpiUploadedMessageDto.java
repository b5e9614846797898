/*
 * Request data that adds step-level details of an uploaded message to the fields inherited from
 * AbstractUploadedMessageDto, with Lombok-generated accessors.
 */
package com.garravan.irt.common.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

/**
 * Without callSuper, Lombok's toString lists only the fields declared in this class, not the
 * inherited ones.
 */
@Getter @Setter
@ToString
@Slf4j
public class CpiUploadedMessageDto extends AbstractUploadedMessageDto {

    private String modelStepId;
    private Integer childCount;
    private String branchId;
    private String activity;
    private Integer splitIndex;
    private Integer multicastIndex;
    private String garravanSplitIndex;
    private String garravanMulticastIndex;

}
