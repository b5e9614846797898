/*
 * Builds TrackedObject records and BlobStoreEntry payload records for Cloud Integration packages,
 * artifacts, documents, artifact resources, iFlow external configurations and iFlow distribution
 * configs. Every tracked object gets the agent's organization and agent id, a fresh random group
 * id and the current time as creation date. Artifact and document objects copy the package
 * object's id, name, external id and displayed name, so the package object is built first and
 * passed in. Each tracked-object factory fills the deserialized additional data first and calls
 * serializeAdditionalData last. The blob factories wrap payload bytes (model XML, archive,
 * resource bytes or pretty-printed JSON) with a name and extension, compressing most of them.
 */
package com.garravan.irt.changetracking.synchronization;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.garravan.commons.HashBuilder;
import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactResource;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiIntegrationDocument;
import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.CpiObjectModel;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;

/**
 * Stateless holder of static factory methods; setSystemIdToAdditionalData is called unqualified
 * and is not defined here, so it comes from the TrackedObjectsFactory hierarchy.
 */
public class CpiTrackedObjectsFactory extends TrackedObjectsFactory {

    /**
     * Both name and swcName are set to the package's technical name, and artifacts later read that
     * name back as their swcName and link segment.
     */
    public static TrackedObject createTrackedObjectForPackage(Agent agent, IntegrationPackage integrationPackage) {
        TrackedObject trackedObjectPackage = new TrackedObject();
        setSystemIdToAdditionalData(trackedObjectPackage, agent);
        trackedObjectPackage.setOrganizationId(agent.getOrganizationId());
        trackedObjectPackage.setAgentId(agent.getId());
        // A new random UUID is drawn on every call, so building the same package twice yields two
        // different group ids; the external id is what ties back to the remote package.
        trackedObjectPackage.setGroupId(UUID.randomUUID().toString());
        trackedObjectPackage.setRegistryType(RegistryType.CLOUD_INTEGRATION);
        trackedObjectPackage.setName(integrationPackage.getTechnicalName());
        trackedObjectPackage.setSwcName(integrationPackage.getTechnicalName());
        trackedObjectPackage.setObjectType(TrackedObjectType.PACKAGE);
        trackedObjectPackage.setExternalId(integrationPackage.getExternalId());
        // Creation date is the local time of this call, while last change date, version and
        // changeBy come from the remote package.
        trackedObjectPackage.setCreationDate(new Date());
        trackedObjectPackage.setLastChangeDate(integrationPackage.getModificationDate());
        trackedObjectPackage.setVersion(integrationPackage.getVersion());
        trackedObjectPackage.setChangeBy(integrationPackage.getModifiedBy());
        trackedObjectPackage.setDisplayedName(integrationPackage.getDisplayedName());

        // These setters change the deserialized additional data in place; they reach the stored
        // form only through serializeAdditionalData below, so any new setter must come before that
        // call.
        trackedObjectPackage.getDeserializedAdditionalData().setPackageDisplayedName(integrationPackage.getDisplayedName());
        trackedObjectPackage.getDeserializedAdditionalData().setPackageVendor(integrationPackage.getVendor());
        trackedObjectPackage.getDeserializedAdditionalData().setPackageShortDescription(integrationPackage.getShortDescription());
        // Example: agent URL U, prefix X and technical name Pkg give
        // "UX/shell/design/contentpackage/Pkg"; the parts are joined with no separator added
        // between URL and prefix.
        String linkToRemoteObject = String.format(
            "%s%s/shell/design/contentpackage/%s",
            agent.getUrlRemovingDefaultPortIfNecessary(),
            agent.getItspacesPrefix(),
            integrationPackage.getTechnicalName()
        );
        trackedObjectPackage.getDeserializedAdditionalData().setLinkToRemoteObject(linkToRemoteObject);
        // Runs after every additional-data setter, including the system id set at the start, so
        // the serialized form holds all of them.
        trackedObjectPackage.serializeAdditionalData();
        return trackedObjectPackage;
    }

