/*
 * Carries one message record for the version 1 public API as a plain data object with no logic.
 * Lombok generates its getters, setters and toString. The Swagger Schema annotations only shape
 * the generated OpenAPI document: they mark the core fields as required and note which optional
 * fields apply to only one platform kind.
 */
package com.garravan.irt.rest.publicapi.v1.dto.message;

import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProcessingType;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Date;

/**
 * The Lombok toString includes every field, among them the message text and the serialized
 * strings, so logging an instance can print whole payloads.
 */
@Getter
@Setter
@ToString
public class MessageV1 {

    /**
     * REQUIRED only affects the OpenAPI schema; nothing in this class rejects a null id or any
     * other required field at runtime.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String id;
    private String testCaseId;
    private String recordingRequestId;
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String groupId;
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String orderNumber;
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private IntegrationObjectType objectType;
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private Direction direction;
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private MessageProcessingStage stage;
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private ProcessingType processingType;
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private FileType messageType;
    /**
     * The Lombok getter and setter pass the same mutable Date reference through, so a caller
     * changing that Date also changes this object.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private Date creationDate;
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String createdBy;
    /**
     * Fields from here on have no required mode, so the schema treats them as optional and they
     * may be null.
     */
    private String payloadId;
    private Platform sourceSystemPlatform;
    private String externalId;
    private String message;
    private String partner;
    private String contentType;
    /**
     * These platform notes are documentation only; the class never checks sourceSystemPlatform
     * before such fields are set.
     */
    @Schema(description = "Used only for PRO systems")
    private String refToMessageId;
    @Schema(description = "Used only for PRO systems")
    private String correlationId;
    @Schema(description = "Used only for PRO systems")
    private CommunicationComponentIDV1 from;
    @Schema(description = "Used only for PRO systems")
    private CommunicationComponentIDV1 to;
    @Schema(description = "Used only for PRO systems")
    private DesignObjectIDV1 interfaceInfo;
    @Schema(description = "Used only for PRO systems")
    private String serializedDynamicConfiguration;
    @Schema(description = "Used only for CPI systems")
    private String modelStepId;
    /**
     * Boxed Integer, so null (not provided) stays distinct from a count of zero.
     */
    @Schema(description = "Used only for CPI systems")
    private Integer childCount;
    @Schema(description = "Used only for CPI systems")
    private String branchId;
    @Schema(description = "Used only for CPI systems")
    private String activity;
    @Schema(description = "Used only for CPI systems")
    private String splitIndex;
    @Schema(description = "Used only for CPI systems")
    private String multicastIndex;
    @Schema(description = "Used only for CPI systems")
    private String garravanSplitIndex;
    @Schema(description = "Used only for CPI systems")
    private String garravanMulticastIndex;
    @Schema(description = "Used only for CPI systems")
    private String iflowTechnicalName;
    @Schema(description = "Used only for CPI systems")
    private String serializedTraceMessageProperties;
    private String errorMessage;

}
