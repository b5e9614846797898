package com.garravan.irt.monitoring.alert.response;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.commons.HashBuilder;
import com.garravan.irt.common.model.supporttool.Alert;

import java.io.Serializable;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.Setter;
import org.apache.commons.lang3.time.FastDateFormat;

/**
 * An alert received from a system (a PI alert, a Cloud Integration message, metric or artifact
 * alert, an API Management alert) before it becomes an IRT alert. Subclasses fill the alert time,
 * its day of week and the error hash, by which repeats of the same failure are recognised.
 */
@Getter
public abstract class ReceivedAlert implements Serializable {

    protected static final ObjectMapper jsonMapper = new ObjectMapper();

    /**
     * Date part of alert ids, in UTC to the millisecond.
     */
    protected static final FastDateFormat ID_DATE_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmssSSS", TimeZone.getTimeZone("UTC"));

    private static final Pattern GUID_PATTERN = Pattern.compile(
        "\\b[0-9a-fA-F]{8}-?[0-9a-fA-F]{4}-?[0-9a-fA-F]{4}-?[0-9a-fA-F]{4}-?[0-9a-fA-F]{12}\\b"
    );
    private static final Pattern NUMBER_PATTERN = Pattern.compile("\\d+");
    private static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s+");

    protected Date alertTime;

    /**
     * Calendar.DAY_OF_WEEK of the alert time: 1 for Sunday to 7 for Saturday.
     */
    protected int dayOfWeek;

    @Setter
    protected String errorHash;

    public abstract String getId();

    public abstract ReceivedAlertType getType();

    /**
     * Fills the IRT alert with what this received alert knows.
     */
    public abstract void enrichAlertModel(Alert alert);

    /**
     * Sets the fields every kind of alert shares: time, day of week and error hash.
     */
    protected void enrichAlertModelCommon(Alert alert) {
        alert.setAlertTime(alertTime);
        alert.setDayOfWeek(dayOfWeek);
        alert.setErrorHash(errorHash);
    }

    /**
     * The error text without what differs between repeats of one failure: ids (GUIDs) become
     * "{id}", numbers "{n}", and runs of whitespace one space. For example "Message 4f2a...-... failed
     * after 3 retries" becomes "Message {id} failed after {n} retries". Null stays null.
     */
    protected static String simplifyErrorText(String errorText) {
        if (errorText == null) {
            return null;
        }
        String simplifiedText = GUID_PATTERN.matcher(errorText).replaceAll("{id}");
        simplifiedText = NUMBER_PATTERN.matcher(simplifiedText).replaceAll("{n}");
        simplifiedText = WHITESPACE_PATTERN.matcher(simplifiedText).replaceAll(" ");
        return simplifiedText.trim();
    }

    /**
     * Hash of the parts joined with ";", a null part written as "null".
     */
    protected static String calculateErrorHash(String... parts) {
        StringBuilder sourceString = new StringBuilder();
        for (int ind = 0; ind < parts.length; ind++) {
            if (ind > 0) {
                sourceString.append(';');
            }
            sourceString.append(parts[ind]);
        }
        return HashBuilder.init()
            .append(sourceString.toString())
            .build();
    }

    /**
     * This alert as JSON, for logs; when it can't be serialized, the reason instead.
     */
    public String toJsonWithSupressingSerializationErrors() {
        try {
            return jsonMapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (Exception ex) {
            return String.format("%s couldn't be serialized to JSON: %s", getClass().getSimpleName(), ex.getMessage());
        }
    }

    public enum ReceivedAlertType {
        PRO_ALERT,
        CPI_MPL_ALERT,
        CPI_METRIC_ALERT,
        CPI_RUNTIME_ARTIFACT_ALERT,
        API_MGMT_ALERT
    }
}
