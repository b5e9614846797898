/*
 * Manages an organization's XSLT migration templates. It lists them, creates or updates them while
 * keeping names unique, and deletes them. It can also generate a starter XSLT from one message
 * flow of a stored iflow and run a template against channel XML. Generation loads the iflow's BPMN
 * from the blob store and reads its external configuration values. It then picks the sender or
 * receiver base XSLT by the flow's direction and appends property and external-property elements
 * to it. Running builds XSLT parameters from the iflow tracked object, or from fixed test values,
 * and applies the template through XsltTransformer.
 */
package com.garravan.irt.devops.pitocpimigration;

import com.garravan.commons.Utils;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.IFlowConfigurationRetrieverFacade;
import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.MigrationTemplate;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.ctt.IFlowBpmnModelInstance;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MigrationTemplateDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.pitocpimigration.conversion.IFlowParameters;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltTransformer;
import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;
import com.garravan.irt.devops.pitocpimigration.dto.request.SaveMigrationTemplateRequest;
import com.garravan.irt.devops.pitocpimigration.utils.XmlJdom2Utils;
import com.garravan.irt.hcp.integration.util.CpiIFlowUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.TransformerException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.camunda.bpm.model.bpmn.instance.MessageFlow;
import org.camunda.bpm.model.xml.instance.ModelElementInstance;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Service
public class MigrationTemplateService {

    private static final Logger log = LoggerFactory.getLogger(MigrationTemplateService.class);

    /**
     * The reluctant group stops at the first "}}" after a "{{", so "{{a}}/{{b}}" yields the name
     * "a" for its first match.
     */
    private static final Pattern EXTERNAL_PROPERTY_REGEXP = Pattern.compile("\\{\\{(.+?)}}");

    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final MigrationTemplateDao migrationTemplateDao;
    private final TrackedObjectsServiceFacade trackedObjectsServiceFacade;
    private final IFlowConfigurationRetrieverFacade iFlowConfigurationRetrieverFacade;
    /**
     * Base XSLT loaded when the message flow's direction is exactly "Sender"; the receiver
     * resource is used for every other direction, including a missing one.
     */
    private final Resource senderMigrationTemplateResource;
    private final Resource receiverMigrationTemplateResource;

    public MigrationTemplateService(
        TrackedObjectDao trackedObjectDao,
        BlobStoreEntryDao blobStoreEntryDao,
        MigrationTemplateDao migrationTemplateDao,
        TrackedObjectsServiceFacade trackedObjectsServiceFacade,
        IFlowConfigurationRetrieverFacade iFlowConfigurationRetrieverFacade,
        @Value("classpath:pitocpimigration/sender-migration-template.xslt")
        Resource senderMigrationTemplateResource,
        @Value("classpath:pitocpimigration/receiver-migration-template.xslt")
        Resource receiverMigrationTemplateResource
    ) {
        this.trackedObjectDao = trackedObjectDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.migrationTemplateDao = migrationTemplateDao;
        this.trackedObjectsServiceFacade = trackedObjectsServiceFacade;
        this.iFlowConfigurationRetrieverFacade = iFlowConfigurationRetrieverFacade;
        this.senderMigrationTemplateResource = senderMigrationTemplateResource;
        this.receiverMigrationTemplateResource = receiverMigrationTemplateResource;
    }

    /**
     * Returns the DAO result as is, with no filtering or sorting here.
     */
    public List<MigrationTemplate> getMigrationTemplates(String organizationId) {
        log.debug("#getMigrationTemplates(String organizationId): {}", organizationId);
        return migrationTemplateDao.selectMigrationTemplates(organizationId);
    }

