/*
 * Enumerates every kind of versioned object with its display title and registry. From the
 * declaration order and two fixed lookup tables it derives the groups of types used for
 * synchronization, linking, transports, landscapes, tagging and naming rules. Composite groups
 * start from a fresh list from a helper such as listOf, getPiMainObjectTypes or
 * getAllObjectTypesOfRegistry and append further groups to it, so each helper must keep handing
 * back a new mutable list. Results follow the order of a helper's arguments or of the constants.
 * The two static maps are read-only, and their public accessors return copies.
 */
package com.garravan.irt.common.model.enumeration;

import com.garravan.irt.common.model.Agent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Types of the objects that change tracking keeps versions of. Each type has a display title and
 * belongs to one registry. The static methods group the types for synchronization, linking,
 * transports, tagging and licensing; every one of them returns a new mutable collection.
 */
public enum TrackedObjectType {

    // Integration Directory (PRO)
    PARTY("Party", RegistryType.INTEGRATION_DIRECTORY),
    COMPONENT("Business Component", RegistryType.INTEGRATION_DIRECTORY),
    SYSTEM("Business System", RegistryType.INTEGRATION_DIRECTORY),
    CHANNEL("Communication Channel", RegistryType.INTEGRATION_DIRECTORY),
    ICO("Integrated Configuration", RegistryType.INTEGRATION_DIRECTORY),
    RECEIVER_DETERMINATION("Receiver Determination", RegistryType.INTEGRATION_DIRECTORY),
    INTERFACE_DETERMINATION("Interface Determination", RegistryType.INTEGRATION_DIRECTORY),
    SENDER_AGREEMENT("Sender Agreement", RegistryType.INTEGRATION_DIRECTORY),
    RECEIVER_AGREEMENT("Receiver Agreement", RegistryType.INTEGRATION_DIRECTORY),
    SCENARIO("Configuration Scenario", RegistryType.INTEGRATION_DIRECTORY),
    /**
     * getObjectTypeByIntegrationObjectType maps IntegrationObjectType.IFLOW to this constant; its
     * title differs from CPI_IFLOW's, so fromTitle keeps the two apart.
     */
    PRO_IFLOW("Integration Flow (PRO)", RegistryType.INTEGRATION_DIRECTORY),
    DIR_FOLDER("Integration Directory Folder", RegistryType.INTEGRATION_DIRECTORY),
    ID_FILE_TRANSPORT("Integration Directory File Transport", RegistryType.INTEGRATION_DIRECTORY),
    /**
     * ID_CTS_CHILD_TRANSPORT and ESR_CTS_CHILD_TRANSPORT are the child transports; unlike
     * CTS_TRANSPORT, they belong to their platform registries.
     */
    ID_CTS_CHILD_TRANSPORT("Integration Directory CTS Transport", RegistryType.INTEGRATION_DIRECTORY),

    // Enterprise Services Repository (PRO)
    DATA_TYPE("Data Type", RegistryType.REPOSITORY),
    DATA_TYPE_ENCHANCEMENT("Data Type Enhancement", RegistryType.REPOSITORY),
    MESSAGE_TYPE("Message Type", RegistryType.REPOSITORY),
    EXTERNAL_DEFINITION("External Definition", RegistryType.REPOSITORY),
    EXTERNAL_MESSAGE("External Message", RegistryType.REPOSITORY),
    SERVICE_INTERFACE("Service Interface", RegistryType.REPOSITORY),
    OPERATION("Service Interface Operation", RegistryType.REPOSITORY),
    MESSAGE_MAPPING("Message Mapping (PRO)", RegistryType.REPOSITORY),
    OPERATION_MAPPING("Operation Mapping", RegistryType.REPOSITORY),
    MAPPING_TEMPLATE("Mapping Template", RegistryType.REPOSITORY),
    FUNCTION_LIBRARY("Function Library", RegistryType.REPOSITORY),
    IMPORTED_ARCHIVE("Imported Archive", RegistryType.REPOSITORY),
    ARCHIVE_PROGRAM("Archive Program", RegistryType.REPOSITORY),
    XSL_MAPPING("XSL Mapping", RegistryType.REPOSITORY),
    JAVA_MAPPING("Java Mapping", RegistryType.REPOSITORY),
    ABAP_MAPPING("ABAP Mapping", RegistryType.REPOSITORY),
    CONTEXT_OBJECTS("Context Object", RegistryType.REPOSITORY),
    IDOC("IDoc", RegistryType.REPOSITORY),
    FUNCTION_MODULE("RFC Function Module", RegistryType.REPOSITORY),
    RFC_MESSAGE("RFC Message", RegistryType.REPOSITORY),
    FOLDER("Enterprise Services Repository Folder", RegistryType.REPOSITORY),
    ESR_FILE_TRANSPORT("Enterprise Services Repository File Transport", RegistryType.REPOSITORY),
    ESR_CTS_CHILD_TRANSPORT("Enterprise Services Repository CTS Transport", RegistryType.REPOSITORY),

