/*
 * Holds the data for one tracked object: identity, version links, ownership, parent and child
 * links, tags, tickets and a block of extra attributes that is stored as a JSON string. That JSON
 * string is parsed on first access into a cached nested AdditionalData. Callers change the cached
 * copy and then call serializeAdditionalData() to write it back into the string. Custom setters
 * keep the derived fields in step: the name hash and the two id-plus-swcId composites. Static
 * helpers build pipe-delimited names from directory identifiers and parse those names back into
 * identifiers, so a stored name can round-trip to its ID object. The collection getters create an
 * empty list or set on first access, so they never return null.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.garravan.integration.cpi.entity.tags.CustomTag;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.OutboundProcessing;
import com.garravan.integration.directory.dto.ReceiverInterfaces;
import com.garravan.irt.common.model.cpiobjectmodel.ReceiverMetadata;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.ctt.CpiArtifactReference;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.enumeration.ExternalDefinitionCategory;
import com.garravan.irt.common.model.enumeration.MigrationVendor;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import com.garravan.irt.common.model.transport.XiReferenceMetadata;
import com.garravan.irt.common.util.IrtUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Lombok generates the getters and setters, except where an explicit method below replaces one.
 * toString prints the superclass output plus only the fields marked with ToString.Include.
 * Equality and hashing are hand-written further down and rely on the inherited state and id.
 */
@Getter
@Setter
@ToString(callSuper = true, onlyExplicitlyIncluded = true)
public class TrackedObject extends AbstractEntity {

    @ToString.Include
    private String previousVersionId;

    @ToString.Include
    private String nextVersionId;

    @ToString.Include
    private String agentId;

    @ToString.Include
    private String groupId;

    @ToString.Include
    private RegistryType registryType;

    @ToString.Include
    private String name;

    /**
     * SHA-256 hex of {@link TrackedObject#name}, updated by {@link #setName(String)}
     */
    private String hash;

    @ToString.Include
    private String externalId;

    /**
     * Paired with swcId to form externalVersionIdAndSwcId; assign it through setExternalVersionId
     * so the composite stays current.
     */
    private String externalVersionId;

    private String swcId;

    /**
     * {@link TrackedObject#externalId} joined with {@link TrackedObject#swcId}, kept in sync by their setters
     */
    private String externalIdAndSwcId;

    /**
     * {@link TrackedObject#externalVersionId} joined with {@link TrackedObject#swcId}, kept in sync by their setters
     */
    private String externalVersionIdAndSwcId;

    @ToString.Include
    private String swcName;

    /**
     * Specifies the type of tracked object
     */
    @ToString.Include
    private TrackedObjectType objectType;

    private String changeBy;

    @ToString.Include
    private Date lastChangeDate;

    private Date creationDate;

    private String payloadId;

    private String internalPayloadId;

    /**
     * A new instance starts as not deleted.
     */
    @ToString.Include
    private boolean deleted = false;

    private String version;

    /**
     * Revision numbering starts at 1 for a new instance.
     */
    private int revision = 1;

    private String displayedName;

    /**
     * This field uniquely identifies which organization the tracked object belongs to
     */
    @JsonIgnore
    private String organizationId;

    /**
     * Stringify JSON that contain {@link TrackedObject.AdditionalData} instance
     */
    private String additionalData;

    private Agent agent;

    private BlobStoreEntry payloadEntry;

    /**
     * Read through getParentObjects(), which replaces null with an empty list; a direct null
     * assignment through the setter is undone on the next get.
     */
    private List<TrackedObject> parentObjects;

    private List<TrackedObject> childObjects;

    private List<Ticket> tickets;

    /**
     * Stored independently of the tickets list; nothing here keeps the two in step.
     */
    private int ticketsCount = 0;

    private Date attachedToTicketAt;

    private Boolean attachedToTicket;

    private Boolean coveredByActiveTransport;

    private List<String> childObjectIds;

    private List<String> parentObjectIds;

    /**
     * A Boolean, not a boolean, so null is a distinct third state and is the default.
     */
    private Boolean isUpToDateWithSourceObjectState = null;

    private String sharedResourceId;

    private String sharedResourceName;

    private Boolean isSourceObject = null;

    private Boolean isTargetObjectExist = null;

    private String packageId;

    private List<TrackedObjectIFlowShortData> trackedObjectIFlowShortDataList;

