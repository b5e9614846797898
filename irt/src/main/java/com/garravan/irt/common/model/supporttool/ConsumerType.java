package com.garravan.irt.common.model.supporttool;

/**
 * Defines type of Consumer
 */
public enum ConsumerType {

    /**
     * Only METRIC_CONSUMER drops the condition in AdditionalData.
     */
    POLLING_CONSUMER, METRIC_CONSUMER
}
