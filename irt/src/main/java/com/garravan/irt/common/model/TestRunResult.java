/*
 * Records the outcome of one inbound message in a test run: its ids, stage, statuses and payload
 * references, plus a JSON additionalData string whose Message.AdditionalData form is parsed lazily
 * and cached. The message properties come from that additional data and depend on the source
 * platform: PRO gives dynamic configuration, CPI gives trace message properties, and any other
 * platform gives nothing. The list getters only create empty lists, so parseMessageProperties or
 * extractMessagePropertiesAsMap must run before the properties hold data. Static helpers build a
 * deterministic test message id and turn comparison results into bytes and back.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.commons.HashBuilder;
import com.garravan.commons.Utils;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.model.enumeration.EntityType;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.ResultStatus;
import com.garravan.irt.common.model.enumeration.RunStatus;
import com.garravan.irt.common.model.report.ReceivedReportEntryItem;
import com.garravan.irt.common.model.util.CompoundPropertyParser;
import com.garravan.irt.common.model.util.SerializationUtils;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@Setter
@ToString(callSuper = true, of = {"testRunId", "inboundMessageId", "expectedMessageId", "receiverHash", "orderNumber", "stage", "processingType", "messageType", "receivingDate", "runStatus", "resultStatus", "mplAttachment"})
@NoArgsConstructor
public class TestRunResult extends AbstractEntity {

    private static final Logger log = LoggerFactory.getLogger(TestRunResult.class);

    // Each prefix is eight characters, which is the length of the first GUID group it replaces.
    private static final String GARRAVAN_CONFIDENTIAL_DATA_PREFIX = "f19af999";
    private static final String GARRAVAN_SIMPLE_DATA_PREFIX = "f10af000";

    private String testRunId;
    private String inboundMessageId;
    private String groupId;
    private String expectedMessageId;
    private String receiverHash;
    private String orderNumber;
    private MessageProcessingStage stage;
    private ProcessingType processingType;
    private FileType messageType;

    private Date receivingDate;

    private boolean coveredByReport;
    private int duration;
    private RunStatus runStatus;
    private ResultStatus resultStatus;

    private String payloadId;
    private String remotePayloadId;
    private String compareResultId;

    private String externalId;
    private String externalMessageId;

    private boolean hasConfidentialData;
    private boolean mplAttachment;

    @JsonIgnore
    private String organizationId;
    private String additionalData;
    private String messageDataId;

    @JsonIgnore
    private Message.AdditionalData deserializedAdditionalData;

    @JsonIgnore
    private byte[] comparisonResult;

    private BlobStoreEntry payloadEntry;

    private Integer groupIdInt;
    private String inboundPayloadId;
    private Message expectedOutboundMessage;

    private List<DynamicProperty> dynamicConfiguration;
    private List<RunStepProperty> traceMessageProperties;

    // The result depends only on the run id, the inbound message id and the confidentiality flag.
    public static String generateTestMessageIdFromTestRunIdAndInboundMessageId(
        String testRunId,
        String inboundMessageId,
        boolean hasConfidentialData
    ) {
        String hash = HashBuilder.init()
            .append(testRunId)
            .append(inboundMessageId)
            .build();
        // The hash is cut at offsets 8, 12, 16 and 20, so a 32-character hash becomes the
        // 8-4-4-4-12 GUID layout. A hash shorter than 20 characters makes substring throw
        // StringIndexOutOfBoundsException.
        String guid = StringUtils.join(
            Arrays.asList(
                hash.substring(0, 8),
                hash.substring(8, 12),
                hash.substring(12, 16),
                hash.substring(16, 20),
                hash.substring(20)
            ), '-'
        );
        // the first GUID segment is replaced by a prefix telling whether the message holds confidential data
        if (hasConfidentialData) {
            // substring(8) keeps the text from the first dash onward, so "abcdef12-3456-…" becomes
            // the prefix followed by "-3456-…".
            guid = String.format("%s%s", GARRAVAN_CONFIDENTIAL_DATA_PREFIX, guid.substring(8));
        } else {
            guid = String.format("%s%s", GARRAVAN_SIMPLE_DATA_PREFIX, guid.substring(8));
        }
        return guid;
    }

    public static byte[] serializeCompareResult(ReceivedReportEntryItem compareResult) {
        // A null result passes through as null, so a missing comparison stores no bytes.
        if (compareResult == null) {
            return null;
        }
        return SerializationUtils.serialize(compareResult);
    }

    public static ReceivedReportEntryItem deserializeCompareResult(byte[] compareResult) {
        if (compareResult == null) {
            return null;
        }
        ReceivedReportEntryItem result = null;
        // Any failure is logged and swallowed, so callers get null for corrupt bytes just as they
        // do for null input.
        try {
            result = SerializationUtils.deserialize(compareResult, ReceivedReportEntryItem.class);
        } catch (Exception ex) {
            log.error(
                "Error was occurred while deserializing comparison result: {}. Stack trace: \n {}",
                ExceptionUtils.getMessage(ex), ExceptionUtils.getStackTrace(ex)
            );
        }
        return result;
    }

    public Message.AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            // A null string yields a fresh empty AdditionalData, which is kept in the cache. Edits
            // made to it survive until serializeAdditionalData writes them back.
            deserializedAdditionalData = additionalData != null ? Message.deserializeAdditionalData(additionalData) : new Message.AdditionalData();
        }
        return deserializedAdditionalData;
    }

    public void serializeAdditionalData() {
        // If the cache was never read, this parses the current string and writes it back out
        // again.
        this.additionalData = Message.serializeAdditionalData(getDeserializedAdditionalData());
    }

    public void setAdditionalData(String additionalData) {
        // The cache is cleared so getDeserializedAdditionalData parses the new string on its next
        // call.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    @Override
    public String getEntityTitle() {
        Message.AdditionalData additionalData = getDeserializedAdditionalData();
        // The title comes out as, for example, "OUTBOUND|<shortName>|Stage 2|<orderNumber>".
        // processingType and stage must be set, or this throws NullPointerException. A null
        // orderNumber is joined as an empty string.
        String title = StringUtils.join(
            Arrays.asList(
                "OUTBOUND",
                processingType.getShortName(), String.format("Stage %s", stage.getStageNumber()), orderNumber
            ),
            "|"
        );
        // The platform-specific suffix is added only when the additional data names a source
        // platform.
        if (additionalData.getSourceSystemPlatform() == null) {
            return title;
        } else {
            return StringUtils.join(
                Arrays.asList(title, Message.buildTitleFromAdditionalData(additionalData)),
                "|"
            );
        }
    }

    public EntityType getEntityType() {
        return EntityType.TEST_RUN_RESULT;
    }

    // The field is kept out of JSON so the object does not serialize a reference to itself.
    @JsonIgnore
    public TestRunResult getSelf() {
        return this;
    }

    public List<DynamicProperty> getDynamicConfiguration() {
        // This creates an empty list but does not parse anything; parseDynamicConfiguration fills
        // the list.
        if (dynamicConfiguration == null) {
            dynamicConfiguration = new ArrayList<>();
        }
        return dynamicConfiguration;
    }

    public TestRunResult parseDynamicConfiguration() {
        // The list is replaced as a whole, so entries added earlier through the getter are lost.
        this.dynamicConfiguration = CompoundPropertyParser.parseDynamicConfigurationFully(getDeserializedAdditionalData().getSerializedDynamicConfiguration());
        return this;
    }

    public List<RunStepProperty> getTraceMessageProperties() {
        if (traceMessageProperties == null) {
            traceMessageProperties = new ArrayList<>();
        }
        return traceMessageProperties;
    }

    public TestRunResult parseTraceMessageProperties() {
        this.traceMessageProperties = Message.AdditionalData.deserializeTraceMessageProperties(getDeserializedAdditionalData().getSerializedTraceMessageProperties());
        return this;
    }

    public List<? extends AbstractMessageProperty> getMessageProperties() {
        // The source platform must be set: a switch on a null enum throws NullPointerException.
        switch (getDeserializedAdditionalData().getSourceSystemPlatform()) {
            case PRO:
                return getDynamicConfiguration();
            case CPI:
                return getTraceMessageProperties();
            default:
                return new ArrayList<>();
        }
    }

    public TestRunResult parseMessageProperties() {
        // A null platform throws here as well; any platform other than PRO or CPI leaves the
        // object unchanged.
        switch (getDeserializedAdditionalData().getSourceSystemPlatform()) {
            case PRO:
                return parseDynamicConfiguration();
            case CPI:
                return parseTraceMessageProperties();
            default:
                return this;
        }
    }

    // Parses when no properties are held yet (null or the empty list a getter leaves); the map is
    // keyed by qualified name.
    public Map<String, String> extractMessagePropertiesAsMap() {
        // An if-chain is used instead of a switch, so a null platform returns an empty map here
        // rather than throwing.
        Platform sourceSystemPlatform = getDeserializedAdditionalData().getSourceSystemPlatform();
        if (sourceSystemPlatform == Platform.PRO) {
            if (CollectionUtils.isEmpty(dynamicConfiguration)) {
                parseDynamicConfiguration();
            }
            // Only the dynamic configuration list is read for PRO, even if trace properties were
            // parsed earlier.
            return Utils.buildMapFromList(dynamicConfiguration, DynamicProperty::getQualifiedName, AbstractMessageProperty::getValue);
        } else if (sourceSystemPlatform == Platform.CPI) {
            if (CollectionUtils.isEmpty(traceMessageProperties)) {
                parseTraceMessageProperties();
            }
            return Utils.buildMapFromList(traceMessageProperties, RunStepProperty::getQualifiedName, AbstractMessageProperty::getValue);
        } else {
            return new HashMap<>();
        }
    }
}