    /**
     * Both flags default to false for a new instance.
     */
    private boolean canHaveVersionsAcrossLandscapes = false;

    private boolean hasMoreThanOneVersion = false;

    private String landscape;

    private String landscapeItem;

    private int numberOfComparisonOrder;

    private TrackedObject iflowConfigurationTrackedObject;

    /**
     * Contains tags that have been attached to the object
     */
    private List<Tag> tags;

    /**
     * Contains tags count that have been attached to the object.
     */
    private int tagsCount;

    private TrackedObjectShortInfo sourcePiTrackedObject;

    /**
     * Cache of the parsed additionalData string. JsonIgnore keeps it out of JSON, so only the
     * string form is serialized and the cache is rebuilt after deserialization.
     */
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    /**
     * The hash is recomputed on every call; a null name gives a null hash.
     */
    public void setName(String name) {
        this.name = name;
        // sha256Hex always yields 64 lowercase hex characters, so the hash has a fixed length
        // whatever the length of the name.
        this.hash = name != null ? DigestUtils.sha256Hex(name) : null;
    }

    /**
     * Returns the live list, not a copy; adding to it changes this object's parents directly.
     */
    public List<TrackedObject> getParentObjects() {
        if (parentObjects == null) {
            parentObjects = new ArrayList<>();
        }
        return parentObjects;
    }

    public List<TrackedObject> getChildObjects() {
        if (childObjects == null) {
            childObjects = new ArrayList<>();
        }
        return childObjects;
    }

    /**
     * Collects this object and all of its descendants into one list.
     */
    @JsonIgnore
    public List<TrackedObject> getAllChildObjectsWithCurrentObjectInFlatList() {
        // Guarantees the root's own child list exists before the walk.
        if (childObjects == null) {
            childObjects = new ArrayList<>();
        }
        // A HashSet gives no hierarchy order, so callers must not rely on parents coming before
        // children. Duplicates are collapsed by equals, which compares the inherited state and id.
        Set<TrackedObject> allChildObjects = new HashSet<>();
        getChildObjectsHierarchically(this, allChildObjects);
        return new ArrayList<>(allChildObjects);
    }

    public List<Ticket> getTickets() {
        if (tickets == null) {
            tickets = new ArrayList<>();
        }
        return tickets;
    }

    public List<String> getChildObjectIds() {
        if (childObjectIds == null) {
            childObjectIds = new ArrayList<>();
        }
        return childObjectIds;
    }

    public List<String> getParentObjectIds() {
        if (parentObjectIds == null) {
            parentObjectIds = new ArrayList<>();
        }
        return parentObjectIds;
    }

    public List<Tag> getTags() {
        if (tags == null) {
            tags = new ArrayList<>();
        }
        return tags;
    }

    /**
     * Because this explicit setter exists, Lombok does not generate one. Calling setExternalId,
     * setExternalVersionId and setSwcId in any order leaves both composite fields matching the
     * latest values.
     */
    public void setExternalId(String externalId) {
        this.externalId = externalId;
        this.externalIdAndSwcId = IrtUtils.joinIds(this.externalId, this.swcId);
    }

    public void setExternalVersionId(String externalVersionId) {
        this.externalVersionId = externalVersionId;
        this.externalVersionIdAndSwcId = IrtUtils.joinIds(this.externalVersionId, this.swcId);
    }

    /**
     * swcId feeds both composites, so both are recomputed here. If swcId is set before the other
     * ids, the composites are rebuilt again when those ids arrive.
     */
    public void setSwcId(String swcId) {
        this.swcId = swcId;
        this.externalIdAndSwcId = IrtUtils.joinIds(this.externalId, this.swcId);
        this.externalVersionIdAndSwcId = IrtUtils.joinIds(this.externalVersionId, this.swcId);
    }

    @JsonIgnore
    public String getVersionIfVersionedFlagIsTrue() {
        // Triggers parsing of additionalData on first use, so a malformed string surfaces here as
        // DataDeserializationException. When additionalData is null, versioned is false and the
        // result is null.
        return getDeserializedAdditionalData().isVersioned() ? version : null;
    }

    public AdditionalData getDeserializedAdditionalData() {
        // Lazy cache: the string is parsed once. The same instance is then returned until
        // setAdditionalData clears it.
        if (deserializedAdditionalData == null) {
            deserializeAdditionalData(this);
        }
        return deserializedAdditionalData;
    }