    /**
     * Builds the tracked object for one design-time artifact inside an already built package
     * object, with a link to the artifact in the remote design view.
     */
    public static TrackedObject createTrackedObjectForArtifact(Agent agent,
                                                               TrackedObject packageTrackedObject,
                                                               CpiArtifact cpiArtifact) {
        TrackedObject trackedObjectArtifact = new TrackedObject();
        setSystemIdToAdditionalData(trackedObjectArtifact, agent);
        trackedObjectArtifact.setOrganizationId(agent.getOrganizationId());
        trackedObjectArtifact.setAgentId(agent.getId());
        trackedObjectArtifact.setGroupId(UUID.randomUUID().toString());
        trackedObjectArtifact.setRegistryType(RegistryType.CLOUD_INTEGRATION);
        trackedObjectArtifact.setName(cpiArtifact.getTechnicalName());
        // Enum.valueOf throws IllegalArgumentException if the artifact's type string is not
        // exactly a TrackedObjectType constant name, and NullPointerException if it is null.
        trackedObjectArtifact.setObjectType(TrackedObjectType.valueOf(cpiArtifact.getTrackedObjectType()));
        trackedObjectArtifact.setExternalId(cpiArtifact.getExternalId());
        // The artifact's swcName is the package object's name, which for objects from
        // createTrackedObjectForPackage is the package technical name.
        trackedObjectArtifact.setSwcName(packageTrackedObject.getName());
        trackedObjectArtifact.setCreationDate(new Date());
        trackedObjectArtifact.setLastChangeDate(cpiArtifact.getModificationDate());
        trackedObjectArtifact.setChangeBy(cpiArtifact.getModifiedBy());
        trackedObjectArtifact.setVersion(cpiArtifact.getVersion());
        // Takes whatever id the package object carries at call time.
        trackedObjectArtifact.setPackageId(packageTrackedObject.getId());
        trackedObjectArtifact.setDisplayedName(cpiArtifact.getDisplayedName());

        trackedObjectArtifact.getDeserializedAdditionalData().setPackageExternalId(packageTrackedObject.getExternalId());
        trackedObjectArtifact.getDeserializedAdditionalData().setPackageTechnicalName(packageTrackedObject.getName());
        // Reads the displayed name from the package's deserialized additional data, so that data
        // must already be filled, as createTrackedObjectForPackage does.
        trackedObjectArtifact.getDeserializedAdditionalData().setPackageDisplayedName(packageTrackedObject.getDeserializedAdditionalData().getPackageDisplayedName());
        trackedObjectArtifact.getDeserializedAdditionalData().setArtifactDescription(cpiArtifact.getDescription());

        // Must come after the object type is set above, because the link builder switches on
        // trackedObjectArtifact.getObjectType().
        StringBuilder linkToRemoteObject = buildLinkToRemoteObjectForCpiArtifact(agent, packageTrackedObject, cpiArtifact, trackedObjectArtifact);
        trackedObjectArtifact.getDeserializedAdditionalData().setLinkToRemoteObject(linkToRemoteObject.toString());
        trackedObjectArtifact.serializeAdditionalData();
        return trackedObjectArtifact;
    }

    /**
     * Same parent wiring as for artifacts, but documents get no remote link; instead file name,
     * description, content type and URL of the document go into the additional data.
     */
    public static TrackedObject createTrackedObjectForDocument(Agent agent,
                                                               TrackedObject packageTrackedObject,
                                                               CpiIntegrationDocument cpiIntegrationDocument) {
        TrackedObject trackedObjectDocument = new TrackedObject();
        setSystemIdToAdditionalData(trackedObjectDocument, agent);
        trackedObjectDocument.setOrganizationId(agent.getOrganizationId());
        trackedObjectDocument.setAgentId(agent.getId());
        trackedObjectDocument.setGroupId(UUID.randomUUID().toString());
        trackedObjectDocument.setRegistryType(RegistryType.CLOUD_INTEGRATION);
        trackedObjectDocument.setName(cpiIntegrationDocument.getTechnicalName());
        // Same valueOf rule as for artifacts: an unknown type string throws
        // IllegalArgumentException.
        trackedObjectDocument.setObjectType(TrackedObjectType.valueOf(cpiIntegrationDocument.getTrackedObjectType()));
        trackedObjectDocument.setExternalId(cpiIntegrationDocument.getExternalId());
        trackedObjectDocument.setSwcName(packageTrackedObject.getName());
        trackedObjectDocument.setCreationDate(new Date());
        trackedObjectDocument.setLastChangeDate(cpiIntegrationDocument.getModificationDate());
        trackedObjectDocument.setChangeBy(cpiIntegrationDocument.getModifiedBy());
        trackedObjectDocument.setVersion(cpiIntegrationDocument.getVersion());
        trackedObjectDocument.setPackageId(packageTrackedObject.getId());
        trackedObjectDocument.setDisplayedName(cpiIntegrationDocument.getDisplayedName());

        trackedObjectDocument.getDeserializedAdditionalData().setPackageExternalId(packageTrackedObject.getExternalId());
        trackedObjectDocument.getDeserializedAdditionalData().setPackageTechnicalName(packageTrackedObject.getName());
        trackedObjectDocument.getDeserializedAdditionalData().setPackageDisplayedName(packageTrackedObject.getDeserializedAdditionalData().getPackageDisplayedName());
        trackedObjectDocument.getDeserializedAdditionalData().setFileName(cpiIntegrationDocument.getFileName());
        trackedObjectDocument.getDeserializedAdditionalData().setDocumentDescription(cpiIntegrationDocument.getDescription());
        trackedObjectDocument.getDeserializedAdditionalData().setContentType(cpiIntegrationDocument.getContentType());
        trackedObjectDocument.getDeserializedAdditionalData().setUrl(cpiIntegrationDocument.getUrl());
        trackedObjectDocument.serializeAdditionalData();
        return trackedObjectDocument;
    }

