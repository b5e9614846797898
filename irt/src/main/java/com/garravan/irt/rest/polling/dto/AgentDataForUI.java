/*
 * Describes an agent for the polling view; the class-level @Builder covers all six fields, and
 * unset ones stay null or false.
 */
package com.garravan.irt.rest.polling.dto;

import com.garravan.irt.common.model.enumeration.Platform;
import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
class AgentDataForUI {

    private String id;
    private String systemId;
    private Platform platform;
    private String urlRemovingDefaultPortIfNecessary;
    private boolean openMessagesViaDispatcher;
    private String itspacesPrefix;

}
