/*
 * Builds, for one parsed adapter metadata document, a map from attribute name to display details
 * for a chosen channel direction and protocol pair. The public collect method picks the inbound
 * side for SENDER and the outbound side otherwise. It then walks the global channel attributes,
 * the global security attributes, the matching transport protocol and the matching message
 * protocol, in that order. Each walk descends through tabs and attribute groups to build a GUI
 * path such as Tab -> Group -> Attribute, and resolves references against the document's attribute
 * list. Two lookup maps, tab id to English label and attribute name to attribute, are built lazily
 * on first use and reused afterwards.
 */
package com.garravan.irt.devops.transport.pro.adaptermetadata;

import com.garravan.irt.common.model.enumeration.AdapterType;
import com.garravan.irt.common.model.enumeration.ChannelDirection;
import com.garravan.irt.devops.transport.pro.adaptermetadata.dto.AdapterTypeMetaDataType;
import com.garravan.irt.devops.transport.pro.adaptermetadata.dto.AttributeGroupType;
import com.garravan.irt.devops.transport.pro.adaptermetadata.dto.AttributeReferenceType;
import com.garravan.irt.devops.transport.pro.adaptermetadata.dto.AttributeType;
import com.garravan.irt.devops.transport.pro.adaptermetadata.dto.ChannelAttributesType;
import com.garravan.irt.devops.transport.pro.adaptermetadata.dto.GuiLabelsType;
import com.garravan.irt.devops.transport.pro.adaptermetadata.dto.LabelType;
import com.garravan.irt.devops.transport.pro.adaptermetadata.dto.MessageProtocolType;
import com.garravan.irt.devops.transport.pro.adaptermetadata.dto.TabDefinitionType;
import com.garravan.irt.devops.transport.pro.adaptermetadata.dto.TabType;
import com.garravan.irt.devops.transport.pro.adaptermetadata.dto.TransportProtocolType;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Setter;
import org.apache.commons.lang3.StringUtils;

@Data
public class PiAdapterMetadata {

    /**
     * These three final fields make up the Lombok-generated constructor that the parser calls;
     * adapterType and metadataFilePath are carried along but not read by the methods here.
     */
    private final AdapterType adapterType;
    private final Path metadataFilePath;
    private final AdapterTypeMetaDataType adapterMetadataContent;

    /**
     * No setters are generated, so these caches are filled only by their getters below and stay
     * null until first requested.
     */
    @Setter(AccessLevel.NONE)
    private Map<String, String> tabIdToGuiLabelMap;
    @Setter(AccessLevel.NONE)
    private Map<String, AttributeType> attributeNameToAttributeMap;

    /**
     * Built on the first call from the tab definitions and reused afterwards; two definitions
     * sharing an id make Collectors.toMap throw IllegalStateException. A tab without an English
     * label maps to an empty string.
     */
    public Map<String, String> getTabIdToGuiLabelMap() {
        if (tabIdToGuiLabelMap != null) {
            return tabIdToGuiLabelMap;
        }
        tabIdToGuiLabelMap = adapterMetadataContent.getTabDefinition().stream()
                .collect(
                        Collectors.toMap(
                                TabDefinitionType::getId,
                                tabDefinition -> getGuiLabel(tabDefinition.getGuiLabels())
                        )
                );
        return tabIdToGuiLabelMap;
    }

    public Map<String, AttributeType> getAttributeNameToAttributeMap() {
        if (attributeNameToAttributeMap != null) {
            return attributeNameToAttributeMap;
        }
        // When names are duplicated the first attribute is kept, and LinkedHashMap keeps the
        // document order of the attribute list.
        attributeNameToAttributeMap = adapterMetadataContent.getAttribute().stream()
                .collect(
                        Collectors.toMap(
                                AttributeType::getName,
                                Function.identity(),
                                (currentAttribute, duplicatedAttribute) -> currentAttribute,
                                LinkedHashMap::new
                        )
                );
        return attributeNameToAttributeMap;
    }