    /**
     * Static so that a standalone AdditionalData can be turned into its JSON string without a
     * TrackedObject.
     */
    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JsonProcessingException ex) {
            // Jackson's checked exception is wrapped in the project's unchecked
            // DataSerializationException, keeping the original as the cause.
            throw new DataSerializationException(
                    String.format("Error occurred while serializing additional data %s for TrackedObject model.", additionalData), ex
            );
        }
    }

    public void setAdditionalData(String additionalData) {
        // The cache is cleared first so that the next getDeserializedAdditionalData() parses the
        // new string instead of returning stale data.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        // Persists edits made on the object returned by getDeserializedAdditionalData(). Without
        // this call those edits stay only in the cache and are lost when the object is serialized.
        // If nothing was cached yet, the string is parsed and written back unchanged.
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            // A null string yields a fresh empty AdditionalData rather than null, so callers can
            // read its flags and lists straight away.
            return serializedAdditionalData != null ? jsonMapper.readValue(serializedAdditionalData, AdditionalData.class) : new AdditionalData();
        } catch (IOException ex) {
            throw new DataDeserializationException(
                    String.format(
                            "Error occurred while deserializing additional data %s for TrackedObject model.", serializedAdditionalData
                    ), ex
            );
        }
    }

    public static void deserializeAdditionalData(TrackedObject trackedObject) {
        // Reads the raw field rather than the getter and always replaces the cache, even if one
        // already exists.
        trackedObject.setDeserializedAdditionalData(deserializeAdditionalData(trackedObject.additionalData));
    }

    public static String buildNameForProCommunicationChannel(String channelParty, String channelService, String channelName) {
        // StringUtils.join writes null elements as empty strings. For example, (null, "Comp",
        // "Chan") gives "|Comp|Chan", which getCommunicationChannelIDFromName splits back into "",
        // "Comp", "Chan".
        return StringUtils.join(Arrays.asList(channelParty, channelService, channelName), "|");
    }

    public static String buildNameForCpiOrApiMgmtResource(String iflowOrApiProxyName, String resourceName) {
        // String.format prints a null argument as the text "null". For example, ("MyFlow", null)
        // gives "MyFlow|null".
        return String.format("%s|%s", iflowOrApiProxyName, resourceName);
    }

    public static String extractIFlowOrApiProxyNameFromResourceName(String cpiOrApiMgmtResourceName) {
        if (cpiOrApiMgmtResourceName != null) {
            // Returns the text before the first pipe. For example, "MyFlow|script.groovy" gives
            // "MyFlow".
            return StringUtils.split(cpiOrApiMgmtResourceName, "|")[0];
        }

        return null;
    }

    public static String extractIFlowResourceNameFromFullName(String fullName) {
        // Keeps the last path segment. For example, "src/main/resources/script/a.groovy" gives
        // "a.groovy". A null input gives a null split and is returned unchanged; an empty string
        // gives an empty array and returns "".
        String[] split = StringUtils.split(fullName, "/");

        if (split == null || split.length == 0) {
            return fullName;
        }

        return split[split.length - 1];
    }

    public static String extractNameWithoutExtension(String name) {
        // Keeps everything before the first dot, so "data.tar.gz" gives "data", not "data.tar".
        // Null and empty inputs are returned unchanged.
        String[] split = StringUtils.split(name, ".");

        if (split == null || split.length == 0) {
            return name;
        }

        return split[0]; // cut off file extension
    }

    public static String buildNameForIFlowConfiguration(String iFlowName) {
        // The inverse of extractIFlowNameFromIFlowConfigurationName. For example, "Orders" gives
        // "Orders iflow configuration".
        return String.format("%s iflow configuration", iFlowName);
    }

    public static String extractIFlowNameFromIFlowConfigurationName(String iFlowConfigurationName) {
        if (iFlowConfigurationName != null) {
            // removeEnd strips the suffix only when it is present, so a name without it comes back
            // unchanged.
            return StringUtils.removeEnd(iFlowConfigurationName, " iflow configuration");
        }

        return null;
    }

    public static String buildNameForDistributionConfiguration(String iFlowName) {
        // Uses a different suffix from the iflow configuration name, so
        // extractIFlowNameFromIFlowConfigurationName does not strip it.
        return String.format("%s distribution configuration", iFlowName);
    }

    public static String extractName(CommunicationChannelID channelID) {
        // Produces partyID|componentID|channelID, the same layout that
        // getCommunicationChannelIDFromName parses and compare() matches against.
        return StringUtils.join(Arrays.asList(channelID.getPartyID(), channelID.getComponentID(), channelID.getChannelID()), "|");
    }

    public static String extractName(MessageHeaderID messageHeaderID) {
        // The order is sender party, sender component, interface name, interface namespace,
        // receiver party, receiver component. getMessageHeaderIdFromName reads the parts back in
        // exactly this order.
        return StringUtils.join(
                Arrays.asList(
                        messageHeaderID.getSenderPartyID(),
                        messageHeaderID.getSenderComponentID(),
                        messageHeaderID.getInterfaceName(),
                        messageHeaderID.getInterfaceNamespace(),
                        messageHeaderID.getReceiverPartyID(),
                        messageHeaderID.getReceiverComponentID()
                ), "|"
        );
    }

    /**
     * Produces partyID|componentID; getCommunicationComponentIDFromName parses this layout.
     */
    public static String extractName(CommunicationComponentID componentID) {
        return StringUtils.join(Arrays.asList(componentID.getPartyID(), componentID.getComponentID()), "|");
    }

    public static String extractName(TrackedObjectType trackedObjectType, String... strings) {
        // Copies the varargs into a new list and delegates to the list overload.
        return extractName(trackedObjectType, new ArrayList<>(Arrays.asList(strings)));
    }

    public static String extractName(TrackedObjectType trackedObjectType, List<String> keyElements) {
        StringBuilder stringBuilder = new StringBuilder();

        // For ICO and the two agreement types the list must hold at least six elements. Positions
        // 2 and 3 are written in swapped order and any elements past the sixth are dropped. For
        // example, [a,b,c,d,e,f] gives "a|b|d|c|e|f". Every other type joins all elements in their
        // given order. A null type makes the switch throw NullPointerException.
        switch (trackedObjectType) {
            case ICO:
            case SENDER_AGREEMENT:
            case RECEIVER_AGREEMENT:
                stringBuilder.append(keyElements.get(0)).append("|");
                stringBuilder.append(keyElements.get(1)).append("|");
                stringBuilder.append(keyElements.get(3)).append("|");
                stringBuilder.append(keyElements.get(2)).append("|");
                stringBuilder.append(keyElements.get(4)).append("|");
                stringBuilder.append(keyElements.get(5));
                return stringBuilder.toString();
            default:
                return StringUtils.join(keyElements, "|");
        }
    }

    public static String extractName(DesignObjectID receiverInterfaceOrMapping) {
        // A null identifier gives an empty name instead of an exception.
        if (receiverInterfaceOrMapping == null) {
            return "";
        }

        // A blank or null software component version ID becomes an empty last segment. For
        // example, name "MI_Out", namespace "urn:x" and no SWCV give "MI_Out|urn:x|".
        return String.format(
                "%s|%s|%s", receiverInterfaceOrMapping.getName(), receiverInterfaceOrMapping.getNamespace(),
                StringUtils.defaultIfBlank(receiverInterfaceOrMapping.getSoftwareComponentVersionID(), "")
        );
    }

    public static String extractNameAndTrimDashesInGuid(DesignObjectID designObjectID) {
        if (designObjectID == null) {
            return "";
        }

        String name = designObjectID.getName();
        String namespace = designObjectID.getNamespace();
        // A blank or null SWCV ID becomes "" before the hyphens are removed, so replaceAll is
        // never called on null.
        String softwareComponentVersionID = StringUtils.defaultIfBlank(designObjectID.getSoftwareComponentVersionID(), "");
        // Removes every hyphen. For example, "ab-12-cd" becomes "ab12cd".
        softwareComponentVersionID = softwareComponentVersionID.replaceAll("-", "");

        return String.format("%s|%s|%s", name, namespace, softwareComponentVersionID);
    }

    public static CommunicationChannelID getCommunicationChannelIDFromName(String name) {
        /*
            Saved names contain delimiters (|) to break the channel into parts.
            Sender/Receiver => partyID|componentID|channelID
         */
        String[] separatedChannelParts = StringUtils.splitPreserveAllTokens(name, "|");
        // splitPreserveAllTokens keeps empty segments, so "|Comp|Chan" yields an empty party
        // rather than shifting the parts left. The name must have at least three segments,
        // otherwise the array index throws.
        return CommunicationChannelID.builder()
                .partyID(separatedChannelParts[0])
                .componentID(separatedChannelParts[1])
                .channelID(separatedChannelParts[2])
                .build();
    }

    public static CommunicationChannelID getCommunicationChannelIDFromKeyElements(String[] keyElements) {
        // The array must hold at least three elements, in the order party, component, channel.
        return CommunicationChannelID.builder()
                .partyID(keyElements[0])
                .componentID(keyElements[1])
                .channelID(keyElements[2])
                .build();
    }

    public static CommunicationComponentID getCommunicationComponentIDFromName(String name) {
        /*
            Saved names contain delimiters (|) to break the component into parts.
            Sender/Receiver => partyID|componentID
         */
        String[] separatedComponentParts = StringUtils.splitPreserveAllTokens(name, "|");
        // As for channels, empty segments are kept, and at least two segments are required.
        return CommunicationComponentID.builder()
                .partyID(separatedComponentParts[0])
                .componentID(separatedComponentParts[1])
                .build();
    }

    public static MessageHeaderID getMessageHeaderIdFromName(String name) {
        // Needs at least six pipe-separated segments, in the order written by
        // extractName(MessageHeaderID). Empty segments map to empty strings, not null.
        String[] separatedMessageHeaderIdParts = StringUtils.splitPreserveAllTokens(name, "|");
        return MessageHeaderID.builder()
                .senderPartyID(separatedMessageHeaderIdParts[0])
                .senderComponentID(separatedMessageHeaderIdParts[1])
                .interfaceName(separatedMessageHeaderIdParts[2])
                .interfaceNamespace(separatedMessageHeaderIdParts[3])
                .receiverPartyID(separatedMessageHeaderIdParts[4])
                .receiverComponentID(separatedMessageHeaderIdParts[5])
                .build();
    }

    public static TrackedObjectType getSharedObjectType(TrackedObjectType trackedObjectType) {
        // Only these four types have a shared counterpart; any other type throws
        // IllegalArgumentException.
        switch (trackedObjectType) {
            case MAPPING:
                return TrackedObjectType.SHARED_MAPPING;
            case SCRIPT:
                return TrackedObjectType.SHARED_SCRIPT;
            case ARCHIVE:
                return TrackedObjectType.SHARED_ARCHIVE;
            case SCHEMA:
                return TrackedObjectType.SHARED_SCHEMA;
            default:
                throw new IllegalArgumentException(
                        "Shared resource type available only for resources with types: Mapping, Script, Archive, Schema"
                );
        }
    }

    public boolean compare(CommunicationChannelID channelID) {
        // The name must be non-null. The match is exact text equality with the channel's
        // pipe-joined name, so a null part in the channel shows up as an empty segment.
        return name.compareTo(extractName(channelID)) == 0;
    }

    public boolean isSharedResource() {
        // Membership is decided by the type set that TrackedObjectType returns.
        return TrackedObjectType.getCpiSharedResourceTypes().contains(objectType);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass() rather than instanceof means a subclass instance is never equal to a plain
        // TrackedObject, even with the same id.
        if (o == null || getClass() != o.getClass()) return false;

        TrackedObject that = (TrackedObject) o;

        // Equal only when the inherited equality holds and the ids match, so two instances with
        // the same id but different superclass state are unequal.
        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(id, that.id)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Built from the same parts as equals, which keeps the equals and hashCode contract for
        // HashSet use in the hierarchy walk.
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(id)
                .toHashCode();
    }

    /**
     * JsonIgnore stops Jackson from treating self as a property, which would otherwise recurse
     * forever.
     */
    @JsonIgnore
    public TrackedObject getSelf() {
        return this;
    }

    private void getChildObjectsHierarchically(TrackedObject parent, Set<TrackedObject> childObjects) {
        // The node is added before its children are visited, so a cycle that leads back to it
        // stops at the contains check instead of recursing without end.
        childObjects.add(parent);
        // Goes through getChildObjects(), so a child whose list is null gets an empty list and
        // ends the descent. Recursion depth equals the depth of the tree.
        for (TrackedObject childObject : parent.getChildObjects()) {
            if (!childObjects.contains(childObject)) {
                getChildObjectsHierarchically(childObject, childObjects);
            }
        }
    }

    public TrackedObjectShortInfo toTrackedObjectShortInfo() {
        // The constructor arguments are passed positionally in the order id, name, agentId,
        // objectType, swcName, groupId, version.
        return new TrackedObjectShortInfo(id, name, agentId, objectType, swcName, groupId, version);
    }

    /**
     * A plain holder of an id, version and revision, used as the element type of
     * trackedObjectIFlowShortDataList.
     */
    @Getter
    @Setter
    @ToString
    public static class TrackedObjectIFlowShortData {

        private String id;

        private String version;

        private int revision;
    }

    /**
     * Serializable holder of three string fields; all three appear in toString.
     */
    @Getter
    @Setter
    @ToString(onlyExplicitlyIncluded = true)
    public static class OperationMappingParameter implements Serializable {

        @ToString.Include
        private String name;

        @ToString.Include
        private String elementType;

        @ToString.Include
        private String adapterMetadataType;
    }

    /**
     * The extra attributes that are stored as JSON in additionalData. Lombok equals and hashCode
     * cover every field, including fingerprint and parentObjectType, which toString leaves out.
     */
    @Getter
    @Setter
    @ToString(onlyExplicitlyIncluded = true)
    @EqualsAndHashCode
    public static class AdditionalData implements Serializable {

        @ToString.Include
        private String systemId;

        @ToString.Include
        private String externalObjectId;

        @ToString.Include
        private String externalVersionId;

        @Deprecated
        @ToString.Include
        private String iFlowDisplayedName;

        @ToString.Include
        private String linkToRemoteObject;

        @ToString.Include
        private List<SenderMetadata> senderMetadataList;

        @ToString.Include
        private List<ReceiverMetadata> receiverMetadataList;

        @ToString.Include
        private List<String> finishingModelStepIds;

        @ToString.Include
        private Map<String, String> modelStepIdToName;

        @ToString.Include
        private boolean hasParallelMulticastAndNotUpdatedManuallyYet;

        @ToString.Include
        private Set<CpiArtifactReference> artifactReferences;

        @ToString.Include
        private Set<CpiArtifactReference> notFoundArtifactReferences;

        @ToString.Include
        private Set<CpiArtifactReference> notSupportedArtifactReferences;

        @ToString.Include
        private String runtimeArtifactVersion;

        @ToString.Include
        private String deployedBy;

        @ToString.Include
        private Date deployedOn;

        @ToString.Include
        private String runtimeStatus;

        @ToString.Include
        private String packageExternalId;

        @ToString.Include
        private String packageTechnicalName;

        @ToString.Include
        private String packageDisplayedName;

        @ToString.Include
        private String xmlNamespace;

        @ToString.Include
        private String cpiArtifactArchiveId;

        @ToString.Include
        private String artifactDescription;

        @ToString.Include
        private String packageVendor;

        @ToString.Include
        private String packageShortDescription;

        @ToString.Include
        private List<CustomTag> customTags;

        @ToString.Include
        private String documentDescription;

        @ToString.Include
        private String fileName;

        @ToString.Include
        private String contentType;

        @ToString.Include
        private String url;

        @ToString.Include
        private String apiProxyTitle;

        @ToString.Include
        private String apiProxyApiType;

        @ToString.Include
        private String apiProxyDeploymentStatus;

        @ToString.Include
        private String apiProxyArchiveId;

        @ToString.Include
        private boolean changed;

        /**
         * True - object is versioned
         * False otherwise
         */
        @ToString.Include
        private boolean versioned;

        @ToString.Include
        private String keyValueMapName;

        @Deprecated
        @ToString.Include
        private Set<String> linkedTrackedObjectExternalVersionIds;

        @ToString.Include
        private Set<String> linkedTrackedObjectExternalVersionAndSwcIds;

        @ToString.Include
        private String transportRequestId;

        @ToString.Include
        private List<XiReferenceMetadata> xiReferenceMetadataList;

        @ToString.Include
        private Set<LinkToTrackedObjectByName> linkedTrackedObjectNames;

        @ToString.Include
        private String readPayloadRequestParameters;

        @ToString.Include
        private ChannelInfo channelInfo;

        @ToString.Include
        private Boolean wildcardReceiver;

        @ToString.Include
        private Boolean useGlobalStagingConfiguration;

        @ToString.Include
        private Boolean useGlobalLoggingConfiguration;

        @ToString.Include
        private String stagingOptions;

        @ToString.Include
        private String loggingOptions;

        @ToString.Include
        private List<ReceiverInterfaces> receiverInterfaces;

        @ToString.Include
        private List<OutboundProcessing> outboundProcessingList;

        @ToString.Include
        private boolean hasReceiverInterfaceRulesWithTheSameInterfaceButDifferentOperationMappings;

        @ToString.Include
        private String requestMessageName;

        @ToString.Include
        private Boolean synchronousOperation;

        /**
         * ExternalDefinition category
         */
        @ToString.Include
        private ExternalDefinitionCategory category;

        /**
         * True if External Definition has external imports
         */
        @ToString.Include
        private boolean hasExternalImports;

        @ToString.Include
        private List<OperationMappingParameter> operationMappingParameters;

        @ToString.Include
        private String multiplicity;

        @ToString.Include
        private String sourcePiTrackedObjectId;

        @ToString.Include
        private String cpiFunctionLibrariesOid;

        @ToString.Include
        private Set<String> targetAddresses;

        @ToString.Include
        private String migStatus;

        @ToString.Include
        private MigrationVendor migrationVendor;

        @ToString.Include
        private String changedByFromApi;

        @ToString.Include
        private List<String> interfaceDeterminationUrls;
        /**
         * These two fields carry no ToString.Include, so toString omits them. They are still
         * serialized and take part in equality.
         */
        private String fingerprint;
        private TrackedObjectType parentObjectType;

        @ToString.Include
        @Deprecated
        private Boolean needToUpdateForcibly;

        /**
         * Copies only package ids and names, the versioned and changed flags, the document
         * description, the remote link and the artifact references. Every other field of this
         * instance is left as it was. A null argument throws NullPointerException.
         */
        public void mergeAdditionalData(AdditionalData other) {
            this.packageExternalId = other.packageExternalId;
            this.packageTechnicalName = other.packageTechnicalName;
            this.packageDisplayedName = other.packageDisplayedName;
            this.versioned = other.versioned;
            this.documentDescription = other.documentDescription;
            this.changed = other.changed;
            this.linkToRemoteObject = other.linkToRemoteObject;
            // other's getter turns a null set into an empty one. The copy is a new LinkedHashSet,
            // so later adds or removes on other do not reach this set, although the elements
            // themselves are shared.
            this.artifactReferences = new LinkedHashSet<>(other.getArtifactReferences());
        }

        /**
         * Lazy initialization means Jackson serializes an empty set rather than null, and callers
         * can add to the returned set directly.
         */
        @Deprecated
        public Set<String> getLinkedTrackedObjectExternalVersionIds() {
            if (linkedTrackedObjectExternalVersionIds == null) {
                linkedTrackedObjectExternalVersionIds = new HashSet<>();
            }
            return linkedTrackedObjectExternalVersionIds;
        }

        public Set<String> getLinkedTrackedObjectExternalVersionAndSwcIds() {
            if (linkedTrackedObjectExternalVersionAndSwcIds == null) {
                linkedTrackedObjectExternalVersionAndSwcIds = new HashSet<>();
            }
            return linkedTrackedObjectExternalVersionAndSwcIds;
        }

        public Set<LinkToTrackedObjectByName> getLinkedTrackedObjectNames() {
            if (linkedTrackedObjectNames == null) {
                linkedTrackedObjectNames = new HashSet<>();
            }
            return linkedTrackedObjectNames;
        }

        public List<XiReferenceMetadata> getXiReferenceMetadataList() {
            if (xiReferenceMetadataList == null) {
                xiReferenceMetadataList = new ArrayList<>();
            }
            return xiReferenceMetadataList;
        }

        public List<SenderMetadata> getSenderMetadataList() {
            if (senderMetadataList == null) {
                senderMetadataList = new ArrayList<>();
            }
            return senderMetadataList;
        }

        public List<ReceiverMetadata> getReceiverMetadataList() {
            if (receiverMetadataList == null) {
                receiverMetadataList = new ArrayList<>();
            }
            return receiverMetadataList;
        }

        public List<String> getFinishingModelStepIds() {
            if (finishingModelStepIds == null) {
                finishingModelStepIds = new ArrayList<>();
            }
            return finishingModelStepIds;
        }

        public Map<String, String> getModelStepIdToName() {
            if (modelStepIdToName == null) {
                modelStepIdToName = new HashMap<>();
            }
            return modelStepIdToName;
        }

        public Set<CpiArtifactReference> getArtifactReferences() {
            if (artifactReferences == null) {
                artifactReferences = new LinkedHashSet<>();
            }
            return artifactReferences;
        }

        /**
         * Tells Jackson to build a LinkedHashSet, so the order of references in the JSON array is
         * kept, matching the getter's default.
         */
        @JsonDeserialize(as = LinkedHashSet.class)
        public void setArtifactReferences(Set<CpiArtifactReference> artifactReferences) {
            this.artifactReferences = artifactReferences;
        }

        public Set<CpiArtifactReference> getNotFoundArtifactReferences() {
            if (notFoundArtifactReferences == null) {
                notFoundArtifactReferences = new LinkedHashSet<>();
            }
            return notFoundArtifactReferences;
        }

        @JsonDeserialize(as = LinkedHashSet.class)
        public void setNotFoundArtifactReferences(Set<CpiArtifactReference> notFoundArtifactReferences) {
            this.notFoundArtifactReferences = notFoundArtifactReferences;
        }

        public Set<CpiArtifactReference> getNotSupportedArtifactReferences() {
            if (notSupportedArtifactReferences == null) {
                notSupportedArtifactReferences = new LinkedHashSet<>();
            }
            return notSupportedArtifactReferences;
        }

        @JsonDeserialize(as = LinkedHashSet.class)
        public void setNotSupportedArtifactReferences(Set<CpiArtifactReference> notSupportedArtifactReferences) {
            this.notSupportedArtifactReferences = notSupportedArtifactReferences;
        }

        /**
         * JsonIgnore keeps this derived view out of the JSON. The result is the map's live key
         * set, so removing a key also removes its entry from modelStepIdToName.
         */
        @JsonIgnore
        public Set<String> getModelStepIds() {
            return getModelStepIdToName().keySet();
        }

        public List<OperationMappingParameter> getOperationMappingParameters() {
            if (operationMappingParameters == null) {
                operationMappingParameters = new ArrayList<>();
            }
            return operationMappingParameters;
        }

        /**
         * Returns null for an unknown id, or when the id is mapped to null.
         */
        public String getStepNameByModelStepId(String modelStepId) {
            return getModelStepIdToName().get(modelStepId);
        }

        /**
         * The LinkedHashSet keeps the JSON order of addresses after a read.
         */
        @JsonDeserialize(as = LinkedHashSet.class)
        public void setTargetAddresses(Set<String> targetAddresses) {
            this.targetAddresses = targetAddresses;
        }

        public Set<String> getTargetAddresses() {
            if (targetAddresses == null) {
                targetAddresses = new LinkedHashSet<>();
            }
            return targetAddresses;
        }

        public List<String> getInterfaceDeterminationUrls() {
            if (interfaceDeterminationUrls == null) {
                interfaceDeterminationUrls = new ArrayList<>();
            }
            return interfaceDeterminationUrls;
        }

        /**
         * Lombok Data generates equals and hashCode over all five fields, including versionId and
         * ownerTrackedObjectId. Two links with the same type, name and parent flag therefore both
         * stay in a HashSet when any of those two fields differ.
         */
        @Data
        @NoArgsConstructor
        @ToString(onlyExplicitlyIncluded = true)
        public static class LinkToTrackedObjectByName implements Serializable {

            @ToString.Include
            private TrackedObjectType objectType;

            @ToString.Include
            private String name;

            @ToString.Include
            private boolean parent;

            @ToString.Include
            private String versionId;

            /**
             * JsonIgnore keeps this field out of the stored JSON, so after deserialization it is
             * null until it is set again.
             */
            @JsonIgnore
            @ToString.Include
            private String ownerTrackedObjectId;

            /**
             * Leaves versionId and ownerTrackedObjectId null. Jackson uses the no-argument
             * constructor instead.
             */
            public LinkToTrackedObjectByName(TrackedObjectType objectType, String name, boolean parent) {
                this.objectType = objectType;
                this.name = name;
                this.parent = parent;
            }

            /**
             * JsonIgnore stops Jackson from serializing the self-reference and recursing without
             * end.
             */
            @JsonIgnore
            public LinkToTrackedObjectByName getSelf() {
                return this;
            }
        }
    }
}
