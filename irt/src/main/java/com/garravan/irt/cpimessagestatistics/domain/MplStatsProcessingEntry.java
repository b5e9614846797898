/*
 * Mutable holder for one statistics row: an agent id, an iflow name, a sender and a receiver, plus
 * integer counters. It has plain getters and setters and no logic of its own.
 */
package com.garravan.irt.cpimessagestatistics.domain;

import lombok.ToString;

/**
 * Lombok generates toString from every instance field, so a newly added field appears in log
 * output without further changes.
 */
@ToString
public class MplStatsProcessingEntry {

    private String agentId;
    private String iflowName;
    private String sender;
    private String receiver;
    /**
     * These int counters start at zero by Java default and change only through their setters, so
     * any accumulation happens in callers. Each is limited to Integer.MAX_VALUE.
     */
    private int success;
    /**
     * Stored as a plain int like the counters; this class fixes no unit for it.
     */
    private int aggregatedComputationTime;
    private int failed;
    private int other;
    private int retry;

    public String getAgentId() {
        return agentId;
    }

    public String getIflowName() {
        return iflowName;
    }

    public String getSender() {
        return sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public int getSuccess() {
        return success;
    }

    public int getAggregatedComputationTime() {
        return aggregatedComputationTime;
    }

    public int getFailed() {
        return failed;
    }

    public int getOther() {
        return other;
    }

    public int getRetry() {
        return retry;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public void setIflowName(String iflowName) {
        this.iflowName = iflowName;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public void setAggregatedComputationTime(int aggregatedComputationTime) {
        this.aggregatedComputationTime = aggregatedComputationTime;
    }

    public void setFailed(int failed) {
        this.failed = failed;
    }

    public void setOther(int other) {
        this.other = other;
    }

    public void setRetry(int retry) {
        this.retry = retry;
    }
}
