/*
 * Pairs one change scope with the change log entries recorded for it, in a serializable form.
 */
package com.garravan.irt.devops.transport.transportconfiguration.pi.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@AllArgsConstructor
@Getter
public class ChangeLog implements Serializable {

    private ChangeScope changeScope;

    private List<TransportChangeLogEntry> entries;

    /**
     * A null list, even one passed to the constructor, is replaced by an empty list stored in the
     * field, so callers never get null and anything they add is kept.
     */
    public List<TransportChangeLogEntry> getEntries() {
        if (entries == null) {
            entries = new ArrayList<>();
        }
        return entries;
    }

}
