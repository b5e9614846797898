/*
 * Holds one shared XML mapper and one shared JSON mapper, set up alike, plus the view interfaces
 * that decide which optional fields get written. Serializing picks a view from the alert type and
 * the two flags, then writes the alert through a writer bound to that view. Reading XML first
 * pulls the alertType value out of the raw text with a regular expression, then parses the whole
 * document into the matching concrete AlertDto subclass with no view active. Both mappers indent
 * output, write dates as ISO-8601 text with a colon in the zone offset, ignore unknown properties
 * when reading and allow beans with no properties.
 */
package com.garravan.irt.monitoring.alert.integration.export;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.util.StdDateFormat;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Helper class for Xml and Json serializer and deserializer
 */
public class AlertSerializer {

    /**
     * Both mappers are set up once in the static block below and then shared by every call.
     */
    protected static final transient XmlMapper docXmlMapper = new XmlMapper();
    protected static final transient ObjectMapper docJsonMapper = new ObjectMapper();

    /**
     * Base views for all layers of serialization
     * Special views for aggregation in final views
     */
    public static class SerializationViews {

        public interface Ignored {
        }

        public interface Included {
        }

        public interface AlertWithNotificationMessage extends Included {

        }

        public interface AlertWithAttachmentPayloads extends Included {

        }

        /**
         * AlertWithMessageMetadata extends this, so fields tagged for scenario metadata are also
         * written for message alerts, but message-only fields are not written for scenario alerts.
         */
        public interface AlertWithScenarioMetadata extends Included {
        }

        public interface AlertWithMessageMetadata extends AlertWithScenarioMetadata {
        }

        public interface AlertWithScenarioMetadataAndAttachmentPayloads extends AlertWithAttachmentPayloads, AlertWithScenarioMetadata {
        }

        public interface AlertWithScenarioMetadataAndNotificationMessage extends AlertWithNotificationMessage, AlertWithScenarioMetadata {
        }

        public interface AlertWithAttachmentPayloadsAndNotificationMessage extends AlertWithAttachmentPayloads,
                                                                                   AlertWithNotificationMessage {

        }

        public interface AlertWithScenarioMetadataAndAttachmentPayloadsAndNotificationMessage extends AlertWithAttachmentPayloads,
                                                                                                      AlertWithScenarioMetadata,
                                                                                                      AlertWithNotificationMessage {

        }

        /**
         * Each message variant extends the matching scenario variant as well, so it writes
         * everything that variant writes plus the message-tagged fields.
         */
        public interface AlertWithMessageMetadataAndAttachmentPayloads extends AlertWithScenarioMetadataAndAttachmentPayloads,
                                                                               AlertWithMessageMetadata {
        }

        public interface AlertWithMessageMetadataAndNotificationMessage extends AlertWithScenarioMetadataAndNotificationMessage,
                                                                                   AlertWithMessageMetadata {

        }

        public interface AlertWithMessageMetadataAndAttachmentPayloadsAndNotificationMessage extends AlertWithScenarioMetadataAndAttachmentPayloads,
                                                                                                    AlertWithMessageMetadata, AlertWithNotificationMessage {

        }

    }

    static {
        docXmlMapper.enable(SerializationFeature.INDENT_OUTPUT);
        // Without this, dates would be written as numeric epoch milliseconds instead of text.
        docXmlMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        // StdDateFormat writes ISO-8601, and the colon option turns an offset such as +0000 into
        // +00:00.
        docXmlMapper.setDateFormat(new StdDateFormat().withColonInTimeZone(true));
        // Elements that the target class lacks are skipped on read instead of failing the whole
        // document.
        docXmlMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        docXmlMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

        docJsonMapper.enable(SerializationFeature.INDENT_OUTPUT);
        docJsonMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        docJsonMapper.setDateFormat(new StdDateFormat().withColonInTimeZone(true));
        docJsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        docJsonMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
    }