    /**
     * Returns attribute name to AttributeInfo in insertion order. Later sections call put with the
     * same key, so a name defined both globally and in the message protocol ends up with the
     * message protocol's details while keeping the position where it was first inserted. Example:
     * the global section adds Host then Port, and the message protocol adds Port again; the result
     * order is Host, Port, with Port's info taken from the message protocol.
     */
    public Map<String, AttributeInfo> collectGuiContextForAdapterSpecificAttributes(
            ChannelDirection direction,
            String transportProtocol,
            String transportProtocolVersion,
            String messageProtocol,
            String messageProtocolVersion
    ) {
        // an empty message protocol version is allowed, only null is rejected
        if (StringUtils.isBlank(messageProtocol)) {
            throw new IllegalArgumentException("Message protocol must be defined");
        }
        if (messageProtocolVersion == null) {
            throw new IllegalArgumentException("Message protocol version must be defined");
        }
        Map<String, AttributeInfo> adapterPropertiesMap = new LinkedHashMap<>();
        // Every direction other than SENDER uses the outbound section, and direction must not be
        // null because equals is called on it.
        if (direction.equals(ChannelDirection.SENDER)) {
            fillGuiContextForChannelAttributes(
                    adapterPropertiesMap,
                    adapterMetadataContent.getInbound().getGlobalChannelAttributes()
            );
            fillGuiContextForChannelAttributes(
                    adapterPropertiesMap,
                    adapterMetadataContent.getInbound().getGlobalSecurityAttributes()
            );
        } else {
            fillGuiContextForChannelAttributes(
                    adapterPropertiesMap,
                    adapterMetadataContent.getOutbound().getGlobalChannelAttributes()
            );
            fillGuiContextForChannelAttributes(
                    adapterPropertiesMap,
                    adapterMetadataContent.getOutbound().getGlobalSecurityAttributes()
            );
        }
        // A null transport protocol skips the transport section entirely, whereas the message
        // protocol is always looked up and must match.
        if (transportProtocol != null) {
            fillGuiContextForTransportProtocol(
                    adapterPropertiesMap,
                    direction,
                    transportProtocol,
                    transportProtocolVersion
            );
        }
        // Runs last so that its attributes override same-named ones from the global and transport
        // sections.
        fillGuiContextForMessageProtocol(
                adapterPropertiesMap,
                direction,
                messageProtocol,
                messageProtocolVersion
        );
        return adapterPropertiesMap;
    }

    private void fillGuiContextForTransportProtocol(
            Map<String, AttributeInfo> adapterPropertiesMap,
            ChannelDirection direction,
            String requiredTransportProtocol,
            String requiredTransportProtocolVersion
    ) {
        List<TransportProtocolType> transportProtocols;
        if (direction.equals(ChannelDirection.SENDER)) {
            transportProtocols = adapterMetadataContent.getInbound().getTransportProtocol();
        } else {
            transportProtocols = adapterMetadataContent.getOutbound().getTransportProtocol();
        }
        // Matches the name exactly and compares the version after turning a null stored version
        // into an empty string, so a required version of empty string matches a stored null or
        // empty version. A null required version never matches, because equals with null is false,
        // and it leads to the IllegalArgumentException below. When several entries qualify, the
        // first one wins.
        TransportProtocolType requestedTransportProtocol = transportProtocols.stream()
                .filter(transportProtocol -> {
                    String normalizedTransportProtocolVersion = StringUtils.defaultIfEmpty(transportProtocol.getVersion(), ""); // null handling
                    return transportProtocol.getName().equals(requiredTransportProtocol) &&
                            normalizedTransportProtocolVersion.equals(requiredTransportProtocolVersion);
                })
                .findFirst()
                .orElseThrow(
                        () -> new IllegalArgumentException(
                                String.format(
                                        "Couldn't find transport protocol %s in the current PiAdapterMetadata, direction is %s. " +
                                                "Available transport protocols in the model: %s",
                                        requiredTransportProtocol,
                                        direction,
                                        transportProtocols.stream()
                                                .map(TransportProtocolType::getName)
                                                .collect(Collectors.toList())
                                )
                        )
                );
        fillGuiContextForChannelAttributes(adapterPropertiesMap, requestedTransportProtocol.getChannelAttributes());
    }

    private void fillGuiContextForMessageProtocol(
            Map<String, AttributeInfo> adapterPropertiesMap,
            ChannelDirection direction,
            String requiredMessageProtocol,
            String requiredMessageProtocolVersion
    ) {
        List<MessageProtocolType> messageProtocols;
        if (direction.equals(ChannelDirection.SENDER)) {
            messageProtocols = adapterMetadataContent.getInbound().getMessageProtocol();
        } else {
            messageProtocols = adapterMetadataContent.getOutbound().getMessageProtocol();
        }
        // Uses the same matching as for transport. The caller has already rejected a null version,
        // so here an empty required version matches a stored null or empty one, and an unmatched
        // pair throws IllegalArgumentException.
        MessageProtocolType requestedMessageProtocol = messageProtocols.stream()
                .filter(messageProtocol -> {
                    String normalizedMessageProtocolVersion = StringUtils.defaultIfEmpty(messageProtocol.getVersion(), ""); // null handling
                    return messageProtocol.getName().equals(requiredMessageProtocol) &&
                            normalizedMessageProtocolVersion.equals(requiredMessageProtocolVersion);
                })
                .findFirst()
                .orElseThrow(
                        () -> new IllegalArgumentException(
                                String.format(
                                        "Couldn't find message protocol %s in the current PiAdapterMetadata, direction is %s. " +
                                                "Available message protocols in the model: %s",
                                        requiredMessageProtocol,
                                        direction,
                                        messageProtocols.stream()
                                                .map(MessageProtocolType::getName)
                                                .collect(Collectors.toList())
                                )
                        )
                );
        fillGuiContextForChannelAttributes(adapterPropertiesMap, requestedMessageProtocol.getChannelAttributes());
    }