    // B2B / TPM (PRO)
    PI_PARTNER("TPM Partner", RegistryType.PI_TPM),
    PI_AGREEMENT("TPM Agreement", RegistryType.PI_TPM),
    PI_TEMPLATE("TPM Agreement Template", RegistryType.PI_TPM),
    PI_CPROFILE("TPM Communication Profile", RegistryType.PI_TPM),
    PI_FPROFILE("TPM Functional Profile", RegistryType.PI_TPM),
    PI_CODELIST("TPM Code List", RegistryType.PI_TPM),

    // Cloud Integration (CPI)
    PACKAGE("Integration Package", RegistryType.CLOUD_INTEGRATION),
    CPI_IFLOW("Integration Flow", RegistryType.CLOUD_INTEGRATION),
    CPI_MESSAGE_MAPPING("Message Mapping", RegistryType.CLOUD_INTEGRATION),
    VALUE_MAPPING("Value Mapping", RegistryType.CLOUD_INTEGRATION),
    SCRIPT_COLLECTION("Script Collection", RegistryType.CLOUD_INTEGRATION),
    CPI_FUNCTION_LIBRARIES("Function Libraries", RegistryType.CLOUD_INTEGRATION),
    URL_DOCUMENT("URL Document", RegistryType.CLOUD_INTEGRATION),
    FILE_DOCUMENT("File Document", RegistryType.CLOUD_INTEGRATION),
    CPI_IFLOW_CONFIGURATION("Integration Flow Configuration", RegistryType.CLOUD_INTEGRATION),
    CPI_IFLOW_DISTRIBUTION_CONFIG("Integration Flow Distribution Configuration", RegistryType.CLOUD_INTEGRATION),
    /**
     * MAPPING through CPI_FUNC_LIB are the resources inside CPI archives, and the four SHARED_
     * constants follow them; getObjectTypesByRegistryType leaves all nine out of the per-registry
     * synchronization list.
     */
    MAPPING("Mapping", RegistryType.CLOUD_INTEGRATION),
    SCRIPT("Script", RegistryType.CLOUD_INTEGRATION),
    ARCHIVE("Archive", RegistryType.CLOUD_INTEGRATION),
    SCHEMA("Schema", RegistryType.CLOUD_INTEGRATION),
    CPI_FUNC_LIB("Function Library Reference", RegistryType.CLOUD_INTEGRATION),
    SHARED_MAPPING("Shared Mapping", RegistryType.CLOUD_INTEGRATION),
    SHARED_SCRIPT("Shared Script", RegistryType.CLOUD_INTEGRATION),
    SHARED_ARCHIVE("Shared Archive", RegistryType.CLOUD_INTEGRATION),
    SHARED_SCHEMA("Shared Schema", RegistryType.CLOUD_INTEGRATION),

    // Partner directory and security content of Cloud Integration
    STRING_PARAMETER("Partner Directory String Parameter", RegistryType.PARTNER_DIRECTORY),
    BINARY_PARAMETER("Partner Directory Binary Parameter", RegistryType.PARTNER_DIRECTORY),
    /**
     * USER_CREDENTIALS, SECURE_PARAMETER and OAUTH2_CLIENT_CREDENTIALS make up
     * getSecurityContentObjectTypes; with the two partner directory parameters, they join the CPI
     * transport types only when getCpiTypesAllowedForTransport gets true.
     */
    USER_CREDENTIALS("User Credentials", RegistryType.SECURITY_CONTENT),
    SECURE_PARAMETER("Secure Parameter", RegistryType.SECURITY_CONTENT),
    OAUTH2_CLIENT_CREDENTIALS("OAuth2 Client Credentials", RegistryType.SECURITY_CONTENT),

    // Trading Partner Management (Integration Suite)
    CLOUD_MIG("Message Implementation Guideline", RegistryType.CLOUD_TPM),
    CLOUD_AGREEMENT("Agreement", RegistryType.CLOUD_TPM),
    CLOUD_AGREEMENT_TEMPLATE("Agreement Template", RegistryType.CLOUD_TPM),
    CLOUD_COMPANY_PROFILE("Company Profile", RegistryType.CLOUD_TPM),
    CLOUD_TRADING_PARTNER("Trading Partner", RegistryType.CLOUD_TPM),

    // API Management
    API_PROXY("API Proxy", RegistryType.API_MANAGEMENT),
    API_PROXY_ENDPOINT("API Proxy Endpoint", RegistryType.API_MANAGEMENT),
    API_TARGET_ENDPOINT("API Target Endpoint", RegistryType.API_MANAGEMENT),
    API_RESOURCE("API Resource", RegistryType.API_MANAGEMENT),
    API_POLICY("API Policy", RegistryType.API_MANAGEMENT),
    API_FILE_RESOURCE("API File Resource", RegistryType.API_MANAGEMENT),
    API_DOCUMENTATION("API Documentation", RegistryType.API_MANAGEMENT),
    KEY_VALUE_MAP("Key Value Map", RegistryType.API_MANAGEMENT),
    ENCRYPTED_KEY_VALUE_MAP("Encrypted Key Value Map", RegistryType.API_MANAGEMENT),

