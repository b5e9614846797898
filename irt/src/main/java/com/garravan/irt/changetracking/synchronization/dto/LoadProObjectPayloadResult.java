/*
 * Base holder for a loaded object's raw bytes, their size and download time, with Lombok
 * accessors.
 */
package com.garravan.irt.changetracking.synchronization.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class LoadProObjectPayloadResult {

    protected byte[] payload;
    protected long payloadSize;
    protected long downloadTime;

    /**
     * Unchecked cast to the chosen subclass; a wrong choice fails with ClassCastException where
     * the result is assigned.
     */
    public <T extends LoadProObjectPayloadResult> T as(Class<T> subclass) {
        return (T) this;
    }
}