    /**
     * Works as an upsert keyed by request id: a non-null id updates an existing template and a
     * null id inserts a new one; in both cases the name must be unique within the organization.
     */
    public void saveMigrationTemplate(SaveMigrationTemplateRequest request, String organizationId) {
        log.debug("#saveMigrationTemplate(SaveMigrationTemplateRequest request, String organizationId): {}, {}", request, organizationId);

        request.validate();

        // Loaded before branching so both paths can check the name; the match uses case-sensitive
        // String.equals, so "Tpl" and "tpl" can coexist.
        Optional<MigrationTemplate> migrationTemplateWithSameName = migrationTemplateDao.selectMigrationTemplates(organizationId).stream()
            .filter(migrationTemplate1 -> migrationTemplate1.getName().equals(request.getName()))
            .findAny();

        // The template must belong to this organization; a template with the same name is allowed
        // only when it is the one being edited, so saving a template under its own name passes.
        if (request.getId() != null) {
            MigrationTemplate migrationTemplate = migrationTemplateDao.selectByIdAndOrganizationId(request.getId(), organizationId);
            if (migrationTemplate == null) {
                throw new ApplicationException(String.format("Can't find channel mapping template by id '%s'", request.getId()));
            }

            if (migrationTemplateWithSameName.isPresent() && !migrationTemplateWithSameName.get().getId().equals(request.getId())) {
                throw new ApplicationException(String.format("Channel mapping template with name '%s' already exists", request.getName()));
            }

            // Only these four fields change on update; onlyForRetry, defaultTemplate and
            // organizationId keep their stored values.
            migrationTemplate.setName(request.getName());
            migrationTemplate.setDirection(request.getDirection());
            migrationTemplate.setAdapterType(request.getAdapterType());
            migrationTemplate.setXsltPayload(request.getXsltPayload().getBytes(StandardCharsets.UTF_8));

            migrationTemplateDao.update(migrationTemplate);
        } else {
            // On insert, any existing template with this name rejects the request, whatever its
            // id.
            if (migrationTemplateWithSameName.isPresent()) {
                throw new ApplicationException(String.format("Channel mapping template with name '%s' already exists", request.getName()));
            }
            MigrationTemplate migrationTemplate = new MigrationTemplate();
            migrationTemplate.setName(request.getName());
            migrationTemplate.setDirection(request.getDirection());
            migrationTemplate.setAdapterType(request.getAdapterType());
            // Templates created here always start as user templates: not retry-only and not
            // default.
            migrationTemplate.setOnlyForRetry(false);
            migrationTemplate.setDefaultTemplate(false);
            migrationTemplate.setOrganizationId(organizationId);
            migrationTemplate.setXsltPayload(request.getXsltPayload().getBytes(StandardCharsets.UTF_8));

            migrationTemplateDao.insert(migrationTemplate);
        }
    }

    /**
     * Scoped by organization as well as id, so an id from another organization does not match;
     * nothing here checks that a row existed first.
     */
    public void deleteMigrationTemplate(String migrationTemplateId, String organizationId) {
        log.debug("#deleteMigrationTemplates(String migrationTemplateId, String organizationId): {}, {}", migrationTemplateId, organizationId);

        migrationTemplateDao.deleteByIdAndOrganizationId(migrationTemplateId, organizationId);
    }