    // API Business Hub
    API_PACKAGE("API Package", RegistryType.API_HUB),
    REST_API("REST API", RegistryType.API_HUB),
    ODATA_API("OData API", RegistryType.API_HUB),
    ODATAV4_API("OData V4 API", RegistryType.API_HUB),
    SOAP_API("SOAP API", RegistryType.API_HUB),

    // Objects that exist only in IRT
    CTS_TRANSPORT("CTS Transport", RegistryType.IRT_REGISTRY),
    /**
     * The three transport configuration types sit with CTS_TRANSPORT in the IRT registry and
     * appear in none of the main, transportable or transport configuration groups.
     */
    PRO_TRANSPORT_CONFIGURATION("PRO Transport Configuration", RegistryType.IRT_REGISTRY),
    CPI_TRANSPORT_CONFIGURATION("CPI Transport Configuration", RegistryType.IRT_REGISTRY),
    API_MANAGEMENT_TRANSPORT_CONFIGURATION("API Management Transport Configuration", RegistryType.IRT_REGISTRY);

    /**
     * Compound repository objects and the type of the children that their payload holds.
     */
    private static final Map<TrackedObjectType, TrackedObjectType> PARENT_TYPE_TO_CHILD_TYPE_MAP;

    /**
     * Reference types of an iFlow's artifact references and the CPI types they point to.
     */
    private static final Map<String, TrackedObjectType> CPI_REFERENCE_TYPE_TO_OBJECT_TYPE_MAP;

    static {
        // LinkedHashMap keeps insertion order, so getParentObjectTypes and getChildObjectTypes
        // return lists aligned by index: position 1 holds SERVICE_INTERFACE in one and OPERATION
        // in the other.
        Map<TrackedObjectType, TrackedObjectType> parentToChild = new LinkedHashMap<>();
        parentToChild.put(EXTERNAL_DEFINITION, EXTERNAL_MESSAGE);
        parentToChild.put(SERVICE_INTERFACE, OPERATION);
        parentToChild.put(IMPORTED_ARCHIVE, ARCHIVE_PROGRAM);
        parentToChild.put(FUNCTION_MODULE, RFC_MESSAGE);
        // The static block runs after all constants are constructed, so the constructor must not
        // read these maps; the unmodifiable wrapper keeps the shared tables fixed, and the getters
        // hand out copies instead.
        PARENT_TYPE_TO_CHILD_TYPE_MAP = Collections.unmodifiableMap(parentToChild);

        // Keys match case-sensitively: "MessageMapping" resolves to CPI_MESSAGE_MAPPING, while
        // "messageMapping" is unsupported.
        Map<String, TrackedObjectType> referenceTypes = new LinkedHashMap<>();
        referenceTypes.put("ScriptCollection", SCRIPT_COLLECTION);
        referenceTypes.put("MessageMapping", CPI_MESSAGE_MAPPING);
        referenceTypes.put("FunctionLibraries", CPI_FUNCTION_LIBRARIES);
        CPI_REFERENCE_TYPE_TO_OBJECT_TYPE_MAP = Collections.unmodifiableMap(referenceTypes);
    }

    /**
     * fromTitle matches on this value and returns the first declared constant whose title is
     * equal.
     */
    private final String title;

    private final RegistryType registryType;

    /**
     * Each constant passes one title and exactly one registry; the per-registry groups below
     * filter on that registry field.
     */
    TrackedObjectType(String title, RegistryType registryType) {
        this.title = title;
        this.registryType = registryType;
    }

    public String getTitle() {
        return title;
    }

    public RegistryType registryType() {
        return registryType;
    }

    public boolean allowedForTransport() {
        // Rebuilds the full getAllowedForTransport list (43 entries) on each call and scans it.
        // CPI_IFLOW_CONFIGURATION, API_PACKAGE and the CPI resources are not in it, so they return
        // false.
        return getAllowedForTransport().contains(this);
    }

    public static RegistryType getRegistryTypeByObjectType(TrackedObjectType trackedObjectType) {
        // Reads the field of the argument directly, so a null type throws NullPointerException.
        return trackedObjectType.registryType;
    }

    /**
     * Exact, case-sensitive match on the title; an unknown title throws IllegalArgumentException.
     */
    public static TrackedObjectType fromTitle(String title) {
        // values() returns a new array on each call and is scanned in declaration order, so the
        // first constant with an equal title wins.
        for (TrackedObjectType trackedObjectType : values()) {
            if (trackedObjectType.title.equals(title)) {
                return trackedObjectType;
            }
        }
        // A null title also reaches this throw, because title.equals(null) is false for every
        // constant.
        throw new IllegalArgumentException("Tracked object type with title '" + title + "' doesn't exist!");
    }

