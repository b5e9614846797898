/*
 * Converts one message mapping, given as a descriptor document and a mapping-tool payload, into a
 * new mapping descriptor plus the schemas, WSDL files and Groovy scripts it depends on. Callers
 * first register dependencies through the fluent with... methods, which fill the instance's maps
 * (schemas, WSDLs, function-library scripts, Cpi function libraries, external definitions).
 * convert then reads and rewrites those same maps while it edits the descriptor's idInfo, generic
 * links and XiTrafo section. When the shared artifact registry already holds a converted mapping
 * of the same name, that payload and its dependent scripts are reused instead of rebuilding the
 * document. The helpers edit JDOM trees in place, and convert logs any failure before rethrowing
 * it.
 */
package com.garravan.irt.devops.pitocpimigration.mapping;

import com.garravan.commons.Assert;
import com.garravan.commons.Utils;
import com.garravan.irt.common.model.enumeration.ExternalDefinitionCategory;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.pitocpimigration.ScriptOutput;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionException;
import com.garravan.irt.devops.pitocpimigration.dto.CpiResource;
import com.garravan.irt.devops.pitocpimigration.exception.MissingLinkException;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;
import com.garravan.irt.devops.pitocpimigration.mapping.schema.DataTypeSchemaExtractor;
import com.garravan.irt.devops.pitocpimigration.mapping.schema.ExternalDefinitionSchemaExtractor;
import com.garravan.irt.devops.pitocpimigration.mapping.schema.ExtractedSchema;
import com.garravan.irt.devops.pitocpimigration.mapping.schema.IDocSchemaExtractor;
import com.garravan.irt.devops.pitocpimigration.mapping.schema.MessageTypeSchemaExtractor;
import com.garravan.irt.devops.pitocpimigration.mapping.schema.RfcMessageSchemaExtractor;
import com.garravan.irt.devops.pitocpimigration.model.mapping.CpiFunctionLibraryEntity;
import com.garravan.irt.devops.pitocpimigration.model.mapping.ESRObject;
import com.garravan.irt.devops.pitocpimigration.model.mapping.ExternalDefinitionEntity;
import com.garravan.irt.devops.pitocpimigration.model.mapping.MessageTypeWithWsdl;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.ResourceConverter;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistry;
import com.garravan.irt.devops.pitocpimigration.utils.FileNameFormatter;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils;
import com.garravan.irt.devops.pitocpimigration.utils.XmlJdom2Utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.mutable.MutableInt;
import org.jdom2.Attribute;
import org.jdom2.CDATA;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.Text;
import org.jdom2.filter.Filters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds all inputs for one mapping conversion in mutable maps, so the with... methods must be
 * called before convert, which only sees what was registered by then. convert also changes those
 * maps (it removes message-type entries and adds scripts), so a second call on the same instance
 * starts from changed state.
 */
public class MessageMappingConverter extends ResourceConverter {

    private static final Logger log = LoggerFactory.getLogger(MessageMappingConverter.class);

    /**
     * Despite the _ELEMENT_NAME suffix, typeID and version are used as attribute names on link key
     * elements; element is the schema child name looked for in addRootElementToSchemaIfItIsNeeded
     * and getNameFromSchema.
     */
    private static final String TYPE_ID_ELEMENT_NAME = "typeID";
    private static final String ELEMENT_ELEMENT_NAME = "element";
    private static final String VERSION_ELEMENT_NAME = "version";
    private static final String OID_ATTRIBUTE_NAME = "oid";
    private static final String CAPTION_ATTRIBUTE_NAME = "caption";
    /**
     * Matches properties under transformation/namespaces/properties by local name only, so the
     * query works whatever prefixes the source payload uses;
     * processMessageTypesNameSpacesAndDeleteMessageTypeSchemas keys these properties by their name
     * attribute.
     */
    private static final String NAMESPACES_PROPERTIES_XPATH = "//*[local-name()='transformation']" +
        "/*[local-name()='namespaces']" +
        "/*[local-name()='properties']" +
        "/*[local-name()='property']";
    private static final String MAPPING_PARAMETERS = "MappingParameters";
    private static final String SAP_IDOC_MESSAGES_NAMESPACE = "urn:sap-com:document:sap:idoc:messages";
    /**
     * Compared line by line against the imports text in checkImports; a line must equal one of
     * these strings exactly, so extra spaces or a carriage return make it count as non-default.
     * handleLocalFunctions writes the same six lines back into the imports element.
     */
    private static final List<String> DEFAULT_IMPORTS = Arrays.asList(
        "import com.sap.aii.mapping.api.*;",
        "import com.sap.aii.mapping.lookup.*;",
        "import com.sap.aii.mappingtool.tf7.rt.*;",
        "import java.io.*;",
        "import java.lang.reflect.*;",
        "import java.util.*;"
    );
    /**
     * Finds namespace declarations bound to the WSDL 1.1 namespace URI, with or without its
     * trailing slash. Group 1 is the prefix, empty for a default declaration such as xmlns="...";
     * the atomic group keeps the URI part from backtracking.
     */
    private static final Pattern WSDL_NAMESPACE_PATTERN = Pattern.compile("xmlns:?([^=]*)=\"(?>http://schemas\\.xmlsoap\\.org/wsdl/?)\"");

    /**
     * Raw XML of the descriptor and of the mapping-tool payload; convert parses each into a fresh
     * JDOM document and edits only those documents.
     */
    private final byte[] piMessageMappingDescriptor;
    private final byte[] piMessageMappingPayload;
    /**
     * May be null; the calls this class makes on it directly are either guarded by a null check or
     * run only in the branch where a registry match was already found.
     */
    private final SharedArtifactRegistry sharedArtifactRegistry;
    /**
     * Name supplied by the caller and used as the source name in registry lookups; the name
     * convert puts into file names is read from the descriptor's idInfo key instead.
     */
    private final String piMessageMappingName;

    /**
     * Schema payload per linked object. Values are rewritten during conversion (include locations,
     * added root elements) and message-type entries are removed; what remains is emitted under the
     * name MigrationUtils.buildScriptFullName gives with the xsd extension.
     */
    private final Map<ESRObject, byte[]> dependentSchemas;
    /**
     * WSDL payload per owning object, filled from external definitions and message types with
     * WSDL; emitted with the wsdl extension and used by processMessageTypeLinkElementWsdl to
     * resolve ifmmessage links by object id.
     */
    private final Map<ESRObject, byte[]> wsdlPayloads;
    /**
     * Function-library objects by object id, consulted by processFunctionLibraryLinkElement to
     * build Groovy script names for links that no registered CpiFunctionLibraryEntity replaces.
     */
    private final Map<String, ESRObject> objectIdToFunctionLibrary;
    /**
     * Generated or reused Groovy scripts keyed by script name without extension; convert appends
     * .groovy when emitting them. Function-library scripts, the local-functions script
     * (<mapping>_udf), the Lookup script and MappingParameters all end up here.
     */
    private final Map<String, ScriptOutput> userDefinedFunctionsGroovyScripts;
    /**
     * Maps a script's short name (library name, or the script file name of the local-functions
     * output) to its full script name, used when rewriting the fns attribute of Func bricks.
     */
    private final Map<String, String> shortScriptNameToFullScriptName;
    /**
     * Lets an ifmextmes link's oid find the external definition that declared that message; filled
     * for every id in the definition's metadata.
     */
    private final Map<String, ExternalDefinitionEntity> externalMessageIdToExternalDefinitionEntity;
    /**
     * Cpi function libraries keyed by the oid of the source library they replace; links with these
     * oids are rewritten to java keys instead of Groovy scripts.
     */
    private final Map<String, CpiFunctionLibraryEntity> oidToCpiFunctionLibraryEntity;
    /**
     * Functions of all registered Cpi libraries keyed by their key, which is matched against a
     * brick's fname; a later library overwrites an earlier one on equal keys.
     */
    private final Map<String, CpiFunctionLibraryEntity.Function> piFunctionIdToCpiFunction;

    /**
     * Not final and possibly null. Builders and parsers created in the with... methods capture the
     * value current at that moment, while methods run from convert read the field when they
     * execute.
     */
    private MigrationLogData migrationLogData;

    /**
     * Descriptor and payload must be non-null (Assert fails otherwise); name and registry are not
     * checked. All dependency maps start empty and are filled by the with... methods.
     */
    public MessageMappingConverter(byte[] piMessageMappingDescriptor,
                                   byte[] piMessageMappingPayload,
                                   String piMessageMappingName,
                                   SharedArtifactRegistry sharedArtifactRegistry) {
        super(piMessageMappingName, piMessageMappingPayload);
        Assert.notNull(piMessageMappingDescriptor, "PI Message mapping descriptor must be defined");
        Assert.notNull(piMessageMappingPayload, "PI Message mapping payload must be defined");
        this.piMessageMappingDescriptor = piMessageMappingDescriptor;
        this.piMessageMappingPayload = piMessageMappingPayload;
        this.sharedArtifactRegistry = sharedArtifactRegistry;
        this.piMessageMappingName = piMessageMappingName;

        this.dependentSchemas = new HashMap<>();
        this.wsdlPayloads = new HashMap<>();
        this.objectIdToFunctionLibrary = new HashMap<>();
        this.userDefinedFunctionsGroovyScripts = new HashMap<>();
        this.shortScriptNameToFullScriptName = new HashMap<>();
        this.externalMessageIdToExternalDefinitionEntity = new HashMap<>();
        this.oidToCpiFunctionLibraryEntity = new HashMap<>();
        this.piFunctionIdToCpiFunction = new HashMap<>();
    }

    /**
     * Registers one external definition; where its content goes depends on the inputs. With a
     * separate external WSDL payload, that payload is adjusted and stored as a WSDL; without one,
     * a WSDL-category definition has its definitions element extracted as a WSDL, and any other
     * category has its schema element extracted as an XSD. A null entity or null object payload is
     * ignored.
     */
    public MessageMappingConverter withExternalDefinition(ExternalDefinitionEntity externalDefinitionEntity) {
        if (externalDefinitionEntity != null && externalDefinitionEntity.getXiObjectPayload() != null) {
            ExternalDefinitionCategory category = externalDefinitionEntity.getExternalDefinitionMetadata().getCategory();
            // The extractor still runs on the object payload in this branch to obtain the owning
            // object; the category decides whether it looks for definitions or schema.
            if (externalDefinitionEntity.getExternalWsdlPayload() != null) {
                ExtractedSchema extractedSchema = new ExternalDefinitionSchemaExtractor().extract(
                    externalDefinitionEntity.getXiObjectPayload(),
                    ExternalDefinitionCategory.WSDL.equals(category)
                        ? "//*[local-name()='content']" +
                        "/*[local-name()='extdef']" +
                        "/*[local-name()='xml']" +
                        "/*[local-name()='definitions']"
                        : "//*[local-name()='content']" +
                        "/*[local-name()='extdef']" +
                        "/*[local-name()='xml']" +
                        "/*[local-name()='schema']"
                );
                // The modifier is given the registry, the WSDL file name built from the owning
                // object and the definition's name before it adjusts the external payload.
                WsdlPayloadModifier wsdlPayloadModifier = new WsdlPayloadModifier()
                    .withSharedArtifactRegistry(
                        sharedArtifactRegistry,
                        MigrationUtils.buildScriptFullName(extractedSchema.getOwningObject(), "wsdl"),
                        externalDefinitionEntity.getExternalDefinitionMetadata().getName()
                    );
                byte[] wsdlPayload = wsdlPayloadModifier.adjustWsdlPayload(
                    externalDefinitionEntity.getExternalWsdlPayload()
                );
                this.wsdlPayloads.put(extractedSchema.getOwningObject(), wsdlPayload);
            } else if (ExternalDefinitionCategory.WSDL.equals(category)) {
                ExtractedSchema extractedSchema = new ExternalDefinitionSchemaExtractor()
                        .withSharedArtifactRegistry(sharedArtifactRegistry, "wsdl")
                        .extract(
                        externalDefinitionEntity.getXiObjectPayload(),
                        "//*[local-name()='content']" +
                                "/*[local-name()='extdef']" +
                                "/*[local-name()='xml']" +
                                "/*[local-name()='definitions']"
                );
                this.wsdlPayloads.put(extractedSchema.getOwningObject(), extractedSchema.getSchemaPayload());
            } else {
                ExtractedSchema extractedSchema = new ExternalDefinitionSchemaExtractor()
                        .withSharedArtifactRegistry(sharedArtifactRegistry, "xsd")
                        .extract(
                        externalDefinitionEntity.getXiObjectPayload(),
                        "//*[local-name()='content']" +
                                "/*[local-name()='extdef']" +
                                "/*[local-name()='xml']" +
                                "/*[local-name()='schema']"
                );
                this.dependentSchemas.put(extractedSchema.getOwningObject(), extractedSchema.getSchemaPayload());
            }
            // Every external message id points at the same entity, so
            // processExternalMessageLinkElement can resolve a link through any of them; a later
            // definition with the same id replaces the earlier one.
            for (String externalMessageId : externalDefinitionEntity.getExternalDefinitionMetadata().getExternalMessageIds()) {
                this.externalMessageIdToExternalDefinitionEntity.put(externalMessageId, externalDefinitionEntity);
            }
        }
        return this;
    }

