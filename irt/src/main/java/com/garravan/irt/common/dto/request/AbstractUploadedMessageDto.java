/*
 * Base for message upload requests: Jackson deduces the concrete subtype from the properties
 * present, maps the payload and dc keys to filename fields, and never reads or writes the byte
 * contents, which must be set separately.
 */
package com.garravan.irt.common.dto.request;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.util.ByteArray;

import java.util.Date;
import java.util.TimeZone;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deduction needs each listed subtype to have a distinct set of properties, otherwise Jackson
 * cannot pick one.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes({
    @JsonSubTypes.Type(value = CpiUploadedMessageDto.class),
    @JsonSubTypes.Type(value = ProUploadedMessageDto.class)
})
@Getter
@Setter
@ToString
public abstract class AbstractUploadedMessageDto {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractUploadedMessageDto.class);

    // FastDateFormat instances can be shared across threads, so one static GMT instance serves
    // every parse.
    public static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss", TimeZone.getTimeZone("GMT"));

    @JsonProperty("payload")
    protected String payloadFilename;

    @JsonProperty("dc")
    protected String dynamicConfigurationFilename;

    protected Direction direction;
    protected String orderNumber;
    protected String processingDate;

    @JsonIgnore
    private ByteArray payload;
    @JsonIgnore
    private ByteArray dynamicConfiguration;

    // Returns null instead of throwing on any parse failure, including a missing or non
    // yyyyMMddHHmmss value, and logs a warning, so callers must handle null.
    @JsonIgnore
    public Date getProcessingDateAsDate() {
        try {
            return DATE_FORMAT.parse(processingDate);
        } catch (Exception ex) {
            LOG.warn("Couldn't format processing date: '{}'", processingDate);
            return null;
        }
    }
}