    /**
     * Example: a document containing <alertType>CPI_METRIC_ALERT</alertType> yields group 1
     * CPI_METRIC_ALERT, maps to that Type constant and is parsed as MetricAlert.
     */
    public static AlertDto fromXmlDoc(String xmlDoc) throws IOException {
        // The capture takes word characters only, and find() searches anywhere in the text, so the
        // first alertType element wins wherever it sits.
        final Pattern alertTypePattern = Pattern.compile(".*<alertType>([\\w]+)</alertType>.*");
        AlertDto.Type alertType = null;
        try {
            String alertTypeFromXml = null;
            Matcher matcher = alertTypePattern.matcher(xmlDoc);
            if (matcher.find()) {
                alertTypeFromXml = matcher.group(1);
            }
            // A missing element and a blank one are treated alike.
            if (StringUtils.isBlank(alertTypeFromXml)) {
                throw new IllegalArgumentException("Couldn't find alertType element");
            }
            alertType = AlertDto.Type.valueOf(alertTypeFromXml);
        } catch (Exception ex) {
            // Every failure in type detection is wrapped here, including this method's own
            // exception, a null document and an unknown constant name, and the root cause's class
            // and message are put into the new message.
            throw new IllegalArgumentException("Couldn't fetch alert type from provided document: " + ExceptionUtils.getRootCauseMessage(ex), ex);
        }

        // The match has succeeded by this point, so alertType is non-null, and parsing errors from
        // readValue come out as IOException rather than IllegalArgumentException.
        switch (alertType) {
            case PRO_MESSAGE_ALERT:
            case PRO_SCENARIO_ALERT:
                return docXmlMapper.readValue(xmlDoc, ProAlert.class);
            case CPI_MESSAGE_ALERT:
            case CPI_SCENARIO_ALERT:
                return docXmlMapper.readValue(xmlDoc, CpiAlert.class);
            case CPI_METRIC_ALERT:
                return docXmlMapper.readValue(xmlDoc, MetricAlert.class);
            case API_MGMT_ALERT:
                return docXmlMapper.readValue(xmlDoc, ApiManagementAlert.class);
            default:
                throw new IllegalArgumentException("Unexpected alert type:" + alertType);
        }

    }

    public static String toXmlDoc(AlertDto alertToSerialize, boolean withAttachmentsPayload, boolean withNotificationMessage) throws JsonProcessingException {
        return toDoc(alertToSerialize, docXmlMapper, withAttachmentsPayload, withNotificationMessage);
    }

    public static String toJsonDoc(AlertDto alertToSerialize, boolean withAttachmentsPayload, boolean withNotificationMessage) throws JsonProcessingException {
        return toDoc(alertToSerialize, docJsonMapper, withAttachmentsPayload, withNotificationMessage);
    }

    /**
     * Example: a CPI_SCENARIO_ALERT with attachments true and notification false gets
     * AlertWithScenarioMetadataAndAttachmentPayloads, which writes attachment payload fields and
     * scenario fields but not the notification message. A null alert type throws
     * NullPointerException at the switch.
     */
    private static String toDoc(AlertDto alertToSerialize, ObjectMapper docMapper,
                                boolean withAttachmentsPayload, boolean withNotificationMessage) throws JsonProcessingException {
        switch (alertToSerialize.getAlertType()) {
            case PRO_SCENARIO_ALERT:
            case CPI_SCENARIO_ALERT: {
                Class<?> serializationView = SerializationViews.AlertWithScenarioMetadata.class;
                if (withAttachmentsPayload && withNotificationMessage) {
                    serializationView = SerializationViews.AlertWithScenarioMetadataAndAttachmentPayloadsAndNotificationMessage.class;
                } else if (withAttachmentsPayload) {
                    serializationView = SerializationViews.AlertWithScenarioMetadataAndAttachmentPayloads.class;
                } else if (withNotificationMessage) {
                    serializationView = SerializationViews.AlertWithScenarioMetadataAndNotificationMessage.class;
                }
                return docMapper.writerWithView(serializationView).writeValueAsString(alertToSerialize);
            }
            case PRO_MESSAGE_ALERT:
            case CPI_MESSAGE_ALERT:
            // Metric alerts get the same message-metadata views as message alerts.
            case CPI_METRIC_ALERT: {
                Class<?> serializationView = SerializationViews.AlertWithMessageMetadata.class;
                if (withAttachmentsPayload && withNotificationMessage) {
                    serializationView = SerializationViews.AlertWithMessageMetadataAndAttachmentPayloadsAndNotificationMessage.class;
                } else if (withAttachmentsPayload) {
                    serializationView = SerializationViews.AlertWithMessageMetadataAndAttachmentPayloads.class;
                } else if (withNotificationMessage) {
                    serializationView = SerializationViews.AlertWithMessageMetadataAndNotificationMessage.class;
                }
                return docMapper.writerWithView(serializationView).writeValueAsString(alertToSerialize);
            }
            // Of the Type constants, only API_MGMT_ALERT reaches this branch, which adds no
            // scenario or message metadata view.
            default: {
                Class<?> serializationView = SerializationViews.Included.class;
                if (withAttachmentsPayload && withNotificationMessage) {
                    serializationView = SerializationViews.AlertWithAttachmentPayloadsAndNotificationMessage.class;
                } else if (withAttachmentsPayload) {
                    serializationView = SerializationViews.AlertWithAttachmentPayloads.class;
                } else if (withNotificationMessage) {
                    serializationView = SerializationViews.AlertWithNotificationMessage.class;
                }
                return docMapper.writerWithView(serializationView).writeValueAsString(alertToSerialize);
            }
        }
    }
}