    /**
     * A null or empty list does nothing; each element goes through withExternalDefinition in list
     * order.
     */
    public MessageMappingConverter withExternalDefinitions(List<ExternalDefinitionEntity> externalDefinitionPayloads) {
        if (!CollectionUtils.isEmpty(externalDefinitionPayloads)) {
            externalDefinitionPayloads.forEach(this::withExternalDefinition);
        }
        return this;
    }

    /**
     * Converts a function library into a Groovy script when a payload is present; the object must
     * then be non-null. Three maps are filled under different keys: the script by full name, the
     * short name to the full name, and the object by object id. The parser and its FunctionBuilder
     * receive the log data set at this moment, so withMigrationLogData should come first.
     */
    public MessageMappingConverter withFunctionLibrary(ESRObject functionLibraryEsrObject, byte[] functionLibraryPayload) {
        if (functionLibraryPayload != null) {
            String fullScriptName = MigrationUtils.buildGroovyScriptName(functionLibraryEsrObject);
            ScriptOutput migratedFunctionLibraryGroovyScript = new UserDefinedFunctionParser(
                new FunctionBuilder(this.migrationLogData, fullScriptName),
                this.migrationLogData
            ).withSharedArtifactRegistry(this.sharedArtifactRegistry, fullScriptName, functionLibraryEsrObject.getFullName())
                .parsePayload(functionLibraryPayload);
            this.userDefinedFunctionsGroovyScripts.put(fullScriptName, migratedFunctionLibraryGroovyScript);
            this.shortScriptNameToFullScriptName.put(functionLibraryEsrObject.getName(), fullScriptName);
            this.objectIdToFunctionLibrary.put(functionLibraryEsrObject.getObjectId(), functionLibraryEsrObject);
        }
        return this;
    }

    /**
     * The map itself must be non-null because entrySet is called on it; an empty map adds nothing.
     */
    public MessageMappingConverter withFunctionLibraries(Map<ESRObject, byte[]> functionLibraryEsrObjectToPayloadMap) {
        if (!CollectionUtils.isEmpty(functionLibraryEsrObjectToPayloadMap.entrySet())) {
            functionLibraryEsrObjectToPayloadMap.forEach(this::withFunctionLibrary);
        }
        return this;
    }

    /**
     * The entity is enriched by CpiFunctionLibraryParser before it is indexed, so getFunctions
     * returns the parsed functions. Collectors.toMap throws IllegalStateException if two functions
     * of one library share a key.
     */
    public MessageMappingConverter withCpiFunctionLibraryEntity(CpiFunctionLibraryEntity cpiFunctionLibraryEntity) {
        if (cpiFunctionLibraryEntity != null) {
            CpiFunctionLibraryParser cpiFunctionLibraryParser = new CpiFunctionLibraryParser();
            cpiFunctionLibraryParser.parsePayloadToEnrichCpiFunctionLibraryEntity(cpiFunctionLibraryEntity);
            this.oidToCpiFunctionLibraryEntity.put(cpiFunctionLibraryEntity.getOid(), cpiFunctionLibraryEntity);
            this.piFunctionIdToCpiFunction.putAll(
                cpiFunctionLibraryEntity.getFunctions().stream().collect(Collectors.toMap(
                    CpiFunctionLibraryEntity.Function::getKey,
                    Function.identity()
                ))
            );
        }
        return this;
    }

    public MessageMappingConverter withCpiFunctionLibraryEntities(List<CpiFunctionLibraryEntity> cpiFunctionLibraryEntities) {
        if (!CollectionUtils.isEmpty(cpiFunctionLibraryEntities)) {
            cpiFunctionLibraryEntities.forEach(this::withCpiFunctionLibraryEntity);
        }
        return this;
    }

    /**
     * Whatever schema the extractor returns is stored like any other dependent schema. Entries
     * typed MESSAGE_TYPE are later decoded as text and removed in
     * processMessageTypesNameSpacesAndDeleteMessageTypeSchemas.
     */
    @Deprecated
    public MessageMappingConverter withMessageType(byte[] messageTypePayload) {
        if (messageTypePayload != null) {
            ExtractedSchema extractedSchema = new MessageTypeSchemaExtractor().extract(messageTypePayload);
            this.dependentSchemas.put(extractedSchema.getOwningObject(), extractedSchema.getSchemaPayload());
        }
        return this;
    }

    @Deprecated
    public MessageMappingConverter withMessageTypes(List<byte[]> messageTypePayloads) {
        if (!CollectionUtils.isEmpty(messageTypePayloads)) {
            messageTypePayloads.forEach(this::withMessageType);
        }
        return this;
    }

    @Deprecated
    public MessageMappingConverter withDataType(byte[] dataTypePayload) {
        if (dataTypePayload != null) {
            ExtractedSchema extractedSchema = new DataTypeSchemaExtractor().extract(dataTypePayload);
            this.dependentSchemas.put(extractedSchema.getOwningObject(), extractedSchema.getSchemaPayload());
        }
        return this;
    }

    @Deprecated
    public MessageMappingConverter withDataTypes(List<byte[]> dataTypePayloads) {
        if (!CollectionUtils.isEmpty(dataTypePayloads)) {
            dataTypePayloads.forEach(this::withDataType);
        }
        return this;
    }

    /**
     * IDoc schemas are extracted with registry lookup under the xsd extension and stored as
     * dependent schemas; idoc links resolve them by object id in processIDocLinkElement.
     */
    public MessageMappingConverter withIDoc(byte[] iDocPayload) {
        if (iDocPayload != null) {
            ExtractedSchema extractedSchema = new IDocSchemaExtractor()
                .withSharedArtifactRegistry(this.sharedArtifactRegistry, "xsd")
                .extract(iDocPayload);
            this.dependentSchemas.put(extractedSchema.getOwningObject(), extractedSchema.getSchemaPayload());
        }
        return this;
    }

    public MessageMappingConverter withIDocs(List<byte[]> iDocPayloads) {
        if (!CollectionUtils.isEmpty(iDocPayloads)) {
            iDocPayloads.forEach(this::withIDoc);
        }
        return this;
    }

    /**
     * The oid is handed to the extractor, which otherwise sees only the payload; rfcmsg links
     * later resolve the result by object id.
     */
    public MessageMappingConverter withRfcMessage(String rfcMessageOid, byte[] rfcMessagePayload) {
        if (rfcMessagePayload != null) {
            ExtractedSchema extractedSchema = new RfcMessageSchemaExtractor(rfcMessageOid)
                .withSharedArtifactRegistry(this.sharedArtifactRegistry, "xsd")
                .extract(rfcMessagePayload);
            this.dependentSchemas.put(extractedSchema.getOwningObject(), extractedSchema.getSchemaPayload());
        }
        return this;
    }

    /**
     * The map itself must be non-null because entrySet is called on it; an empty map adds nothing.
     */
    public MessageMappingConverter withRfcMessages(Map<String, byte[]> rfcMessageOidToRfcMessagePayloadMap) {
        if (!CollectionUtils.isEmpty(rfcMessageOidToRfcMessagePayloadMap.entrySet())) {
            rfcMessageOidToRfcMessagePayloadMap.forEach(this::withRfcMessage);
        }
        return this;
    }

    /**
     * Stores the message type's WSDL under the message type's owning object. If the registry holds
     * a schema shared under the same WSDL file name, that payload replaces the supplied one.
     */
    public MessageMappingConverter withWsdlPayload(MessageTypeWithWsdl messageTypeWithWsdl) {
        if (messageTypeWithWsdl != null) {
            ExtractedSchema extractedSchema = new MessageTypeSchemaExtractor().extract(messageTypeWithWsdl.getXiObjectPayload());
            byte[] wsdlPayload = messageTypeWithWsdl.getWsdlPayload();
            if (this.sharedArtifactRegistry != null) {
                byte[] sharedArtifactPayload = this.sharedArtifactRegistry.matchWithSharedArtifact(
                    MigrationUtils.buildScriptFullName(extractedSchema.getOwningObject(), "wsdl"),
                    TrackedObjectType.SCHEMA,
                    messageTypeWithWsdl.getMessageTypeName(),
                    TrackedObjectType.MESSAGE_TYPE
                );
                if (sharedArtifactPayload != null) {
                    wsdlPayload = sharedArtifactPayload;
                }
            }
            this.wsdlPayloads.put(extractedSchema.getOwningObject(), wsdlPayload);
        }
        return this;
    }

    public MessageMappingConverter withWsdlPayloads(List<MessageTypeWithWsdl> messageTypeWithWsdlList) {
        if (!CollectionUtils.isEmpty(messageTypeWithWsdlList)) {
            messageTypeWithWsdlList.forEach(this::withWsdlPayload);
        }
        return this;
    }

    /**
     * Should be called before withFunctionLibrary, whose parser takes the value held at call time.
     */
    public MessageMappingConverter withMigrationLogData(MigrationLogData migrationLogData) {
        this.migrationLogData = migrationLogData;
        return this;
    }

