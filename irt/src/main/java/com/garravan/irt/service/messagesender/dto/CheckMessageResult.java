/*
 * Carries the result of checking a sent message: the inherited send details plus a list of adapter
 * framework records, with Lombok setters and toString.
 */
package com.garravan.irt.service.messagesender.dto;

import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;
import lombok.Setter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;

@Setter
@ToString
public class CheckMessageResult extends MessageSenderAbstractDto {

    private List<AdapterFrameworkIrtData> adapterFrameworkIrtDataList;

    public CheckMessageResult(String integrationObjectName, String systemId, String messageId, String timeSent, Integer statusCode) {
        super(integrationObjectName, systemId, messageId, timeSent, statusCode);
    }

    /**
     * Creates the list on first read, so callers never get null and can add to the returned list
     * directly; a null passed to the setter is replaced again on the next read.
     */
    public List<AdapterFrameworkIrtData> getAdapterFrameworkIrtDataList() {
        if (adapterFrameworkIrtDataList == null) {
            adapterFrameworkIrtDataList = new ArrayList<>();
        }
        return adapterFrameworkIrtDataList;
    }
}