    /**
     * Matches against name(), case-insensitively. Blank input or no match gives an empty list
     * (as RegistryType; TrackedObjectFilter.wrapParams reads it unchecked).
     */
    public static List<TrackedObjectType> convertFromPartOfName(String partOfName) {
        // Returning early matters because containsIgnoreCase finds an empty search string inside
        // any name, which would match every constant.
        if (StringUtils.isBlank(partOfName)) {
            return new ArrayList<>();
        }
        List<TrackedObjectType> enumElements = new ArrayList<>();
        for (TrackedObjectType trackedObjectType : values()) {
            // The search runs over constant names with underscores, not titles. "mapping" matches
            // ten types in declaration order, from MESSAGE_MAPPING, OPERATION_MAPPING and
            // MAPPING_TEMPLATE through XSL_MAPPING, JAVA_MAPPING, ABAP_MAPPING,
            // CPI_MESSAGE_MAPPING, VALUE_MAPPING and MAPPING to SHARED_MAPPING. "message mapping",
            // with a space, matches none.
            if (StringUtils.containsIgnoreCase(trackedObjectType.name(), partOfName)) {
                enumElements.add(trackedObjectType);
            }
        }
        return enumElements;
    }

    // ---------------------------------------------------------------- hierarchy of PRO objects

    public static Map<TrackedObjectType, TrackedObjectType> getParentTypeToChildTypeMap() {
        // A copy, so callers may add or remove entries without touching the shared table;
        // insertion order is kept.
        return new LinkedHashMap<>(PARENT_TYPE_TO_CHILD_TYPE_MAP);
    }

    /**
     * Always EXTERNAL_DEFINITION, SERVICE_INTERFACE, IMPORTED_ARCHIVE and FUNCTION_MODULE, in that
     * order.
     */
    public static List<TrackedObjectType> getParentObjectTypes() {
        return new ArrayList<>(PARENT_TYPE_TO_CHILD_TYPE_MAP.keySet());
    }

    /**
     * Children come in the same order as getParentObjectTypes, so index i of both lists forms one
     * pair.
     */
    public static List<TrackedObjectType> getChildObjectTypes() {
        return new ArrayList<>(PARENT_TYPE_TO_CHILD_TYPE_MAP.values());
    }

    /**
     * Null when the type has no child type.
     */
    public static TrackedObjectType getChildTypeByParentType(TrackedObjectType parentType) {
        // A null argument also gives null, since the backing LinkedHashMap allows a lookup with a
        // null key.
        return PARENT_TYPE_TO_CHILD_TYPE_MAP.get(parentType);
    }

    /**
     * Null when the type is no child type.
     */
    public static TrackedObjectType getParentTypeByChildType(TrackedObjectType childType) {
        // A linear scan of the four entries. Each child type appears under only one parent, so
        // findFirst returns the single match, and a null argument matches nothing.
        return PARENT_TYPE_TO_CHILD_TYPE_MAP.entrySet().stream()
            .filter(entry -> entry.getValue() == childType)
            .map(Map.Entry::getKey)
            .findFirst()
            .orElse(null);
    }

    // ---------------------------------------------------------------- PRO transports

    public static List<TrackedObjectType> getFileTransportObjectTypes() {
        return listOf(ID_FILE_TRANSPORT, ESR_FILE_TRANSPORT);
    }

    public static List<TrackedObjectType> getChildTransportObjectTypes() {
        return listOf(ID_CTS_CHILD_TRANSPORT, ESR_CTS_CHILD_TRANSPORT);
    }

    /**
     * Transports that hold other transports or objects: the file transports and the CTS root.
     */
    public static List<TrackedObjectType> getParentTransportObjectTypes() {
        // CTS_TRANSPORT is in the IRT registry, while the two file transports belong to the
        // Integration Directory and repository registries; getChildTransportObjectTypes lists the
        // CTS child transports.
        return listOf(CTS_TRANSPORT, ID_FILE_TRANSPORT, ESR_FILE_TRANSPORT);
    }

    public static List<TrackedObjectType> getTransportObjectTypes() {
        // Parents first, then the two CTS children: the union of getParentTransportObjectTypes and
        // getChildTransportObjectTypes.
        return listOf(CTS_TRANSPORT, ID_FILE_TRANSPORT, ESR_FILE_TRANSPORT, ID_CTS_CHILD_TRANSPORT, ESR_CTS_CHILD_TRANSPORT);
    }

    public static List<TrackedObjectType> getEsrTransportObjectTypes() {
        return listOf(ESR_FILE_TRANSPORT, ESR_CTS_CHILD_TRANSPORT);
    }

    // ---------------------------------------------------------------- types by registry

    public static List<TrackedObjectType> getESRObjectTypes() {
        // Every REPOSITORY type, 23 in all, including the folder, the child types and the mapping
        // programs; getObjectTypesByRegistryType is the filtered variant used for synchronization.
        return getAllObjectTypesOfRegistry(RegistryType.REPOSITORY);
    }

    public static List<TrackedObjectType> getCpiObjectTypes() {
        return getAllObjectTypesOfRegistry(RegistryType.CLOUD_INTEGRATION);
    }

