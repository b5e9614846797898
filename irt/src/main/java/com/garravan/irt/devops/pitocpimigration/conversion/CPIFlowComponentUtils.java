/*
 * Builds preconfigured flow components for a generated integration flow: process calls, idempotent
 * process calls, Groovy script steps, content modifiers, custom end events and XSLT mappings. Each
 * factory constructs a CPIFlowComponent of the matching type, then puts fixed version and variant
 * metadata plus the caller's arguments into the component's properties map. Content modifiers and
 * custom end events both pass through enrichContentModifier, so they carry the same body, table
 * and version keys. The shorter overloads fill in empty strings or null and delegate to the full
 * variant.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

import com.garravan.irt.devops.pitocpimigration.constants.MigrationConstants;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.CustomEndEventComponent;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifier;

import java.util.Map;

public class CPIFlowComponentUtils {

    /**
     * The called process is identified by processId; the element index is stored exactly as
     * passed.
     */
    public static CPIFlowComponent createProcessCallElement(
        String processId,
        String name,
        int processCallIndex
    ) {
        CPIFlowComponent processCall = new CPIFlowComponent(CPIComponentType.PROCESS_CALL);
        processCall.setName(name);
        processCall.setElementIndex(processCallIndex);
        Map<String, Object> processCallProperties = processCall.getProperties();
        processCallProperties.put("processId", processId);
        processCallProperties.put("subActivityType", "NonLoopingProcess");
        processCallProperties.put("componentVersion", "1.0");
        processCallProperties.put("activityType", "ProcessCallElement");
        // The variant URI pins version 1.0.3 while componentVersion stays "1.0"; both are written
        // as literal strings.
        processCallProperties.put("cmdVariantUri", "ctype::FlowstepVariant/cname::NonLoopingProcess/version::1.0.3");
        return processCall;
    }

    /**
     * Builds the same kind of call as createProcessCallElement but with the idempotent type.
     * skipOnDuplicate is hard-wired to "true", and the caller's sourceMessageID is stored under
     * its own key.
     */
    public static CPIFlowComponent createIdempotentProcessCallElement(
        String processId,
        String name,
        int processCallIndex,
        String sourceMessageID
    ) {
        CPIFlowComponent processCall = new CPIFlowComponent(CPIComponentType.IDEMPOTENT_PROCESS_CALL);
        processCall.setName(name);
        processCall.setElementIndex(processCallIndex);
        Map<String, Object> processCallProperties = processCall.getProperties();
        processCallProperties.put("processId", processId);
        processCallProperties.put("skipOnDuplicate", "true");
        processCallProperties.put("sourceMessageID", sourceMessageID);
        processCallProperties.put("componentVersion", "1.0");
        processCallProperties.put("activityType", "IdempotentProcessCall");
        processCallProperties.put("cmdVariantUri", "ctype::FlowstepVariant/cname::IdempotentProcessCall/version::1.0.0");
        return processCall;
    }

    /**
     * Uses the migration script collection, script "ErrorHandling.groovy", an empty function name,
     * the component name "Exception Handler" and null routing info.
     */
    public static CPIFlowComponent createExceptionHandlerGroovyScriptComponent() {
        return createGroovyScriptComponent(MigrationConstants.MIGRATION_SCRIPT_COLLECTION_NAME, "ErrorHandling.groovy",
            "", "Exception Handler", null);
    }

    /**
     * Delegates with an empty collection name and an empty function name, so scriptBundleId and
     * scriptFunction both end up as empty strings.
     */
    public static CPIFlowComponent createGroovyScriptComponent(String scriptName, String cpiComponentName, RoutingInfo routingInfo) {
        return createGroovyScriptComponent("", scriptName, "", cpiComponentName, routingInfo);
    }

    public static CPIFlowComponent createGroovyScriptComponent(
        String scriptCollectionName,
        String scriptName,
        String scriptFunctionName,
        String cpiComponentName,
        RoutingInfo routingInfo
    ) {
        // The three-argument constructor takes the component name and routing info directly.
        CPIFlowComponent groovyScriptComponent = new CPIFlowComponent(CPIComponentType.GROOVY_SCRIPT, cpiComponentName, routingInfo);
        Map<String, Object> groovyScriptComponentProperties = groovyScriptComponent.getProperties();
        groovyScriptComponentProperties.put("scriptFunction", scriptFunctionName);
        groovyScriptComponentProperties.put("scriptBundleId", scriptCollectionName);
        groovyScriptComponentProperties.put("componentVersion", "1.1");
        groovyScriptComponentProperties.put("activityType", "Script");
        groovyScriptComponentProperties.put("cmdVariantUri", "ctype::FlowstepVariant/cname::GroovyScript/version::1.1.2");
        groovyScriptComponentProperties.put("subActivityType", "GroovyScript");
        // The script name is stored under "script", separate from the bundle id, so the same file
        // name can come from different collections.
        groovyScriptComponentProperties.put("script", scriptName);
        return groovyScriptComponent;
    }

    /**
     * Routing info is passed as null.
     */
    public static CPIFlowComponent createContentModifier(ContentModifier contentModifier, String contentModifierName) {
        return createContentModifier(contentModifier, contentModifierName, null);
    }

    public static CPIFlowComponent createContentModifier(ContentModifier contentModifier, String contentModifierName, RoutingInfo routingInfo) {
        // Unlike the Groovy and XSLT factories, this uses the four-argument constructor with null
        // in the third position.
        CPIFlowComponent cpiFlowComponent = new CPIFlowComponent(CPIComponentType.CONTENT_MODIFIER, contentModifierName, null, routingInfo);
        enrichContentModifier(cpiFlowComponent, contentModifier);
        return cpiFlowComponent;
    }

    public static CPIFlowComponent createCustomEndEventComponent(ContentModifier contentModifier, String contentModifierName,
                                                                 String receiverInfo, RoutingInfo routingInfo) {
        // The subclass receives receiverInfo and routing info; the enrichment below then gives it
        // the same content modifier properties as a regular content modifier.
        CPIFlowComponent cpiFlowComponent = new CustomEndEventComponent(contentModifierName, receiverInfo, routingInfo);
        enrichContentModifier(cpiFlowComponent, contentModifier);
        return cpiFlowComponent;
    }

    public static CPIFlowComponent createXsltMappingComponent(String componentName, String xsltMappingName, RoutingInfo routingInfo) {
        CPIFlowComponent xsltMappingComponent = new CPIFlowComponent(CPIComponentType.XSLT_MAPPING, componentName, routingInfo);
        Map<String, Object> xsltMappingComponentProperties = xsltMappingComponent.getProperties();
        xsltMappingComponentProperties.put("mappingoutputformat", "Bytes");
        xsltMappingComponentProperties.put("mappinguri", String.format("dir://mmap/src/main/resources/mapping/%s.xsl", xsltMappingName));
        xsltMappingComponentProperties.put("mappingname", xsltMappingName);
        // The header name key is always an empty string here.
        xsltMappingComponentProperties.put("mappingHeaderNameKey", "");
        xsltMappingComponentProperties.put("mappingpath", String.format("src/main/resources/mapping/%s", xsltMappingName));
        // The source is fixed to "mappingSrcIflow", which matches the mapping path under the
        // flow's own resources set above.
        xsltMappingComponentProperties.put("mappingSource", "mappingSrcIflow");
        xsltMappingComponentProperties.put("componentVersion", "1.2");
        xsltMappingComponentProperties.put("activityType", "Mapping");
        xsltMappingComponentProperties.put("cmdVariantUri", "ctype::FlowstepVariant/cname::XSLTMapping/version::1.2.0");
        xsltMappingComponentProperties.put("subActivityType", "XSLTMapping");
        return xsltMappingComponent;
    }

    /**
     * A null contentModifier, or a null body type, throws NullPointerException at the
     * getBodyType().getStringValue() chain before any property is written.
     */
    private static void enrichContentModifier(CPIFlowComponent cpiFlowComponent, ContentModifier contentModifier) {
        cpiFlowComponent.getProperties().put("bodyType", contentModifier.getBodyType().getStringValue());
        // The property and header tables are stored as the objects the ContentModifier returns,
        // with no conversion.
        cpiFlowComponent.getProperties().put("propertyTable", contentModifier.getPropertyTable());
        cpiFlowComponent.getProperties().put("headerTable", contentModifier.getHeaderTable());
        cpiFlowComponent.getProperties().put("wrapContent", contentModifier.getWrapContent());
        // These three keys overwrite any componentVersion, activityType or cmdVariantUri already
        // in the map, so a custom end event ends up with the Enricher metadata.
        cpiFlowComponent.getProperties().put("componentVersion", "1.5");
        cpiFlowComponent.getProperties().put("activityType", "Enricher");
        cpiFlowComponent.getProperties().put("cmdVariantUri", "ctype::FlowstepVariant/cname::Enricher/version::1.5.0");
    }
}
