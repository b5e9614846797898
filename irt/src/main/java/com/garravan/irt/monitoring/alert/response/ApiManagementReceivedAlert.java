/*
 * Turns one API management key-map entry, parsed into a Value, into a received alert and later
 * fills a persistent Alert with API-management metadata. The constructor fixes alert time, day of
 * week and a simplified error message up front; enrichAlertModel then copies those and the entry's
 * fields into new metadata linked to the alert. The error hash is computed from proxy name and
 * simplified message, and Value carries a JSON mapper used to parse entry text.
 */
package com.garravan.irt.monitoring.alert.response;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.garravan.commons.HashBuilder;
import com.garravan.integration.apimgmt.entity.KeyMapEntryValue;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.AlertType;
import com.garravan.irt.common.model.supporttool.ApiManagementAlertMetadata;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
public class ApiManagementReceivedAlert extends ReceivedAlert {

    private static final Logger log = LoggerFactory.getLogger(ApiManagementReceivedAlert.class);

    /**
     * A fresh random UUID per instance serves as the alert id, and it is excluded from JSON
     * output.
     */
    @JsonIgnore
    private String customId = UUID.randomUUID().toString();
    private KeyMapEntryValue keyMapEntryValue;
    private Value keyMapEntryValueObject;
    private String simplifiedErrorMessage;
    /**
     * Settable after construction, and read only when enrichAlertModel copies it into the
     * metadata, so it must be set before that call to appear there.
     */
    @Setter
    private String apiProxyTrackedObjectGroupId;

    /**
     * The parsed value must be non-null, since its fields are read directly below.
     */
    public ApiManagementReceivedAlert(
        KeyMapEntryValue keyMapEntryValue, Value keyMapEntryValueObject
    ) {
        this.keyMapEntryValueObject = keyMapEntryValueObject;
        this.keyMapEntryValue = keyMapEntryValue;

        // An entry without its own system time is stamped with the current time instead, so
        // alertTime is never null.
        if (keyMapEntryValueObject.getCurrentSystemTime() == null) {
            this.alertTime = new Date();
        } else {
            this.alertTime = keyMapEntryValueObject.getCurrentSystemTime();
        }

        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.setTime(alertTime);
        // DAY_OF_WEEK counts from Sunday as 1 to Saturday as 7 whatever the first day of week is
        // set to; a Monday gives 2.
        this.dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        // The simplified text is computed once here and reused both by the metadata and by the
        // error hash.
        this.simplifiedErrorMessage = simplifyErrorText(keyMapEntryValueObject.getErrorMessage());
    }

    @Override
    public String getId() {
        return customId;
    }

    @Override
    public ReceivedAlertType getType() {
        return ReceivedAlertType.API_MGMT_ALERT;
    }