    public static List<TrackedObjectType> getApiManagementObjectTypes() {
        return getAllObjectTypesOfRegistry(RegistryType.API_MANAGEMENT);
    }

    /**
     * Includes CTS_TRANSPORT as well as the three transport configuration types.
     */
    public static List<TrackedObjectType> getIrtRegistryObjectTypes() {
        return getAllObjectTypesOfRegistry(RegistryType.IRT_REGISTRY);
    }

    /**
     * The types that synchronization requests from the registry: its types without the folders,
     * the children of compound objects, the mapping programs and the CPI resources, which come
     * with their owners. CTS transports are synchronized with the Integration Directory.
     */
    public static List<TrackedObjectType> getObjectTypesByRegistryType(RegistryType registryType) {
        // EnumSet.of returns a mutable set. The addAll calls below extend it with the four child
        // types, the five CPI resources and the four shared resources; CPI_IFLOW_CONFIGURATION is
        // not added, so it stays synchronized by type.
        Set<TrackedObjectType> notSynchronizedByType = EnumSet.of(DIR_FOLDER, FOLDER, XSL_MAPPING, JAVA_MAPPING, ABAP_MAPPING);
        notSynchronizedByType.addAll(PARENT_TYPE_TO_CHILD_TYPE_MAP.values());
        notSynchronizedByType.addAll(getCpiResourceTypesExceptIFlowConfiguration());
        notSynchronizedByType.addAll(getCpiSharedResourceTypes());
        // Keeps declaration order. For REPOSITORY, 23 types minus FOLDER, the three mapping
        // programs and the four children leave 15, including both ESR transport types; for
        // CLOUD_INTEGRATION, 19 minus 9 leave 10.
        List<TrackedObjectType> objectTypes = Stream.of(values())
            .filter(objectType -> objectType.registryType == registryType)
            .filter(objectType -> !notSynchronizedByType.contains(objectType))
            .collect(Collectors.toCollection(ArrayList::new));
        // CTS_TRANSPORT belongs to the IRT registry, so the filter above never yields it for this
        // registry. It is appended last only here, giving the 13 filtered directory types plus
        // this one.
        if (RegistryType.INTEGRATION_DIRECTORY.equals(registryType)) {
            objectTypes.add(CTS_TRANSPORT);
        }
        return objectTypes;
    }

    public static List<TrackedObjectType> getPiObjectTypesForSynchronization() {
        // Appends to the mutable list returned for the directory: 14 directory types ending with
        // CTS_TRANSPORT, then the 15 repository types, 29 in all.
        List<TrackedObjectType> objectTypes = getObjectTypesByRegistryType(RegistryType.INTEGRATION_DIRECTORY);
        objectTypes.addAll(getObjectTypesByRegistryType(RegistryType.REPOSITORY));
        return objectTypes;
    }

    public static List<TrackedObjectType> getObjectTypesByAgentForSynchronization(Agent agent) {
        List<TrackedObjectType> objectTypes = new ArrayList<>();
        // Concatenates the per-registry lists in the order RegistryType.getRegistryTypesByAgent
        // yields them; CTS_TRANSPORT joins only if INTEGRATION_DIRECTORY is among those
        // registries.
        for (RegistryType registryType : RegistryType.getRegistryTypesByAgent(agent)) {
            objectTypes.addAll(getObjectTypesByRegistryType(registryType));
        }
        return objectTypes;
    }

    /**
     * Top-level objects of every platform, the ones a user works with directly.
     */
    public static List<TrackedObjectType> getMainTrackedObjectTypes() {
        // Starts from the 24 PRO main types and appends groups in a fixed sequence, 56 types in
        // all, none of them twice. IRT registry types, child objects, CPI resources and API
        // Management resources are left out.
        List<TrackedObjectType> objectTypes = getPiMainObjectTypes();
        objectTypes.addAll(getAllObjectTypesOfRegistry(RegistryType.PI_TPM));
        objectTypes.add(PACKAGE);
        objectTypes.addAll(getCpiMainObjectTypes());
        objectTypes.addAll(listOf(URL_DOCUMENT, FILE_DOCUMENT));
        objectTypes.addAll(getPartnerDirectoryObjectTypes());
        objectTypes.addAll(getSecurityContentObjectTypes());
        objectTypes.addAll(getAllObjectTypesOfRegistry(RegistryType.CLOUD_TPM));
        // For API Management, only the three transportable types count as main objects.
        objectTypes.addAll(getApiManagementTypesAllowedForTransport());
        objectTypes.add(API_PACKAGE);
        objectTypes.addAll(getApiHubMainObjectTypes());
        return objectTypes;
    }

    // ---------------------------------------------------------------- CPI

    /**
     * The artifacts of a package.
     */
    public static List<TrackedObjectType> getCpiMainObjectTypes() {
        // Several groups below return this list or build on it, calling it afresh each time.
        // Changing its members therefore changes the archive, fingerprint, uncompressed payload,
        // transport and internal-payload tagging groups together.
        return listOf(CPI_IFLOW, CPI_MESSAGE_MAPPING, VALUE_MAPPING, SCRIPT_COLLECTION, CPI_FUNCTION_LIBRARIES);
    }

