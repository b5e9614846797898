/*
 * Converts integration directory objects between their JAXB DTO form and XML byte arrays, and
 * derives small facts from them: a sender channel's processing type from its quality-of-service
 * attribute, deduplicated receiver interface IDs, folder paths and description text. Serialization
 * goes through a Jaxb2Marshaller, which most overloads take from the caller, and wraps each object
 * in a JAXBElement with a fixed namespace and element name. Deserialization decodes the bytes as
 * UTF-8 and unmarshals them with a new JAXB unmarshaller on each call. Two object kinds come as a
 * plain and a "750" variant, held by the CommonReceivers and CommonIntegratedConfiguration
 * wrappers. Readers choose the variant by searching the payload's first 100 bytes for the
 * variant's name, and writers choose it by which getter is non-null.
 */
package com.garravan.irt.pro.integration.util;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.dto.BusinessComponent;
import com.garravan.integration.directory.dto.BusinessSystem;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelDirection;
import com.garravan.integration.directory.dto.CommunicationParty;
import com.garravan.integration.directory.dto.ConfigurationScenario;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.GenericProperty;
import com.garravan.integration.directory.dto.IntegratedConfiguration;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.IntegratedConfigurationReceiverInterfaceRule;
import com.garravan.integration.directory.dto.OutboundProcessing;
import com.garravan.integration.directory.dto.ReceiverAgreement;
import com.garravan.integration.directory.dto.ReceiverInterfaces;
import com.garravan.integration.directory.dto.Receivers;
import com.garravan.integration.directory.dto.Receivers750;
import com.garravan.integration.directory.dto.SenderAgreement;
import com.garravan.integration.directory.dto.global.LONGDescription;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.pro.util.IntegrationDirectoryWsMarshaller;
import com.garravan.irt.util.ConnectionPropertiesUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.xml.transform.StringSource;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Every member is static, so callers use the methods directly without an instance.
 */
public class IntegrationDirectoryUtils {

    private static final Logger log = LoggerFactory.getLogger(IntegrationDirectoryUtils.class);
    private static final XmlMapper xmlMapper = new XmlMapper();
    /**
     * Shared marshaller used only by the overload that serializes
     * IntegratedConfigurationReceiverInterfaceRule; the other serialize overloads take a
     * marshaller parameter of the same name, which shadows this field inside them.
     */
    private static final Jaxb2Marshaller integrationDirectoryMarshaller = new IntegrationDirectoryWsMarshaller();

    /**
     * Delegates unchanged to ConnectionPropertiesUtils, so null handling and exceptions are those
     * of that method.
     */
    public static ConnectionProperties extractConnectionPropertiesFromAgent(Agent agent) {
        return ConnectionPropertiesUtils.extractConnectionPropertiesFromAgent(agent);
    }

    /**
     * Delegates unchanged to the ConnectionPropertiesUtils method of the same name.
     */
    public static ConnectionProperties extractConnectionPropertiesFromAgentUsingPlatformType(Agent agent) {
        return ConnectionPropertiesUtils.extractConnectionPropertiesFromAgentUsingPlatformType(agent);
    }