    @Override
    public void enrichAlertModel(Alert alert) {
        // Common fields are applied first; the metadata below copies id, organization id and alert
        // type from the alert, so it takes whatever values the alert holds at this point.
        enrichAlertModelCommon(alert);

        // Must come before the metadata reads alert.getAlertType, or the metadata would get the
        // previous type.
        alert.setAlertType(AlertType.API_MGMT_ALERT);

        ApiManagementAlertMetadata apiManagementAlertMetadata = new ApiManagementAlertMetadata();

        // The link runs both ways: the alert points at its metadata and the metadata back at its
        // parent alert.
        alert.setAlertMetadata(apiManagementAlertMetadata);
        apiManagementAlertMetadata.setParentAlert(alert);
        apiManagementAlertMetadata.setAlertType(alert.getAlertType());
        apiManagementAlertMetadata.setOrganizationId(alert.getOrganizationId());
        apiManagementAlertMetadata.setAlertId(alert.getId());
        apiManagementAlertMetadata.setMessageId(keyMapEntryValueObject.getMessageId());
        apiManagementAlertMetadata.setCurrentSystemTime(keyMapEntryValueObject.getCurrentSystemTime());
        apiManagementAlertMetadata.setClientReceivedStartTime(keyMapEntryValueObject.getClientReceivedStartTime());
        apiManagementAlertMetadata.setTimePassedAfterClientReceivedStartTime(keyMapEntryValueObject.getTimePassedAfterClientReceivedStartTime());
        apiManagementAlertMetadata.setMessageQueryString(keyMapEntryValueObject.getMessageQueryString());
        apiManagementAlertMetadata.setRequestUri(keyMapEntryValueObject.getRequestUri());
        apiManagementAlertMetadata.setApiProxyName(keyMapEntryValueObject.getApiProxyName());
        apiManagementAlertMetadata.setApiProxyRevision(keyMapEntryValueObject.getApiProxyRevision());
        // Taken from this object rather than the parsed entry, so it is null unless the setter was
        // called beforehand.
        apiManagementAlertMetadata.setApiProxyTrackedObjectGroupId(this.apiProxyTrackedObjectGroupId);
        apiManagementAlertMetadata.setFaultName(keyMapEntryValueObject.getFaultName());
        apiManagementAlertMetadata.setErrorContent(keyMapEntryValueObject.getErrorContent());
        apiManagementAlertMetadata.setErrorMessage(keyMapEntryValueObject.getErrorMessage());
        apiManagementAlertMetadata.setSimplifiedErrorMessage(simplifiedErrorMessage);
        apiManagementAlertMetadata.setErrorStatusCode(keyMapEntryValueObject.getErrorStatusCode());
        // Copies the inherited errorHash field as it stands; calculateErrorHash only returns a
        // value and does not store it here.
        apiManagementAlertMetadata.setErrorHash(errorHash);
    }

    /**
     * Builds "proxy;simplified;" and hashes it; for proxy "orders" and simplified text "timeout"
     * the source is "orders;timeout;", and a null part becomes the text "null". Raw message
     * details removed by simplification therefore do not change the hash.
     */
    public String calculateErrorHash() {
        final String sourceString = String.format("%s;%s;",
            keyMapEntryValueObject.getApiProxyName(),
            simplifiedErrorMessage
        );
        return HashBuilder.init().append(sourceString).build();
    }

    @Getter
    @Setter
    @ToString
    public static class Value implements Serializable {

        /**
         * Shared by every parse: unknown JSON properties are ignored, empty beans serialize
         * without error, empty values are left out of output, and dates use an English pattern of
         * weekday name, day, month name, year, time and zone.
         */
        private static final ObjectMapper JSON_OBJECT_MAPPER = new ObjectMapper();

        static {
            JSON_OBJECT_MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            JSON_OBJECT_MAPPER.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

            JSON_OBJECT_MAPPER.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
            JSON_OBJECT_MAPPER.setDateFormat(new SimpleDateFormat("E, d MMM yyyy HH:mm:ss z", Locale.ENGLISH));
        }

        private String messageId;
        private Date currentSystemTime;
        private Date clientReceivedStartTime;
        /**
         * Primitive, so it reads as 0 when the JSON lacks it; the same holds for errorStatusCode.
         */
        private int timePassedAfterClientReceivedStartTime;
        private String messageQueryString;
        private String requestUri;
        private String apiProxyName;
        private String apiProxyRevision;
        private String faultName;
        private String errorContent;
        private String errorMessage;
        private int errorStatusCode;

        /**
         * Returns null on any failure, whether malformed JSON, a bad date or null input, after
         * logging the text and the root cause; callers must check for null.
         */
        public static Value createFromString(String valueJsonObjectString) {
            try {
                return JSON_OBJECT_MAPPER.readValue(valueJsonObjectString, Value.class);
            } catch (Exception ex) {
                log.warn(String.format("Couldn't parse value of kvm entry: %s. Error: %s", valueJsonObjectString, ExceptionUtils.getRootCause(ex)));
            }
            return null;
        }
    }
}
