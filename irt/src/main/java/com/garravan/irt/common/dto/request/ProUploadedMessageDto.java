/*
 * Extends AbstractUploadedMessageDto with the routing details of an uploaded message: sender and
 * receiver party and service, interface name and namespace, a stage and a processing type. Because
 * stage is an Integer, it may be left null.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.model.enumeration.ProcessingType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Getter
@Setter
@ToString
public class ProUploadedMessageDto extends AbstractUploadedMessageDto {

    private String senderParty;
    private String senderService;
    private String interfaceName;
    private String interfaceNamespace;
    private String receiverParty;
    private String receiverService;
    private Integer stage;
    private ProcessingType processingType;

}