    public static List<TrackedObjectType> getCpiObjectTypesWhichCanBeUsedInCpiSynchronizationFilterIncludingPackage() {
        List<TrackedObjectType> objectTypes = listOf(PACKAGE);
        objectTypes.addAll(getCpiMainObjectTypes());
        return objectTypes;
    }

    /**
     * Artifacts whose payload is a zip archive.
     */
    public static Set<TrackedObjectType> getCpiObjectWithArchiveTypes() {
        // The same five types as a LinkedHashSet, for membership checks.
        return new LinkedHashSet<>(getCpiMainObjectTypes());
    }

    /**
     * A separate list on each call, with the same members as getCpiMainObjectTypes.
     */
    public static List<TrackedObjectType> getCpiObjectTypesHavingFingerprint() {
        return getCpiMainObjectTypes();
    }

    /**
     * Payloads that are archives already and are stored without another compression.
     */
    public static List<TrackedObjectType> getTypesWithNonCompressedPayload() {
        return getCpiMainObjectTypes();
    }

    /**
     * Artifacts that can be deployed to the runtime.
     */
    public static Set<TrackedObjectType> getCpiRuntimeArtifactTypes() {
        // Differs from getCpiMainObjectTypes only by leaving out CPI_FUNCTION_LIBRARIES.
        return setOf(CPI_IFLOW, CPI_MESSAGE_MAPPING, VALUE_MAPPING, SCRIPT_COLLECTION);
    }

    /**
     * Artifacts whose archive holds resources tracked as child objects.
     */
    public static Set<TrackedObjectType> getCpiObjectWithResourcesTypes() {
        // Differs from getCpiMainObjectTypes only by leaving out VALUE_MAPPING.
        return setOf(CPI_IFLOW, CPI_MESSAGE_MAPPING, SCRIPT_COLLECTION, CPI_FUNCTION_LIBRARIES);
    }

    public static List<TrackedObjectType> getCpiResourceTypes() {
        // Appends to the fresh list from the helper, giving MAPPING, SCRIPT, ARCHIVE, SCHEMA,
        // CPI_FUNC_LIB and then CPI_IFLOW_CONFIGURATION.
        List<TrackedObjectType> objectTypes = getCpiResourceTypesExceptIFlowConfiguration();
        objectTypes.add(CPI_IFLOW_CONFIGURATION);
        return objectTypes;
    }

    public static List<TrackedObjectType> getCpiResourceTypesExceptIFlowConfiguration() {
        return listOf(MAPPING, SCRIPT, ARCHIVE, SCHEMA, CPI_FUNC_LIB);
    }

    /**
     * The resource types without CPI_FUNC_LIB.
     */
    public static List<TrackedObjectType> getCpiIFlowResourceTypes() {
        return listOf(MAPPING, SCRIPT, ARCHIVE, SCHEMA);
    }

    public static List<TrackedObjectType> getCpiSharedResourceTypes() {
        return listOf(SHARED_MAPPING, SHARED_SCRIPT, SHARED_ARCHIVE, SHARED_SCHEMA);
    }

    /**
     * Artifacts an iFlow can reference from other packages.
     */
    public static List<TrackedObjectType> getCpiExternalResourcesTypes() {
        return new ArrayList<>(CPI_REFERENCE_TYPE_TO_OBJECT_TYPE_MAP.values());
    }

    /**
     * The types an iFlow is linked to: the referenced artifacts and the shared resources.
     */
    public static Set<TrackedObjectType> getCpiIFlowLinkingTypes() {
        // The three referenced artifact types followed by the four shared resource types, seven in
        // all; the set would drop duplicates, but the two groups share none.
        Set<TrackedObjectType> objectTypes = new LinkedHashSet<>(getCpiExternalResourcesTypes());
        objectTypes.addAll(getCpiSharedResourceTypes());
        return objectTypes;
    }

    public static boolean supportsCpiReferenceType(String cpiReferenceType) {
        // Case-sensitive; null gives false, since the backing LinkedHashMap allows a lookup with a
        // null key.
        return CPI_REFERENCE_TYPE_TO_OBJECT_TYPE_MAP.containsKey(cpiReferenceType);
    }

    /**
     * An unsupported reference type throws IllegalArgumentException; check it with
     * supportsCpiReferenceType first.
     */
    public static TrackedObjectType determineCpiExternalResourcesTypeByCpiReferenceType(String cpiReferenceType) {
        // A null reference type also lands in the throw below, because get(null) finds no entry.
        TrackedObjectType objectType = CPI_REFERENCE_TYPE_TO_OBJECT_TYPE_MAP.get(cpiReferenceType);
        if (objectType == null) {
            throw new IllegalArgumentException(String.format("CPI reference type %s is not supported", cpiReferenceType));
        }
        return objectType;
    }

