/*
 * Orders the conversion stages and lets a caller step forward or back one stage at a time, with an
 * empty Optional at either end.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

import java.util.Optional;

public enum ConversionStage {

    INITIAL,
    SENDER_COMMUNICATION_PROCESSED,
    RECEIVER_ROUTING_PROCESSED,
    INTERFACE_ROUTING_PROCESSED,
    MESSAGE_MAPPING_PROCESSED,
    RECEIVER_COMMUNICATION_PROCESSED,
    COMPLETED;

    /**
     * Goes from INTERFACE_ROUTING_PROCESSED straight to RECEIVER_COMMUNICATION_PROCESSED;
     * MESSAGE_MAPPING_PROCESSED and COMPLETED both return empty.
     */
    public Optional<ConversionStage> nextStage() {
        if (this.equals(INITIAL)) {
            return Optional.of(ConversionStage.SENDER_COMMUNICATION_PROCESSED);
        } else if (this.equals(SENDER_COMMUNICATION_PROCESSED)) {
            return Optional.of(ConversionStage.RECEIVER_ROUTING_PROCESSED);
        } else if (this.equals(RECEIVER_ROUTING_PROCESSED)) {
            return Optional.of(ConversionStage.INTERFACE_ROUTING_PROCESSED);
        } else if (this.equals(INTERFACE_ROUTING_PROCESSED)) {
            return Optional.of(ConversionStage.RECEIVER_COMMUNICATION_PROCESSED);
        } else if (this.equals(RECEIVER_COMMUNICATION_PROCESSED)) {
            return Optional.of(ConversionStage.COMPLETED);
        } else {
            return Optional.empty();
        }
    }

    /**
     * Mirrors nextStage: INITIAL and MESSAGE_MAPPING_PROCESSED return empty, and
     * RECEIVER_COMMUNICATION_PROCESSED steps back to INTERFACE_ROUTING_PROCESSED.
     */
    public Optional<ConversionStage> prevStage() {
        if (this.equals(ConversionStage.SENDER_COMMUNICATION_PROCESSED)) {
            return Optional.of(INITIAL);
        } else if (this.equals(RECEIVER_ROUTING_PROCESSED)) {
            return Optional.of(SENDER_COMMUNICATION_PROCESSED);
        } else if (this.equals(INTERFACE_ROUTING_PROCESSED)) {
            return Optional.of(RECEIVER_ROUTING_PROCESSED);
        } else if (this.equals(RECEIVER_COMMUNICATION_PROCESSED)) {
            return Optional.of(INTERFACE_ROUTING_PROCESSED);
        } else if (this.equals(COMPLETED)) {
            return Optional.of(RECEIVER_COMMUNICATION_PROCESSED);
        } else {
            return Optional.empty();
        }
    }
}