    /**
     * Maps a sender channel's adapter name to the adapter-specific attribute that carries its
     * quality of service, then turns that attribute's value into a ProcessingType. Example: a SOAP
     * channel whose XI.QualityOfService attribute is "EOIO" yields EXACTLY_ONCE_IN_ORDER; a File
     * channel without file.qualityOfService yields UNDEFINED with a warning; an adapter not named
     * in the switch yields EXACTLY_ONCE without reading any attribute.
     */
    public static ProcessingType identifyProcessingTypeBySenderCommunicationChannel(CommunicationChannel communicationChannel) {
        // Only RECEIVER is rejected here. The direction must be non-null because equals is called
        // on it.
        if (communicationChannel.getDirection().equals(CommunicationChannelDirection.RECEIVER)) {
            throw new IllegalArgumentException("Wrong input argument: receiver channel instead of sender: " + communicationChannel);
        }
        // Each branch that does not return assigns this exactly once, so it is definitely assigned
        // and effectively final, which lets the lambda below capture it.
        String qosPropertyName;
        // Adapter names are matched exactly and case-sensitively. A null name makes the string
        // switch throw NullPointerException.
        switch (communicationChannel.getAdapterMetadata().getName()) {
            case "File", "Dispatcher" -> qosPropertyName = "file.qualityOfService";
            case "HTTP_AAE" -> {
                return ProcessingType.UNDEFINED;
            }
            case "REST" -> qosPropertyName = "in.qos.qos";
            case "SOAP", "WS_AAE" -> qosPropertyName = "XI.QualityOfService";
            case "AS2", "OFTP", "SFTP", "EDISeparator", "X400" -> qosPropertyName = "deliverySemantics";
            // The adapter name "DEFAULT" is distinct from the default branch below: it yields
            // UNDEFINED, while unlisted names yield EXACTLY_ONCE.
            case "DEFAULT" -> {
                return ProcessingType.UNDEFINED;
            }
            default -> {
                // Adapters not listed above get ProcessingType.EXACTLY_ONCE by default
                return ProcessingType.EXACTLY_ONCE;
            }
        }
        // Takes the first attribute whose name equals the chosen key. IterableUtils.find returns
        // null when nothing matches, and also when the attribute collection is null.
        GenericProperty qosProperty = IterableUtils.find(communicationChannel.getAdapterSpecificAttribute(), genericProperty -> genericProperty.getName().equals(qosPropertyName));
        // Each link is checked so that an attribute that is present but has no value is treated
        // like a missing one.
        if (qosProperty == null || qosProperty.getPropertyValue() == null || qosProperty.getPropertyValue().getValue() == null) {
            log.warn("Couldn't find qos property in the {} channel: {}. Processing type is UNDEFINED", communicationChannel.getAdapterMetadata().getName(), communicationChannel);
            return ProcessingType.UNDEFINED;
        }
        String qosPropertyValue = qosProperty.getPropertyValue().getValue();
        return getProcessingTypeByQosPropertyValue(qosPropertyValue);
    }

    /**
     * Upper-cases the value before matching, so "be", "Be" and "BE" all give BEST_EFFORT and
     * "eoio" gives EXACTLY_ONCE_IN_ORDER. Every other text, including "EO" or an empty string,
     * falls to EXACTLY_ONCE. The value must be non-null.
     */
    public static ProcessingType getProcessingTypeByQosPropertyValue(String qosPropertyValue) {
        return switch (qosPropertyValue.toUpperCase()) {
            case "BE" -> ProcessingType.BEST_EFFORT;
            case "EOIO" -> ProcessingType.EXACTLY_ONCE_IN_ORDER;
            default -> ProcessingType.EXACTLY_ONCE;
        };
    }

    /**
     * Flattens several ReceiverInterfaces into one list of interface IDs. A null or empty input
     * returns a new, empty, modifiable list, and a null element contributes nothing because the
     * single-element method returns an empty list for it.
     */
    public static List<DesignObjectID> getInterfacesListFromReceiverInterfacesListDto(List<ReceiverInterfaces> receiverInterfacesList) {
        if (CollectionUtils.isEmpty(receiverInterfacesList)) {
            return new ArrayList<>();
        }
        // The set removes duplicates across elements using DesignObjectID's equals and hashCode.
        // Example: two elements that both list interface A and one that lists B give a two-item
        // list holding A and B, in no fixed order.
        Set<DesignObjectID> designObjectIds = new HashSet<>();

        for (ReceiverInterfaces receiverInterfaces : receiverInterfacesList) {
            designObjectIds.addAll(getInterfacesListFromReceiverInterfacesDto(receiverInterfaces));
        }

        // The set is copied into a new ArrayList, so callers get a mutable list whose order
        // follows HashSet iteration, not input order.
        return new ArrayList<>(designObjectIds);
    }

