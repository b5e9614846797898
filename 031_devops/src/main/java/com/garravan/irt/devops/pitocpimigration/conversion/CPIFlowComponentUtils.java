/*
 * Static builders that create CPI flow components of a given type and fill each one's property map
 * with the fixed version, activity type and variant URI keys expected for that step. Process
 * calls, Groovy scripts, XSLT mappings and content modifiers each get their own builder. Both
 * content modifier variants share one private helper that copies body type, tables and wrap
 * content from a ContentModifier. Overloads fill omitted arguments with empty strings or null
 * routing info.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.CustomEndEventComponent;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifier;

import java.util.Map;

import static com.garravan.irt.devops.pitocpimigration.constants.MigrationConstants.MIGRATION_SCRIPT_COLLECTION_NAME;

public class CPIFlowComponentUtils {

    /**
     * Builds a non-looping process call to processId; processCallIndex becomes the element index,
     * so callers decide its position among generated elements.
     */
    public static CPIFlowComponent createProcessCallElement(String processId, String name, int processCallIndex) {
        CPIFlowComponent processCall = new CPIFlowComponent(CPIComponentType.PROCESS_CALL);
        processCall.setName(name);
        processCall.setElementIndex(processCallIndex);
        Map<String, Object> processCallProperties = processCall.getProperties();
        processCallProperties.put("processId", processId);
        processCallProperties.put("subActivityType", "NonLoopingProcess");
        processCallProperties.put("componentVersion", "1.0");
        processCallProperties.put("activityType", "ProcessCallElement");
        processCallProperties.put("cmdVariantUri", "ctype::FlowstepVariant/cname::NonLoopingProcess/version::1.0.3");
        return processCall;
    }

    /**
     * Script step named "Exception Handler" that runs ErrorHandling.groovy from the migration
     * script collection, with an empty function name and no routing info.
     */
    public static CPIFlowComponent createExceptionHandlerGroovyScriptComponent() {
        return createGroovyScriptComponent(
            MIGRATION_SCRIPT_COLLECTION_NAME,
            "ErrorHandling.groovy",
            "",
            "Exception Handler",
            null
        );
    }


    /**
     * Short form that leaves the script collection and function name empty, so only the script
     * file name and component name are set.
     */
    public static CPIFlowComponent createGroovyScriptComponent(String scriptName,
                                                               String cpiComponentName,
                                                               RoutingInfo routingInfo) {
        return createGroovyScriptComponent("", scriptName, "", cpiComponentName, routingInfo);
    }


    /**
     * All five arguments go straight into the property map or the constructor, with no checks, so
     * null or empty values are stored unchanged.
     */
    public static CPIFlowComponent createGroovyScriptComponent(String scriptCollectionName,
                                                               String scriptName,
                                                               String scriptFunctionName,
                                                               String cpiComponentName,
                                                               RoutingInfo routingInfo) {
        // Routing info may be null, as the exception handler builder passes it that way.
        CPIFlowComponent groovyScriptComponent = new CPIFlowComponent(CPIComponentType.GROOVY_SCRIPT, cpiComponentName, routingInfo);
        Map<String, Object> groovyScriptComponentProperties = groovyScriptComponent.getProperties();
        groovyScriptComponentProperties.put("scriptFunction", scriptFunctionName);
        groovyScriptComponentProperties.put("scriptBundleId", scriptCollectionName);
        groovyScriptComponentProperties.put("componentVersion", "1.1");
        groovyScriptComponentProperties.put("activityType", "Script");
        groovyScriptComponentProperties.put("cmdVariantUri", "ctype::FlowstepVariant/cname::GroovyScript/version::1.1.2");
        groovyScriptComponentProperties.put("subActivityType", "GroovyScript");
        groovyScriptComponentProperties.put("script", scriptName);
        return groovyScriptComponent;
    }

    /**
     * Same as the three-argument form with null routing info.
     */
    public static CPIFlowComponent createContentModifier(ContentModifier contentModifier, String contentModifierName) {
        return createContentModifier(contentModifier, contentModifierName, null);
    }

    public static CPIFlowComponent createContentModifier(ContentModifier contentModifier, String contentModifierName, RoutingInfo routingInfo) {
        // The third constructor argument is passed as null here.
        CPIFlowComponent cpiFlowComponent = new CPIFlowComponent(CPIComponentType.CONTENT_MODIFIER, contentModifierName, null, routingInfo);
        enrichContentModifier(cpiFlowComponent, contentModifier);
        return cpiFlowComponent;
    }

    /**
     * The custom end event also carries receiverInfo, then gets the same content modifier
     * properties as a plain content modifier.
     */
    public static CPIFlowComponent createCustomEndEventComponent(ContentModifier contentModifier, String contentModifierName, String receiverInfo, RoutingInfo routingInfo) {
        CPIFlowComponent cpiFlowComponent = new CustomEndEventComponent(contentModifierName, receiverInfo, routingInfo);
        enrichContentModifier(cpiFlowComponent, contentModifier);
        return cpiFlowComponent;
    }

    /**
     * Builds an XSLT mapping step that reads its mapping from the iflow's own resources.
     */
    public static CPIFlowComponent createXsltMappingComponent(String componentName, String xsltMappingName, RoutingInfo routingInfo) {
        CPIFlowComponent xsltMappingComponent = new CPIFlowComponent(CPIComponentType.XSLT_MAPPING, componentName, routingInfo);
        Map<String, Object> xsltMappingComponentProperties = xsltMappingComponent.getProperties();
        xsltMappingComponentProperties.put("mappingoutputformat", "Bytes");
        xsltMappingComponentProperties.put("mappinguri", String.format("dir://mmap/src/main/resources/mapping/%s.xsl", xsltMappingName));
        xsltMappingComponentProperties.put("mappingname", xsltMappingName);
        xsltMappingComponentProperties.put("mappingHeaderNameKey", "");
        // Unlike the URI, the path has no .xsl suffix, so "OrderMap" gives
        // src/main/resources/mapping/OrderMap.
        xsltMappingComponentProperties.put("mappingpath", String.format("src/main/resources/mapping/%s", xsltMappingName));
        xsltMappingComponentProperties.put("mappingSource", "mappingSrcIflow");
        xsltMappingComponentProperties.put("componentVersion", "1.2");
        xsltMappingComponentProperties.put("activityType", "Mapping");
        xsltMappingComponentProperties.put("cmdVariantUri", "ctype::FlowstepVariant/cname::XSLTMapping/version::1.2.0");
        xsltMappingComponentProperties.put("subActivityType", "XSLTMapping");
        return xsltMappingComponent;
    }

    /**
     * Used by both the plain content modifier and the custom end event builders; because Map.put
     * replaces, these keys override any values the component's constructor placed under the same
     * names.
     */
    private static void enrichContentModifier(CPIFlowComponent cpiFlowComponent, ContentModifier contentModifier) {
        // contentModifier and its body type must be non-null, or getStringValue throws a
        // NullPointerException.
        cpiFlowComponent.getProperties().put("bodyType", contentModifier.getBodyType().getStringValue());
        // The property and header tables are stored as the getters return them, without conversion
        // to text.
        cpiFlowComponent.getProperties().put("propertyTable", contentModifier.getPropertyTable());
        cpiFlowComponent.getProperties().put("headerTable", contentModifier.getHeaderTable());
        cpiFlowComponent.getProperties().put("wrapContent", contentModifier.getWrapContent());
        cpiFlowComponent.getProperties().put("componentVersion", "1.5");
        cpiFlowComponent.getProperties().put("activityType", "Enricher");
        cpiFlowComponent.getProperties().put("cmdVariantUri", "ctype::FlowstepVariant/cname::Enricher/version::1.5.0");
    }
}
