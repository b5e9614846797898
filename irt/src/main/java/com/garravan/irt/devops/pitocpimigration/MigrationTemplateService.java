/*
 * Stores, lists and deletes per-organization XSLT migration templates through
 * MigrationTemplateDao, and builds and test-runs such templates. saveMigrationTemplate checks that
 * names are unique within the organization, then either updates or inserts. generateXsltTemplate
 * loads an iflow's BPMN payload and finds one MessageFlow step by id. It copies that step's
 * properties into a sender or receiver XSLT skeleton from the classpath, adding ExternalProperties
 * items for {{name}} references that resolve against the iflow's external configuration.
 * runXsltTemplate applies a given XSLT to PI channel XML with parameters taken from a tracked
 * iflow or from fixed test values; the service keeps no mutable state between calls.
 */
package com.garravan.irt.devops.pitocpimigration;

import com.garravan.commons.Utils;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.common.facade.TrackedObjectsUtilsServiceFacade;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.MigrationTemplate;
import com.garravan.irt.common.model.TrackedObject;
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
     * Reluctant group: it stops at the first "}}" after a "{{", so in "{{a}} and {{b}}" the first
     * match captures the name "a".
     */
    private static final Pattern EXTERNAL_PROPERTY_REGEXP = Pattern.compile("\\{\\{(.+?)}}");

    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final MigrationTemplateDao migrationTemplateDao;
    private final TrackedObjectsServiceFacade trackedObjectsServiceFacade;
    private final TrackedObjectsUtilsServiceFacade trackedObjectsUtilsServiceFacade;
    /**
     * Both skeletons are read afresh on each generateXsltTemplate call. The sender one is used
     * only when the step's direction property is exactly "Sender"; any other value, or none,
     * selects the receiver one.
     */
    private final Resource senderMigrationTemplateResource;
    private final Resource receiverMigrationTemplateResource;

    public MigrationTemplateService(TrackedObjectDao trackedObjectDao,
        BlobStoreEntryDao blobStoreEntryDao,
        MigrationTemplateDao migrationTemplateDao,
        TrackedObjectsServiceFacade trackedObjectsServiceFacade,
        TrackedObjectsUtilsServiceFacade trackedObjectsUtilsServiceFacade,
        @Value("classpath:pitocpimigration/sender-migration-template.xslt") Resource senderMigrationTemplateResource,
        @Value("classpath:pitocpimigration/receiver-migration-template.xslt") Resource receiverMigrationTemplateResource
    ) {
        this.trackedObjectDao = trackedObjectDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.migrationTemplateDao = migrationTemplateDao;
        this.trackedObjectsServiceFacade = trackedObjectsServiceFacade;
        this.trackedObjectsUtilsServiceFacade = trackedObjectsUtilsServiceFacade;
        this.senderMigrationTemplateResource = senderMigrationTemplateResource;
        this.receiverMigrationTemplateResource = receiverMigrationTemplateResource;
    }

    public List<MigrationTemplate> getMigrationTemplates(String organizationId) {
        log.debug("#getMigrationTemplates(String organizationId): {}", organizationId);
        // Returns the DAO's list for the organization unchanged, with no filtering or sorting
        // here.
        return this.migrationTemplateDao.selectMigrationTemplates(organizationId);
    }

    /**
     * Acts as an upsert: a non-null request id updates that organization's existing template, and
     * a null id inserts a new one. Names must be unique per organization. An update may keep its
     * own name but may not take another template's name, while an insert fails on any existing
     * match. The XSLT text is stored as UTF-8 bytes.
     */
    public void saveMigrationTemplate(SaveMigrationTemplateRequest request, String organizationId) {
        log.debug("#saveMigrationTemplate(SaveMigrationTemplateRequest request, String organizationId): {}, {}", request, organizationId);

        request.validate();

        // Loads every template of the organization and compares names with equals, so the check is
        // exact and case-sensitive.
        Optional<MigrationTemplate> migrationTemplateWithSameName = this.migrationTemplateDao.selectMigrationTemplates(organizationId).stream()
            .filter(existingTemplate -> existingTemplate.getName().equals(request.getName())).findAny();

        if (request.getId() != null) {
            // The lookup is scoped by organization, so an id belonging to another organization is
            // reported as not found.
            MigrationTemplate migrationTemplate = this.migrationTemplateDao.selectByIdAndOrganizationId(request.getId(), organizationId);
            if (migrationTemplate == null) {
                throw new ApplicationException(String.format("Can't find channel mapping template by id '%s'", request.getId()));
            }

            // A name match on the template itself is allowed, so renaming "A" to "A" passes.
            // Renaming it to "B" fails if a different template is already called "B".
            if (migrationTemplateWithSameName.isPresent() && !migrationTemplateWithSameName.get().getId().equals(request.getId())) {
                throw new ApplicationException(String.format("Channel mapping template with name '%s' already exists", request.getName()));
            }

            migrationTemplate.setName(request.getName());
            migrationTemplate.setDirection(request.getDirection());
            migrationTemplate.setAdapterType(request.getAdapterType());
            migrationTemplate.setXsltPayload(request.getXsltPayload().getBytes(StandardCharsets.UTF_8));

            this.migrationTemplateDao.update(migrationTemplate);
        } else {
            if (migrationTemplateWithSameName.isPresent()) {
                throw new ApplicationException(String.format("Channel mapping template with name '%s' already exists", request.getName()));
            }

            MigrationTemplate migrationTemplate = new MigrationTemplate();
            migrationTemplate.setName(request.getName());
            migrationTemplate.setDirection(request.getDirection());
            migrationTemplate.setAdapterType(request.getAdapterType());
            // New templates created here are never default or retry-only; both flags are fixed to
            // false rather than taken from the request.
            migrationTemplate.setOnlyForRetry(false);
            migrationTemplate.setDefaultTemplate(false);
            migrationTemplate.setOrganizationId(organizationId);
            migrationTemplate.setXsltPayload(request.getXsltPayload().getBytes(StandardCharsets.UTF_8));
            this.migrationTemplateDao.insert(migrationTemplate);
        }
    }

    public void deleteMigrationTemplate(String migrationTemplateId, String organizationId) {
        log.debug("#deleteMigrationTemplates(String migrationTemplateId, String organizationId): {}, {}", migrationTemplateId, organizationId);
        // The delete is scoped by organization; what happens for an unknown id depends on the DAO.
        this.migrationTemplateDao.deleteByIdAndOrganizationId(migrationTemplateId, organizationId);
    }

    /**
     * Builds a template from one step of a stored iflow. The BPMN comes from the blob store entry
     * referenced by the tracked object's payload id, and the iflow's external configuration
     * supplies values for {{name}} references. IOException and JDOMException are rethrown as
     * ApplicationException.
     */
    public String generateXsltTemplate(String iflowTrackedObjectId, String stepId, String organizationId) {
        log.debug(
            "#generateXsltTemplate(String iflowTrackedObjectId, String stepId, String organizationId): {}, {}, {}",
            iflowTrackedObjectId, stepId, organizationId
        );
        try {
            TrackedObject cpiIflow = this.trackedObjectDao.getByIdAndOrganizationId(iflowTrackedObjectId, organizationId);
            if (cpiIflow == null) {
                throw new ApplicationException(String.format("Can't find iflow tracked object by id '%s'", iflowTrackedObjectId));
            }
            BlobStoreEntry blobStoreEntry = this.blobStoreEntryDao.getByIdAndOrganizationId(cpiIflow.getPayloadId(), organizationId);
            byte[] bpmnXml = blobStoreEntry.getDecompressedPayload();

            TrackedObject iFlowConfigurationTrackedObject = this.trackedObjectsServiceFacade.getIFlowConfigurationTrackedObject(cpiIflow, false);
            List<CpiExternalConfiguration> cpiExternalConfigurations = this.trackedObjectsUtilsServiceFacade.getCpiExternalConfigurationsByTrackedObject(iFlowConfigurationTrackedObject, false);
            // Keyed by parameter key. It decides only which {{name}} references get an
            // ExternalProperties item, and with which value.
            Map<String, String> iflowPropertiesMap = Utils.buildMapFromList(
                cpiExternalConfigurations, CpiExternalConfiguration::getParameterKey, CpiExternalConfiguration::getParameterValue
            );

            IFlowBpmnModelInstance iflowBpmnModelInstance = IFlowBpmnModelInstance.create(bpmnXml);
            // stepId is a BPMN element id, and any element type can match it, hence the null and
            // type checks that follow.
            ModelElementInstance modelElementInstance = iflowBpmnModelInstance.getModelInstance().getModelElementById(stepId);

            if (modelElementInstance == null) {
                throw new ApplicationException(String.format("Can't find step id '%s' in the model", stepId));
            }

            if (!(modelElementInstance instanceof MessageFlow)) {
                throw new ApplicationException(
                    String.format("Only MessageFlow can be used for template generation but this is %s", modelElementInstance.getElementType())
                );
            }

            MessageFlow messageFlow = (MessageFlow) modelElementInstance;
            Map<String, String> properties = CpiIFlowUtils.getProperties(messageFlow, iflowBpmnModelInstance.getModelInstance());

            Document xsltTemplate;
            String direction = properties.get("direction");
            if ("Sender".equals(direction)) {
                try (InputStream inputStream = this.senderMigrationTemplateResource.getInputStream()) {
                    xsltTemplate = XmlJdom2Utils.getDocument(IOUtils.toByteArray(inputStream));
                }
            } else {
                try (InputStream inputStream = this.receiverMigrationTemplateResource.getInputStream()) {
                    xsltTemplate = XmlJdom2Utils.getDocument(IOUtils.toByteArray(inputStream));
                }
            }

            // The ifl prefix is taken from the skeleton's root, so the property elements added
            // below use the namespace the skeleton declares.
            Namespace iflNamespace = xsltTemplate.getRootElement().getNamespace("ifl");

            // Each skeleton must contain an element matched by both of these XPaths before any
            // properties can be added.
            Element extensionElementsElement = XmlJdom2Utils.getSingleElementByXPathOrThrowExceptionIfNotFound(xsltTemplate, "//ExtensionElements");
            Element externalPropertiesElement = XmlJdom2Utils.getSingleElementByXPathOrThrowExceptionIfNotFound(xsltTemplate, "//ExternalProperties");

            // Each property becomes one ifl:property under ExtensionElements, in the map's
            // iteration order. For example, key "address" with value "/orders" is written with
            // value "#URL_PATH#", which the final replace turns into "/<xsl:value-of
            // select="$iflowTechnicalName"/>".
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if ("urlPath".equals(key) || "address".equals(key)) {
                    // #URL_PATH# is a placeholder later replaced by: <xsl:value-of select="$iflowTechnicalName"/>
                    value = "#URL_PATH#";
                }
                addExtensionElement(extensionElementsElement, iflNamespace, key, value);
                // This receives the possibly replaced value, so urlPath and address properties
                // never add an external item. A value "{{host}}" adds the item name=host only if
                // the configuration has the key host.
                addExternalPropertyElementIfNecessary(externalPropertiesElement, value, iflowPropertiesMap);
            }

            // the placeholder is replaced after serialization so the XSLT markup is not escaped
            String generateTemplate = XmlJdom2Utils.xmlDocumentToString(xsltTemplate);
            // String.replace substitutes every occurrence, including any literal "#URL_PATH#" text
            // that arrived through other property values.
            return generateTemplate.replace("#URL_PATH#", "/<xsl:value-of select=\"$iflowTechnicalName\"/>");

        } catch (IOException | JDOMException e) {
            throw new ApplicationException("Can't generate XSLT template: ", e);
        }
    }

    /**
     * Test-runs an XSLT over PI channel XML. With an iflow id, the iflow and package names come
     * from that tracked object; with a null id, fixed TEST_ names are used. profileType is passed
     * on in both cases. Input and output are handled as UTF-8.
     */
    public String runXsltTemplate(String piChannelXml, String xsltTemplate, String iflowTrackedObjectId, ProfileType profileType, String organizationId) {
        IFlowParameters iflowParameters = new IFlowParameters();
        if (iflowTrackedObjectId != null) {
            TrackedObject iflowTrackedObject = this.trackedObjectDao.getByIdAndOrganizationId(iflowTrackedObjectId, organizationId);
            if (iflowTrackedObject == null) {
                throw new ApplicationException(String.format("Can't find iflow tracked object by id '%s'", iflowTrackedObjectId));
            }

            iflowParameters.setTechnicalName(iflowTrackedObject.getName());
            iflowParameters.setDisplayedName(iflowTrackedObject.getDisplayedName());
            iflowParameters.setPackageTechnicalName(iflowTrackedObject.getDeserializedAdditionalData().getPackageTechnicalName());
            iflowParameters.setPackageDisplayedName(iflowTrackedObject.getDeserializedAdditionalData().getPackageDisplayedName());
            iflowParameters.setProfileType(profileType);
        } else {
            iflowParameters.setTechnicalName("TEST_IFLOW_TECHNICAL_NAME");
            iflowParameters.setDisplayedName("TEST IFLOW DISPLAYED NAME");
            iflowParameters.setPackageTechnicalName("TEST_PACKAGE_TECHNICAL_NAME");
            iflowParameters.setPackageDisplayedName("TEST PACKAGE DISPLAYED NAME");
            iflowParameters.setProfileType(profileType);
        }

        // The extra keys are put after toMap, so they replace any same-named entries it produced.
        // Sender party, sender component and receiver interface are always test values, and the
        // processing type is always BestEffort.
        Map<String, Object> parameters = iflowParameters.toMap();
        parameters.put("senderParty", "TEST_SENDER_PARTY");
        parameters.put("senderComponent", "TEST_SENDER_COMPONENT");
        parameters.put("receiverInterfaceName", "TEST_RECEIVER_INTERFACE_NAME");
        parameters.put("receiverInterfaceNamespace", "TEST_RECEIVER_INTERFACE_NAMESPACE");
        parameters.put("scenarioProcessingType", "BestEffort");

        try {
            // A new transformer is made on each call. The XSLT bytes go first and the channel XML
            // bytes second.
            XsltTransformer xsltTransformer = new XsltTransformer();
            byte[] transformedXml = xsltTransformer.applyXsltToXml(
                xsltTemplate.getBytes(StandardCharsets.UTF_8),
                piChannelXml.getBytes(StandardCharsets.UTF_8),
                parameters
            );
            return new String(transformedXml, StandardCharsets.UTF_8);
        } catch (IOException | TransformerException e) {
            // The message embeds both full documents, so its length grows with the size of the
            // inputs.
            throw new ApplicationException(String.format("Can't run XSLT template. piChannelXml: %s, xsltTemplate: %s", piChannelXml, xsltTemplate), e);
        }
    }

    /**
     * Appends <ifl:property><key>k</key><value>v</value></ifl:property> at the end of
     * ExtensionElements. The key and value children are created without a namespace, and setText
     * stores the value as text, so any markup in it is escaped on output. That escaping is why the
     * URL placeholder is swapped only after serialization.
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

    /**
     * Looks only at the first {{name}} in the value, so "{{a}}/{{b}}" yields at most an item for
     * a. Names missing from the configuration add nothing, and a name used by several properties
     * adds one item per property, with no deduplication.
     */
    private void addExternalPropertyElementIfNecessary(Element externalPropertiesElement, String value, Map<String, String> iflowPropertiesMap) {
        Matcher matcher = EXTERNAL_PROPERTY_REGEXP.matcher(value);
        if (!matcher.find()) {
            return;
        }

        String group = matcher.group(1);

        String externalValue = iflowPropertiesMap.get(group);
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
