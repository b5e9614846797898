/*
 * Mutable data holder for one version of a message: its status and caption, start and end times,
 * sender and receiver party and component, interface name and namespace, admin user and duration.
 * Lombok generates getters, setters and toString.
 */
package com.garravan.irt.common.dto.adapterframeworkdatabrowser;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Date;

@Getter
@Setter
@ToString
public class MessageVersion {

    private String version;
    private String caption;
    private String status;
    private Date startTime;
    private Date endTime;
    private String manuallyChanged;
    private String adminUser;
    private String senderParty;
    private String senderComponent;
    private String interfaceName;
    private String interfaceNamespace;
    private String receiverParty;
    private String receiverComponent;
    private String editable;
    private Integer duration;

}
