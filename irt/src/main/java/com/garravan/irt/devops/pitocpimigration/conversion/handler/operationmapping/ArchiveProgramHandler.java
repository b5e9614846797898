/*
 * Appends one mapping step, built from an archive program entry, to a flow being converted. Each
 * public method derives names from the entry's full name and builds a component through
 * CPIFlowComponentUtils. It then links that component after the given parent via addNextVertex on
 * the shared conversion result. It returns the new vertex so callers can chain the next step onto
 * it.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.handler.operationmapping;

import com.garravan.irt.devops.pitocpimigration.conversion.CPIFlowComponentUtils;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionHandlerOperations;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.RoutingInfo;
import com.garravan.irt.devops.pitocpimigration.dto.CpiScriptResource;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.mapping.ArchiveProgramEntity;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils;

public class ArchiveProgramHandler extends ConversionHandlerOperations {

    public CPIFlowComponent createXsltMapping(
        ArchiveProgramEntity archiveProgramEntity,
        MainProcessConversionResult resultFromPreviousStage,
        CPIFlowComponent parentVertex,
        RoutingInfo routingInfo
    ) {
        String xsltMappingName = MigrationUtils.getArchiveProgramNameWithoutSubFolders(archiveProgramEntity.getFullName());
        // The number comes from counting existing XSLT mapping components before this one is
        // added, so with two already present the step is named XSLT Mapping 3.
        String componentName = String.format("XSLT Mapping %s", resultFromPreviousStage.calculateCountOfComponentsByType(CPIComponentType.XSLT_MAPPING) + 1);
        CPIFlowComponent xsltMappingComponent = CPIFlowComponentUtils.createXsltMappingComponent(
            componentName,
            xsltMappingName,
            routingInfo
        );
        parentVertex = addNextVertex(resultFromPreviousStage, parentVertex, xsltMappingComponent);
        return parentVertex;
    }

    public CPIFlowComponent createJavaMapping(
        ArchiveProgramEntity archiveProgramEntity,
        MainProcessConversionResult resultFromPreviousStage,
        CPIFlowComponent parentVertex,
        RoutingInfo routingInfo,
        CpiScriptResource cpiScriptResource
    ) {
        String className = MigrationUtils.extractClassName(archiveProgramEntity.getFullName());
        CPIFlowComponent groovyScriptMapping;
        // A supplied script resource decides the collection, the script name and the function; the
        // class name taken from the entry is passed along in both branches.
        if (cpiScriptResource != null) {
            groovyScriptMapping = CPIFlowComponentUtils.createGroovyScriptComponent(
                cpiScriptResource.getScriptCollectionName(),
                MigrationUtils.getScriptNameFromFullScriptName(cpiScriptResource.getScriptName()),
                cpiScriptResource.getScriptFunctionName(),
                className,
                routingInfo
            );
        } else {
            // Without a resource the script falls back to no collection, a file named after the
            // class and processData as the function, so a class Foo gives Foo.groovy.
            groovyScriptMapping = CPIFlowComponentUtils.createGroovyScriptComponent(
                "",
                className + ".groovy",
                "processData",
                className,
                routingInfo
            );
        }

        parentVertex = addNextVertex(resultFromPreviousStage, parentVertex, groovyScriptMapping);
        return parentVertex;
    }
}
