/*
 * Wraps a Consumer as a request to poll alerts for it, requiring the consumer to carry an agent.
 * The static factory builds one request per consumer, stamping the same agent onto each.
 */
package com.garravan.irt.monitoring.alert.request;

import com.garravan.commons.Assert;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.supporttool.Consumer;
import lombok.Getter;
import lombok.ToString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Getter
@ToString
public class PollAlertsByConsumerRequest implements Serializable {

    private Consumer consumer;

    public PollAlertsByConsumerRequest(Consumer consumer) {
        // The consumer must be non-null and already hold an agent; otherwise construction fails
        // here.
        Assert.notNull(consumer.getAgent(), "Agent must be initialized");
        this.consumer = consumer;
    }

    /**
     * Writes the agent into the passed Consumer itself, so the caller's object is changed and any
     * earlier agent is replaced.
     */
    public PollAlertsByConsumerRequest(Agent agent, Consumer consumer) {
        this.consumer = consumer;
        this.consumer.setAgent(agent);
    }

    /**
     * Returns one request per consumer in list order; an empty list gives an empty result, and
     * each consumer ends up pointing at the same agent.
     */
    public static List<PollAlertsByConsumerRequest> create(final Agent agent, List<Consumer> consumers) {
        List<PollAlertsByConsumerRequest> requests = new ArrayList<>();
        consumers.forEach(currentConsumer ->
                requests.add(new PollAlertsByConsumerRequest(agent, currentConsumer)));

        return requests;
    }
}