    /**
     * Builds the XSLT text from one BPMN element, given by stepId, of the iflow's stored model; IO
     * and parse errors are wrapped in ApplicationException.
     */
    public String generateXsltTemplate(String iflowTrackedObjectId, String stepId, String organizationId) {
        log.debug("#generateXsltTemplate(String iflowTrackedObjectId, String stepId, String organizationId): {}, {}, {}", iflowTrackedObjectId, stepId, organizationId);

        try {
            TrackedObject cpiIflow = trackedObjectDao.getByIdAndOrganizationId(iflowTrackedObjectId, organizationId);
            if (cpiIflow == null) {
                throw new ApplicationException(String.format("Can't find iflow tracked object by id '%s'", iflowTrackedObjectId));
            }
            // The tracked object's payload id points at the blob entry that holds the iflow's BPMN
            // XML, which is read in decompressed form.
            BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(cpiIflow.getPayloadId(), organizationId);
            byte[] bpmnXml = blobStoreEntry.getDecompressedPayload();

            TrackedObject iFlowConfigurationTrackedObject = trackedObjectsServiceFacade.getIFlowConfigurationTrackedObject(cpiIflow, false);
            List<CpiExternalConfiguration> cpiExternalConfigurations = iFlowConfigurationRetrieverFacade
                .getCpiExternalConfigurationsByTrackedObject(iFlowConfigurationTrackedObject, false);
            // Maps external parameter key to configured value; it is used later to resolve
            // {{name}} placeholders found in flow property values.
            Map<String, String> iflowPropertiesMap = Utils.buildMapFromList(
                cpiExternalConfigurations,
                CpiExternalConfiguration::getParameterKey,
                CpiExternalConfiguration::getParameterValue
            );

            IFlowBpmnModelInstance iflowBpmnModelInstance = IFlowBpmnModelInstance.create(bpmnXml);
            // stepId is a BPMN element id; it must exist and must be a MessageFlow, checked next,
            // because only message flows carry the adapter properties read below.
            ModelElementInstance modelElementInstance = iflowBpmnModelInstance.getModelInstance().getModelElementById(stepId);
            if (modelElementInstance == null) {
                throw new ApplicationException(String.format("Can't find step id '%s' in the model", stepId));
            }

            if (!(modelElementInstance instanceof MessageFlow)) {
                throw new ApplicationException(String.format("Only MessageFlow can be used for template generation but this is %s", modelElementInstance.getElementType()));
            }
            MessageFlow messageFlow = (MessageFlow) modelElementInstance;

            // Property names and values of the flow; each one becomes an ifl:property entry, in
            // the map's iteration order.
            Map<String, String> properties = CpiIFlowUtils.getProperties(messageFlow, iflowBpmnModelInstance.getModelInstance());

            String direction = properties.get("direction");
            Document xsltTemplate;
            // Only the exact string "Sender" selects the sender template; for example "sender" or
            // a null direction both take the receiver branch.
            if ("Sender".equals(direction)) {
                try (InputStream inputStream = senderMigrationTemplateResource.getInputStream()) {
                    xsltTemplate = XmlJdom2Utils.getDocument(
                        IOUtils.toByteArray(inputStream)
                    );
                }
            } else {
                try (InputStream inputStream = receiverMigrationTemplateResource.getInputStream()) {
                    xsltTemplate = XmlJdom2Utils.getDocument(
                        IOUtils.toByteArray(inputStream)
                    );
                }
            }

            // Property elements are created in the base template's "ifl" namespace, so that prefix
            // is expected on the root element.
            Namespace iflNamespace = xsltTemplate.getRootElement().getNamespace("ifl");

            // Both containers are located by XPath in the base template, and the helper throws
            // when one is missing.
            Element extensionElementsElement = XmlJdom2Utils.getSingleElementByXPathOrThrowExceptionIfNotFound(
                xsltTemplate, "//ExtensionElements"
            );

            Element externalPropertiesElement = XmlJdom2Utils.getSingleElementByXPathOrThrowExceptionIfNotFound(
                xsltTemplate, "//ExternalProperties"
            );

            for (Map.Entry<String, String> entry : properties.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();

                // URL values are not copied. A marker goes in their place and is swapped for an
                // xsl:value-of after serialization, because setText would escape the "<" of the
                // instruction to "&lt;".
                if ("urlPath".equals(key) || "address".equals(key)) {
                    value = "#URL_PATH#";
                }

                addExtensionElement(extensionElementsElement, iflNamespace, key, value);
                // For urlPath and address this receives the marker, so those keys never add an
                // external property.
                addExternalPropertyElementIfNecessary(externalPropertiesElement, value, iflowPropertiesMap);
            }

            String generateTemplate = XmlJdom2Utils.xmlDocumentToString(xsltTemplate);
            // Replaces every marker, so the value "#URL_PATH#" becomes "/<xsl:value-of
            // select="$iflowTechnicalName"/>", and the generated template emits "/" plus the iflow
            // technical name when it runs.
            generateTemplate = generateTemplate.replace("#URL_PATH#", "/<xsl:value-of select=\"$iflowTechnicalName\"/>");
            return generateTemplate;
        } catch (IOException | JDOMException e) {
            throw new ApplicationException("Can't generate XSLT template: ", e);
        }
    }