    /**
     * A missing section, such as absent security attributes, adds nothing. Tabs are processed
     * first, then top-level groups, then top-level references, so a top-level reference to an
     * attribute that is also placed in a tab overwrites it with a shorter GUI context.
     */
    private void fillGuiContextForChannelAttributes(Map<String, AttributeInfo> adapterPropertiesMap, ChannelAttributesType channelAttributes) {
        if (channelAttributes == null) {
            return;
        }
        channelAttributes.getTab().forEach(
                tab -> fillGuiContextForTab(adapterPropertiesMap, tab)
        );
        channelAttributes.getAttributeGroup().forEach(
                attributeGroup -> fillGuiContextForAttributeGroup(adapterPropertiesMap, attributeGroup, "")
        );
        channelAttributes.getAttributeReference().forEach(
                attributeReference -> fillGuiContextForAttributeReference(adapterPropertiesMap, attributeReference, "")
        );
    }

    private void fillGuiContextForTab(Map<String, AttributeInfo> adapterPropertiesMap, TabType tab) {
        // Uses the tab definition's English label, or the raw tab id when no definition has that
        // id. Example: id conn with label Connection gives the prefix Connection Tab -> .
        String tabLevelGuiContext = String.format("%s Tab -> ", getTabIdToGuiLabelMap().getOrDefault(tab.getId(), tab.getId()));
        tab.getAttributeGroup().forEach(
                attributeGroup -> fillGuiContextForAttributeGroup(adapterPropertiesMap, attributeGroup, tabLevelGuiContext)
        );
        tab.getAttributeReference().forEach(
                attributeReference -> fillGuiContextForAttributeReference(adapterPropertiesMap, attributeReference, tabLevelGuiContext)
        );
    }

    private void fillGuiContextForAttributeGroup(Map<String, AttributeInfo> adapterPropertiesMap, AttributeGroupType attributeGroup, String currentGuiContext) {
        // Appends the group's English label to the inherited prefix, and only the group's
        // attribute references are visited. Example: Connection Tab -> plus group Target gives
        // Connection Tab -> Target -> .
        String attributeGroupLevelGuiContext = String.format("%s%s -> ", currentGuiContext, getGuiLabel(attributeGroup.getGuiLabels()));
        attributeGroup.getAttributeReference().forEach(
                attributeReference -> fillGuiContextForAttributeReference(adapterPropertiesMap, attributeReference, attributeGroupLevelGuiContext)
        );
    }

    private void fillGuiContextForAttributeReference(Map<String, AttributeInfo> adapterPropertiesMap, AttributeReferenceType attributeReference, String currentGuiContext) {
        Map<String, AttributeType> attributeNameToAttributeMap = getAttributeNameToAttributeMap();
        // References to names missing from the attribute list are skipped silently instead of
        // failing.
        if (!attributeNameToAttributeMap.containsKey(attributeReference.getReferenceName())) {
            return;
        }
        AttributeType attribute = attributeNameToAttributeMap.get(attributeReference.getReferenceName());
        // Completes the path with the attribute's English label, for example Connection Tab ->
        // Target -> Host; an attribute without labels ends the path with an empty string after the
        // last arrow.
        String attributeReferenceGuiContext = String.format("%s%s", currentGuiContext, getGuiLabel(attribute.getGuiLabels()));
        // Keyed by the reference name, so a later reference to the same attribute replaces this
        // entry. Each fixed value pairs its raw value with its English label.
        adapterPropertiesMap.put(
                attributeReference.getReferenceName(),
                AttributeInfo.builder()
                        .guiContext(attributeReferenceGuiContext)
                        .usage(attribute.getUsage())
                        .dataType(attribute.getDataType())
                        .possibleValues(
                                attribute.getFixedValue().stream()
                                        .map(
                                                fixedValue -> new FixedValue(
                                                        fixedValue.getValue(),
                                                        getGuiLabel(fixedValue.getGuiLabels())
                                                )
                                        )
                                        .collect(Collectors.toList())
                        )
                        .build()
        );
    }

    /**
     * Returns the value of the first label whose language is exactly EN, case-sensitive, or an
     * empty string when labels are absent or none is in that language.
     */
    private String getGuiLabel(GuiLabelsType guiLabels) {
        if (guiLabels == null || guiLabels.getLabel().isEmpty()) {
            return "";
        }
        return guiLabels.getLabel().stream()
                .filter(label -> label.getLanguage().equals("EN"))
                .findFirst()
                .map(LabelType::getValue)
                .orElse("");
    }
}