    /**
     * Steps run in a fixed order: linked objects are checked, data-type schemas get their include
     * locations rewritten, the mapping name is read from idInfo, and then either a registry match
     * is reused or the descriptor is rewritten. Both branches end by copying dependent schemas,
     * WSDLs, scripts and Cpi library names into the result. MissingLinkException is rethrown
     * unchanged; everything else becomes ConversionException.
     */
    @Override
    public MessageMappingConversionResult convert() {
        log.debug("#convert()");

        // Starts empty so the error log in the catch block has a value even when reading the name
        // fails.
        String mappingName = StringUtils.EMPTY;
        try {
            // Only logs warnings for links to objects that were not supplied; it never stops
            // conversion.
            validateLinkedObjectsExistence(this.dependentSchemas.keySet());
            Document resultMessageMapping = XmlJdom2Utils.getDocument(this.piMessageMappingDescriptor);

            Document sourcePiMessageMappingPayload = XmlJdom2Utils.getDocument(this.piMessageMappingPayload);
            // Runs before either branch so the schemas emitted at the end carry rewritten include
            // locations in both cases.
            processDataTypeSchemas();
            // The first elem under idInfo/key holds the mapping name; without it an
            // IllegalStateException is thrown and wrapped by the catch block.
            Element nameElement = XmlJdom2Utils.getSingleElementByXPath(
                    resultMessageMapping,
                    "//*[local-name()='idInfo']/*[local-name()='key']/*[local-name()='elem']"
                ).orElseThrow(() -> new IllegalStateException("Message mapping document doesn't contain element with message mapping name"));
            mappingName = nameElement.getText();

            String mappingNameWithExtension = buildMessageMappingNameWithExtension(mappingName);
            // A non-null result means the registry already holds this mapping as shared; only then
            // is that payload reused instead of rebuilding the descriptor.
            byte[] sharedArtifactPayload = getMessageMappingPayloadFromSharedArtifactRegistry(mappingNameWithExtension);
            MessageMappingConversionResult result;
            if (sharedArtifactPayload != null) {
                Document sharedArtifact = XmlJdom2Utils.getDocument(sharedArtifactPayload);
                // For a mapping named Orders the script is OrdersLookup, requested from the
                // registry as OrdersLookup.groovy.
                String lookupScriptName = String.format("%sLookup", mappingName);
                byte[] lookupPayload = this.getDependentScriptFromSharedArtifactRegistry(mappingName, lookupScriptName);
                if (lookupPayload != null) {
                    this.userDefinedFunctionsGroovyScripts.put(
                        lookupScriptName,
                        new ScriptOutput(lookupScriptName, new String(lookupPayload, StandardCharsets.UTF_8))
                    );
                }
                String finalMappingNameWithExtension = mappingNameWithExtension;
                // MappingParameters is pulled from the registry only when the shared mapping links
                // to MappingParameters.groovy.
                XmlJdom2Utils.getSingleElementByXPath(
                    sharedArtifact,
                    "/*[local-name()='xiObj']" +
                        "/*[local-name()='generic']" +
                        "/*[local-name()='lnks']" +
                        "/*[local-name()='lnkRole']" +
                        "/*[local-name()='lnk']" +
                        "/*[local-name()='key']" +
                        "/*[local-name()='elem' and text()='MappingParameters.groovy']"
                ).ifPresent(e -> {
                    byte[] mappingParametersScriptPayload = this.getDependentScriptFromSharedArtifactRegistry(finalMappingNameWithExtension, MAPPING_PARAMETERS);
                    if (mappingParametersScriptPayload != null) {
                        this.userDefinedFunctionsGroovyScripts.put(
                            MAPPING_PARAMETERS,
                            new ScriptOutput(MAPPING_PARAMETERS, new String(mappingParametersScriptPayload, StandardCharsets.UTF_8))
                        );
                    }
                });
                // Function models in the source payload's libstorage mean the mapping has local
                // functions; this is recorded on the registry's resource even though the
                // descriptor is not rebuilt.
                List<Element> functionModelElements = XmlJdom2Utils.getElementsByXPath(
                    sourcePiMessageMappingPayload,
                    "//*[local-name()='libstorage']/*[local-name()='entry']/*[local-name()='functionstorage']/*[local-name()='functionmodel']"
                );
                if (CollectionUtils.isNotEmpty(functionModelElements)) {
                    // The registry is non-null here because a shared payload can only come from a
                    // non-null registry; getCpiResource is expected to return a resource for the
                    // mapping.
                    CpiResource messageMappingCpiResource = this.sharedArtifactRegistry.getCpiResource(mappingNameWithExtension, TrackedObjectType.MAPPING);
                    messageMappingCpiResource.setMessageMappingHasLocalFunctions(true);
                    // The <mapping>_udf script is added only when the resource asks for local
                    // functions to be extracted, the same check handleLocalFunctions makes.
                    if (messageMappingCpiResource.isExtractLocalFunctions()) {
                        String localFunctionsScriptName = buildLocalFunctionsScriptName(mappingName);
                        byte[] localFunctionsScriptPayload = this.getDependentScriptFromSharedArtifactRegistry(mappingName, localFunctionsScriptName);
                        if (localFunctionsScriptPayload != null) {
                            this.userDefinedFunctionsGroovyScripts.put(
                                localFunctionsScriptName,
                                new ScriptOutput(localFunctionsScriptName, new String(localFunctionsScriptPayload, StandardCharsets.UTF_8))
                            );
                        }
                    }
                }
                result = new MessageMappingConversionResult(mappingNameWithExtension, sharedArtifactPayload);
            } else {
                // These steps edit resultMessageMapping in place.
                // processMessageTypesNameSpacesAndDeleteMessageTypeSchemas renames namespace
                // properties in the source payload before processXiTrafoElement clones that
                // payload into the result, and it drops message-type entries so they are not
                // emitted as schemas.
                processIdInfoElement(resultMessageMapping);

                processGenericElement(resultMessageMapping, mappingName);

                processMessageTypesNameSpacesAndDeleteMessageTypeSchemas(sourcePiMessageMappingPayload);

                processXiTrafoElement(resultMessageMapping, sourcePiMessageMappingPayload, mappingName);
                // The prefix is stripped only after processXiTrafoElement has run its prefixed
                // XPath queries; the root and its descendants then use the same URI as default
                // namespace.
                Namespace rootElementNs = resultMessageMapping.getRootElement().getNamespace();
                if (StringUtils.isNotBlank(rootElementNs.getPrefix())) {
                    XmlJdom2Utils.updateRootNsPrefixRecursively(
                        resultMessageMapping.getRootElement(),
                        rootElementNs,
                        Namespace.getNamespace("", rootElementNs.getURI())
                    );
                }
                result = new MessageMappingConversionResult(
                    mappingNameWithExtension,
                    XmlJdom2Utils.xmlDocumentToByteArray(resultMessageMapping)
                );
            }
            // Collectors.toMap throws IllegalStateException if two objects yield the same file
            // name, which ends as ConversionException.
            result.getDependentSchemas().putAll(
                this.dependentSchemas.entrySet().stream()
                .collect(Collectors.toMap(
                    entry -> MigrationUtils.buildScriptFullName(entry.getKey(), "xsd"),
                    Map.Entry::getValue
                ))
            );
            result.getWsdlPayloads().putAll(
                this.wsdlPayloads.entrySet().stream()
                    .collect(Collectors.toMap(
                        entry -> MigrationUtils.buildScriptFullName(entry.getKey(), "wsdl"),
                        Map.Entry::getValue
                    ))
            );
            // Script names gain .groovy here, e.g. Orders_udf becomes Orders_udf.groovy, and the
            // Groovy text is encoded as UTF-8.
            result.getUserDefinedFunctionsGroovyScripts().putAll(
                this.userDefinedFunctionsGroovyScripts.entrySet().stream()
                .collect(Collectors.toMap(
                    entry -> entry.getKey() + ".groovy",
                    entry -> entry.getValue().getScriptContentAsGroovy().getBytes(StandardCharsets.UTF_8)
                ))
            );
            result.getCpiFunctionLibrariesNames().addAll(this.getCpiFunctionLibrariesNames());
            return result;
        } catch (Exception ex) {
            // mappingName is still empty if the failure happened before the idInfo name was read.
            MigrationLogger.addMessage(
                this.migrationLogData,
                MigrationLogType.ERROR,
                MigrationLogStage.MAPPING_CONVERSION,
                ExceptionUtils.getMessage(ex),
                mappingName
            );
            // MissingLinkException keeps its own type for the caller; every other exception,
            // checked or not, becomes ConversionException with the original as cause.
            if (ex instanceof MissingLinkException) {
                throw (MissingLinkException) ex;
            } else {
                throw new ConversionException("Couldn't convert message mapping: " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Distinct library names across all registered Cpi libraries, added to the result.
     */
    private Set<String> getCpiFunctionLibrariesNames() {
        return this.oidToCpiFunctionLibraryEntity.values().stream()
            .map(CpiFunctionLibraryEntity::getFunctionLibrariesName)
            .collect(Collectors.toSet());
    }

    /**
     * Java class names of the Cpi libraries; replaceFunctionKeysByFunctionNames looks for Func
     * bricks whose fns equals one of them or its instance name.
     */
    private Set<String> getCpiJavaClassNames() {
        return this.oidToCpiFunctionLibraryEntity.values().stream()
            .map(CpiFunctionLibraryEntity::getJavaClassName)
            .collect(Collectors.toSet());
    }

    /**
     * Returns null without a registry, which convert treats as no match. The lookup pairs the
     * target name (e.g. Orders.mmap) as MAPPING with the caller-given source name as
     * MESSAGE_MAPPING.
     */
    private byte[] getMessageMappingPayloadFromSharedArtifactRegistry(String mappingNameWithExtension) {
        if (this.sharedArtifactRegistry == null) {
            return null;
        }
        return this.sharedArtifactRegistry.matchWithSharedArtifact(
            mappingNameWithExtension,
            TrackedObjectType.MAPPING,
            this.piMessageMappingName,
            TrackedObjectType.MESSAGE_MAPPING
        );
    }

    /**
     * The script name gets .groovy appended, e.g. MappingParameters is requested as
     * MappingParameters.groovy; null means there is nothing to reuse.
     */
    private byte[] getDependentScriptFromSharedArtifactRegistry(String mappingNameWithExtension, String dependentScriptName) {
        if (this.sharedArtifactRegistry == null) {
            return null;
        }
        return this.sharedArtifactRegistry.getDependentScriptForMessageMappingThatShouldBeReused(
            mappingNameWithExtension,
            String.format("%s.groovy", dependentScriptName),
            this.piMessageMappingName
        );
    }

    /**
     * Used by addMappingParametersScript; a null result there makes it generate the default
     * script.
     */
    private byte[] getMappingParametersScriptPayloadFromSharedArtifactRegistry() {
        if (this.sharedArtifactRegistry == null) {
            return null;
        }
        return this.sharedArtifactRegistry.matchWithSharedArtifact(
            String.format("%s.groovy", MAPPING_PARAMETERS),
            TrackedObjectType.SCRIPT,
            this.piMessageMappingName,
            TrackedObjectType.MESSAGE_MAPPING
        );
    }

    /**
     * Checks each object's linked objects against the ids in the given set and logs one warning
     * per object with missing links, naming them all. Example: an object linking to ids A and B
     * where only A is present gets "...non-existent object: B"; two missing links give the plural
     * "objects". Nothing is thrown.
     */
    void validateLinkedObjectsExistence(Set<ESRObject> esrObjects) {
        Set<String> objectIds = Utils.getValuesSet(esrObjects, ESRObject::getObjectId);
        for (ESRObject esrObject : esrObjects) {
            List<ESRObject> linkedObjects = esrObject.getLinkedObjects();
            if (CollectionUtils.isEmpty(linkedObjects)) {
                continue;
            }
            List<ESRObject> missingLinkedObjects = new ArrayList<>();
            for (ESRObject linkedObject : linkedObjects) {
                if (!objectIds.contains(linkedObject.getObjectId())) {
                    missingLinkedObjects.add(linkedObject);
                }
            }
            if (CollectionUtils.isNotEmpty(missingLinkedObjects)) {
                StringBuilder messageBuilder = new StringBuilder("The object has a link to non-existent object");
                messageBuilder
                    .append(missingLinkedObjects.size() > 1 ? "s" : StringUtils.EMPTY)
                    .append(": ")
                    .append(StringUtils.join(missingLinkedObjects, ", "));
                MigrationLogger.addMessage(
                    this.migrationLogData,
                    MigrationLogType.WARNING,
                    MigrationLogStage.MAPPING_CONVERSION,
                    messageBuilder.toString(),
                    String.format("%s (%s, %s|%s)", esrObject.getFullName(), esrObject.getObjectType(), esrObject.getObjectId(), esrObject.getSwcId())
                );
            }
        }
    }

    /**
     * Extracts the keyelements and swc query values from a schema location and joins them with a
     * pipe. Only the first two matches are inspected, and each value stops at the next & or the
     * end. Example: ...?keyelements=Addr|urn:a&swc=123 gives Addr|urn:a|123. If either part is
     * missing an IllegalStateException is thrown.
     */
    String getObjectNameFromSchemaLocation(String schemaLocationValue) {
        Pattern pattern = Pattern.compile("keyelements=(.*?)(&|$)|swc=(.*?)(&|$)");
        Matcher matcher = pattern.matcher(schemaLocationValue);
        String nameAndNamespace = null;
        String swc = null;
        for (int ind = 0; ind < 2; ind++) {
            // The pattern always has four groups: 1 and 2 belong to the keyelements branch, 3 and
            // 4 to the swc branch, so the prefix of group(0) tells which branch matched.
            if (matcher.find() && matcher.groupCount() == 4) {
                if (matcher.group(0).startsWith("keyelements")) {
                    nameAndNamespace = matcher.group(1);
                } else {
                    swc = matcher.group(3);
                }
            }
        }
        if (nameAndNamespace == null || swc == null) {
            throw new IllegalStateException("Attribute of schema location has unexpected format: " + schemaLocationValue);
        }
        return String.format("%s|%s", nameAndNamespace, swc);
    }

    /**
     * Rewrites idInfo: VID 01, caption LOCAL, a fixed swcGuid and consider=A on clCxt, then
     * replaces the key with an XI_TRAFO key with empty version and appends version 1.0. idInfo, vc
     * and clCxt must exist in the root namespace, otherwise a NullPointerException follows.
     */
    private void processIdInfoElement(Document messageMapping) {
        Namespace ns = messageMapping.getRootElement().getNamespace();
        Element idInfoElement = messageMapping.getRootElement().getChild("idInfo", ns);
        Element vcElement = idInfoElement.getChild("vc", ns);
        idInfoElement.setAttribute("VID", "01");
        vcElement.setAttribute("caption", "LOCAL");
        vcElement.setAttribute("swcGuid", "00000000000000000000000000000000");
        vcElement.getChild("clCxt", ns).setAttribute("consider", "A");
        // The removed key held the mapping name, which convert has already read; the new key and
        // version are appended after the remaining children.
        idInfoElement.removeChild("key", ns);
        idInfoElement
            .addContent(new Element("key", ns).setAttribute("typeID", "XI_TRAFO").setAttribute("version", ""))
            .addContent(new Element("version", ns).addContent("1.0"));
    }

    /**
     * Clears modifAt and owner content, moves an unqualified modifAtLong into the root namespace,
     * rewrites each link by its key's typeID, and finally drops textInfo. Link types the switch
     * does not list are left as they were.
     */
    private void processGenericElement(Document messageMapping, String mappingName) {
        Element rootElement = messageMapping.getRootElement();
        Namespace ns = rootElement.getNamespace();
        Element genericElement = rootElement.getChild("generic", ns);
        Element admInfElement = genericElement.getChild("admInf", ns);
        admInfElement.getChild("modifAt", ns).removeContent();
        Element modifAtLongElement = admInfElement.getChild("modifAtLong", Namespace.NO_NAMESPACE);
        if (modifAtLongElement != null) {
            modifAtLongElement.setNamespace(ns);
        }
        admInfElement.getChild("owner", ns).removeContent();
        // Built once from dependentSchemas for the idoc and rfcmsg branches.
        Map<String, ESRObject> objectIdToObject = Utils.buildIdToObjectMap(new ArrayList<>(this.dependentSchemas.keySet()), ESRObject::getObjectId);
        // The expression starts with //, so it searches the whole document the generic element
        // belongs to.
        List<Element> lnkElements = XmlJdom2Utils.getElementsByXPath(
            genericElement,
            "//*[local-name()='lnkRole']/*[local-name()='lnk']"
        );
        for (Element lnkElement : lnkElements) {
            // Every lnk must have a key or conversion fails; the vc child, if present, is removed
            // before the key is rewritten.
            Element lnkKeyElement = XmlJdom2Utils.getSingleElementByXPath(lnkElement, "*[local-name()='key']")
                .orElseThrow(() -> new IllegalStateException("lnk element doesn't contain key element"));
            Optional<Element> vcElement = XmlJdom2Utils.getSingleElementByXPath(lnkElement, "*[local-name()='vc']");
            vcElement.ifPresent(vcElem -> lnkElement.removeChild(vcElem.getName(), vcElem.getNamespace()));
            // JDOM returns null for a missing typeID attribute, so every key is expected to carry
            // one.
            String linkType = lnkKeyElement.getAttribute(TYPE_ID_ELEMENT_NAME).getValue();
            List<Element> lnkKeyElems = lnkKeyElement.getChildren("elem", ns);
            switch (linkType) {
                case "ifmmessage":
                    // Message types resolve against wsdlPayloads, not dependentSchemas, so each
                    // needs a WSDL registered through withWsdlPayload or an external definition.
                    processMessageTypeLinkElementWsdl(lnkKeyElement, lnkKeyElems);
                    break;
                case "FUNC_LIB":
                    // No libstorage entry or name map is passed: only the link key is rewritten
                    // here, while libstorage entries are handled later in
                    // processLinksToFunctionLibraries.
                    processFunctionLibraryLinkElement(lnkKeyElement, null, null, ns);
                    break;
                case "idoc":
                    processIDocLinkElement(lnkKeyElement, lnkKeyElems, objectIdToObject);
                    break;
                case "rfcmsg":
                    processRfcMessageLinkElement(lnkKeyElement, lnkKeyElems, objectIdToObject);
                    break;
                case "rfc":
                    // Replaces the whole lnkRole with a link to <mapping>Lookup.groovy and logs a
                    // manual action.
                    processRfcLinkElement(lnkElement, ns, mappingName);
                    break;
                case "AdapterMetaData":
                    processAdapterMetadataElement(lnkElement);
                    break;
                case "ifmextmes":
                    processExternalMessageLinkElement(lnkKeyElement, lnkKeyElems);
                    break;
                case "ifmfaultm":
                    // Fault message links are kept as they are; the warning names them by the
                    // key's first two elem texts, so the key must have at least two.
                    MigrationLogger.addMessage(
                        this.migrationLogData,
                        MigrationLogType.WARNING,
                        MigrationLogStage.MAPPING_CONVERSION,
                        String.format(
                            "Message Mapping is linked with a Fault Message Type '%s|%s'. " +
                            "Please check this Message Mapping manually.",
                            lnkKeyElems.get(0).getText(),
                            lnkKeyElems.get(1).getText()
                        ),
                        mappingName
                    );
                    break;
                default:
                    // skip other types
            }
        }
        genericElement.removeChild("textInfo", ns);
    }

    /**
     * Replaces XiTrafo's compiled and metadata children with a MetaData element wrapping a copy of
     * the source mapping-tool payload, then rewrites that copy: CDATA to text, warnings for
     * unsupported parameters, removal of test data, view state and parameter container,
     * function-library links and function names, RFC bricks, binding bricks and an imports check.
     */
    private void processXiTrafoElement(Document resultMessageMapping,
                                       Document sourcePiMessageMappingPayload,
                                       String mappingName) {
        Element xiTrafoElement = XmlJdom2Utils.getSingleElementByXPath(resultMessageMapping, "//*[local-name()='XiTrafo']")
            .orElseThrow(() -> new IllegalArgumentException("Message mapping document doesn't contain XiTrafo element"));
        Namespace xiTrafoNs = xiTrafoElement.getNamespace();
        // container is removed only when it has no namespace, since it is looked up with the empty
        // namespace.
        xiTrafoElement.removeChild("JdkVersion", xiTrafoNs);
        xiTrafoElement.removeChild("MetaData", xiTrafoNs);
        xiTrafoElement.removeChild("ByteCodeJar", xiTrafoNs);
        xiTrafoElement.removeChild("SourceCode", xiTrafoNs);
        xiTrafoElement.removeChild("AdditionalMetaData", xiTrafoNs);
        xiTrafoElement.removeChild("container", Namespace.getNamespace("", ""));
        // A clone is edited so the parsed source document stays unchanged; its namespace is
        // switched to the result root's namespace throughout.
        Element mappingToolElement = sourcePiMessageMappingPayload.getRootElement().clone();
        XmlJdom2Utils.updateRootNsPrefixRecursively(
            mappingToolElement,
            mappingToolElement.getNamespace(),
            resultMessageMapping.getRootElement().getNamespace()
        );
        // The copy is attached to the result document before the later steps because their //
        // queries and getDocument calls need it to be part of that document, e.g. to reach
        // generic/lnks.
        xiTrafoElement.addContent(0, new Element("MetaData", xiTrafoNs).addContent(mappingToolElement));
        removeCDataTags(mappingToolElement);
        Namespace mappingToolNs = mappingToolElement.getNamespace();
        // Must run before pcont is removed below, because it reads pcont/container/element.
        findNotSupportedParameters(mappingToolElement, mappingName, mappingToolNs);
        Element mappingToolProjectElement = mappingToolElement.getChild("project", mappingToolNs);
        mappingToolProjectElement.removeChild("testData", mappingToolNs);
        mappingToolProjectElement.removeChild("ViewState", mappingToolNs);
        mappingToolProjectElement.removeChild("pcont", mappingToolNs);
        // Filled by processLinksToFunctionLibraries with library name to the entry name used
        // before renaming, then read by replaceFunctionKeysByFunctionNames to find bricks whose
        // fns still holds that old name.
        Map<String, String> functionLibraryNameToInstanceName = new HashMap<>();
        processLinksToFunctionLibraries(functionLibraryNameToInstanceName, sourcePiMessageMappingPayload, mappingToolElement, mappingName);
        replaceFunctionKeysByFunctionNames(mappingToolElement, functionLibraryNameToInstanceName, mappingName);
        // Gets the shared script map so RFC processing works on the scripts collected so far.
        RfcParser rfcParser = new RfcParser(
            mappingToolElement,
            mappingToolProjectElement,
            mappingName
        ).withSharedArtifactRegistry(this.sharedArtifactRegistry, this.piMessageMappingName);
        rfcParser.processRfcBrickElements(this.userDefinedFunctionsGroovyScripts);
        // Runs after function names are rewritten, so a Groovy UDF brick's fns then equals its key
        // in userDefinedFunctionsGroovyScripts, which handleBrickElementWithBinding checks.
        handleBrickElements(mappingToolElement);
        checkImports(mappingToolElement, mappingName);
    }

    /**
     * Replaces each CDATA node with a Text node of the same content at the same index, then
     * recurses into child elements. The content list is copied first because inserting and
     * detaching change it during the loop; inserting at the CDATA's index pushes the CDATA one
     * place right before it is detached.
     */
    private void removeCDataTags(final Element currentElement) {
        for (CDATA cdata : new ArrayList<>(currentElement.getContent(Filters.cdata()))) {
            cdata.getParentElement().addContent(currentElement.indexOf(cdata), new Text(cdata.getText()));
            cdata.detach();
        }
        for (Element childElement : currentElement.getChildren()) {
            removeCDataTags(childElement);
        }
    }

    /**
     * Collects names of pcont parameters to warn about. With Java's operator precedence the filter
     * reads: typetype is not DXSDSIMP, or type is neither xsd:string nor xsd:integer, or isInput
     * is not true. Example: a DXSDSIMP xsd:string input parameter is not listed; the same
     * parameter with isInput false is.
     */
    private void findNotSupportedParameters(Element mappingToolElement, String mappingName, Namespace ns) {
        String[] notSupportedParameters = XmlJdom2Utils.getElementsByXPath(
            mappingToolElement,
            String.format("//%1$s:pcont/%1$s:container/%1$s:element", ns.getPrefix()),
            ns
        ).stream()
        .filter(element ->
            !"DXSDSIMP".equals(element.getAttributeValue("typetype"))
                || !"xsd:string".equals(element.getAttributeValue("type"))
                && !"xsd:integer".equals(element.getAttributeValue("type"))
                || !"true".equals(element.getAttributeValue("isInput"))
        ).map(element -> element.getAttributeValue("name"))
        .toArray(String[]::new);
        if (notSupportedParameters.length > 0) {
            MigrationLogger.addMessage(
                this.migrationLogData,
                MigrationLogType.WARNING,
                MigrationLogStage.MAPPING_CONVERSION,
                String.format(
                    "Only string or integer import parameters are fully supported but this message mapping has other types of parameters: %s",
                    StringUtils.join(notSupportedParameters, ", ")
                ),
                mappingName
            );
        }
    }

    /**
     * Walks the entries under libstorage. The usernamespace entry holds local functions and goes
     * to handleLocalFunctions, whose failures are downgraded to a warning; every other entry has
     * each UsedFuncLib reference key rewritten. Without libstorage nothing happens.
     */
    private void processLinksToFunctionLibraries(Map<String, String> functionLibraryNameToInstanceName,
                                                 Document sourcePiMessageMappingPayload,
                                                 Element mappingToolElement,
                                                 String mappingName) {
        Namespace ns = mappingToolElement.getNamespace();
        Optional<Element> libstorageOptional = XmlJdom2Utils.getSingleElementByXPath(
            mappingToolElement,
            String.format("//%1$s:libstorage", ns.getPrefix()),
            ns
        );
        if (!libstorageOptional.isPresent()) {
            return;
        }
        Element libstorageElement = libstorageOptional.get();
        // Copied because handleLocalFunctions appends new entries to libstorage during the loop;
        // the copy avoids concurrent modification and keeps the new entries out of this walk.
        List<Element> libstorageEntries = new ArrayList<>(libstorageElement.getChildren("entry", ns));
        // One counter for all new entries, so each gets the next pos after the largest existing
        // one; e.g. existing pos 1 and 3 give the first new entry pos 4.
        MutableInt maxPosValue = new MutableInt(getMaxPosValue(libstorageElement, ns));
        for (Element libstorageEntry : libstorageEntries) {
            if ("usernamespace".equals(libstorageEntry.getAttributeValue("name"))) {
                try {
                    handleLocalFunctions(
                        functionLibraryNameToInstanceName,
                        sourcePiMessageMappingPayload,
                        libstorageEntry,
                        libstorageElement,
                        mappingToolElement,
                        mappingName,
                        ns,
                        maxPosValue
                    );
                } catch (Exception ex) {
                    MigrationLogger.addMessage(
                        this.migrationLogData,
                        MigrationLogType.WARNING,
                        MigrationLogStage.MAPPING_CONVERSION,
                        "Can't handle local functions of the message mapping",
                        mappingName
                    );
                }
            } else {
                List<Element> lnkKeyElements = XmlJdom2Utils.getElementsByXPath(
                    libstorageEntry,
                    String.format(
                        "%1$s:libref/%1$s:ref[@role='UsedFuncLib']/%1$s:key/%1$s:key",
                        ns.getPrefix()
                    ),
                    ns
                );
                for (Element lnkKeyElement : lnkKeyElements) {
                    processFunctionLibraryLinkElement(
                        lnkKeyElement,
                        libstorageEntry,
                        functionLibraryNameToInstanceName,
                        ns
                    );
                }
            }
        }
    }

    /**
     * Moves local functions out of the mapping into a Groovy script named <mapping>_udf. The
     * registry resource, when present, records whether local functions exist and can stop
     * extraction. A copy of functionstorage is parsed into a script, the original function models
     * are detached, imports are reset and usedjars emptied, and a new libstorage entry plus a
     * lnkRole in generic/lnks point to the script.
     */
    private void handleLocalFunctions(Map<String, String> functionLibraryNameToInstanceName,
                                      Document sourcePiMessageMappingPayload,
                                      Element libstorageEntry,
                                      Element libstorageElement,
                                      Element mappingToolElement,
                                      String mappingName,
                                      Namespace ns,
                                      MutableInt maxPosValue) {
        CpiResource messageMappingCpiResource = null;
        if (this.sharedArtifactRegistry != null) {
            messageMappingCpiResource = this.sharedArtifactRegistry.getCpiResource(
                buildMessageMappingNameWithExtension(mappingName),
                TrackedObjectType.MAPPING
            );
        }
        List<Element> localFunctionElements = XmlJdom2Utils.getElementsByXPath(
            libstorageEntry,
            String.format("%1$s:functionstorage/%1$s:functionmodel", ns.getPrefix()),
            ns
        );
        // Without a registry there is no resource to ask, so extraction proceeds whenever
        // functions exist.
        if (messageMappingCpiResource != null) {
            messageMappingCpiResource.setMessageMappingHasLocalFunctions(CollectionUtils.isNotEmpty(localFunctionElements));
            if (!messageMappingCpiResource.isExtractLocalFunctions()) {
                return;
            }
        }
        if (CollectionUtils.isEmpty(localFunctionElements)) {
            return;
        }
        // Parsed from a namespace-free clone, so the parser sees plain element names and the
        // mapping's own functionstorage is left for the edits below.
        Element functionStorageElement = XmlJdom2Utils.getSingleElementByXPathOrThrowExceptionIfNotFound(
            libstorageEntry,
            String.format("%s:functionstorage", ns.getPrefix()),
            ns
        ).clone();
        removeNamespace(functionStorageElement);
        String localFunctionsScriptName = buildLocalFunctionsScriptName(mappingName);
        String libstorageEntryName = libstorageEntry.getAttributeValue("name");
        ScriptOutput scriptOutput = new UserDefinedFunctionParser(
            new FunctionBuilder(this.migrationLogData, localFunctionsScriptName),
            this.migrationLogData
        ).withSharedArtifactRegistry(this.sharedArtifactRegistry, localFunctionsScriptName, this.piMessageMappingName, TrackedObjectType.MESSAGE_MAPPING)
            .withSourcePiMessageMappingPayloadAndLibstorageEntryName(sourcePiMessageMappingPayload, libstorageEntryName)
            .parsePayload(XmlJdom2Utils.xmlElementToByteArraySuppressingIOException(functionStorageElement));
        // Function models are detached only after parsing succeeded; if the parser throws, the
        // caller logs a warning and the entry keeps its functions.
        for (Element localFunctionElement : localFunctionElements) {
            localFunctionElement.detach();
        }
        Element importsElement = XmlJdom2Utils.getSingleElementByXPathOrThrowExceptionIfNotFound(
            libstorageEntry,
            String.format("%1$s:functionstorage/%1$s:imports", ns.getPrefix()),
            ns
        );
        importsElement.setText(
            "import com.sap.aii.mapping.api.*;\n" +
            "import com.sap.aii.mapping.lookup.*;\n" +
            "import com.sap.aii.mappingtool.tf7.rt.*;\n" +
            "import java.io.*;\n" +
            "import java.lang.reflect.*;\n" +
            "import java.util.*;\n"
        );
        Element usedJarsElement = XmlJdom2Utils.getSingleElementByXPathOrThrowExceptionIfNotFound(
            libstorageEntry,
            String.format("%1$s:functionstorage/%1$s:usedjars", ns.getPrefix()),
            ns
        );
        usedJarsElement.setText("");
        // The script is registered under its full name, and its script file name is mapped both to
        // the full name and to the old entry name, which replaceFunctionKeysByFunctionNames uses
        // to find and rewrite the bricks.
        this.userDefinedFunctionsGroovyScripts.put(localFunctionsScriptName, scriptOutput);
        this.shortScriptNameToFullScriptName.put(scriptOutput.getScriptFileName(), localFunctionsScriptName);

        // The old usernamespace entry stays in place; the new entry is appended after the existing
        // ones.
        Element newLibstorageEntry = createNewLibstorageEntry(localFunctionsScriptName, ns, maxPosValue);
        libstorageElement.addContent(newLibstorageEntry);
        functionLibraryNameToInstanceName.put(scriptOutput.getScriptFileName(), libstorageEntryName);

        Element lnkRoleElement = createLnkRoleElement(localFunctionsScriptName + ".groovy", ns);
        XmlJdom2Utils.getSingleElementByXPath(mappingToolElement, String.format("//%1$s:generic/%1$s:lnks", ns.getPrefix()), ns)
            .ifPresent(lnkElement -> lnkElement.addContent(lnkRoleElement));
    }

    /**
     * Recursively sets every element of the subtree to no namespace; attributes and additional
     * namespace declarations are not touched.
     */
    private static void removeNamespace(Element element) {
        element.setNamespace(Namespace.NO_NAMESPACE);
        for (Element child : element.getChildren()) {
            removeNamespace(child);
        }
    }

    /**
     * Builds entry/libref/ref/key/key for a Groovy script in src/main/resources/script. pos comes
     * from the shared counter incremented first, so with a current maximum of 3 the entry gets pos
     * 4 and the counter holds 4 for the next one.
     */
    private Element createNewLibstorageEntry(String name, Namespace ns, MutableInt maxPosValue) {
        Element entry = new Element("entry", ns);
        entry.setAttribute("name", name);
        Element libref = new Element("libref", ns);
        Element ref = new Element("ref", ns);
        ref.setAttribute("role", "UsedFuncLib");
        ref.setAttribute("pos", String.valueOf(maxPosValue.addAndGet(1)));
        Element key = new Element("key", ns);
        Element innerKey = new Element("key", ns);
        innerKey.setAttribute("typeID", "gsh");
        innerKey.setAttribute("version", "1.1");
        Element elem1 = new Element("elem", ns);
        elem1.setText(name + ".groovy");
        Element elem2 = new Element("elem", ns);
        elem2.setText("src/main/resources/script");
        innerKey.addContent(elem1);
        innerKey.addContent(elem2);
        key.addContent(innerKey);
        ref.addContent(key);
        libref.addContent(ref);
        entry.addContent(libref);
        return entry;
    }

    /**
     * Two passes over Func bricks. For each Groovy script, bricks whose fns equals the script's
     * instance name get fname mapped from function key to name (unknown keys kept) and fns set to
     * the full script name. For each Cpi Java class, bricks with that fns take fname and fns from
     * the Cpi function matched by the brick's fname; unmatched ids are logged as errors and left
     * unchanged.
     */
    private void replaceFunctionKeysByFunctionNames(final Element mappingToolElement,
                                                    Map<String, String> functionLibraryNameToInstanceName,
                                                    String mappingName) {
        Namespace ns = mappingToolElement.getNamespace();
        this.userDefinedFunctionsGroovyScripts.values().forEach(scriptOutput -> {
            // The instance name is the libstorage entry name used before renaming when known,
            // otherwise the script file name itself.
            String functionLibraryInstanceName = functionLibraryNameToInstanceName.getOrDefault(
                scriptOutput.getScriptFileName(),
                scriptOutput.getScriptFileName()
            );
            XmlJdom2Utils.getElementsByXPath(
                mappingToolElement,
                String.format("//%1$s:brick[@type='Func' and @fns='%2$s']", ns.getPrefix(), functionLibraryInstanceName),
                ns
            ).forEach(brickElement -> {
                String oldFunctionName = brickElement.getAttributeValue("fname");
                brickElement.setAttribute("fname", scriptOutput.getPiFunctionKeyToNameMap().getOrDefault(oldFunctionName, oldFunctionName));
                String oldFnsName = brickElement.getAttributeValue("fns");
                // If the script file name has no full-name mapping, the old fns value is kept.
                brickElement.setAttribute("fns", this.shortScriptNameToFullScriptName.getOrDefault(scriptOutput.getScriptFileName(), oldFnsName));
            });
        });
        Set<String> javaClassNames = this.getCpiJavaClassNames();
        javaClassNames.forEach(javaClassName -> {
            String functionLibraryInstanceName = functionLibraryNameToInstanceName.getOrDefault(javaClassName, javaClassName);
            XmlJdom2Utils.getElementsByXPath(
                mappingToolElement,
                String.format("//%1$s:brick[@type='Func' and @fns='%2$s']", ns.getPrefix(), functionLibraryInstanceName),
                ns
            ).forEach(brickElement -> {
                String piFunctionId = brickElement.getAttributeValue("fname");
                CpiFunctionLibraryEntity.Function function = this.piFunctionIdToCpiFunction.get(piFunctionId);
                if (function != null) {
                    brickElement.setAttribute("fname", function.getFname());
                    brickElement.setAttribute("fns", function.getFns());
                } else {
                    MigrationLogger.addMessage(
                        this.migrationLogData, MigrationLogType.ERROR, MigrationLogStage.MAPPING_CONVERSION,
                        String.format("Can't find CPI function by piFunctionId '%s'", piFunctionId),
                        mappingName
                    );
                }
            });
        });
    }

    /**
     * Both passes share one flag; if either created a binding to a mapping parameter or header,
     * the MappingParameters script and its links are added once.
     */
    private void handleBrickElements(Element mappingToolElement) {
        MutableBoolean hasExtBindElement = new MutableBoolean(false);
        handleBrickElementsWithBindings(hasExtBindElement, mappingToolElement);
        handleBrickElementsWithDefaultPiFunctions(hasExtBindElement, mappingToolElement);
        if (hasExtBindElement.isTrue()) {
            addMappingParametersScript(mappingToolElement.getDocument(), mappingToolElement.getNamespace());
        }
    }

    /**
     * Visits every Func brick that has bindings/param children; bricks without them are skipped.
     */
    private void handleBrickElementsWithBindings(MutableBoolean hasExtBindElement, Element mappingToolElement) {
        Namespace ns = mappingToolElement.getNamespace();
        List<Element> bricks = XmlJdom2Utils.getElementsByXPath(
            mappingToolElement,
            String.format("//%1$s:brick[@type='Func']", ns.getPrefix()),
            ns
        );
        for (Element brick : bricks) {
            List<Element> bindingParams = XmlJdom2Utils.getElementsByXPath(
                brick,
                String.format("%1$s:bindings/%1$s:param", ns.getPrefix()),
                ns
            );
            if (CollectionUtils.isEmpty(bindingParams)) {
                continue;
            }
            handleBrickElementWithBinding(brick, bindingParams, ns, hasExtBindElement);
        }
    }

    /**
     * Rewrites each default sender or receiver function into a const brick bound to SAP_Sender or
     * SAP_Receiver and nests it under a new getHeader brick. Result: main brick > new arg >
     * getHeader brick > original arg (pin kept) > const brick with bindings. The new arg gets no
     * pin.
     */
    private void handleBrickElementsWithDefaultPiFunctions(MutableBoolean hasExtBindElement,
                                                           Element mappingToolElement) {
        Namespace ns = mappingToolElement.getNamespace();
        List<Element> bricks = XmlJdom2Utils.getElementsByXPath(
            mappingToolElement,
            String.format("//%1$s:brick[@type='Func' and @fns='dflt' and (@fname='sender' or @fname='receiver')]", ns.getPrefix()),
            ns
        );
        for (Element brick : bricks) {
            String oldFname = brick.getAttributeValue("fname");
            Element mainArg = brick.getParentElement();
            Element mainBrick = mainArg.getParentElement();
            Element mappingParametersBrick = createGetHeaderBrick(ns);
            Element mappingParametersArg = new Element("arg", ns);
            mappingParametersArg.addContent(mappingParametersBrick);
            Element bindingsElement = createBindingsElement(ns, oldFname);
            brick.addContent(bindingsElement);
            brick.setAttribute("fname", "const");
            // The original arg is detached before being added under getHeader, since JDOM refuses
            // content that still has a parent.
            mainArg.detach();
            mappingParametersBrick.addContent(mainArg);
            mainBrick.addContent(mappingParametersArg);
            hasExtBindElement.setValue(true);
        }
    }

    /**
     * Reads only the first imports element found in the document, splits it on newlines and
     * reports each line not in DEFAULT_IMPORTS as advice with "import " removed. Local functions
     * extracted earlier had their imports reset to the defaults, so they report nothing.
     */
    private void checkImports(Element mappingToolElement, String mappingName) {
        Namespace ns = mappingToolElement.getNamespace();
        List<String> notDefaultImports = new ArrayList<>();
        XmlJdom2Utils.getSingleElementByXPath(
            mappingToolElement,
            String.format("//%1$s:libstorage/%1$s:entry/%1$s:functionstorage/%1$s:imports", ns.getPrefix()),
            ns
        ).ifPresent(
            imports -> {
                String allImports = imports.getValue();
                String[] importValues = allImports.split("\n");
                for (String importValue : importValues) {
                    if (!DEFAULT_IMPORTS.contains(importValue)) {
                        notDefaultImports.add(importValue.replace("import ", ""));
                    }
                }
            }
        );
        if (!notDefaultImports.isEmpty()) {
            MigrationLogger.addMessage(
                this.migrationLogData,
                MigrationLogType.ADVICE,
                MigrationLogStage.MAPPING_CONVERSION,
                String.format(
                    "Message mapping has imports that are not default. Please check that they can be used in CPI. %s",
                    StringUtils.join(notDefaultImports, ", ")
                ),
                mappingName
            );
        }
    }

    /**
     * Turns each binding parameter of a Func brick into explicit arguments. A const brick bound to
     * an external parameter is wrapped in a mappingParameters brick; any other function bound to
     * an external parameter gets a new arg holding mappingParameters over a const brick; a Groovy
     * UDF with a constant binding gets a new arg holding a const brick. Bindings fitting none of
     * these stay unchanged.
     */
    private void handleBrickElementWithBinding(Element brick,
                                               List<Element> bindingParams,
                                               Namespace ns,
                                               MutableBoolean hasExtBindElement) {
        Element mainArg = brick.getParentElement();
        String mainArgPinValue = mainArg.getAttributeValue("pin");
        Element mainBrick = mainArg.getParentElement();
        String fname = brick.getAttributeValue("fname");
        String fns = brick.getAttributeValue("fns");
        // Largest existing pin on the brick, raised as new args are added so appended args do not
        // collide.
        int maxPinValue = getMaxArgPinValue(brick, ns);
        for (Element bindingParam : bindingParams) {
            Element valueElement = bindingParam.getChild("value", ns);
            String bindingParamName = bindingParam.getAttributeValue("name");
            String extBindValue = valueElement.getAttributeValue("ext_bind");
            Element bindingElement = bindingParam.getParentElement();
            // Case one: the pin moves from the original arg to the new wrapper arg, so the wrapped
            // value keeps its input position on the main brick.
            if ("const".equals(fname) && "dflt".equals(fns)) {
                if (extBindValue != null) {
                    handleExtBind(bindingParam, valueElement, extBindValue);
                    hasExtBindElement.setValue(true);
                    Element mappingParametersBrick = createMappingParametersBrick(ns);
                    Element mappingParametersArg = new Element("arg", ns);
                    mappingParametersArg.addContent(mappingParametersBrick);
                    if (mainArgPinValue != null) {
                        mappingParametersArg.setAttribute("pin", mainArgPinValue);
                        mainArg.removeAttribute("pin");
                    }
                    mainBrick.addContent(mappingParametersArg);
                    mainArg.detach();
                    mappingParametersBrick.addContent(mainArg);
                }
            } else if (extBindValue != null) {
                handleExtBind(bindingParam, valueElement, extBindValue);
                hasExtBindElement.setValue(true);
                // The new arg goes to the parameter's declared input position if the UDF knows it.
                // Example: pins 0,1,2 and position 1 become 0,2,3, the new arg takes 1 and
                // maxPinValue becomes max(3, 1) = 3. Otherwise it goes after the last pin, e.g. 3
                // when the maximum was 2.
                Integer argumentPinValue = defineArgumentPinValue(fns, fname, bindingParamName);
                if (argumentPinValue != null) {
                    shiftPinValueForArgumentsWhichShouldBePlacedAfterNewArgument(brick, ns, argumentPinValue);
                    maxPinValue = Math.max(maxPinValue + 1, argumentPinValue);
                } else {
                    maxPinValue++;
                    argumentPinValue = maxPinValue;
                }
                Element mappingParametersBrick = createMappingParametersBrick(ns);
                Element mappingParametersArg = new Element("arg", ns);
                mappingParametersArg.addContent(mappingParametersBrick);
                mappingParametersArg.setAttribute("pin", String.valueOf(argumentPinValue));
                Element constFunctionBrick = createConstantBrick(ns);
                Element constFunctionArg = new Element("arg", ns);
                constFunctionArg.addContent(constFunctionBrick);
                mappingParametersBrick.addContent(constFunctionArg);
                // The param is moved into a fresh bindings element on the const brick; the
                // original bindings element is detached from the function brick first.
                bindingElement.detach();
                bindingParam.detach();
                Element newBindingsElement = new Element("bindings", ns);
                newBindingsElement.addContent(bindingParam);
                constFunctionBrick.addContent(newBindingsElement);
                brick.addContent(mappingParametersArg);
            } else if (this.userDefinedFunctionsGroovyScripts.containsKey(fns)) {
                Integer pinValueForParameter = defineArgumentPinValue(fns, fname, bindingParamName);
                if (pinValueForParameter != null) {
                    shiftPinValueForArgumentsWhichShouldBePlacedAfterNewArgument(brick, ns, pinValueForParameter);
                    maxPinValue = Math.max(maxPinValue + 1, pinValueForParameter);
                } else {
                    maxPinValue++;
                    pinValueForParameter = maxPinValue;
                }
                Element constFunctionBrickElement = createConstantBrick(ns);
                Element arg = new Element("arg", ns);
                arg.addContent(constFunctionBrickElement);
                arg.setAttribute("pin", String.valueOf(pinValueForParameter));
                // Renamed to value, the param name const bricks use in createBindingsElement.
                bindingParam.setAttribute("name", "value");
                bindingElement.detach();
                bindingParam.detach();
                Element newBindingsElement = new Element("bindings", ns);
                newBindingsElement.addContent(bindingParam);
                constFunctionBrickElement.addContent(newBindingsElement);
                brick.addContent(arg);
            }
        }
    }

    /**
     * Drops ext_bind, stores the parameter name as text with a Param_ prefix (ext_bind="Client"
     * becomes text Param_Client) and renames the param to value.
     */
    private void handleExtBind(Element bindingParam, Element valueElement, String extBindValue) {
        valueElement.removeAttribute("ext_bind");
        valueElement.setText(String.format("Param_%s", extBindValue));
        bindingParam.setAttribute("name", "value");
    }

    /**
     * Highest numeric pin among the brick's direct arg children; args without pin are skipped and
     * no args gives 0. A non-numeric pin throws NumberFormatException.
     */
    private int getMaxArgPinValue(Element brickElement, Namespace ns) {
        int maxPinValue = 0;
        List<Element> argsElements = XmlJdom2Utils.getElementsByXPath(
            brickElement,
            String.format("%1$s:arg", ns.getPrefix()),
            ns
        );
        if (CollectionUtils.isNotEmpty(argsElements)) {
            for (Element argsElement : argsElements) {
                String pinValue = argsElement.getAttributeValue("pin");
                if (StringUtils.isEmpty(pinValue)) {
                    continue;
                }
                int pin = Integer.parseInt(pinValue);
                if (pin > maxPinValue) {
                    maxPinValue = pin;
                }
            }
        }
        return maxPinValue;
    }

    /**
     * Highest pos among UsedFuncLib refs of libstorage entries, 0 if there are none; seeds the
     * counter for new entries.
     */
    private int getMaxPosValue(Element libstorageElement, Namespace ns) {
        int maxPosValue = 0;
        List<Element> refElements = XmlJdom2Utils.getElementsByXPath(
            libstorageElement,
            String.format("%1$s:entry/%1$s:libref/%1$s:ref[@role='UsedFuncLib']", ns.getPrefix()),
            ns
        );
        if (CollectionUtils.isNotEmpty(refElements)) {
            for (Element refElement : refElements) {
                String posValue = refElement.getAttributeValue("pos");
                if (StringUtils.isEmpty(posValue)) {
                    continue;
                }
                int pin = Integer.parseInt(posValue);
                if (pin > maxPosValue) {
                    maxPosValue = pin;
                }
            }
        }
        return maxPosValue;
    }

    /**
     * Finds the input position of a UDF parameter: counts parameters of type "0" or "2" up to and
     * including the one named argName and returns the count minus one. Example: a("0"), x("1"),
     * b("0") with argName b gives 2 - 1 = 1. Returns null if fns is not a registered script, the
     * function is not found or no parameter has that name.
     */
    private Integer defineArgumentPinValue(String fns, String fname, String argName) {
        ScriptOutput scriptOutput = this.userDefinedFunctionsGroovyScripts.get(fns);
        if (scriptOutput == null) {
            return null;
        }
        FunctionData functionData = null;
        for (FunctionData currentFunctionData : scriptOutput.getFunctionDataList()) {
            if (fname.equals(currentFunctionData.getFunctionName())) {
                functionData = currentFunctionData;
                break;
            }
        }
        if (functionData == null) {
            return null;
        }
        List<FunctionData.FunctionParameter> functionParameters = functionData.getFunctionParameters();
        int inputArgumentsCounter = 0;
        for (FunctionData.FunctionParameter functionParameter : functionParameters) {
            if ("0".equals(functionParameter.getType()) || "2".equals(functionParameter.getType())) {
                inputArgumentsCounter++;
            }
            if (argName.equals(functionParameter.getArgumentName())) {
                return inputArgumentsCounter - 1;
            }
        }
        return null;
    }

    /**
     * Moves every direct arg at or after the new position one pin to the right. An arg without pin
     * counts as pin 0, so it gets pin 1 when the new position is 0.
     */
    private void shiftPinValueForArgumentsWhichShouldBePlacedAfterNewArgument(Element brickElement,
                                                                              Namespace ns,
                                                                              int newArgumentPinValue) {
        List<Element> argsElements = XmlJdom2Utils.getElementsByXPath(
            brickElement,
            String.format("%1$s:arg", ns.getPrefix()),
            ns
        );
        if (CollectionUtils.isEmpty(argsElements)) {
            return;
        }
        for (Element argsElement : argsElements) {
            int pin = 0;
            String pinValue = argsElement.getAttributeValue("pin");
            if (StringUtils.isNotEmpty(pinValue)) {
                pin = Integer.parseInt(pinValue);
            }
            if (pin >= newArgumentPinValue) {
                argsElement.setAttribute("pin", String.valueOf(pin + 1));
            }
        }
    }

    /**
     * Calls mappingParameters in the MappingParameters script; in the generated script it returns
     * the named property or an empty string.
     */
    private Element createMappingParametersBrick(Namespace ns) {
        Element mappingParametersBrick = new Element("brick", ns);
        mappingParametersBrick.setAttribute("type", "Func");
        mappingParametersBrick.setAttribute("fname", "mappingParameters");
        mappingParametersBrick.setAttribute("fns", "MappingParameters");
        return mappingParametersBrick;
    }

    /**
     * Calls getHeader in the same script; used for the sender and receiver values.
     */
    private Element createGetHeaderBrick(Namespace ns) {
        Element mappingParametersBrick = new Element("brick", ns);
        mappingParametersBrick.setAttribute("type", "Func");
        mappingParametersBrick.setAttribute("fname", "getHeader");
        mappingParametersBrick.setAttribute("fns", "MappingParameters");
        return mappingParametersBrick;
    }

    private Element createConstantBrick(Namespace ns) {
        Element brick = new Element("brick", ns);
        brick.setAttribute("fname", "const");
        brick.setAttribute("fns", "dflt");
        brick.setAttribute("type", "Func");
        return brick;
    }

    /**
     * Any name other than sender gives SAP_Receiver; only sender and receiver reach this method.
     */
    private Element createBindingsElement(Namespace ns, String oldFname) {
        Element bindingsElement = new Element("bindings", ns);
        Element paramElement = new Element("param", ns);
        paramElement.setAttribute("name", "value");
        Element valueElement = new Element("value", ns);
        valueElement.setText("sender".equals(oldFname) ? "SAP_Sender" : "SAP_Receiver");
        paramElement.addContent(valueElement);
        bindingsElement.addContent(paramElement);
        return bindingsElement;
    }

    /**
     * Adds the MappingParameters script, taken from the registry if shared there, otherwise
     * generated with mappingParameters and getHeader functions that read a property or header and
     * return an empty string when it is missing. Then a lnkRole in generic/lnks and a libstorage
     * entry for MappingParameters.groovy are added, each only if its target element exists.
     */
    private void addMappingParametersScript(Document rootDocument, Namespace ns) {
        byte[] lookupPayload = this.getMappingParametersScriptPayloadFromSharedArtifactRegistry();
        if (lookupPayload != null) {
            this.userDefinedFunctionsGroovyScripts.put(
                MAPPING_PARAMETERS,
                new ScriptOutput(MAPPING_PARAMETERS, new String(lookupPayload, StandardCharsets.UTF_8), new HashMap<>())
            );
        } else {
            ScriptOutput scriptOutput = new ScriptOutput(
                MAPPING_PARAMETERS,
                "import com.sap.it.api.mapping.*\n" +
                    "\n" +
                    "def String mappingParameters(String key, MappingContext context) {\n" +
                    "    String content = context.getProperty(key)\n" +
                    "\treturn content != null ? content : \"\"\n" +
                    "}\n" +
                    "\n" +
                    "def String getHeader(String key, MappingContext context) {\n" +
                    "    String content = context.getHeader(key)\n" +
                    "\treturn content != null ? content : \"\"\n" +
                    "}",
                new HashMap<>()
            );
            this.userDefinedFunctionsGroovyScripts.put(MAPPING_PARAMETERS, scriptOutput);
        }
        Element lnkRoleElement = createLnkRoleElement(MAPPING_PARAMETERS + ".groovy", ns);
        XmlJdom2Utils.getSingleElementByXPath(rootDocument, String.format("//%1$s:generic/%1$s:lnks", ns.getPrefix()), ns)
            .ifPresent(lnkElement -> lnkElement.addContent(lnkRoleElement));
        // The entry uses the fixed pos 1 from createLibstorageEntryElement.
        Element libstorageEntryElement = createLibstorageEntryElement(MAPPING_PARAMETERS, ns);
        XmlJdom2Utils.getSingleElementByXPath(rootDocument, String.format("//%1$s:libstorage", ns.getPrefix()), ns)
            .ifPresent(libstorageElement -> libstorageElement.addContent(libstorageEntryElement));
    }

    /**
     * Resolves an external message link through its oid. The extension is wsdl when the definition
     * is WSDL-typed or came with an external WSDL payload, matching whether withExternalDefinition
     * stored it in wsdlPayloads or dependentSchemas. The key's first two elem texts are read as
     * arguments before processLinkElement overwrites them.
     */
    private void processExternalMessageLinkElement(Element lnkKeyElement, List<Element> lnkKeyElems) {
        Attribute oidAttribute = XmlJdom2Utils.getAttribute(lnkKeyElement, OID_ATTRIBUTE_NAME)
            .orElseThrow(() -> new IllegalStateException("Link to child object doesn't contain attribute oid"));
        ExternalDefinitionEntity externalDefinitionEntity = this.externalMessageIdToExternalDefinitionEntity.get(oidAttribute.getValue());
        // Thrown as MissingLinkException so convert passes it on without wrapping.
        if (externalDefinitionEntity == null) {
            throw new MissingLinkException(String.format("External Definition related to External Message with id %s is not found", oidAttribute.getValue()));
        }
        String extension = ExternalDefinitionCategory.WSDL.equals(externalDefinitionEntity.getExternalDefinitionMetadata().getCategory())
            || externalDefinitionEntity.getExternalWsdlPayload() != null
            ? "wsdl" : "xsd";
        processLinkElement(
            lnkKeyElement,
            lnkKeyElems,
            externalDefinitionEntity.getExternalDefinitionMetadata().getSwcName(),
            lnkKeyElems.get(0).getText(),
            lnkKeyElems.get(1).getText(),
            extension
        );
        processExternalMessageRootElementValue(lnkKeyElems, externalDefinitionEntity);
    }

    /**
     * For WSDL-based external messages only, replaces the third key elem (message name) with the
     * root element name and may update the fourth (namespace). Keys with fewer than four elems are
     * skipped. Results are cached per message name in the entity's map, so later links to the same
     * message skip the regex search.
     */
    private void processExternalMessageRootElementValue(List<Element> lnkKeyElems, ExternalDefinitionEntity externalDefinitionEntity) {
        if (externalDefinitionEntity == null) {
            return;
        }
        if (!ExternalDefinitionCategory.WSDL.equals(externalDefinitionEntity.getExternalDefinitionMetadata().getCategory()) &&
                externalDefinitionEntity.getExternalWsdlPayload() == null) {
            return;
        }
        if (lnkKeyElems.size() < 4) {
            return;
        }
        Element rootMessageElem = lnkKeyElems.get(2);
        String rootMessageValue = rootMessageElem.getText();

        Element namespaceElem = lnkKeyElems.get(3);
        // IDoc messages: the part after the first dot becomes the root and the namespace is
        // cleared, e.g. A.B becomes B.
        if (SAP_IDOC_MESSAGES_NAMESPACE.equals(namespaceElem.getText()) && rootMessageValue.contains(".")) {
            rootMessageElem.setText(rootMessageValue.substring(rootMessageValue.indexOf(".") + 1));
            namespaceElem.setText(StringUtils.EMPTY);
        } else {
            String rootElementValue = externalDefinitionEntity.getExternalMessageNameToRootElementValue().get(rootMessageValue);
            if (rootElementValue != null) {
                rootMessageElem.setText(rootElementValue);
            } else {
                String externalDefinitionPayload = new String(
                    externalDefinitionEntity.getExternalWsdlPayload() != null
                        ? externalDefinitionEntity.getExternalWsdlPayload()
                        : externalDefinitionEntity.getXiObjectPayload(),
                    StandardCharsets.UTF_8
                );
                // Collects every prefix bound to the WSDL namespace, e.g. wsdl: for xmlns:wsdl and
                // the empty string for a default declaration; without any, the key is left
                // unchanged.
                Matcher wsdlNamespaceMatcher = WSDL_NAMESPACE_PATTERN.matcher(externalDefinitionPayload);
                List<String> wsdlNamespacePrefixes = new ArrayList<>();
                while (wsdlNamespaceMatcher.find()) {
                    String wsdlNamespacePrefix = wsdlNamespaceMatcher.group(1);
                    if (StringUtils.isNotEmpty(wsdlNamespacePrefix)) {
                        wsdlNamespacePrefix = String.format("%s:", wsdlNamespacePrefix);
                    }
                    wsdlNamespacePrefixes.add(wsdlNamespacePrefix);
                }
                if (wsdlNamespacePrefixes.isEmpty()) {
                    return;
                }
                String wsdlNamespacePrefixesNonCapturingGroup = String.format("(?:%s)", StringUtils.join(wsdlNamespacePrefixes, "|"));
                // Finds the message with this name whose first part carries an element attribute;
                // e.g. <wsdl:message name="M"><wsdl:part name="p" element="ns1:Root"> captures
                // ns1:Root.
                Pattern regexPattern = Pattern.compile(
                    String.format(
                        "<%1$smessage\\s+name=\"%2$s\">\\s*<%1$spart\\s+[^>]*?\\s*element=\"([^\"]+)\"",
                        wsdlNamespacePrefixesNonCapturingGroup,
                        rootMessageValue
                    ),
                    Pattern.DOTALL
                );
                Matcher matcher = regexPattern.matcher(externalDefinitionPayload);
                if (matcher.find()) {
                    String elementValue = matcher.group(1);
                    rootElementValue = elementValue;
                    // A prefixed value is split: Root becomes the root, and ns1 is resolved
                    // against a declaration on the part element to update the namespace elem.
                    if (elementValue.contains(":")) {
                        String[] splitValues = elementValue.split(":");
                        String namespacePrefix = splitValues[0];
                        rootElementValue = splitValues[1];
                        updateNamespaceElementValueIfNecessary(
                            namespaceElem,
                            wsdlNamespacePrefixesNonCapturingGroup,
                            rootMessageValue,
                            namespacePrefix,
                            externalDefinitionPayload
                        );
                    }
                    rootMessageElem.setText(rootElementValue);
                    externalDefinitionEntity.getExternalMessageNameToRootElementValue().put(rootMessageValue, rootElementValue);
                }
            }
        }
    }

    /**
     * Sets the namespace elem only when the part element itself declares xmlns:<prefix>; a prefix
     * declared elsewhere leaves the elem unchanged.
     */
    private void updateNamespaceElementValueIfNecessary(Element namespaceElem,
                                                        String wsdlNamespacePrefixesNonCapturingGroup,
                                                        String rootMessageValue,
                                                        String namespacePrefixValue,
                                                        String externalDefinitionPayload) {
        Pattern namespacePattern = Pattern.compile(
            String.format(
                "<%1$smessage\\s+name=\"%2$s\">\\s*<%1$spart\\s+[^>]*?\\s*xmlns:%3$s=\"([^\"]+)\"",
                wsdlNamespacePrefixesNonCapturingGroup,
                rootMessageValue,
                namespacePrefixValue
            ),
            Pattern.DOTALL
        );
        Matcher namespaceMatcher = namespacePattern.matcher(externalDefinitionPayload);
        if (namespaceMatcher.find()) {
            String namespaceValue = namespaceMatcher.group(1);
            namespaceElem.setText(namespaceValue);
        }
    }

    /**
     * Rewrites one function-library key. If a CpiFunctionLibraryEntity matches the oid, the key
     * points to its java file with the entity's oid and, inside libstorage, gets extra elems and a
     * functions list; the entry becomes <libraries name>$<java class>. Otherwise the key points to
     * a Groovy script <swc>_<namespace>_<library> in src/main/resources/script and loses its oid.
     * Inside libstorage the old entry name is remembered and the entry renamed.
     */
    private void processFunctionLibraryLinkElement(Element lnkKeyElement,
                                                   Element libstorageEntry,
                                                   Map<String, String> functionLibraryNameToInstanceName,
                                                   Namespace ns) {
        String oid = lnkKeyElement.getAttribute(OID_ATTRIBUTE_NAME).getValue();
        List<Element> lnkKeyElems = lnkKeyElement.getChildren("elem", lnkKeyElement.getNamespace());
        String functionLibraryName = lnkKeyElems.get(0).getText();
        CpiFunctionLibraryEntity cpiFunctionLibraryEntity = this.oidToCpiFunctionLibraryEntity.get(oid);
        String entryName;
        if (cpiFunctionLibraryEntity != null) {
            lnkKeyElement.setAttribute(TYPE_ID_ELEMENT_NAME, "java");
            lnkKeyElement.setAttribute(VERSION_ELEMENT_NAME, "1.1");
            lnkKeyElement.setAttribute(OID_ATTRIBUTE_NAME, cpiFunctionLibraryEntity.getFunctionLibrariesOid());
            lnkKeyElems.get(0).setText(cpiFunctionLibraryEntity.getFileName());
            lnkKeyElems.get(1).setText(cpiFunctionLibraryEntity.getFilePath());
            if (libstorageEntry != null) {
                buildLibstorageEntryForCpiFunctionLibrary(lnkKeyElement, ns, cpiFunctionLibraryEntity);
            }
            entryName = String.format(
                "%s$%s",
                cpiFunctionLibraryEntity.getFunctionLibrariesName(),
                cpiFunctionLibraryEntity.getJavaClassName()
            );
        } else {
            lnkKeyElement
                .setAttribute(TYPE_ID_ELEMENT_NAME, "gsh")
                .setAttribute(VERSION_ELEMENT_NAME, "1.1");
            // The oid must belong to a library given to withFunctionLibrary; the namespace part
            // comes from the key's second elem before it is overwritten below.
            ESRObject esrObject = this.objectIdToFunctionLibrary.get(oid);
            entryName = String.format(
                "%s_%s_%s",
                FileNameFormatter.formatStringForFileName(esrObject.getSwcName()),
                FileNameFormatter.formatStringForFileName(lnkKeyElems.get(1).getText()),
                functionLibraryName
            );
            lnkKeyElems.get(0).setText(String.format("%s.groovy", entryName));
            lnkKeyElems.get(1).setText("src/main/resources/script");
            lnkKeyElement.removeAttribute(OID_ATTRIBUTE_NAME);
        }
        if (libstorageEntry != null) {
            if (functionLibraryNameToInstanceName != null) {
                functionLibraryNameToInstanceName.put(functionLibraryName, libstorageEntry.getAttributeValue("name"));
            }
            libstorageEntry.setAttribute("name", entryName);
        }
    }

    /**
     * Appends the libraries name, package name and Java package name as key elems, then adds a
     * functions element to the ref two levels up (ref/key/key), listing each function's fname,
     * Java name and argument types with [] removed, e.g. String[] becomes String.
     */
    private void buildLibstorageEntryForCpiFunctionLibrary(Element lnkKeyElement,
                                                           Namespace ns,
                                                           CpiFunctionLibraryEntity cpiFunctionLibraryEntity) {
        addElementElem(lnkKeyElement, cpiFunctionLibraryEntity.getFunctionLibrariesName());
        addElementElem(lnkKeyElement, cpiFunctionLibraryEntity.getCpiPackageName());
        addElementElem(lnkKeyElement, cpiFunctionLibraryEntity.getJavaPackageName());
        Element refElement = lnkKeyElement.getParentElement().getParentElement();
        Element functionsElement = new Element("functions", ns);
        for (CpiFunctionLibraryEntity.Function function : cpiFunctionLibraryEntity.getFunctions()) {
            Element functionElement = new Element("function", ns);
            functionElement.setAttribute("fname", function.getFname());
            functionElement.setAttribute("name", function.getJavaFunctionName());
            for (CpiFunctionLibraryEntity.UDFParam param: function.getParams()) {
                Element argumentElement = new Element("argument", ns);
                argumentElement.setAttribute("name", param.getParamName());
                argumentElement.setText(param.getParamType().replace("[]", StringUtils.EMPTY));
                functionElement.addContent(argumentElement);
            }
            functionsElement.addContent(functionElement);
        }
        refElement.addContent(functionsElement);
    }

    /**
     * Resolves a message type by oid, points the key at the XSD of its first linked object and
     * appends root name and namespace taken from that schema. A message type without links raises
     * MissingLinkException.
     */
    private void processMessageTypeLinkElement(Element lnkKeyElement,
                                               List<Element> lnkKeyElems,
                                               Map<String, ESRObject> objectIdToObject) {
        ESRObject messageType = getLinkedObjectByOid(lnkKeyElement, objectIdToObject);
        if (CollectionUtils.isEmpty(messageType.getLinkedObjects())) {
            throw new MissingLinkException(String.format("Message type with name %s doesn't contain links", messageType.getName()));
        }
        ESRObject dataType = objectIdToObject.get(messageType.getLinkedObjects().get(0).getObjectId());
        processLinkElement(lnkKeyElement, lnkKeyElems, dataType.getSwcName(), dataType.getName(), dataType.getNamespace());
        addElementsWithNameAndNamespaceToLinkElement(lnkKeyElement, dataType, dataType.getNamespace());
    }

    /**
     * Points an ifmmessage key at <name>.wsdl under src/main/resources/wsdl/<swc>/<namespace>,
     * then appends the message type name and its XML payload namespace (or namespace) as two more
     * elems.
     */
    private void processMessageTypeLinkElementWsdl(Element lnkKeyElement, List<Element> lnkKeyElems) {
        Map<String, ESRObject> objectIdToObject = Utils.buildIdToObjectMap(new ArrayList<>(this.wsdlPayloads.keySet()), ESRObject::getObjectId);
        ESRObject messageType = getLinkedObjectByOid(lnkKeyElement, objectIdToObject);
        processLinkElement(lnkKeyElement, lnkKeyElems, messageType.getSwcName(), messageType.getName(), messageType.getNamespace(), "wsdl");
        addElementElem(lnkKeyElement, messageType.getName());
        addElementElem(lnkKeyElement, messageType.getXmlPayloadNsOrNamespace());
    }

    /**
     * IDoc keys point at the XSD and get the root name read from the schema with an empty
     * namespace; the schema gains a root element if it has none.
     */
    private void processIDocLinkElement(Element lnkKeyElement,
                                        List<Element> lnkKeyElems,
                                        Map<String, ESRObject> objectIdToObject) {
        ESRObject iDoc = getLinkedObjectByOid(lnkKeyElement, objectIdToObject);
        processLinkElement(lnkKeyElement, lnkKeyElems, iDoc.getSwcName(), iDoc.getName(), iDoc.getNamespace());
        addElementsWithNameAndNamespaceToLinkElement(lnkKeyElement, iDoc, StringUtils.EMPTY);
    }

    /**
     * RFC message keys get only a namespace elem appended; the schema gains a root element named
     * after the RFC message if it has none.
     */
    private void processRfcMessageLinkElement(Element lnkKeyElement,
                                              List<Element> lnkKeyElems,
                                              Map<String, ESRObject> objectIdToObject) {
        ESRObject rfcMessage = getLinkedObjectByOid(lnkKeyElement, objectIdToObject);
        processLinkElement(lnkKeyElement, lnkKeyElems, rfcMessage.getSwcName(), rfcMessage.getName(), rfcMessage.getNamespace());
        addElementElem(lnkKeyElement, rfcMessage.getNamespace());
        Document schema = parseSchema(rfcMessage);
        addRootElementToSchemaIfItIsNeeded(rfcMessage, schema, rfcMessage.getName(), rfcMessage.getNamespace());
    }

    /**
     * The lnk's parent lnkRole is replaced by a new lnkRole appended to the same parent, pointing
     * to <mapping>Lookup.groovy; e.g. mapping Orders links OrdersLookup.groovy.
     */
    private void processRfcLinkElement(Element lnkElement, Namespace ns, String mappingName) {
        String lookupScriptFullName = String.format("%sLookup.groovy", mappingName);
        Element lnkRoleElement = (Element) lnkElement.getParent();
        Element rfcLnkRoleElement = createLnkRoleElement(lookupScriptFullName, ns);
        lnkRoleElement.getParent().addContent(rfcLnkRoleElement);
        lnkRoleElement.detach();
        MigrationLogger.addMessage(
            this.migrationLogData,
            MigrationLogType.MANUAL_ACTION_REQUIRED,
            MigrationLogStage.MAPPING_CONVERSION,
            String.format(
                "Message mapping %s has a link to RFC. Open and modify %s",
                mappingName,
                lookupScriptFullName
            ),
            mappingName
        );
    }

    /**
     * Builds a lnkRole with kpos 1, role UsedFuncLib and a gsh 1.1 key holding the script file
     * name and the script folder; used for Lookup, MappingParameters and local-function scripts.
     */
    private Element createLnkRoleElement(String lookupScriptFullName, Namespace ns) {
        return new Element("lnkRole", ns)
            .setAttribute("kpos", "1")
            .setAttribute("role", "UsedFuncLib")
            .addContent(new Element("lnk", ns)
                .setAttribute("rMode", "R")
                .addContent(new Element("key", ns)
                    .setAttribute(TYPE_ID_ELEMENT_NAME, "gsh")
                    .setAttribute(VERSION_ELEMENT_NAME, "1.1")
                    .addContent(new Element("elem", ns).setText(lookupScriptFullName))
                    .addContent(new Element("elem", ns).setText("src/main/resources/script"))
                )
            );
    }

    /**
     * Takes the script name without extension and appends .groovy for the key; pos is fixed at 1.
     */
    private Element createLibstorageEntryElement(String lookupScript, Namespace ns) {
        return new Element("entry", ns)
            .setAttribute("name", lookupScript)
            .addContent(new Element("libref", ns)
                .addContent(new Element("ref", ns)
                    .setAttribute("role", "UsedFuncLib")
                    .setAttribute("pos", "1")
                    .addContent(new Element("key", ns)
                        .addContent(new Element("key", ns)
                            .setAttribute(TYPE_ID_ELEMENT_NAME, "gsh")
                            .setAttribute(VERSION_ELEMENT_NAME, "1.1")
                            .addContent(new Element("elem", ns).setText(String.format("%s.groovy", lookupScript)))
                            .addContent(new Element("elem", ns).setText("src/main/resources/script"))
                        )
                    )
                )
            );
    }

    /**
     * Adapter metadata links are dropped only in lnkRoles whose role is RFC or p_RFC; others stay.
     */
    private void processAdapterMetadataElement(Element lnkElement) {
        Element lnkRoleElement = (Element) lnkElement.getParent();
        Attribute roleAttribute = lnkRoleElement.getAttribute("role");
        if (roleAttribute != null && ("RFC".equals(roleAttribute.getValue()) || "p_RFC".equals(roleAttribute.getValue()))) {
            lnkRoleElement.detach();
        }
    }

    /**
     * Reads the root name from the object's schema, appends it and the given namespace as elems
     * and makes sure the schema has a root element of that name.
     */
    private void addElementsWithNameAndNamespaceToLinkElement(Element lnkKeyElement,
                                                              ESRObject esrObject,
                                                              String namespace) {
        Document schema = parseSchema(esrObject);
        String name = getNameFromSchema(schema);
        addElementElem(lnkKeyElement, name);
        addElementElem(lnkKeyElement, namespace);
        addRootElementToSchemaIfItIsNeeded(esrObject, schema, name, namespace);
    }

    private void processLinkElement(Element lnkKeyElement,
                                    List<Element> lnkKeyElems,
                                    String swcName,
                                    String name,
                                    String namespace) {
        processLinkElement(lnkKeyElement, lnkKeyElems, swcName, name, namespace, "xsd");
    }

    /**
     * Sets typeID to the extension and version 1.1, makes elem 0 <name>.<ext> and elem 1 the path
     * from buildFullPath, and removes oid. Example: name Order with extension xsd gives Order.xsd
     * and src/main/resources/xsd/<swc>/<namespace>. The key needs at least two elems.
     */
    private void processLinkElement(Element lnkKeyElement,
                                    List<Element> lnkKeyElems,
                                    String swcName,
                                    String name,
                                    String namespace,
                                    String extension) {
        lnkKeyElement
            .setAttribute(TYPE_ID_ELEMENT_NAME, extension)
            .setAttribute(VERSION_ELEMENT_NAME, "1.1");
        lnkKeyElems.get(0).setText(String.format("%s.%s", name, extension));
        String fullXsdPath = buildFullPath(swcName, namespace, extension);
        lnkKeyElems.get(1).setText(fullXsdPath);
        lnkKeyElement.removeAttribute(OID_ATTRIBUTE_NAME);
    }

    /**
     * A missing oid attribute is an IllegalStateException, while an oid absent from the map is a
     * MissingLinkException that convert rethrows unwrapped.
     */
    private ESRObject getLinkedObjectByOid(Element lnkKeyElement, Map<String, ESRObject> objectIdToObject) {
        Attribute oidAttribute = XmlJdom2Utils.getAttribute(lnkKeyElement, OID_ATTRIBUTE_NAME)
            .orElseThrow(() -> new IllegalStateException("Link to child object doesn't contain attribute oid"));
        ESRObject esrObject = objectIdToObject.get(oidAttribute.getValue());
        if (esrObject == null) {
            throw new MissingLinkException(String.format("Linked object with id %s hasn't been processed", oidAttribute.getValue()));
        }
        return esrObject;
    }

    /**
     * Parse errors are rethrown as IllegalArgumentException carrying the object type title, name
     * and only the original message text.
     */
    private Document parseSchema(ESRObject esrObject) {
        try {
            return XmlJdom2Utils.getDocument(this.dependentSchemas.get(esrObject));
        } catch (JDOMException | IOException ex) {
            throw new IllegalArgumentException(
                String.format(
                    "Cannot parse schema of %s with name %s: %s",
                    esrObject.getObjectType().getTitle(),
                    esrObject.getName(),
                    ex.getMessage()
                )
            );
        }
    }

    /**
     * Declares the namespace unless the root already has it as default, then adds <element name=X
     * type=X> when the root has no element children. The schema is serialized back into
     * dependentSchemas in every case. Example: a schema holding only complexType Order gains
     * element name=Order type=Order.
     */
    private void addRootElementToSchemaIfItIsNeeded(ESRObject esrObject,
                                                    Document schema,
                                                    String rootElementName,
                                                    String namespace) {
        try {
            Element rootElement = schema.getRootElement();
            if (rootElement.getNamespace("") == null || !namespace.equals(rootElement.getNamespace("").getURI())) {
                rootElement.addNamespaceDeclaration(Namespace.getNamespace(namespace));
            }
            List<Element> elements = rootElement.getChildren(ELEMENT_ELEMENT_NAME, rootElement.getNamespace());
            if (CollectionUtils.isEmpty(elements)) {
                Element element = new Element(ELEMENT_ELEMENT_NAME);
                element.setNamespace(rootElement.getNamespace());
                element.setAttribute("name", rootElementName);
                element.setAttribute("type", rootElementName);
                rootElement.addContent(element);
            }
            this.dependentSchemas.put(esrObject, XmlJdom2Utils.xmlDocumentToByteArray(schema));
        } catch (IOException ex) {
            throw new IllegalArgumentException(
                String.format(
                    "Cannot update schema of %s type with name %s: %s",
                    esrObject.getObjectType().getTitle(),
                    esrObject.getName(),
                    ex.getMessage()
                )
            );
        }
    }

    /**
     * Name of the first top-level element, else of the first complexType, else empty; a missing
     * name attribute also yields empty.
     */
    private String getNameFromSchema(Document schema) {
        Element schemaElement = schema.getRootElement();
        Namespace ns = schemaElement.getNamespace();
        Element element = schemaElement.getChild(ELEMENT_ELEMENT_NAME, ns);
        if (element != null) {
            return XmlJdom2Utils.getAttribute(element, "name")
                .orElse(new Attribute("name", StringUtils.EMPTY)).getValue();
        } else {
            Element complexTypeElement = schemaElement.getChild("complexType", ns);
            if (complexTypeElement == null) {
                return StringUtils.EMPTY;
            } else {
                return XmlJdom2Utils.getAttribute(complexTypeElement, "name")
                    .orElse(new Attribute("name", StringUtils.EMPTY)).getValue();
            }
        }
    }

    /**
     * The new elem takes the parent's namespace and goes after existing children, so repeated
     * calls append in call order.
     */
    private void addElementElem(Element parentElement, String text) {
        Element element = new Element("elem");
        element.setNamespace(parentElement.getNamespace());
        element.setText(text);
        parentElement.addContent(element);
    }

    /**
     * Only schemas of objects typed DATA_TYPE are considered.
     */
    private void processDataTypeSchemas() {
        List<ESRObject> dataTypes = this.dependentSchemas.keySet().stream()
            .filter(esrObject -> TrackedObjectType.DATA_TYPE == esrObject.getObjectType())
            .collect(Collectors.toList());
        updateIncludeElementInDataTypeSchemas(dataTypes);
    }

    /**
     * Data types are indexed by full name so include locations can be resolved; only data types
     * with linked objects have their schema rewritten.
     */
    private void updateIncludeElementInDataTypeSchemas(List<ESRObject> dataTypes) {
        Map<String, ESRObject> fullNameToDataTypeMap = Utils.buildIdToObjectMap(
            dataTypes,
            ESRObject::getFullName
        );
        dataTypes.forEach(
            dataType -> {
                if (!CollectionUtils.isEmpty(dataType.getLinkedObjects())) {
                    this.dependentSchemas.put(dataType, updateIncludeElementsInDataTypeSchema(
                        dataType,
                        this.dependentSchemas.get(dataType),
                        fullNameToDataTypeMap
                    ));
                }
            }
        );
    }

    /**
     * Rewrites each include's schemaLocation to <data type name>.xsd for a matching supplied data
     * type, or BROKEN_DATA_TYPE.xsd when none matches. A match needs getFullName to equal the
     * string built by getObjectNameFromSchemaLocation. A location in another format throws
     * IllegalStateException, which is not caught here.
     */
    private byte[] updateIncludeElementsInDataTypeSchema(ESRObject dataType,
                                                         byte[] schema,
                                                         Map<String, ESRObject> fullNameToDataTypeMap) {
        try {
            Document document = XmlJdom2Utils.getDocument(schema);
            Element rootElement = document.getRootElement();
            List<Element> elements = rootElement.getChildren("include", rootElement.getNamespace());
            elements.forEach(
                element -> XmlJdom2Utils.getAttribute(element, "schemaLocation").ifPresent(
                    attribute -> {
                        String dataTypeName = getObjectNameFromSchemaLocation(attribute.getValue());
                        ESRObject linkedDataType = fullNameToDataTypeMap.get(dataTypeName);
                        if (linkedDataType == null) {
                            attribute.setValue("BROKEN_DATA_TYPE" + ".xsd");
                        } else {
                            attribute.setValue(linkedDataType.getName() + ".xsd");
                        }
                    }
                )
            );
            return XmlJdom2Utils.xmlDocumentToByteArray(document);
        } catch (JDOMException | IOException ex) {
            throw new IllegalArgumentException(
                String.format(
                    "Cannot update include elements in schema for data type with name %s: %s",
                    dataType.getName(),
                    ex.getMessage()
                )
            );
        }
    }

    /**
     * Message-type payloads are decoded as text and compared with the name attributes of the
     * source payload's namespace properties; a matching property is renamed to the namespace of
     * the message type's first linked object. All message-type entries are then removed from
     * dependentSchemas.
     */
    private void processMessageTypesNameSpacesAndDeleteMessageTypeSchemas(Document sourcePiMessageMappingPayload) {
        Map<String, ESRObject> objectIdToObject = Utils.buildIdToObjectMap(
            new ArrayList<>(this.dependentSchemas.keySet()),
            ESRObject::getObjectId
        );
        Map<String, Element> nameValueToPropertyElementMap = Utils.buildIdToObjectMap(
            XmlJdom2Utils.getElementsByXPath(sourcePiMessageMappingPayload, NAMESPACES_PROPERTIES_XPATH),
            element -> XmlJdom2Utils.getAttribute(element, "name").orElse(
                new Attribute("name", StringUtils.EMPTY)
            ).getValue()
        );
        // Collected into a separate map first because removing from dependentSchemas while
        // iterating it with forEach would throw ConcurrentModificationException.
        Map<ESRObject, byte[]> messageTypes = new HashMap<>();
        this.dependentSchemas.forEach(
            (esrObject, payload) -> {
                if (esrObject.getObjectType() == TrackedObjectType.MESSAGE_TYPE) {
                    messageTypes.put(esrObject, payload);
                }
            }
        );
        messageTypes.forEach(
            (messageType, payload) -> {
                String nameSpace = new String(payload, StandardCharsets.UTF_8);
                if (nameValueToPropertyElementMap.containsKey(nameSpace)) {
                    nameValueToPropertyElementMap.get(nameSpace).setAttribute(
                        "name",
                        objectIdToObject.get(messageType.getLinkedObjects().get(0).getObjectId()).getNamespace()
                    );
                }
                this.dependentSchemas.remove(messageType);
            }
        );
    }

    /**
     * Example: type xsd gives src/main/resources/xsd/<formatted swc>/<formatted namespace>.
     */
    private String buildFullPath(String swcName, String namespace, String type) {
        return String.format(
            "src/main/resources/%s/%s/%s",
            type,
            FileNameFormatter.formatStringForFileName(swcName),
            FileNameFormatter.formatStringForFileName(namespace)
        );
    }

    /**
     * Orders becomes Orders.mmap, the name used for registry lookups and for the result.
     */
    private String buildMessageMappingNameWithExtension(String mappingName) {
        return String.format("%s.mmap", mappingName);
    }

    /**
     * Orders becomes Orders_udf; .groovy is added when the script is emitted or linked.
     */
    private String buildLocalFunctionsScriptName(String mappingName) {
        return mappingName + "_udf";
    }

    public byte[] getPiMessageMappingDescriptor() {
        return piMessageMappingDescriptor;
    }

    public byte[] getPiMessageMappingPayload() {
        return piMessageMappingPayload;
    }
}