    public static List<TrackedObjectType> getPartnerDirectoryObjectTypes() {
        return listOf(STRING_PARAMETER, BINARY_PARAMETER);
    }

    public static List<TrackedObjectType> getSecurityContentObjectTypes() {
        return listOf(USER_CREDENTIALS, SECURE_PARAMETER, OAUTH2_CLIENT_CREDENTIALS);
    }

    public static boolean isPartnerDirectoryParameter(TrackedObjectType trackedObjectType) {
        // Each of these checks builds a small list and scans it; null gives false.
        return getPartnerDirectoryObjectTypes().contains(trackedObjectType);
    }

    public static boolean isSecurityContentObject(TrackedObjectType trackedObjectType) {
        return getSecurityContentObjectTypes().contains(trackedObjectType);
    }

    public static boolean isPartnerDirectoryOrSecurityContentObject(TrackedObjectType trackedObjectType) {
        return isPartnerDirectoryParameter(trackedObjectType) || isSecurityContentObject(trackedObjectType);
    }

    public static boolean isMig(TrackedObjectType trackedObjectType) {
        // Identity comparison on the enum constant; null gives false.
        return CLOUD_MIG == trackedObjectType;
    }

    // ---------------------------------------------------------------- API Management and API hub

    public static List<TrackedObjectType> getApiManagementResourceObjectTypes() {
        return listOf(API_PROXY_ENDPOINT, API_TARGET_ENDPOINT, API_RESOURCE, API_POLICY, API_FILE_RESOURCE, API_DOCUMENTATION);
    }

    public static List<TrackedObjectType> getApiHubMainObjectTypes() {
        return listOf(REST_API, ODATA_API, ODATAV4_API, SOAP_API);
    }

    // ---------------------------------------------------------------- transports and landscapes

    public static List<TrackedObjectType> getCpiTypesAllowedForTransport() {
        return getCpiTypesAllowedForTransport(false);
    }

    /**
     * Packages and their artifacts; with the flag, the partner directory parameters and the
     * security content as well.
     */
    public static List<TrackedObjectType> getCpiTypesAllowedForTransport(boolean includePartnerDirectoryAndSecurityContent) {
        // Without the flag, this is PACKAGE plus the five package artifacts. With the flag, the
        // two partner directory parameters and the three security content types follow, 11 in all.
        List<TrackedObjectType> objectTypes = listOf(PACKAGE);
        objectTypes.addAll(getCpiCloudIntegrationTypesAllowedForTransport());
        if (includePartnerDirectoryAndSecurityContent) {
            objectTypes.addAll(getPartnerDirectoryObjectTypes());
            objectTypes.addAll(getSecurityContentObjectTypes());
        }
        return objectTypes;
    }

    /**
     * The transportable artifacts that live in a package.
     */
    public static List<TrackedObjectType> getCpiCloudIntegrationTypesAllowedForTransport() {
        return getCpiMainObjectTypes();
    }

    public static List<TrackedObjectType> getApiManagementTypesAllowedForTransport() {
        return listOf(API_PROXY, KEY_VALUE_MAP, ENCRYPTED_KEY_VALUE_MAP);
    }

    public static List<TrackedObjectType> getAllowedForTransport() {
        // 24 PRO main types, 5 transport types, 11 CPI types with the flag set and 3 API
        // Management types: 43 entries, which allowedForTransport scans on each call.
        List<TrackedObjectType> objectTypes = getPiMainObjectTypes();
        objectTypes.addAll(getTransportObjectTypes());
        objectTypes.addAll(getCpiTypesAllowedForTransport(true));
        objectTypes.addAll(getApiManagementTypesAllowedForTransport());
        return objectTypes;
    }

    /**
     * The types that a transport configuration can hold data for.
     */
    public static List<TrackedObjectType> getAllowedForTransportConfiguration() {
        // An explicit list, so SYSTEM comes before COMPONENT here, unlike in the declaration
        // order; CPI_IFLOW is the only CPI type and KEY_VALUE_MAP the only key-value map type.
        return listOf(PARTY, SYSTEM, COMPONENT, CHANNEL, ICO, SENDER_AGREEMENT, RECEIVER_AGREEMENT, SCENARIO, CPI_IFLOW, API_PROXY, KEY_VALUE_MAP);
    }

    /**
     * Types whose names can differ between the systems of a landscape.
     */
    public static List<TrackedObjectType> getObjectTypesThatSupportMapping() {
        // 12 types: three directory types, PACKAGE with its five artifacts (without the flag, so
        // no partner directory or security content), and the three API Management transport types.
        List<TrackedObjectType> objectTypes = listOf(PARTY, SYSTEM, COMPONENT);
        objectTypes.addAll(getCpiTypesAllowedForTransport());
        objectTypes.addAll(getApiManagementTypesAllowedForTransport());
        return objectTypes;
    }