    /**
     * Builds a tracked object for a resource inside a parent artifact; the caller supplies the
     * package name and the object type instead of reading them from the resource.
     */
    public static TrackedObject createResourceTrackedObject(Agent agent,
                                                            String packageTechnicalName,
                                                            TrackedObject parentTrackedObject,
                                                            ArtifactResource artifactResource,
                                                            TrackedObjectType trackedObjectType) {
        // Resource name is "location/name.extension", or "name.extension" when the location is
        // null or empty; e.g. location "script", name "a", extension "groovy" give
        // "script/a.groovy".
        StringBuilder resourceNameBuilder = new StringBuilder();
        if (StringUtils.isNotEmpty(artifactResource.getResourceLocation())) {
            resourceNameBuilder.append(artifactResource.getResourceLocation()).append("/");
        }
        resourceNameBuilder.append(artifactResource.getResourceName()).append(".");
        resourceNameBuilder.append(artifactResource.getResourceExtension());
        String resourceName = resourceNameBuilder.toString();

        TrackedObject trackedObject = new TrackedObject();
        setSystemIdToAdditionalData(trackedObject, agent);
        trackedObject.setOrganizationId(agent.getOrganizationId());
        trackedObject.setAgentId(agent.getId());
        trackedObject.setGroupId(UUID.randomUUID().toString());
        trackedObject.setRegistryType(RegistryType.CLOUD_INTEGRATION);
        // The parent's name is combined with the full resource name, so two resources with equal
        // names in different locations get different names.
        trackedObject.setName(TrackedObject.buildNameForCpiOrApiMgmtResource(parentTrackedObject.getName(), resourceName));
        trackedObject.setObjectType(trackedObjectType);
        // Unlike the random group id, this external id is derived only from the parent name and
        // resource name, so the same resource under the same parent yields the same id on every
        // run.
        trackedObject.setExternalId(
            HashBuilder.init()
                .append(parentTrackedObject.getName())
                .append(resourceName)
                .build()
        );
        trackedObject.setSwcName(packageTechnicalName);
        trackedObject.setCreationDate(new Date());
        // The resource has no change data of its own here, so last change date, changeBy and
        // version are copied from the parent artifact.
        trackedObject.setLastChangeDate(parentTrackedObject.getLastChangeDate());
        trackedObject.setChangeBy(parentTrackedObject.getChangeBy());
        trackedObject.setVersion(parentTrackedObject.getVersion());
        // Only the system id is in the additional data, so no link or package fields are stored
        // for resources.
        trackedObject.serializeAdditionalData();
        return trackedObject;
    }

    /**
     * Builds a configuration object for an iFlow and attaches a JSON payload of its external
     * configurations; throws IOException if JSON writing or compression fails.
     */
    public static TrackedObject createExternalConfigurationTrackedObject(Agent agent,
                                                                         TrackedObject iFlowTrackedObject,
                                                                         List<CpiExternalConfiguration> cpiExternalConfigurationList,
                                                                         ObjectMapper jsonMapper) throws IOException {
        TrackedObject trackedObject = new TrackedObject();
        setSystemIdToAdditionalData(trackedObject, agent);
        trackedObject.setOrganizationId(agent.getOrganizationId());
        trackedObject.setAgentId(agent.getId());
        trackedObject.setGroupId(UUID.randomUUID().toString());
        trackedObject.setRegistryType(RegistryType.CLOUD_INTEGRATION);
        trackedObject.setName(TrackedObject.buildNameForIFlowConfiguration(iFlowTrackedObject.getName()));
        trackedObject.setObjectType(TrackedObjectType.CPI_IFLOW_CONFIGURATION);
        // External id is derived from the iFlow name plus the type's string, so it stays stable
        // per iFlow and cannot equal the hash of the iFlow name alone.
        trackedObject.setExternalId(
            HashBuilder.init()
                .append(iFlowTrackedObject.getName())
                .append(TrackedObjectType.CPI_IFLOW_CONFIGURATION.toString())
                .build()
        );
        trackedObject.setSwcName(iFlowTrackedObject.getSwcName());
        trackedObject.setCreationDate(new Date());
        // No remote change date exists for the configuration, so last change date reuses the same
        // Date instance as the creation date.
        trackedObject.setLastChangeDate(trackedObject.getCreationDate());
        trackedObject.setChangeBy(iFlowTrackedObject.getChangeBy());
        trackedObject.serializeAdditionalData();

        // The blob's name is built with the same buildNameForIFlowConfiguration call as this
        // object's name, so both carry the same name.
        BlobStoreEntry payloadEntry = createBlobStoreEntryForExternalConfiguration(
            cpiExternalConfigurationList,
            iFlowTrackedObject,
            jsonMapper,
            agent.getOrganizationId()
        );

        // Copies whatever id the new entry carries at this point, and keeps the entry itself on
        // the object alongside that id.
        trackedObject.setPayloadId(payloadEntry.getId());
        trackedObject.setPayloadEntry(payloadEntry);
        return trackedObject;
    }

