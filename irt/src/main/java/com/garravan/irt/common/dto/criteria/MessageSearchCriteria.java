/*
 * Carries the filters for a message search, scoped to one organization through the superclass
 * constructor, with Lombok getters, setters and toString on its own fields. Instances come from
 * the two constructors, from a builder obtained with builder or hiddenBuilder, from toBuilder on
 * an existing instance, or from copyMessageSearchCriteria. Every copying path gives the new
 * instance the same list and date objects rather than duplicating them.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Date;
import java.util.List;

@Getter
@Setter
@ToString
public class MessageSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> testCaseIds;

    private List<String> recordingRequestIds;

    private List<String> groupIds;

    private List<IntegrationObjectType> objectTypes;

    private String orderNumber;

    private Direction direction;

    private MessageProcessingStage stage;

    private ProcessingType processingType;

    private Boolean tempMessage;

    private String externalId;

    private List<String> messageIds;

    /**
     * Neither the builder nor the long constructor sets this field, so it stays null unless
     * setLeftBoundDate is called. Of the copying paths, only copyMessageSearchCriteria carries it
     * over.
     */
    private Date leftBoundDate;

    /**
     * Leaves every filter null; callers fill them in with the setters.
     */
    public MessageSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Assigns the given references as they are, so lists passed in stay shared with the caller.
     * This is the constructor build() calls, and it leaves leftBoundDate null.
     */
    public MessageSearchCriteria(String organizationId,
                                 List<String> testCaseIds,
                                 List<String> recordingRequestIds,
                                 List<String> groupIds,
                                 List<IntegrationObjectType> objectTypes,
                                 String orderNumber,
                                 Direction direction,
                                 MessageProcessingStage stage,
                                 ProcessingType processingType,
                                 Boolean tempMessage,
                                 String externalId,
                                 List<String> messageIds) {
        super(organizationId);
        this.testCaseIds = testCaseIds;
        this.recordingRequestIds = recordingRequestIds;
        this.groupIds = groupIds;
        this.objectTypes = objectTypes;
        this.orderNumber = orderNumber;
        this.direction = direction;
        this.stage = stage;
        this.processingType = processingType;
        this.tempMessage = tempMessage;
        this.externalId = externalId;
        this.messageIds = messageIds;
    }

    /**
     * Starts a fresh builder with organizationId already set, so build() passes it to the
     * superclass constructor. Example: builder("org1").direction(d).build() yields criteria for
     * org1 with only direction set and every other filter null.
     */
    public static MessageSearchCriteriaBuilder builder(String organizationId) {
        return MessageSearchCriteria.hiddenBuilder()
                .organizationId(organizationId);
    }

    /**
     * Copies field by field through getters and setters, including leftBoundDate, which toBuilder
     * leaves out. The new object gets the same list and Date references, so mutating a list on one
     * side shows on the other. A null argument throws NullPointerException at the first getter
     * call.
     */
    public static MessageSearchCriteria copyMessageSearchCriteria(MessageSearchCriteria oldMessageSearchCriteria) {
        MessageSearchCriteria newMessageSearchCriteria = new MessageSearchCriteria(
                oldMessageSearchCriteria.getOrganizationId()
        );
        newMessageSearchCriteria.setTestCaseIds(oldMessageSearchCriteria.getTestCaseIds());
        newMessageSearchCriteria.setRecordingRequestIds(oldMessageSearchCriteria.getRecordingRequestIds());
        newMessageSearchCriteria.setGroupIds(oldMessageSearchCriteria.getGroupIds());
        newMessageSearchCriteria.setObjectTypes(oldMessageSearchCriteria.getObjectTypes());
        newMessageSearchCriteria.setOrderNumber(oldMessageSearchCriteria.getOrderNumber());
        newMessageSearchCriteria.setDirection(oldMessageSearchCriteria.getDirection());
        newMessageSearchCriteria.setStage(oldMessageSearchCriteria.getStage());
        newMessageSearchCriteria.setProcessingType(oldMessageSearchCriteria.getProcessingType());
        newMessageSearchCriteria.setTempMessage(oldMessageSearchCriteria.getTempMessage());
        newMessageSearchCriteria.setExternalId(oldMessageSearchCriteria.getExternalId());
        newMessageSearchCriteria.setMessageIds(oldMessageSearchCriteria.getMessageIds());
        newMessageSearchCriteria.setLeftBoundDate(oldMessageSearchCriteria.getLeftBoundDate());
        return newMessageSearchCriteria;
    }

    /**
     * Returns a builder with organizationId unset. If build() is called without setting it, null
     * goes to the superclass constructor.
     */
    public static MessageSearchCriteriaBuilder hiddenBuilder() {
        return new MessageSearchCriteriaBuilder();
    }

    /**
     * Seeds a new builder with the current organization and the eleven builder-backed filters, so
     * a caller can change some of them and build a variant. leftBoundDate is not carried, so it is
     * null on the result. organizationId is read directly as an inherited field.
     */
    public MessageSearchCriteriaBuilder toBuilder() {
        return MessageSearchCriteria.hiddenBuilder()
                .organizationId(organizationId)
                .testCaseIds(testCaseIds)
                .recordingRequestIds(recordingRequestIds)
                .groupIds(groupIds)
                .objectTypes(objectTypes)
                .orderNumber(orderNumber)
                .direction(direction)
                .stage(stage)
                .processingType(processingType)
                .tempMessage(tempMessage)
                .externalId(externalId)
                .messageIds(messageIds);
    }

    /**
     * Hand-written builder that mirrors the long constructor: each named method stores its
     * argument and returns this for chaining, and build() passes all twelve values in the
     * constructor's parameter order. It has no leftBoundDate field.
     */
    public static class MessageSearchCriteriaBuilder {

        private String organizationId;

        private List<String> testCaseIds;

        private List<String> recordingRequestIds;

        private List<String> groupIds;

        private List<IntegrationObjectType> objectTypes;

        private String orderNumber;

        private Direction direction;

        private MessageProcessingStage stage;

        private ProcessingType processingType;

        private Boolean tempMessage;

        private String externalId;

        private List<String> messageIds;

        /**
         * Package-private, so code outside the package gets a builder only through hiddenBuilder,
         * builder or toBuilder.
         */
        MessageSearchCriteriaBuilder() {
        }

        public MessageSearchCriteriaBuilder organizationId(final String organizationId) {
            this.organizationId = organizationId;
            return this;
        }

        public MessageSearchCriteriaBuilder testCaseIds(final List<String> testCaseIds) {
            this.testCaseIds = testCaseIds;
            return this;
        }

        public MessageSearchCriteriaBuilder recordingRequestIds(final List<String> recordingRequestIds) {
            this.recordingRequestIds = recordingRequestIds;
            return this;
        }

        public MessageSearchCriteriaBuilder groupIds(final List<String> groupIds) {
            this.groupIds = groupIds;
            return this;
        }

        public MessageSearchCriteriaBuilder objectTypes(final List<IntegrationObjectType> objectTypes) {
            this.objectTypes = objectTypes;
            return this;
        }

        public MessageSearchCriteriaBuilder orderNumber(final String orderNumber) {
            this.orderNumber = orderNumber;
            return this;
        }

        public MessageSearchCriteriaBuilder direction(final Direction direction) {
            this.direction = direction;
            return this;
        }

        public MessageSearchCriteriaBuilder stage(final MessageProcessingStage stage) {
            this.stage = stage;
            return this;
        }

        public MessageSearchCriteriaBuilder processingType(final ProcessingType processingType) {
            this.processingType = processingType;
            return this;
        }

        public MessageSearchCriteriaBuilder tempMessage(final Boolean tempMessage) {
            this.tempMessage = tempMessage;
            return this;
        }

        public MessageSearchCriteriaBuilder externalId(final String externalId) {
            this.externalId = externalId;
            return this;
        }

        public MessageSearchCriteriaBuilder messageIds(final List<String> messageIds) {
            this.messageIds = messageIds;
            return this;
        }

        /**
         * Each call creates a new criteria object from the builder's current state. The builder
         * can be reused, and its lists are shared with every object it builds.
         */
        public MessageSearchCriteria build() {
            return new MessageSearchCriteria(this.organizationId, this.testCaseIds, this.recordingRequestIds, this.groupIds, this.objectTypes, this.orderNumber, this.direction, this.stage, this.processingType, this.tempMessage, this.externalId, this.messageIds);
        }

        @Override
        public String toString() {
            // Lists organizationId and the eleven filters in constructor order.
            return "MessageSearchCriteria.MessageSearchCriteriaBuilder(organizationId=" + this.organizationId + ", testCaseIds=" + this.testCaseIds + ", recordingRequestIds=" + this.recordingRequestIds + ", groupIds=" + this.groupIds + ", objectTypes=" + this.objectTypes + ", orderNumber=" + this.orderNumber + ", direction=" + this.direction + ", stage=" + this.stage + ", processingType=" + this.processingType + ", tempMessage=" + this.tempMessage + ", externalId=" + this.externalId + ", messageIds=" + this.messageIds + ")";
        }
    }
}
