/*
 * Common contract for the message-group shapes: a root adapter record, a flattened polling-result
 * list and a setter for the inbound result, which implementations get from Lombok.
 */
package com.garravan.irt.service.polling.pi.dto;

import com.garravan.irt.common.dto.wspolling.MessagePollingResult;
import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;

import java.io.Serializable;
import java.util.List;

public interface PiMessageGroup extends Serializable {
    AdapterFrameworkIrtData getRootAfd();
    List<MessagePollingResult> getMessagePollingResults();
    void setInboundMessagePollingResult(MessagePollingResult inboundMessagePollingResult);
}
