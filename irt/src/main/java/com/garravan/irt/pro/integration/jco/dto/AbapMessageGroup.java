/*
 * Pairs one inbound message entry with a list of outbound entries. Every constructor leaves the
 * outbound list non-null, and a null-safe accessor reads the inbound entry's execution time.
 */
package com.garravan.irt.pro.integration.jco.dto;

import java.util.LinkedList;
import java.util.List;

public class AbapMessageGroup {

    private AbapMessageEntry inboundMessageEntry;
    private List<AbapMessageEntry> outboundMessageEntries;

    public AbapMessageGroup() {
        // Starts with an empty list so callers can add outbound entries without a null check.
        this.outboundMessageEntries = new LinkedList<>();
    }

    public AbapMessageGroup(AbapMessageEntry inboundMessageEntry) {
        this.inboundMessageEntry = inboundMessageEntry;
        this.outboundMessageEntries = new LinkedList<>();
    }

    public AbapMessageGroup(AbapMessageEntry inboundMessageEntry, List<AbapMessageEntry> outboundMessageEntries) {
        this.inboundMessageEntry = inboundMessageEntry;
        // The given list is stored as is, not copied, so later changes the caller makes to it show
        // up in this group; a null list becomes an empty one.
        this.outboundMessageEntries = outboundMessageEntries != null ? outboundMessageEntries : new LinkedList<>();
    }

    public String getInboundMessageEntryExecutionTime() {
        // Returns null instead of throwing when no inbound entry is set.
        if (inboundMessageEntry == null) {
            return null;
        }
        return inboundMessageEntry.getExecutionTime();
    }

    public AbapMessageEntry getInboundMessageEntry() {
        return inboundMessageEntry;
    }

    public List<AbapMessageEntry> getOutboundMessageEntries() {
        return outboundMessageEntries;
    }

    public void setInboundMessageEntry(final AbapMessageEntry inboundMessageEntry) {
        this.inboundMessageEntry = inboundMessageEntry;
    }

    /**
     * Unlike the constructors, this setter stores null unchanged, so getOutboundMessageEntries can
     * then return null.
     */
    public void setOutboundMessageEntries(final List<AbapMessageEntry> outboundMessageEntries) {
        this.outboundMessageEntries = outboundMessageEntries;
    }

    @Override
    public String toString() {
        return "AbapMessageGroup(" +
            "inboundMessageEntry=" + getInboundMessageEntry() +
            ", outboundMessageEntries=" + getOutboundMessageEntries() +
            ")";
    }
}
