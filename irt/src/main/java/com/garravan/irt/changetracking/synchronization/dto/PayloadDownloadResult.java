/*
 * Result of downloading a payload as text, holding the string, the time the download took and a
 * size.
 */
package com.garravan.irt.changetracking.synchronization.dto;

import java.nio.charset.StandardCharsets;

import lombok.Setter;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

@Setter
public class PayloadDownloadResult {

    private String rawPayload;
    private long downloadTime;
    private long payloadSize;

    public long getPayloadSize() {
        // The size is computed from rawPayload on each call as its UTF-8 byte count: "é" gives 2,
        // while null, empty or whitespace-only text gives 0.
        if (StringUtils.isBlank(rawPayload)) {
            return 0;
        }
        return ArrayUtils.getLength(rawPayload.getBytes(StandardCharsets.UTF_8));
    }

    public PayloadDownloadResult() {
    }

    public PayloadDownloadResult(String rawPayload, long downloadTime, long payloadSize) {
        this.rawPayload = rawPayload;
        this.downloadTime = downloadTime;
        this.payloadSize = payloadSize;
    }

    public String getRawPayload() {
        return rawPayload;
    }

    public long getDownloadTime() {
        return downloadTime;
    }
}
