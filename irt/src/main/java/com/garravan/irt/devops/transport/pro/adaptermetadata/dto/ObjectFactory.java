package com.garravan.irt.devops.transport.pro.adaptermetadata.dto;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface
 * in this package.
 * <p>An ObjectFactory allows you to programmatically
 * construct new instances of the Java representation
 * for XML content. The Java representation of XML
 * content can consist of schema derived interfaces
 * and classes representing the binding of schema
 * type definitions, element declarations and model
 * groups.  Factory methods for each of these are
 * provided in this class.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Empty namespace URI, because the schema declares its elements unqualified; the root element
     * must be written without a prefix to match this name.
     */
    private final static QName _AdapterTypeMetaData_QNAME = new QName("", "AdapterTypeMetaData");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for this package.
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link AdapterTypeMetaDataType }
     */
    public AdapterTypeMetaDataType createAdapterTypeMetaDataType() {
        // Each create method returns a fresh, empty instance. Lists start as null and are filled
        // lazily by their getters.
        return new AdapterTypeMetaDataType();
    }

    /**
     * Create an instance of {@link NotConditionType }
     */
    public NotConditionType createNotConditionType() {
        return new NotConditionType();
    }

    /**
     * Create an instance of {@link InboundType }
     */
    public InboundType createInboundType() {
        return new InboundType();
    }

    /**
     * Create an instance of {@link ProtocolIdentifierType }
     */
    public ProtocolIdentifierType createProtocolIdentifierType() {
        return new ProtocolIdentifierType();
    }

    /**
     * Create an instance of {@link TransportProtocolType }
     */
    public TransportProtocolType createTransportProtocolType() {
        return new TransportProtocolType();
    }

    /**
     * Create an instance of {@link TabType }
     */
    public TabType createTabType() {
        return new TabType();
    }

    /**
     * Create an instance of {@link ValidMessageProtocolsType }
     */
    public ValidMessageProtocolsType createValidMessageProtocolsType() {
        return new ValidMessageProtocolsType();
    }

    /**
     * Create an instance of {@link AttributeType }
     */
    public AttributeType createAttributeType() {
        return new AttributeType();
    }

    /**
     * Create an instance of {@link LabelType }
     */
    public LabelType createLabelType() {
        return new LabelType();
    }

    /**
     * Create an instance of {@link OrConditionType }
     */
    public OrConditionType createOrConditionType() {
        return new OrConditionType();
    }

    /**
     * Create an instance of {@link EditConditionType }
     */
    public EditConditionType createEditConditionType() {
        return new EditConditionType();
    }

    /**
     * Create an instance of {@link ModuleSequenceItemType }
     */
    public ModuleSequenceItemType createModuleSequenceItemType() {
        return new ModuleSequenceItemType();
    }

    /**
     * Create an instance of {@link AndConditionType }
     */
    public AndConditionType createAndConditionType() {
        return new AndConditionType();
    }

    /**
     * Create an instance of {@link MessageProtocolType }
     */
    public MessageProtocolType createMessageProtocolType() {
        return new MessageProtocolType();
    }

    /**
     * Create an instance of {@link OutboundType }
     */
    public OutboundType createOutboundType() {
        return new OutboundType();
    }

    /**
     * Create an instance of {@link AttributeTableType }
     */
    public AttributeTableType createAttributeTableType() {
        return new AttributeTableType();
    }

    /**
     * Create an instance of {@link TabDefinitionType }
     */
    public TabDefinitionType createTabDefinitionType() {
        return new TabDefinitionType();
    }

    /**
     * Create an instance of {@link GuiLabelsType }
     */
    public GuiLabelsType createGuiLabelsType() {
        return new GuiLabelsType();
    }

    /**
     * Create an instance of {@link FixedValueType }
     */
    public FixedValueType createFixedValueType() {
        return new FixedValueType();
    }

    /**
     * Create an instance of {@link AttributeGroupType }
     */
    public AttributeGroupType createAttributeGroupType() {
        return new AttributeGroupType();
    }

    /**
     * Create an instance of {@link DynamicAttributesType }
     */
    public DynamicAttributesType createDynamicAttributesType() {
        return new DynamicAttributesType();
    }

    /**
     * Create an instance of {@link ModuleSequenceType }
     */
    public ModuleSequenceType createModuleSequenceType() {
        return new ModuleSequenceType();
    }

    /**
     * Create an instance of {@link AttributeReferenceType }
     */
    public AttributeReferenceType createAttributeReferenceType() {
        return new AttributeReferenceType();
    }

    /**
     * Create an instance of {@link ChannelAttributesType }
     */
    public ChannelAttributesType createChannelAttributesType() {
        return new ChannelAttributesType();
    }

    /**
     * Create an instance of {@link ModuleProcessorAttributesType }
     */
    public ModuleProcessorAttributesType createModuleProcessorAttributesType() {
        return new ModuleProcessorAttributesType();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AdapterTypeMetaDataType }{@code >}}
     */
    @XmlElementDecl(namespace = "", name = "AdapterTypeMetaData")
    public JAXBElement<AdapterTypeMetaDataType> createAdapterTypeMetaData(AdapterTypeMetaDataType value) {
        // The null scope marks a global element declaration. Marshalling a bare
        // AdapterTypeMetaDataType needs this wrapper, since that class carries no root element
        // annotation of its own.
        return new JAXBElement<AdapterTypeMetaDataType>(_AdapterTypeMetaData_QNAME, AdapterTypeMetaDataType.class, null, value);
    }

}
