/*
 * Builds and parses the pipe-delimited names and IDs used while migrating integration content, and
 * derives file and component names for migrated artifacts. Tracked-object names are split on "|"
 * so that fields can be read by position: name, namespace, software component version, program
 * type and archive program path. Those fields become design object IDs, class names, or .xsl,
 * .groovy and .jar file names. Other builders assemble operation IDs from an integrated
 * configuration, and decodeJarContent pulls a Base64 JAR out of an XML payload's blob element. All
 * methods are static and keep no state.
 */
package com.garravan.irt.devops.pitocpimigration.utils;

import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.devops.pitocpimigration.model.mapping.ESRObject;

import java.io.IOException;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;

public class MigrationUtils {

    public static DesignObjectID buildDesignObjectId(TrackedObject operationMappingTrackedObject) {
        return buildDesignObjectId(operationMappingTrackedObject.getName());
    }

    /**
     * Expects at least three "|" fields: name, namespace and a software component version ID.
     * StringUtils.split collapses adjacent separators, so an empty field shifts later fields left.
     * The regex turns an unhyphenated hex ID into 8-4-4-4-rest groups, so
     * "0123456789abcdef0123456789abcdef" becomes "01234567-89ab-cdef-0123-456789abcdef". An ID
     * that already has hyphens has no run of 21 hex digits and passes through unchanged.
     */
    public static DesignObjectID buildDesignObjectId(String operationMappingName) {
        String[] nameSplit = StringUtils.split(operationMappingName, "|");
        return DesignObjectID.builder()
                             .name(nameSplit[0])
                             .namespace(nameSplit[1])
                             .softwareComponentVersionID(nameSplit[2]
                                                                 .replaceFirst(
                                                                         "(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}+)",
                                                                         "$1-$2-$3-$4-$5"
                                                                 ))
                             .build();
    }

    public static DesignObjectID buildOperationIdWithSpecificOperationName(IntegratedConfiguration750 integratedConfiguration,
                                                                           String operation) {
        // The name joins the interface name and the operation with a dot, so "SI_Order" and
        // "create" give "SI_Order.create". The namespace comes from the configuration ID, and the
        // version comes from the sender interface's software component version in inbound
        // processing.
        return DesignObjectID.builder()
                             .name(String.format("%s.%s", integratedConfiguration.getIntegratedConfigurationID().getInterfaceName(), operation))
                             .namespace(integratedConfiguration.getIntegratedConfigurationID().getInterfaceNamespace())
                             .softwareComponentVersionID(integratedConfiguration.getInboundProcessing().getSenderInterfaceSoftwareComponentVersion())
                             .build();
    }

    public static DesignObjectID buildOperationIdWithoutSpecificOperationName(IntegratedConfiguration750 integratedConfiguration,
                                                                              String operation) {
        // Uses the same namespace and version as the method above, but the name is the interface
        // name alone.
        return DesignObjectID.builder()
                             .name(integratedConfiguration.getIntegratedConfigurationID().getInterfaceName())
                             .namespace(integratedConfiguration.getIntegratedConfigurationID().getInterfaceNamespace())
                             .softwareComponentVersionID(integratedConfiguration.getInboundProcessing().getSenderInterfaceSoftwareComponentVersion())
                             .build();
    }

    public static String buildPropertyName(String name) {
        // Prefixes the name, so "timeout" becomes "Param_timeout".
        return String.format("Param_%s", name);
    }

    public static String buildPiReceiverInfo(String interfaceName, String interfaceNamespace, String receiverPartyId,
                                             String receiverComponentId) {
        // Joins the four values with "|" in this order, as in "SI_Order|urn:a|P1|BC_X".
        // StringUtils.joinWith writes a null value as an empty field.
        return StringUtils.joinWith("|", interfaceName, interfaceNamespace, receiverPartyId, receiverComponentId);
    }

    public static String getArchiveProgramName(String trackedObjectName) {
        // Returns the fourth non-empty "|" token, so "a|b|c|dir/prog" gives "dir/prog". Fewer than
        // four tokens throws ArrayIndexOutOfBoundsException.
        String[] nameParts = StringUtils.split(trackedObjectName, "|");
        return nameParts[3];
    }

    public static String getArchiveProgramNameWithoutSubFolders(String trackedObjectName) {
        // Flattens subfolders into the name, so "dir/prog" becomes "dir_prog".
        return MigrationUtils.getArchiveProgramName(trackedObjectName).replace("/", "_");

    }

    public static String extractClassName(String fullName) {
        if (StringUtils.isEmpty(fullName)) {
            return "";
        }

        // For "Map|urn:ns|class|com/acme/MyMapper" the third field is "class", so the check
        // passes. Any other type, such as "xsl", is rejected.
        if (!extractMappingProgramType(fullName).equals("class")) {
            throw new IllegalArgumentException("Input name not a java mapping");
        }

        // Takes the text from the "class" type part onwards. It is split on "|", and the last "/"
        // segment of the second piece is returned as the simple class name.
        String[] nameParts = fullName.split("\\|", 3);
        // In the example "Map|urn:ns|class|com/acme/MyMapper", nameParts[2] is
        // "class|com/acme/MyMapper". That splits into "class" and "com/acme/MyMapper", and the
        // last "/" segment, "MyMapper", is returned.
        String[] classNamePart = nameParts[2].split("\\|");

        if (classNamePart.length >= 1) {
            String[] packageNameParts = classNamePart[1].split("\\/");
            return packageNameParts[packageNameParts.length - 1];
        }

        return "";
    }

