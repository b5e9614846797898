/*
 * Implements MessageStructMapperV1 by copying fields from a Message into a new MessageV1.
 * messageToMessageV1 reads each additional-data field through its own private helper, which
 * returns null when the message or its deserialized additional data is null, and it calls the
 * matching setter only for non-null values. The top-level Message fields are then copied directly.
 * Nested from, to and interfaceInfo values go through the two public ID conversions, and the list
 * conversion runs messageToMessageV1 over every element. The class keeps no fields, so one
 * instance serves every call.
 */
package com.garravan.irt.rest.publicapi.v1.dto.message;

import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.enumeration.Platform;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MessageStructMapperV1Impl implements MessageStructMapperV1 {

    /**
     * Takes no arguments so that Mappers.getMapper can instantiate the class reflectively for
     * MessageStructMapperV1.INSTANCE.
     */
    public MessageStructMapperV1Impl() {
    }

    /**
     * Builds a MessageV1 in two phases. First come the additional-data fields, each fetched
     * through a helper and set only when non-null, so a null value leaves whatever a fresh
     * MessageV1 holds. Then come the top-level Message fields, which are set unconditionally,
     * nulls included. A null message yields null before any helper runs.
     */
    public MessageV1 messageToMessageV1(Message message) {
        if (message == null) {
            return null;
        } else {
            MessageV1 messageV1 = new MessageV1();
            // The helper's own message check cannot trigger here because null already returned
            // above. Its additional-data check is what makes a message without additional data
            // yield null here rather than throw a NullPointerException.
            String branchId = this.messageDeserializedAdditionalDataBranchId(message);
            if (branchId != null) {
                messageV1.setBranchId(branchId);
            }

            // garravanSplitIndex is already a String in the source and is copied as is, whereas
            // splitIndex further down is an Integer that needs conversion.
            String garravanSplitIndex = this.messageDeserializedAdditionalDataGarravanSplitIndex(message);
            if (garravanSplitIndex != null) {
                messageV1.setGarravanSplitIndex(garravanSplitIndex);
            }

            String activity = this.messageDeserializedAdditionalDataActivity(message);
            if (activity != null) {
                messageV1.setActivity(activity);
            }

            // The Platform value is set as the same object, with no conversion.
            Platform sourceSystemPlatform = this.messageDeserializedAdditionalDataSourceSystemPlatform(message);
            if (sourceSystemPlatform != null) {
                messageV1.setSourceSystemPlatform(sourceSystemPlatform);
            }

            String errorMessage = this.messageDeserializedAdditionalDataErrorMessage(message);
            if (errorMessage != null) {
                messageV1.setErrorMessage(errorMessage);
            }

            String externalId = this.messageDeserializedAdditionalDataExternalId(message);
            if (externalId != null) {
                messageV1.setExternalId(externalId);
            }

            String refToMessageId = this.messageDeserializedAdditionalDataRefToMessageId(message);
            if (refToMessageId != null) {
                messageV1.setRefToMessageId(refToMessageId);
            }

            // childCount is an Integer on both sides, so no conversion is applied; zero is a real
            // value and is set, and only null is skipped.
            Integer childCount = this.messageDeserializedAdditionalDataChildCount(message);
            if (childCount != null) {
                messageV1.setChildCount(childCount);
            }

            String serializedDynamicConfiguration = this.messageDeserializedAdditionalDataSerializedDynamicConfiguration(message);
            if (serializedDynamicConfiguration != null) {
                messageV1.setSerializedDynamicConfiguration(serializedDynamicConfiguration);
            }

            String messageText = this.messageDeserializedAdditionalDataMessage(message);
            if (messageText != null) {
                messageV1.setMessage(messageText);
            }

            String modelStepId = this.messageDeserializedAdditionalDataModelStepId(message);
            if (modelStepId != null) {
                messageV1.setModelStepId(modelStepId);
            }

            // Unlike multicastIndex, garravanMulticastIndex is already a String in the additional
            // data and is copied without conversion.
            String garravanMulticastIndex = this.messageDeserializedAdditionalDataGarravanMulticastIndex(message);
            if (garravanMulticastIndex != null) {
                messageV1.setGarravanMulticastIndex(garravanMulticastIndex);
            }

            String serializedTraceMessageProperties = this.messageDeserializedAdditionalDataSerializedTraceMessageProperties(message);
            if (serializedTraceMessageProperties != null) {
                messageV1.setSerializedTraceMessageProperties(serializedTraceMessageProperties);
            }

            String partner = this.messageDeserializedAdditionalDataPartner(message);
            if (partner != null) {
                messageV1.setPartner(partner);
            }

            // The source is an Integer but the setter takes a String, so String.valueOf converts
            // it: a multicastIndex of 2 becomes "2". The null check must come first, because
            // String.valueOf on a null Integer picks the Object overload and yields the text
            // "null" instead of leaving the field unset.
            Integer multicastIndex = this.messageDeserializedAdditionalDataMulticastIndex(message);
            if (multicastIndex != null) {
                messageV1.setMulticastIndex(String.valueOf(multicastIndex));
            }

            String correlationId = this.messageDeserializedAdditionalDataCorrelationId(message);
            if (correlationId != null) {
                messageV1.setCorrelationId(correlationId);
            }

            // from is turned into a CommunicationComponentIDV1 by the public conversion rather
            // than passed through, so only partyID and componentID reach the DTO.
            CommunicationComponentID from = this.messageDeserializedAdditionalDataFrom(message);
            if (from != null) {
                messageV1.setFrom(this.communicationComponentIDToCommunicationComponentIDV1(from));
            }

            // interfaceInfo likewise becomes a DesignObjectIDV1 holding the name, namespace and
            // software component version ID.
            DesignObjectID interfaceInfo = this.messageDeserializedAdditionalDataInterfaceInfo(message);
            if (interfaceInfo != null) {
                messageV1.setInterfaceInfo(this.DesignObjectIDToDesignObjectIDV1(interfaceInfo));
            }

            // to uses the same conversion as from and produces its own CommunicationComponentIDV1
            // object.
            CommunicationComponentID to = this.messageDeserializedAdditionalDataTo(message);
            if (to != null) {
                messageV1.setTo(this.communicationComponentIDToCommunicationComponentIDV1(to));
            }

            String iflowTechnicalName = this.messageDeserializedAdditionalDataIflowTechnicalName(message);
            if (iflowTechnicalName != null) {
                messageV1.setIflowTechnicalName(iflowTechnicalName);
            }

            String contentType = this.messageDeserializedAdditionalDataContentType(message);
            if (contentType != null) {
                messageV1.setContentType(contentType);
            }

            // Same Integer-to-String conversion as multicastIndex: a splitIndex of 0 becomes "0",
            // while null leaves the field unset.
            Integer splitIndex = this.messageDeserializedAdditionalDataSplitIndex(message);
            if (splitIndex != null) {
                messageV1.setSplitIndex(String.valueOf(splitIndex));
            }

            // These top-level fields are copied without null checks, so a null id, stage or
            // creation date on the Message becomes null on the MessageV1.
            messageV1.setId(message.getId());
            messageV1.setTestCaseId(message.getTestCaseId());
            messageV1.setRecordingRequestId(message.getRecordingRequestId());
            messageV1.setGroupId(message.getGroupId());
            messageV1.setOrderNumber(message.getOrderNumber());
            messageV1.setObjectType(message.getObjectType());
            messageV1.setDirection(message.getDirection());
            messageV1.setStage(message.getStage());
            messageV1.setProcessingType(message.getProcessingType());
            messageV1.setMessageType(message.getMessageType());
            messageV1.setCreationDate(message.getCreationDate());
            messageV1.setCreatedBy(message.getCreatedBy());
            messageV1.setPayloadId(message.getPayloadId());
            return messageV1;
        }
    }

    /**
     * Returns null for a null list and an empty list for an empty one. Otherwise the output has
     * the same size and order as the input. A null element maps to a null entry because
     * messageToMessageV1 returns null for it, so callers may see nulls inside the list: [m1, null,
     * m2] gives [v1, null, v2].
     */
    public List<MessageV1> messageListToMessageV1List(List<Message> list) {
        if (list == null) {
            return null;
        } else {
            // Sized to the input so that the list does not need to grow while it fills.
            List<MessageV1> messageV1List = new ArrayList<>(list.size());
            Iterator<Message> iterator = list.iterator();

            while(iterator.hasNext()) {
                Message message = iterator.next();
                messageV1List.add(this.messageToMessageV1(message));
            }

            return messageV1List;
        }
    }

    /**
     * Copies partyID and componentID as they are, nulls included, and returns null for a null
     * argument; messageToMessageV1 calls it only with non-null values.
     */
    public CommunicationComponentIDV1 communicationComponentIDToCommunicationComponentIDV1(CommunicationComponentID communicationComponentID) {
        if (communicationComponentID == null) {
            return null;
        } else {
            CommunicationComponentIDV1 communicationComponentIDV1 = new CommunicationComponentIDV1();
            communicationComponentIDV1.setPartyID(communicationComponentID.getPartyID());
            communicationComponentIDV1.setComponentID(communicationComponentID.getComponentID());
            return communicationComponentIDV1;
        }
    }

    /**
     * Copies the three identifying strings unchanged and returns null for null input;
     * messageToMessageV1 reaches it only through interfaceInfo.
     */
    public DesignObjectIDV1 DesignObjectIDToDesignObjectIDV1(DesignObjectID designObjectID) {
        if (designObjectID == null) {
            return null;
        } else {
            DesignObjectIDV1 designObjectIDV1 = new DesignObjectIDV1();
            designObjectIDV1.setName(designObjectID.getName());
            designObjectIDV1.setNamespace(designObjectID.getNamespace());
            designObjectIDV1.setSoftwareComponentVersionID(designObjectID.getSoftwareComponentVersionID());
            return designObjectIDV1;
        }
    }

    /**
     * Every helper below follows the same pattern: a null message or null deserialized additional
     * data gives null, and otherwise the stored value is returned unchanged, or null when absent.
     * Each helper calls getDeserializedAdditionalData() on its own, so one messageToMessageV1 call
     * invokes it once per helper.
     */
    private String messageDeserializedAdditionalDataBranchId(Message message) {
        if (message == null) {
            return null;
        } else {
            Message.AdditionalData additionalData = message.getDeserializedAdditionalData();
            if (additionalData == null) {
                return null;
            } else {
                String branchId = additionalData.getBranchId();
                return branchId == null ? null : branchId;
            }
        }
    }

    /**
     * Returns the String value unchanged; unlike the Integer splitIndex helper, nothing here is
     * converted.
     */
    private String messageDeserializedAdditionalDataGarravanSplitIndex(Message message) {
        if (message == null) {
            return null;
        } else {
            Message.AdditionalData additionalData = message.getDeserializedAdditionalData();
            if (additionalData == null) {
                return null;
            } else {
                String garravanSplitIndex = additionalData.getGarravanSplitIndex();
                return garravanSplitIndex == null ? null : garravanSplitIndex;
            }
        }
    }

    /**
     * Supplies activity; a null result means messageToMessageV1 leaves activity unset.
     */
    private String messageDeserializedAdditionalDataActivity(Message message) {
        if (message == null) {
            return null;
        } else {
            Message.AdditionalData additionalData = message.getDeserializedAdditionalData();
            if (additionalData == null) {
                return null;
            } else {
                String activity = additionalData.getActivity();
                return activity == null ? null : activity;
            }
        }
    }

    /**
     * Returns the Platform object itself, so messageToMessageV1 sets the same instance on the DTO.
     */
    private Platform messageDeserializedAdditionalDataSourceSystemPlatform(Message message) {
        if (message == null) {
            return null;
        } else {
            Message.AdditionalData additionalData = message.getDeserializedAdditionalData();
            if (additionalData == null) {
                return null;
            } else {
                Platform sourceSystemPlatform = additionalData.getSourceSystemPlatform();
                return sourceSystemPlatform == null ? null : sourceSystemPlatform;
            }
        }
    }

    /**
     * A missing additional-data object and a missing errorMessage both come back as null, so
     * messageToMessageV1 cannot tell them apart and skips the setter in either case.
     */
    private String messageDeserializedAdditionalDataErrorMessage(Message message) {
        if (message == null) {
            return null;
        } else {
            Message.AdditionalData additionalData = message.getDeserializedAdditionalData();
            if (additionalData == null) {
                return null;
            } else {
                String errorMessage = additionalData.getErrorMessage();
                return errorMessage == null ? null : errorMessage;
            }
        }
    }

    private String messageDeserializedAdditionalDataExternalId(Message message) {
        if (message == null) {
            return null;
        } else {
            Message.AdditionalData additionalData = message.getDeserializedAdditionalData();
            if (additionalData == null) {
                return null;
            } else {
                String externalId = additionalData.getExternalId();
                return externalId == null ? null : externalId;
            }
        }
    }

    /**
     * refToMessageId is returned as stored; nothing here checks that the referenced message
     * exists.
     */
    private String messageDeserializedAdditionalDataRefToMessageId(Message message) {
        if (message == null) {
            return null;
        } else {
            Message.AdditionalData additionalData = message.getDeserializedAdditionalData();
            if (additionalData == null) {
                return null;
            } else {
                String refToMessageId = additionalData.getRefToMessageId();
                return refToMessageId == null ? null : refToMessageId;
            }
        }
    }

    /**
     * Returns Integer, not int, so an absent count stays null instead of becoming 0;
     * messageToMessageV1 relies on that to skip the setter.
     */
    private Integer messageDeserializedAdditionalDataChildCount(Message message) {
        if (message == null) {
            return null;
        } else {
            Message.AdditionalData additionalData = message.getDeserializedAdditionalData();
            if (additionalData == null) {
                return null;
            } else {
                Integer childCount = additionalData.getChildCount();
                return childCount == null ? null : childCount;
            }
        }
    }

    /**
     * Returns the serialized form untouched; nothing here parses or validates it.
     */
    private String messageDeserializedAdditionalDataSerializedDynamicConfiguration(Message message) {
        if (message == null) {
            return null;
        } else {
            Message.AdditionalData additionalData = message.getDeserializedAdditionalData();
            if (additionalData == null) {
                return null;
            } else {
                String serializedDynamicConfiguration = additionalData.getSerializedDynamicConfiguration();
                return serializedDynamicConfiguration == null ? null : serializedDynamicConfiguration;
            }
        }
    }

    /**
     * Reads the additional data's message property; the local is named messageText so it does not
     * clash with the Message parameter.
     */
    private String messageDeserializedAdditionalDataMessage(Message message) {
        if (message == null) {
            return null;
        } else {
            Message.AdditionalData additionalData = message.getDeserializedAdditionalData();
            if (additionalData == null) {
                return null;
            } else {
                String messageText = additionalData.getMessage();
                return messageText == null ? null : messageText;
            }
        }
    }

    /**
     * Returns null for a Message without additional data, which keeps modelStepId unset on the
     * DTO.
     */
    private String messageDeserializedAdditionalDataModelStepId(Message message) {
        if (message == null) {
            return null;
        } else {
            Message.AdditionalData additionalData = message.getDeserializedAdditionalData();
            if (additionalData == null) {
                return null;
            } else {
                String modelStepId = additionalData.getModelStepId();
                return modelStepId == null ? null : modelStepId;
            }
        }
    }

    /**
     * Already a String, so it is passed to setGarravanMulticastIndex with no String.valueOf step.
     */
    private String messageDeserializedAdditionalDataGarravanMulticastIndex(Message message) {
        if (message == null) {
            return null;
        } else {
            Message.AdditionalData additionalData = message.getDeserializedAdditionalData();
            if (additionalData == null) {
                return null;
            } else {
                String garravanMulticastIndex = additionalData.getGarravanMulticastIndex();
                return garravanMulticastIndex == null ? null : garravanMulticastIndex;
            }
        }
    }

    /**
     * Like the dynamic configuration, the trace properties stay in serialized String form all the
     * way to the DTO.
     */
    private String messageDeserializedAdditionalDataSerializedTraceMessageProperties(Message message) {
        if (message == null) {
            return null;
        } else {
            Message.AdditionalData additionalData = message.getDeserializedAdditionalData();
            if (additionalData == null) {
                return null;
            } else {
                String serializedTraceMessageProperties = additionalData.getSerializedTraceMessageProperties();
                return serializedTraceMessageProperties == null ? null : serializedTraceMessageProperties;
            }
        }
    }

    /**
     * partner is copied as one String, with no splitting or lookup on the way.
     */
    private String messageDeserializedAdditionalDataPartner(Message message) {
        if (message == null) {
            return null;
        } else {
            Message.AdditionalData additionalData = message.getDeserializedAdditionalData();
            if (additionalData == null) {
                return null;
            } else {
                String partner = additionalData.getPartner();
                return partner == null ? null : partner;
            }
        }
    }

    /**
     * Returns the raw Integer so that messageToMessageV1 can test for null before applying
     * String.valueOf, which would otherwise turn a null Integer into the text "null".
     */
    private Integer messageDeserializedAdditionalDataMulticastIndex(Message message) {
        if (message == null) {
            return null;
        } else {
            Message.AdditionalData additionalData = message.getDeserializedAdditionalData();
            if (additionalData == null) {
                return null;
            } else {
                Integer multicastIndex = additionalData.getMulticastIndex();
                return multicastIndex == null ? null : multicastIndex;
            }
        }
    }

    /**
     * Returned as stored; messageToMessageV1 sets correlationId only when this is non-null.
     */
    private String messageDeserializedAdditionalDataCorrelationId(Message message) {
        if (message == null) {
            return null;
        } else {
            Message.AdditionalData additionalData = message.getDeserializedAdditionalData();
            if (additionalData == null) {
                return null;
            } else {
                String correlationId = additionalData.getCorrelationId();
                return correlationId == null ? null : correlationId;
            }
        }
    }

    /**
     * Returns the directory CommunicationComponentID; conversion to the v1 type happens in
     * messageToMessageV1, not here.
     */
    private CommunicationComponentID messageDeserializedAdditionalDataFrom(Message message) {
        if (message == null) {
            return null;
        } else {
            Message.AdditionalData additionalData = message.getDeserializedAdditionalData();
            if (additionalData == null) {
                return null;
            } else {
                CommunicationComponentID from = additionalData.getFrom();
                return from == null ? null : from;
            }
        }
    }

    /**
     * Returns the DesignObjectID as stored; messageToMessageV1 converts it to DesignObjectIDV1.
     */
    private DesignObjectID messageDeserializedAdditionalDataInterfaceInfo(Message message) {
        if (message == null) {
            return null;
        } else {
            Message.AdditionalData additionalData = message.getDeserializedAdditionalData();
            if (additionalData == null) {
                return null;
            } else {
                DesignObjectID interfaceInfo = additionalData.getInterfaceInfo();
                return interfaceInfo == null ? null : interfaceInfo;
            }
        }
    }

    /**
     * Same as the from helper but reads getTo(); both results go through the same conversion.
     */
    private CommunicationComponentID messageDeserializedAdditionalDataTo(Message message) {
        if (message == null) {
            return null;
        } else {
            Message.AdditionalData additionalData = message.getDeserializedAdditionalData();
            if (additionalData == null) {
                return null;
            } else {
                CommunicationComponentID to = additionalData.getTo();
                return to == null ? null : to;
            }
        }
    }

    /**
     * Supplies iflowTechnicalName unchanged, or null when the message has no additional data.
     */
    private String messageDeserializedAdditionalDataIflowTechnicalName(Message message) {
        if (message == null) {
            return null;
        } else {
            Message.AdditionalData additionalData = message.getDeserializedAdditionalData();
            if (additionalData == null) {
                return null;
            } else {
                String iflowTechnicalName = additionalData.getIflowTechnicalName();
                return iflowTechnicalName == null ? null : iflowTechnicalName;
            }
        }
    }

    /**
     * contentType is passed on as stored, without being checked against any list of types.
     */
    private String messageDeserializedAdditionalDataContentType(Message message) {
        if (message == null) {
            return null;
        } else {
            Message.AdditionalData additionalData = message.getDeserializedAdditionalData();
            if (additionalData == null) {
                return null;
            } else {
                String contentType = additionalData.getContentType();
                return contentType == null ? null : contentType;
            }
        }
    }

    /**
     * Returns the raw Integer; messageToMessageV1 turns a value such as 4 into "4" and skips null.
     */
    private Integer messageDeserializedAdditionalDataSplitIndex(Message message) {
        if (message == null) {
            return null;
        } else {
            Message.AdditionalData additionalData = message.getDeserializedAdditionalData();
            if (additionalData == null) {
                return null;
            } else {
                Integer splitIndex = additionalData.getSplitIndex();
                return splitIndex == null ? null : splitIndex;
            }
        }
    }
}
