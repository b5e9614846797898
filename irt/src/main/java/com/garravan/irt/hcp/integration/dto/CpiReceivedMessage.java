/*
 * Serializable, mutable carrier for a received message that implements ReceivedMessage and holds
 * no logic of its own. Lombok generates a getter and setter for every field and a toString
 * covering all of them.
 */
package com.garravan.irt.hcp.integration.dto;

import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogRunStep;
import com.garravan.irt.common.integration.dto.ReceivedMessage;
import com.garravan.irt.common.model.RunStepProperty;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

@Getter
@Setter
@ToString
public class CpiReceivedMessage implements ReceivedMessage, Serializable {
    /**
     * Java serialization compares this value when reading, and a stream written with a different
     * value is rejected with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;
    private Type type;
    private String messageId;
    private String groupId;
    private String outboundGroupId;
    private String webAppId;
    private Direction direction;
    private MessageProcessingStage stage;
    private String orderNum;
    private Date remoteProcessingDate;
    private String messageProcessingLogId;
    private String runId;
    private String modelStepId;
    private String stepName;
    /**
     * childCount is a primitive int, so an unset count reads as 0, while splitIndex and
     * multicastIndex below are boxed and read as null when unset.
     */
    private int childCount;
    private String branchId;
    private String activity;
    private Integer splitIndex;
    private Integer multicastIndex;
    private String garravanSplitIndex;
    private String garravanMulticastIndex;
    /**
     * Unset boolean flags in this class read as false, so false cannot be told apart from never
     * set.
     */
    private boolean relatesToFirstMpl;
    private String externalId;
    private boolean mplAttachment;
    private boolean groupCanHaveMplAttachments;
    private String iflowTechnicalName;
    private byte[] payload;
    /**
     * The list and each RunStepProperty it holds must themselves be serializable at runtime for
     * serialization of this object to succeed.
     */
    private List<RunStepProperty> traceMessageProperties;

    private String recordingRequestId;
    private String testRunId;
    private String inboundMessageId;
    private boolean unexpectedTestRunResult;
    private boolean lastTestRunResult;

    private String irtInsertedEntityId;

    /**
     * If set, this object must also be Serializable, or serializing the message fails with
     * NotSerializableException.
     */
    private MessageProcessingLogRunStep recordedRunStep;
}
