/*
 * Immutable-by-accessor request pairing one received alert, whose type is fixed by the generic
 * parameter, with the consumer and rules it is to be handled against.
 */
package com.garravan.irt.monitoring.alert.request;

import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.monitoring.alert.response.ReceivedAlert;
import lombok.Getter;

import java.io.Serializable;
import java.util.List;

public class HandleAlertRequest<T extends ReceivedAlert> implements Serializable {
    @Getter
    private T receivedAlert;
    @Getter
    private Consumer consumer;
    @Getter
    private List<Rule> rules;

    /**
     * Stores all three references as given, so later changes to the caller's rules list show
     * through this request.
     */
    public HandleAlertRequest(T receivedAlert, Consumer consumer, List<Rule> rules) {
        this.receivedAlert = receivedAlert;
        this.consumer = consumer;
        this.rules = rules;
    }

    @Override
    public String toString() {
        // Prints all three fields, including every rule in the list.
        return "HandleAlertRequest(receivedAlert=" + this.getReceivedAlert() + ", consumer=" + this.getConsumer() + ", rules=" + this.getRules() + ")";
    }
}