    /**
     * Convenience overload: derives the config name from the source iFlow name and uses the
     * iFlow's swcName as package name.
     */
    public static TrackedObject createCpiIFlowDistributionConfigTrackedObject(Agent agent, TrackedObject sourceIFlowTrackedObject, String changeBy) {
        return createCpiIFlowDistributionConfigTrackedObject(
            agent,
            TrackedObject.buildNameForDistributionConfiguration(sourceIFlowTrackedObject.getName()),
            sourceIFlowTrackedObject.getSwcName(),
            changeBy
        );
    }

    /**
     * Unlike the other factories this object belongs to the IRT_REGISTRY registry and has a null
     * external id, since it has no counterpart in the remote system.
     */
    public static TrackedObject createCpiIFlowDistributionConfigTrackedObject(Agent agent,
                                                                              String name,
                                                                              String packageName,
                                                                              String changeBy) {
        TrackedObject trackedObject = new TrackedObject();
        setSystemIdToAdditionalData(trackedObject, agent);
        trackedObject.setOrganizationId(agent.getOrganizationId());
        trackedObject.setAgentId(agent.getId());
        trackedObject.setGroupId(UUID.randomUUID().toString());
        trackedObject.setRegistryType(RegistryType.IRT_REGISTRY);
        trackedObject.setName(name);
        trackedObject.setObjectType(TrackedObjectType.CPI_IFLOW_DISTRIBUTION_CONFIG);
        trackedObject.setExternalId(null);
        trackedObject.setSwcName(packageName);
        trackedObject.setCreationDate(new Date());
        // A second new Date is taken, so last change date may differ from creation date by a few
        // milliseconds.
        trackedObject.setLastChangeDate(new Date());
        trackedObject.setChangeBy(changeBy);
        trackedObject.serializeAdditionalData();
        return trackedObject;
    }

    /**
     * getModelXml returns a pair whose left side is the full file path and right side the XML
     * bytes; only the right side is stored, the left side only feeds the entry name.
     */
    public static BlobStoreEntry createBlobStoreEntryForCpiObject(CpiObjectModel cpiObjectModel,
                                                                  String organizationId,
                                                                  boolean compress) throws IOException {
        MutablePair<String, byte[]> pair = cpiObjectModel.getModelXml();
        byte[] payload = pair.getRight();
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(organizationId);
        payloadEntry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        payloadEntry.setPayload(payload);
        // Compression is optional here, while the resource and external configuration entries
        // always compress and the archive entry never does.
        if (compress) {
            payloadEntry.compress();
        }
        payloadEntry.setCreationDate(new Date());
        // The name is the file name without directory and extension; it is null when the path has
        // no slash or does not end in the payload extension.
        payloadEntry.getDeserializedAdditionalData().setName(retrieveFilename(pair.getLeft(), cpiObjectModel.getPayloadExtension()));
        payloadEntry.getDeserializedAdditionalData().setExtension(cpiObjectModel.getPayloadExtension());
        payloadEntry.serializeAdditionalData();
        return payloadEntry;
    }

    /**
     * Stores the bundled model uncompressed, named after the technical name with extension "zip".
     */
    public static BlobStoreEntry createBlobStoreEntryForCpiArtifactArchive(CpiObjectModel cpiObjectModel,
                                                                           String organizationId) {
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(organizationId);
        payloadEntry.setEntryType(BlobStoreEntryType.CPI_IFLOW_ARCHIVE);
        payloadEntry.setPayload(cpiObjectModel.getBundledModel());
        payloadEntry.setCreationDate(new Date());
        payloadEntry.getDeserializedAdditionalData().setName(cpiObjectModel.getTechnicalName());
        payloadEntry.getDeserializedAdditionalData().setExtension("zip");
        payloadEntry.serializeAdditionalData();
        return payloadEntry;
    }