    /**
     * Collects the interfaces of every receiver interface rule in one ReceiverInterfaces, removing
     * duplicates through a HashSet. A null argument yields an empty list.
     */
    public static List<DesignObjectID> getInterfacesListFromReceiverInterfacesDto(ReceiverInterfaces receiverInterfaces) {
        if (receiverInterfaces == null) {
            return new ArrayList<>();
        }
        Set<DesignObjectID> designObjectIds = new HashSet<>();

        for (IntegratedConfigurationReceiverInterfaceRule interfaceRule : receiverInterfaces.getReceiverInterfaceRule()) {
            // Rules whose interface list is null or empty are skipped rather than passed to
            // addAll, which would fail on null.
            if (CollectionUtils.isEmpty(interfaceRule.getInterface())) {
                continue;
            }
            designObjectIds.addAll(interfaceRule.getInterface());
        }
        return new ArrayList<>(designObjectIds);
    }

    /**
     * Marshals one channel to XML bytes with the caller's marshaller. The JAXBElement sets the
     * root element's namespace and local name explicitly, so the root is always named
     * CommunicationChannel. Marshalling errors are not caught here and surface as the unchecked
     * exception that the Spring marshaller throws.
     */
    public static byte[] serializeDirectoryObject(
            CommunicationChannel channel,
            Jaxb2Marshaller integrationDirectoryMarshaller
    ) {
        ByteArrayOutputStream baos = null;
        try {
            // The stream is created inside the try, so the finally block's closeQuietly, which
            // tolerates null, runs on every path.
            baos = new ByteArrayOutputStream();
            integrationDirectoryMarshaller.marshal(
                    new JAXBElement<>(
                            new QName("http://sap.com/xi/BASIS", "CommunicationChannel"),
                            CommunicationChannel.class,
                            channel
                    ),
                    new StreamResult(baos)
            );
            // The bytes are copied out before the finally block closes the stream.
            return baos.toByteArray();
        } finally {
            IOUtils.closeQuietly(baos);
        }
    }