    /**
     * Objects that are not versioned along a landscape: the partner directory, the security
     * content and the iFlow configurations, which are maintained per system.
     */
    public static List<TrackedObjectType> objectTypesThatDontSupportVersionsAcrossLandscapes() {
        // Six types, with CPI_IFLOW_CONFIGURATION appended last.
        List<TrackedObjectType> objectTypes = getPartnerDirectoryObjectTypes();
        objectTypes.addAll(getSecurityContentObjectTypes());
        objectTypes.add(CPI_IFLOW_CONFIGURATION);
        return objectTypes;
    }

    public static List<TrackedObjectType> getTrackedObjectTypesSupportedChangesOverview() {
        // The 11 Integration Directory main types, from PARTY to PRO_IFLOW.
        return getPiIntegrationDirectoryMainObjectTypes();
    }

    public static TrackedObjectType getObjectTypeByIntegrationObjectType(IntegrationObjectType integrationObjectType) {
        // Switching on a null value throws NullPointerException before any case is tried.
        switch (integrationObjectType) {
            case ICO:
                return ICO;
            case SENDER_AGREEMENT:
                return SENDER_AGREEMENT;
            case RECEIVER_AGREEMENT:
                return RECEIVER_AGREEMENT;
            case IFLOW:
                return PRO_IFLOW;
            case RECEIVER_DETERMINATION:
                return RECEIVER_DETERMINATION;
            // Only the five listed integration object types have a counterpart; any other value
            // ends here.
            default:
                throw new IllegalArgumentException("Unexpected integration object type: " + integrationObjectType);
        }
    }

    // ---------------------------------------------------------------- tagging and naming rules

    /**
     * The main objects of the platform; platforms without tagging rules get an empty list.
     */
    public static List<TrackedObjectType> getSupportedObjectTypesForTaggingRules(Platform platform) {
        // A null platform throws NullPointerException at the switch. CPI gets PACKAGE and its five
        // artifacts, and API Management gets its three transportable types.
        switch (platform) {
            case PRO:
                return getPiMainObjectTypes();
            case CPI:
                return getCpiObjectTypesWhichCanBeUsedInCpiSynchronizationFilterIncludingPackage();
            case API_MANAGEMENT:
                return getApiManagementTypesAllowedForTransport();
            // A fresh empty list, so callers may add to it as they can to the other results.
            default:
                return new ArrayList<>();
        }
    }

    /**
     * Conditions on the internal payload need an archive to look into.
     */
    public static List<TrackedObjectType> getObjectTypesForTaggingRulesWithInternalPayload() {
        return getCpiMainObjectTypes();
    }

    public static Set<TrackedObjectType> getObjectTypesSupportedForNamingConventionRules(Platform platform) {
        // The same members and order as the tagging rule types, as a set.
        return new LinkedHashSet<>(getSupportedObjectTypesForTaggingRules(platform));
    }

    // ---------------------------------------------------------------- helpers

    private static List<TrackedObjectType> getPiIntegrationDirectoryMainObjectTypes() {
        // The directory types in declaration order, without DIR_FOLDER and the two directory
        // transport types.
        return listOf(PARTY, COMPONENT, SYSTEM, CHANNEL, ICO, RECEIVER_DETERMINATION, INTERFACE_DETERMINATION,
            SENDER_AGREEMENT, RECEIVER_AGREEMENT, SCENARIO, PRO_IFLOW);
    }

    private static List<TrackedObjectType> getPiMainObjectTypes() {
        // Appends 13 repository types, giving 24; child types, mapping programs, the folder and
        // the repository transports are left out.
        List<TrackedObjectType> objectTypes = getPiIntegrationDirectoryMainObjectTypes();
        objectTypes.addAll(listOf(DATA_TYPE, DATA_TYPE_ENCHANCEMENT, MESSAGE_TYPE, EXTERNAL_DEFINITION, SERVICE_INTERFACE,
            MESSAGE_MAPPING, OPERATION_MAPPING, MAPPING_TEMPLATE, FUNCTION_LIBRARY, IMPORTED_ARCHIVE, CONTEXT_OBJECTS, IDOC,
            FUNCTION_MODULE));
        return objectTypes;
    }

    private static List<TrackedObjectType> getAllObjectTypesOfRegistry(RegistryType registryType) {
        // toCollection(ArrayList::new) guarantees a mutable ArrayList, so callers of
        // getESRObjectTypes and the other registry getters may modify the result;
        // Collectors.toList makes no such promise.
        return Stream.of(values())
            .filter(objectType -> objectType.registryType == registryType)
            .collect(Collectors.toCollection(ArrayList::new));
    }

    private static List<TrackedObjectType> listOf(TrackedObjectType... objectTypes) {
        // Arrays.asList is fixed-size, so copying it into an ArrayList is what lets callers such
        // as getCpiResourceTypes call add on the result.
        return new ArrayList<>(Arrays.asList(objectTypes));
    }

    private static Set<TrackedObjectType> setOf(TrackedObjectType... objectTypes) {
        // LinkedHashSet keeps the argument order for iteration while giving set lookups.
        return new LinkedHashSet<>(Arrays.asList(objectTypes));
    }
}