    public static String extractMappingProgramType(String name) {
        if (StringUtils.isEmpty(name)) {
            return "";
        }

        // Unlike StringUtils.split, String.split keeps empty fields between separators, so
        // "a||class" still yields "class" at index 2. Trailing empty fields are dropped, and a
        // name with fewer than three fields gives "".
        String[] nameParts = name.split("\\|");

        if (nameParts.length >= 3) {
            return nameParts[2];
        }

        return "";
    }

    public static String buildScriptFullName(ESRObject esrObject, String extension) {
        // Produces "swc/namespace/name.extension". The software component and namespace pass
        // through FileNameFormatter, while the object name is used as given.
        return String.format(
                "%s/%s/%s.%s",
                FileNameFormatter.formatStringForFileName(esrObject.getSwcName()),
                FileNameFormatter.formatStringForFileName(esrObject.getNamespace()),
                esrObject.getName(),
                extension
        );
    }

    public static String buildGroovyFileNameFromArchiveProgramName(String archiveProgramName) {
        // The base name comes from extractClassName, so "Map|urn:ns|class|com/acme/MyMapper" gives
        // "MyMapper.groovy". An empty name gives ".groovy".
        return String.format("%s.groovy", MigrationUtils.extractClassName(archiveProgramName));
    }

    public static String getScriptNameFromFullScriptName(String fullScriptName) {
        // StringUtils.split yields no tokens for an empty string or a string made only of "/", and
        // the input is then returned as is. Otherwise "swc/ns/Script.groovy" gives
        // "Script.groovy".
        String[] nameParts = StringUtils.split(fullScriptName, "/");
        if (nameParts.length < 1) {
            return fullScriptName;
        }

        return nameParts[nameParts.length - 1];
    }

    public static String buildJarNameFromImportedArchiveName(String archiveProgramName) {
        // Uses the first non-empty "|" token, so "lib|urn:ns" gives "lib.jar".
        return String.format("%s.jar", StringUtils.split(archiveProgramName, "|")[0]);
    }

    public static String buildXslFileNameFromArchiveProgramName(String archiveProgramName) {
        // Keeps any subfolder path from the fourth field, so "a|b|c|dir/prog" gives
        // "dir/prog.xsl". The next method gives "dir_prog.xsl" for the same input.
        return String.format("%s.xsl", MigrationUtils.getArchiveProgramName(archiveProgramName));
    }

    public static String buildXslFileNameWithoutSubFolders(String archiveProgramName) {
        return String.format("%s.xsl", MigrationUtils.getArchiveProgramNameWithoutSubFolders(archiveProgramName));
    }

    public static String buildCPIFlowComponentName(String name) {
        // A leading "|" is stripped and any later "|" is kept, so "|Flow" gives "Flow" and "|A|B"
        // gives "A|B". Without a leading "|", every "|" becomes "_", so "A|B" gives "A_B".
        return name.startsWith("|") ? name.substring(1) : name.replace("|", "_");
    }

    public static String extractFunctionLibraryName(String name) {
        // String.split returns the whole string when there is no "|". It returns an empty first
        // field when the name starts with "|".
        String[] nameParts = name.split("\\|");
        return nameParts[0];
    }

    public static String buildGroovyScriptName(ESRObject functionLibraryEsrObject) {
        // Joins the formatted software component, the formatted namespace and the raw name with
        // "_".
        return String.format(
                "%s_%s_%s",
                FileNameFormatter.formatStringForFileName(functionLibraryEsrObject.getSwcName()),
                FileNameFormatter.formatStringForFileName(functionLibraryEsrObject.getNamespace()),
                functionLibraryEsrObject.getName()
        );
    }

    public static String buildContentConverterGroovyScriptName(CommunicationChannelID communicationChannelID) {
        // Passes the channel ID's toString output through FileNameFormatter before adding the
        // suffix.
        return String.format(
                "%s-content-converter.groovy",
                FileNameFormatter.formatStringForFileName(communicationChannelID.toString())
        );
    }

    public static byte[] decodeJarContent(byte[] payload) throws IOException, JDOMException {
        Document document = XmlJdom2Utils.getDocument(payload);
        // local-name() matches the blob element whatever its namespace or prefix. Only the first
        // match in document order is used.
        Element blobElement = XmlJdom2Utils.getSingleElementByXPath(document, "//*[local-name()='blob']")
                                           .orElseThrow(() -> new IllegalArgumentException("Payload doesn't have blob element"));

        // Takes the text between the first "!jar!" marker and the next marker, or to the end if
        // there is no second one. Text without the marker throws ArrayIndexOutOfBoundsException.
        String blobData = blobElement.getText().split("!jar!")[1];

        // The basic Base64 decoder rejects line breaks and other characters outside its alphabet
        // with IllegalArgumentException. The text after the marker must therefore be one unbroken
        // Base64 run.
        return Base64.getDecoder().decode(blobData);
    }
}