    /**
     * Same pattern as the channel overload, with the root element named CommunicationParty.
     */
    public static byte[] serializeDirectoryObject(
            CommunicationParty party,
            Jaxb2Marshaller integrationDirectoryMarshaller
    ) {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            integrationDirectoryMarshaller.marshal(
                    new JAXBElement<>(
                            new QName("http://sap.com/xi/BASIS", "CommunicationParty"),
                            CommunicationParty.class,
                            party
                    ),
                    new StreamResult(baos)
            );
            return baos.toByteArray();
        } finally {
            IOUtils.closeQuietly(baos);
        }
    }

    /**
     * Same pattern, with the root element named BusinessComponent.
     */
    public static byte[] serializeDirectoryObject(
            BusinessComponent businessComponent,
            Jaxb2Marshaller integrationDirectoryMarshaller
    ) {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            integrationDirectoryMarshaller.marshal(
                    new JAXBElement<>(
                            new QName("http://sap.com/xi/BASIS", "BusinessComponent"),
                            BusinessComponent.class,
                            businessComponent
                    ),
                    new StreamResult(baos)
            );
            return baos.toByteArray();
        } finally {
            IOUtils.closeQuietly(baos);
        }
    }

    /**
     * Same pattern, with the root element named BusinessSystem.
     */
    public static byte[] serializeDirectoryObject(
            BusinessSystem businessSystem,
            Jaxb2Marshaller integrationDirectoryMarshaller
    ) {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            integrationDirectoryMarshaller.marshal(
                    new JAXBElement<>(
                            new QName("http://sap.com/xi/BASIS", "BusinessSystem"),
                            BusinessSystem.class,
                            businessSystem
                    ),
                    new StreamResult(baos)
            );
            return baos.toByteArray();
        } finally {
            IOUtils.closeQuietly(baos);
        }
    }

    /**
     * Same pattern, with the root element named ConfigurationScenario.
     */
    public static byte[] serializeDirectoryObject(
            ConfigurationScenario configurationScenario,
            Jaxb2Marshaller integrationDirectoryMarshaller
    ) {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            integrationDirectoryMarshaller.marshal(
                    new JAXBElement<>(
                            new QName("http://sap.com/xi/BASIS", "ConfigurationScenario"),
                            ConfigurationScenario.class,
                            configurationScenario
                    ),
                    new StreamResult(baos)
            );
            return baos.toByteArray();
        } finally {
            IOUtils.closeQuietly(baos);
        }
    }

    /**
     * Same pattern, with the root element named SenderAgreement.
     */
    public static byte[] serializeDirectoryObject(
            SenderAgreement senderAgreement,
            Jaxb2Marshaller integrationDirectoryMarshaller
    ) {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            integrationDirectoryMarshaller.marshal(
                    new JAXBElement<>(
                            new QName("http://sap.com/xi/BASIS", "SenderAgreement"),
                            SenderAgreement.class,
                            senderAgreement
                    ),
                    new StreamResult(baos)
            );
            return baos.toByteArray();
        } finally {
            IOUtils.closeQuietly(baos);
        }
    }

    /**
     * Same pattern, with the root element named ReceiverAgreement.
     */
    public static byte[] serializeDirectoryObject(
            ReceiverAgreement receiverAgreement,
            Jaxb2Marshaller integrationDirectoryMarshaller
    ) {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            integrationDirectoryMarshaller.marshal(
                    new JAXBElement<>(
                            new QName("http://sap.com/xi/BASIS", "ReceiverAgreement"),
                            ReceiverAgreement.class,
                            receiverAgreement
                    ),
                    new StreamResult(baos)
            );
            return baos.toByteArray();
        } finally {
            IOUtils.closeQuietly(baos);
        }
    }

    /**
     * Writes whichever variant the wrapper holds. The plain IntegratedConfiguration takes
     * precedence when set; only when it is null is the 750 variant written, and if both are null
     * the marshaller receives a null value. The root element name matches the variant, and
     * deserializeIntegratedConfiguration searches for that name when reading the bytes back.
     */
    public static byte[] serializeDirectoryObject(
            CommonIntegratedConfiguration commonIntegratedConfiguration,
            Jaxb2Marshaller integrationDirectoryMarshaller
    ) {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            if (commonIntegratedConfiguration.getIntegratedConfiguration() != null) {
                integrationDirectoryMarshaller.marshal(
                        new JAXBElement<>(
                                new QName("http://sap.com/xi/BASIS", "IntegratedConfiguration"),
                                IntegratedConfiguration.class,
                                commonIntegratedConfiguration.getIntegratedConfiguration()
                        ),
                        new StreamResult(baos)
                );
            } else {
                integrationDirectoryMarshaller.marshal(
                        new JAXBElement<>(
                                new QName("http://sap.com/xi/BASIS", "IntegratedConfiguration750"),
                                IntegratedConfiguration750.class,
                                commonIntegratedConfiguration.getIntegratedConfiguration750()
                        ),
                        new StreamResult(baos)
                );
            }
            return baos.toByteArray();
        } finally {
            IOUtils.closeQuietly(baos);
        }
    }

    /**
     * The precedence is the reverse of the configuration overload: Receivers750 is checked first,
     * and plain Receivers is written otherwise. The element name written here is the marker that
     * deserializeCommonReceivers searches for.
     */
    public static byte[] serializeDirectoryObject(
            CommonReceivers commonReceivers,
            Jaxb2Marshaller integrationDirectoryMarshaller
    ) {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            if (commonReceivers.getReceivers750() != null) {
                integrationDirectoryMarshaller.marshal(
                        new JAXBElement<>(
                                new QName("http://sap.com/xi/BASIS", "Receivers750"),
                                Receivers750.class,
                                commonReceivers.getReceivers750()
                        ),
                        new StreamResult(baos)
                );
            } else {
                integrationDirectoryMarshaller.marshal(
                        new JAXBElement<>(
                                new QName("http://sap.com/xi/BASIS", "Receivers"),
                                Receivers.class,
                                commonReceivers.getReceivers()
                        ),
                        new StreamResult(baos)
                );
            }
            return baos.toByteArray();
        } finally {
            IOUtils.closeQuietly(baos);
        }
    }

    /**
     * Same single-type pattern, with the root element named ReceiverInterfaces.
     */
    public static byte[] serializeDirectoryObject(
            ReceiverInterfaces receiverInterfaces,
            Jaxb2Marshaller integrationDirectoryMarshaller
    ) {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            integrationDirectoryMarshaller.marshal(
                    new JAXBElement<>(
                            new QName("http://sap.com/xi/BASIS", "ReceiverInterfaces"),
                            ReceiverInterfaces.class,
                            receiverInterfaces
                    ),
                    new StreamResult(baos)
            );
            return baos.toByteArray();
        } finally {
            IOUtils.closeQuietly(baos);
        }
    }

    /**
     * Unlike the other overloads, this one takes no marshaller argument and uses the static
     * integrationDirectoryMarshaller field.
     */
    public static byte[] serializeDirectoryObject(
            IntegratedConfigurationReceiverInterfaceRule receiverInterfaceRule
    ) {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            integrationDirectoryMarshaller.marshal(
                    new JAXBElement<>(
                            new QName("http://sap.com/xi/BASIS", "IntegratedConfigurationReceiverInterfaceRule"),
                            IntegratedConfigurationReceiverInterfaceRule.class,
                            receiverInterfaceRule
                    ),
                    new StreamResult(baos)
            );
            return baos.toByteArray();
        } finally {
            IOUtils.closeQuietly(baos);
        }
    }

    /**
     * Same single-type pattern, with the root element named OutboundProcessing.
     */
    public static byte[] serializeDirectoryObject(
            OutboundProcessing outboundProcessing,
            Jaxb2Marshaller integrationDirectoryMarshaller
    ) {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            integrationDirectoryMarshaller.marshal(
                    new JAXBElement<>(
                            new QName("http://sap.com/xi/BASIS", "OutboundProcessing"),
                            OutboundProcessing.class,
                            outboundProcessing
                    ),
                    new StreamResult(baos)
            );
            return baos.toByteArray();
        } finally {
            IOUtils.closeQuietly(baos);
        }
    }

    /**
     * Reads XML bytes back into the wrapper and chooses the variant by searching the text, not by
     * parsing it. Example: a payload that starts with <ns2:Receivers750 ...> contains the marker
     * in its first bytes and is read as Receivers750. If the marker appears only after byte 100,
     * for instance behind a long XML declaration, the payload is read as plain Receivers.
     */
    public static CommonReceivers deserializeCommonReceivers(byte[] payload) {
        try {
            // This check is inside the try, but IllegalArgumentException is not a JAXBException,
            // so it reaches the caller unwrapped. A null payload is rejected the same way.
            if (ArrayUtils.isEmpty(payload)) {
                throw new IllegalArgumentException("Payload is empty!");
            }
            // ArrayUtils.subarray clamps the end index, so a payload shorter than 100 bytes is
            // searched whole. The cut can split a multi-byte UTF-8 character, which the decoder
            // replaces; this does not affect the ASCII marker unless the marker itself is cut.
            String stringifiedPayloadPart = new String(ArrayUtils.subarray(payload, 0, 100), UTF_8);
            StringSource stringSource = new StringSource(new String(payload, UTF_8));
            // contains is a substring test, so the marker anywhere in the first 100 bytes, even
            // inside an attribute or namespace, selects the 750 path.
            if (stringifiedPayloadPart.contains("Receivers750")) {
                // Unmarshalling with a declared type binds the document to that class by type, so
                // the JAXBElement's value is returned whatever the root element is called.
                return new CommonReceivers(createUnmarshaller(Receivers750.class).unmarshal(stringSource, Receivers750.class).getValue());
            } else {
                return new CommonReceivers(createUnmarshaller(Receivers.class).unmarshal(stringSource, Receivers.class).getValue());
            }
        } catch (JAXBException ex) {
            // The failure is logged and rethrown as ApplicationException with the cause kept, so
            // callers never see the checked JAXBException.
            log.error("Error occurred while deserializing ICO Receivers: " + ex.getMessage(), ex);
            throw new ApplicationException("Error occurred while deserializing ICO Receivers: " + ex.getMessage(), ex);
        }
    }

    /**
     * Same contract as deserializeCommonReceivers but with only one type: a null or empty payload
     * throws IllegalArgumentException, and an unparseable one throws ApplicationException.
     */
    public static ReceiverInterfaces deserializeReceiverInterfaces(byte[] payload) {
        try {
            if (ArrayUtils.isEmpty(payload)) {
                throw new IllegalArgumentException("Payload is empty!");
            }
            StringSource stringSource = new StringSource(new String(payload, UTF_8));
            return createUnmarshaller(ReceiverInterfaces.class).unmarshal(stringSource, ReceiverInterfaces.class).getValue();
        } catch (JAXBException ex) {
            log.error("Error occurred while deserializing ICO Receiver Interfaces: " + ex.getMessage(), ex);
            throw new ApplicationException("Error occurred while deserializing ICO Receiver Interfaces: " + ex.getMessage(), ex);
        }
    }

    /**
     * Same contract as deserializeReceiverInterfaces, bound to OutboundProcessing.
     */
    public static OutboundProcessing deserializeOutboundProcessing(byte[] payload) {
        try {
            if (ArrayUtils.isEmpty(payload)) {
                throw new IllegalArgumentException("Payload is empty!");
            }
            StringSource stringSource = new StringSource(new String(payload, UTF_8));
            return createUnmarshaller(OutboundProcessing.class).unmarshal(stringSource, OutboundProcessing.class).getValue();
        } catch (JAXBException ex) {
            log.error("Error occurred while deserializing ICO Outbound Processing: " + ex.getMessage(), ex);
            throw new ApplicationException("Error occurred while deserializing ICO Outbound Processing: " + ex.getMessage(), ex);
        }
    }

    /**
     * Uses the same 100-byte search as deserializeCommonReceivers, here for the
     * IntegratedConfiguration750 marker. A payload without the marker in that window is read as
     * plain IntegratedConfiguration.
     */
    public static CommonIntegratedConfiguration deserializeIntegratedConfiguration(byte[] payload) {
        try {
            if (ArrayUtils.isEmpty(payload)) {
                throw new IllegalArgumentException("Payload is empty!");
            }
            String stringifiedPayloadPart = new String(ArrayUtils.subarray(payload, 0, 100), UTF_8);
            StringSource stringSource = new StringSource(new String(payload, UTF_8));
            if (stringifiedPayloadPart.contains("IntegratedConfiguration750")) {
                return new CommonIntegratedConfiguration(createUnmarshaller(IntegratedConfiguration750.class).unmarshal(stringSource, IntegratedConfiguration750.class).getValue());
            } else {
                return new CommonIntegratedConfiguration(createUnmarshaller(IntegratedConfiguration.class).unmarshal(stringSource, IntegratedConfiguration.class).getValue());
            }
        } catch (JAXBException ex) {
            log.error("Error occurred while deserializing ICO: " + ex.getMessage(), ex);
            throw new ApplicationException("Error occurred while deserializing ICO: " + ex.getMessage(), ex);
        }
    }

    /**
     * Unlike the four readers above, this one has no emptiness check. A null payload throws
     * NullPointerException from the String constructor, which the JAXBException handler does not
     * catch, and an empty payload goes straight to the unmarshaller.
     */
    public static SenderAgreement deserializeSenderAgreement(byte[] payload) {
        try {
            StringSource stringSource = new StringSource(new String(payload, UTF_8));
            return createUnmarshaller(SenderAgreement.class).unmarshal(stringSource, SenderAgreement.class).getValue();
        } catch (JAXBException ex) {
            log.error("Error occurred while deserializing Sender Agreement object: " + ex.getMessage(), ex);
            throw new ApplicationException("Error occurred while deserializing Sender Agreement object: " + ex.getMessage(), ex);
        }
    }

    /**
     * Same contract as deserializeSenderAgreement, bound to ReceiverAgreement.
     */
    public static ReceiverAgreement deserializeReceiverAgreement(byte[] payload) {
        try {
            StringSource stringSource = new StringSource(new String(payload, UTF_8));
            return createUnmarshaller(ReceiverAgreement.class).unmarshal(stringSource, ReceiverAgreement.class).getValue();
        } catch (JAXBException ex) {
            log.error("Error occurred while deserializing Receiver Agreement object: " + ex.getMessage(), ex);
            throw new ApplicationException("Error occurred while deserializing Receiver Agreement object: " + ex.getMessage(), ex);
        }
    }

    /**
     * Also the second half of deepCopyCommunicationChannel, so it must read everything the channel
     * serializer writes.
     */
    public static CommunicationChannel deserializeCommunicationChannel(byte[] payload) {
        try {
            StringSource stringSource = new StringSource(new String(payload, UTF_8));
            return createUnmarshaller(CommunicationChannel.class).unmarshal(stringSource, CommunicationChannel.class).getValue();
        } catch (JAXBException ex) {
            log.error("Error occurred while deserializing Communication Channel object: " + ex.getMessage(), ex);
            throw new ApplicationException("Error occurred while deserializing Communication Channel object: " + ex.getMessage(), ex);
        }
    }

    /**
     * Same contract as deserializeSenderAgreement, bound to CommunicationParty.
     */
    public static CommunicationParty deserializeCommunicationParty(byte[] payload) {
        try {
            StringSource stringSource = new StringSource(new String(payload, UTF_8));
            return createUnmarshaller(CommunicationParty.class).unmarshal(stringSource, CommunicationParty.class).getValue();
        } catch (JAXBException ex) {
            log.error("Error occurred while deserializing Communication Party object: " + ex.getMessage(), ex);
            throw new ApplicationException("Error occurred while deserializing Communication Party object: " + ex.getMessage(), ex);
        }
    }

    /**
     * Same contract, bound to ConfigurationScenario; the log and exception text call it a Scenario
     * object.
     */
    public static ConfigurationScenario deserializeConfigurationScenario(byte[] payload) {
        try {
            StringSource stringSource = new StringSource(new String(payload, UTF_8));
            return createUnmarshaller(ConfigurationScenario.class).unmarshal(stringSource, ConfigurationScenario.class).getValue();
        } catch (JAXBException ex) {
            log.error("Error occurred while deserializing Scenario object: " + ex.getMessage(), ex);
            throw new ApplicationException("Error occurred while deserializing Scenario object: " + ex.getMessage(), ex);
        }
    }

    /**
     * Same contract, bound to BusinessComponent.
     */
    public static BusinessComponent deserializeBusinessComponent(byte[] payload) {
        try {
            StringSource stringSource = new StringSource(new String(payload, UTF_8));
            return createUnmarshaller(BusinessComponent.class).unmarshal(stringSource, BusinessComponent.class).getValue();
        } catch (JAXBException ex) {
            log.error("Error occurred while deserializing Business Component object: " + ex.getMessage(), ex);
            throw new ApplicationException("Error occurred while deserializing Business Component object: " + ex.getMessage(), ex);
        }
    }

    /**
     * Same contract, bound to BusinessSystem.
     */
    public static BusinessSystem deserializeBusinessSystem(byte[] payload) {
        try {
            StringSource stringSource = new StringSource(new String(payload, UTF_8));
            return createUnmarshaller(BusinessSystem.class).unmarshal(stringSource, BusinessSystem.class).getValue();
        } catch (JAXBException ex) {
            log.error("Error occurred while deserializing Business System object: " + ex.getMessage(), ex);
            throw new ApplicationException("Error occurred while deserializing Business System object: " + ex.getMessage(), ex);
        }
    }

    /**
     * Makes a deep copy by round trip: the channel is marshalled with the caller's marshaller and
     * read back through a new JAXB context, so the result is a new object graph. Any field that
     * the XML mapping does not write is absent or defaulted in the copy.
     */
    public static CommunicationChannel deepCopyCommunicationChannel(
            CommunicationChannel communicationChannel,
            Jaxb2Marshaller integrationDirectoryMarshaller
    ) {
        return deserializeCommunicationChannel(
                serializeDirectoryObject(communicationChannel, integrationDirectoryMarshaller)
        );
    }

    /**
     * Deserializes the payload as the type named by trackedObjectType and returns the folder path
     * ID from its administrative data. The result is null when the administrative data is absent,
     * and also for any TrackedObjectType constant the switch does not list, since it has no
     * default branch. Deserialization failures propagate as the reader methods throw them.
     */
    public static String retrieveFolderPathFromPayload(TrackedObjectType trackedObjectType, byte[] payload) {
        String folderPath = null;
        // trackedObjectType must be non-null; switching on a null enum throws
        // NullPointerException.
        switch (trackedObjectType) {
            case CHANNEL -> {
                CommunicationChannel communicationChannel = deserializeCommunicationChannel(payload);
                if (communicationChannel.getAdministrativeData() != null) {
                    folderPath = communicationChannel.getAdministrativeData().getFolderPathID();
                }
            }
            case ICO -> {
                CommonIntegratedConfiguration commonIntegratedConfiguration = deserializeIntegratedConfiguration(payload);
                // For an ICO the 750 variant is checked first and the plain one second. If the 750
                // variant is present but has no administrative data, the plain variant is still
                // checked.
                if (commonIntegratedConfiguration.getIntegratedConfiguration750() != null
                        && commonIntegratedConfiguration.getIntegratedConfiguration750().getAdministrativeData() != null) {
                    folderPath = commonIntegratedConfiguration.getIntegratedConfiguration750().getAdministrativeData().getFolderPathID();
                } else if (commonIntegratedConfiguration.getIntegratedConfiguration() != null
                        && commonIntegratedConfiguration.getIntegratedConfiguration().getAdministrativeData() != null) {
                    folderPath = commonIntegratedConfiguration.getIntegratedConfiguration().getAdministrativeData().getFolderPathID();
                }
            }
            case SENDER_AGREEMENT -> {
                SenderAgreement senderAgreement = deserializeSenderAgreement(payload);
                if (senderAgreement.getAdministrativeData() != null) {
                    folderPath = senderAgreement.getAdministrativeData().getFolderPathID();
                }
            }
            case RECEIVER_AGREEMENT -> {
                ReceiverAgreement receiverAgreement = deserializeReceiverAgreement(payload);
                if (receiverAgreement.getAdministrativeData() != null) {
                    folderPath = receiverAgreement.getAdministrativeData().getFolderPathID();
                }
            }
            case PARTY -> {
                CommunicationParty communicationParty = deserializeCommunicationParty(payload);
                if (communicationParty.getAdministrativeData() != null) {
                    folderPath = communicationParty.getAdministrativeData().getFolderPathID();
                }
            }
            case COMPONENT -> {
                BusinessComponent businessComponent = deserializeBusinessComponent(payload);
                if (businessComponent.getAdministrativeData() != null) {
                    folderPath = businessComponent.getAdministrativeData().getFolderPathID();
                }
            }
            case SYSTEM -> {
                BusinessSystem businessSystem = deserializeBusinessSystem(payload);
                if (businessSystem.getAdministrativeData() != null) {
                    folderPath = businessSystem.getAdministrativeData().getFolderPathID();
                }
            }
            case SCENARIO -> {
                ConfigurationScenario configurationScenario = deserializeConfigurationScenario(payload);
                if (configurationScenario.getAdministrativeData() != null) {
                    folderPath = configurationScenario.getAdministrativeData().getFolderPathID();
                }
            }
        }
        return folderPath;
    }

    /**
     * Concatenates every entry's value with no separator and ignores language codes, so
     * descriptions in several languages run together. Example: values "Order " and "import" give
     * "Order import". Null or empty input gives null, not an empty string.
     */
    public static String convertProDirectoryObjectDescriptionToString(List<LONGDescription> longDescription) {
        if (CollectionUtils.isEmpty(longDescription)) {
            return null;
        } else {
            return longDescription.stream()
                    .map(LONGDescription::getValue)
                    .collect(Collectors.joining());
        }
    }

    /**
     * Builds the list form of a description: at most one entry, holding the first 250 characters
     * of the text and the given language code. Example: a 300-character text keeps characters 0 to
     * 249 and drops the rest, so converting it back with the method above yields the truncated
     * text. A null text gives an empty list, and an empty text gives one entry with an empty
     * value.
     */
    public static List<LONGDescription> convertStringToProDirectoryObjectDescription(
            String descriptionAsString,
            String languageCode
    ) {
        List<LONGDescription> longDescription = new ArrayList<>();
        if (descriptionAsString != null) {
            LONGDescription description = new LONGDescription();
            description.setValue(StringUtils.substring(descriptionAsString, 0, 250));
            description.setLanguageCode(languageCode);
            longDescription.add(description);
        }
        return longDescription;
    }

    /**
     * Builds a new JAXBContext bound only to the requested class on each call. Nothing is cached,
     * so every deserialize call creates its own context.
     */
    private static Unmarshaller createUnmarshaller(Class<?> type) throws JAXBException {
        JAXBContext jc = JAXBContext.newInstance(type);
        return jc.createUnmarshaller();
    }
}