    /**
     * The stored name is the bare resource name, without the location or extension used in the
     * tracked object's name.
     */
    public static BlobStoreEntry createBlobStoreEntryForResource(ArtifactResource artifactResource,
                                                                 byte[] payload,
                                                                 String organizationId) throws IOException {
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(organizationId);
        payloadEntry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        payloadEntry.setPayload(payload);
        payloadEntry.compress();
        payloadEntry.setCreationDate(new Date());
        // Because the location is dropped, two resources with the same name in different locations
        // get equal entry names.
        payloadEntry.getDeserializedAdditionalData().setName(artifactResource.getResourceName());
        payloadEntry.getDeserializedAdditionalData().setExtension(artifactResource.getResourceExtension());
        payloadEntry.serializeAdditionalData();
        return payloadEntry;
    }

    /**
     * Serializes the whole configuration list as one pretty-printed JSON document; Jackson writes
     * the bytes as UTF-8.
     */
    public static BlobStoreEntry createBlobStoreEntryForExternalConfiguration(List<CpiExternalConfiguration> cpiExternalConfigurationList,
                                                                              TrackedObject iFlowTrackedObject,
                                                                              ObjectMapper jsonMapper,
                                                                              String organizationId) throws IOException {
        ObjectWriter objectWriter = jsonMapper.writerWithDefaultPrettyPrinter();
        byte[] payload = objectWriter.writeValueAsBytes(cpiExternalConfigurationList);
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(organizationId);
        payloadEntry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        payloadEntry.setPayload(payload);
        payloadEntry.compress();
        payloadEntry.setCreationDate(new Date());
        payloadEntry.getDeserializedAdditionalData().setName(
            TrackedObject.buildNameForIFlowConfiguration(iFlowTrackedObject.getName())
        );
        payloadEntry.getDeserializedAdditionalData().setExtension("json");
        payloadEntry.serializeAdditionalData();
        return payloadEntry;
    }

    /**
     * Builds the remote design link for an artifact: agent URL, itspaces prefix, package segment,
     * a type-specific folder and the artifact's technical name.
     */
    private static StringBuilder buildLinkToRemoteObjectForCpiArtifact(Agent agent,
                                                                       TrackedObject packageTrackedObject,
                                                                       CpiArtifact cpiArtifact,
                                                                       TrackedObject trackedObjectArtifact) {
        StringBuilder linkToRemoteObject = new StringBuilder();
        linkToRemoteObject.append(agent.getUrlRemovingDefaultPortIfNecessary());
        linkToRemoteObject.append(agent.getItspacesPrefix());
        linkToRemoteObject.append("/shell/design/contentpackage/");
        linkToRemoteObject.append(packageTrackedObject.getName());
        // Example: type CPI_IFLOW, package Pkg and artifact Flow give
        // "UX/shell/design/contentpackage/Pkg/integrationflows/Flow" with URL U and prefix X;
        // types without a case append no folder, so the technical name follows the package name
        // directly.
        switch (trackedObjectArtifact.getObjectType()) {
            case VALUE_MAPPING:
                linkToRemoteObject.append("/valuemappings/");
                break;
            case CPI_IFLOW:
                linkToRemoteObject.append("/integrationflows/");
                break;
            case SCRIPT_COLLECTION:
                linkToRemoteObject.append("/scriptcollections/");
                break;
            case CPI_MESSAGE_MAPPING:
                linkToRemoteObject.append("/messagemappings/");
                break;
            case CPI_FUNCTION_LIBRARIES:
                linkToRemoteObject.append("/functionlibraries/");
                break;
        }
        linkToRemoteObject.append(cpiArtifact.getTechnicalName());
        return linkToRemoteObject;
    }

    // Returns the last path segment of the file name without the given extension, or null if it doesn't match.
    private static String retrieveFilename(String fullFilename, String extension) {
        // Greedy ".*" makes the match start after the last slash, and the extension is inserted as
        // regex text; e.g. "dir/sub/Name.xml" with "xml" gives "Name".
        Pattern pattern = Pattern.compile(String.format(".*\\/(.+)\\.%s", extension));
        Matcher matcher = pattern.matcher(fullFilename);
        // find() rather than matches(): text after the extension does not stop a match, so
        // "a/b.xml.bak" with "xml" still yields "b".
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }
}