    /**
     * Test-runs a template against PI channel XML with parameters taken from a real iflow when an
     * id is given, or from fixed test values otherwise.
     */
    public String runXsltTemplate(String piChannelXml, String xsltTemplate, String iflowTrackedObjectId, ProfileType profileType, String organizationId) {

        IFlowParameters iflowParameters = new IFlowParameters();

        // With an id, names and package names come from the tracked object, which must exist in
        // this organization.
        if (iflowTrackedObjectId != null) {
            TrackedObject iflowTrackedObject = trackedObjectDao.getByIdAndOrganizationId(iflowTrackedObjectId, organizationId);

            if (iflowTrackedObject == null) {
                throw new ApplicationException(String.format("Can't find iflow tracked object by id '%s'", iflowTrackedObjectId));
            }

            iflowParameters.setTechnicalName(iflowTrackedObject.getName());
            iflowParameters.setDisplayedName(iflowTrackedObject.getDisplayedName());
            iflowParameters.setPackageTechnicalName(iflowTrackedObject.getDeserializedAdditionalData().getPackageTechnicalName());
            iflowParameters.setPackageDisplayedName(iflowTrackedObject.getDeserializedAdditionalData().getPackageDisplayedName());

            List<SenderMetadata> senderMetadataList = iflowTrackedObject.getDeserializedAdditionalData().getSenderMetadataList();

            // Only the first sender metadata URL is used; with no sender metadata, the same test
            // URL as the no-id branch is used.
            if (CollectionUtils.isNotEmpty(senderMetadataList)) {
                iflowParameters.setUrl(senderMetadataList.get(0).getUrl());
            } else {
                iflowParameters.setUrl("/TEST-IFLOW-URL");
            }
            iflowParameters.setProfileType(profileType);
        } else {
            iflowParameters.setTechnicalName("TEST_IFLOW_TECHNICAL_NAME");
            iflowParameters.setDisplayedName("TEST IFLOW DISPLAYED NAME");
            iflowParameters.setUrl("/TEST-IFLOW-URL");
            iflowParameters.setPackageTechnicalName("TEST_PACKAGE_TECHNICAL_NAME");
            iflowParameters.setPackageDisplayedName("TEST PACKAGE DISPLAYED NAME");
            iflowParameters.setProfileType(profileType);
        }
        // The fixed sender, receiver and scenario parameters below are added after toMap on both
        // paths, so they replace any values toMap put under the same keys.
        Map<String, Object> parameters = iflowParameters.toMap();

        parameters.put("senderParty", "TEST_SENDER_PARTY");
        parameters.put("senderComponent", "TEST_SENDER_COMPONENT");
        parameters.put("receiverInterfaceName", "TEST_RECEIVER_INTERFACE_NAME");
        parameters.put("receiverInterfaceNamespace", "TEST_RECEIVER_INTERFACE_NAMESPACE");

        parameters.put("scenarioProcessingType", "BestEffort");

        try {
            XsltTransformer xsltTransformer = new XsltTransformer();

            // Template and input are both passed as UTF-8 bytes, and the output is decoded as
            // UTF-8 as well.
            byte[] transformedXml = xsltTransformer.applyXsltToXml(
                xsltTemplate.getBytes(StandardCharsets.UTF_8),
                piChannelXml.getBytes(StandardCharsets.UTF_8),
                parameters
            );
            return new String(transformedXml, StandardCharsets.UTF_8);
        } catch (IOException | TransformerException e) {
            // The message embeds both full inputs, so it can be as long as the XML and the
            // template together.
            throw new ApplicationException(String.format(
                "Can't run XSLT template. piChannelXml: %s, xsltTemplate: %s",
                piChannelXml, xsltTemplate
            ), e);
        }
    }

    /**
     * Appends <ifl:property><key>key</key><value>value</value></ifl:property> at the end of the
     * container; key and value are created in no namespace, and text is set as plain text, so
     * markup in a value is escaped.
     */
    private void addExtensionElement(Element extensionElementsElement, Namespace iflNamespace, String key, String value) {
        Element propertyElement = new Element("property", iflNamespace);

        Element keyElement = new Element("key");
        keyElement.setText(key);
        propertyElement.addContent(keyElement);

        Element valueElement = new Element("value");
        valueElement.setText(value);
        propertyElement.addContent(valueElement);

        extensionElementsElement.addContent(propertyElement);
    }

    // Adds an ExternalProperties item when the value is a {{placeholder}} with a known external configuration value
    private void addExternalPropertyElementIfNecessary(Element externalPropertiesElement, String value, Map<String, String> iflowPropertiesMap) {
        // Only the first placeholder in the value is looked at; for "{{host}}:{{port}}" only
        // "host" is resolved, and a value without braces returns here.
        Matcher matcher = EXTERNAL_PROPERTY_REGEXP.matcher(value);
        if (!matcher.find()) {
            return;
        }
        String group = matcher.group(1);
        String externalValue = iflowPropertiesMap.get(group);
        // Placeholders with no configured value are skipped; repeats are not checked, so one
        // placeholder used by two properties adds two items.
        if (externalValue == null) {
            return;
        }
        Element itemElement = new Element("item");
        Element nameElement = new Element("name");
        nameElement.setText(group);
        itemElement.addContent(nameElement);
        Element valueElement = new Element("value");
        valueElement.setText(externalValue);
        itemElement.addContent(valueElement);
        externalPropertiesElement.addContent(itemElement);
    }

}
