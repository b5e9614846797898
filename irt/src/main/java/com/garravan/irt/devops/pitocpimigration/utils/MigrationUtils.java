/*
 * Static helpers that take apart pipe-delimited tracked-object names, build DesignObjectID values
 * and receiver keys from them, and derive file names for scripts, XSL, jar and Groovy files. Most
 * helpers pick a field by its position after splitting on "|", so they depend on a fixed field
 * order: name, namespace, software component version, then program type or archive program name.
 * decodeJarContent separately pulls Base64 jar bytes out of an XML payload. The class keeps no
 * state, so its methods can be called in any order.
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
     * Needs at least three "|" fields. StringUtils.split drops empty tokens, so an empty field
     * shifts the later ones, and fewer than three fields throws ArrayIndexOutOfBoundsException.
     * The first run of at least 21 hex digits in the third field is regrouped 8-4-4-4-rest, so
     * "0123456789abcdef0123456789abcdef" becomes "01234567-89ab-cdef-0123-456789abcdef"; a value
     * without such a run is kept unchanged.
     */
    public static DesignObjectID buildDesignObjectId(String operationMappingName) {
        String[] nameSplit = StringUtils.split(operationMappingName, "|");
        return DesignObjectID.builder()
                             .name(nameSplit[0])
                             .namespace(nameSplit[1])
                             .softwareComponentVersionID(nameSplit[2].replaceFirst("(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}+)", "$1-$2-$3-$4-$5"))
                             .build();
    }

    /**
     * The name joins interface and operation with a dot, so "SI_Order" and "create" give
     * "SI_Order.create". The namespace comes from the configuration's interface, and the version
     * comes from the sender interface version under inbound processing.
     */
    public static DesignObjectID buildOperationIdWithSpecificOperationName(IntegratedConfiguration750 integratedConfiguration, String operation) {
        return DesignObjectID
                .builder()
                .name(String.format("%s.%s", integratedConfiguration.getIntegratedConfigurationID().getInterfaceName(), operation))
                .namespace(integratedConfiguration.getIntegratedConfigurationID().getInterfaceNamespace())
                .softwareComponentVersionID(integratedConfiguration.getInboundProcessing().getSenderInterfaceSoftwareComponentVersion())
                .build();
    }

    /**
     * Same source fields as the method above, but the name is the bare interface name with no
     * operation suffix.
     */
    public static DesignObjectID buildOperationIdWithoutSpecificOperationName(IntegratedConfiguration750 integratedConfiguration, String operation) {
        return DesignObjectID
                .builder()
                .name(integratedConfiguration.getIntegratedConfigurationID().getInterfaceName())
                .namespace(integratedConfiguration.getIntegratedConfigurationID().getInterfaceNamespace())
                .softwareComponentVersionID(integratedConfiguration.getInboundProcessing().getSenderInterfaceSoftwareComponentVersion())
                .build();
    }

    public static String buildPropertyName(String name) {
        return String.format("Param_%s", name);
    }

    /**
     * Without an operation mapping, the result is just the four-field key. With one, the mapping
     * name from TrackedObject.extractNameAndTrimDashesInGuid is appended as an "(OM: ...)" suffix.
     */
    public static String buildPiReceiverInfo(String interfaceName,
                                             String interfaceNamespace,
                                             String receiverPartyId,
                                             String receiverComponentId,
                                             DesignObjectID operationMapping) {
        String piReceiverInfo = buildPiReceiverInfo(interfaceName, interfaceNamespace, receiverPartyId, receiverComponentId);
        if (operationMapping == null) {
            return piReceiverInfo;
        }
        String operationMappingFullName = TrackedObject.extractNameAndTrimDashesInGuid(operationMapping);
        return enrichKeyWithOperationMappingName(piReceiverInfo, operationMappingFullName);
    }

    public static String enrichKeyWithOperationMappingName(String piReceiverInfo, String operationMappingFullName) {
        // "SI_Out|urn:ns|P1|BC_Recv" and "MapX" give "SI_Out|urn:ns|P1|BC_Recv (OM: MapX)".
        return String.format("%s (OM: %s)", piReceiverInfo, operationMappingFullName);
    }

    public static String buildPiReceiverInfo(String interfaceName,
                                              String interfaceNamespace,
                                              String receiverPartyId,
                                              String receiverComponentId) {
        // joinWith writes null arguments as empty strings, so a missing party still keeps its
        // slot: "SI_Out|urn:ns||BC_Recv".
        return StringUtils.joinWith(
            "|",
            interfaceName,
            interfaceNamespace,
            receiverPartyId,
            receiverComponentId
        );
    }

    public static String getArchiveProgramName(String trackedObjectName) {
        // The fourth non-empty field is returned. Fewer than four throws
        // ArrayIndexOutOfBoundsException.
        String[] nameParts = StringUtils.split(trackedObjectName, "|");
        return nameParts[3];
    }

    public static String getArchiveProgramNameWithoutSubFolders(String trackedObjectName) {
        // Every "/" becomes "_", so "com/acme/Map" gives "com_acme_Map".
        return getArchiveProgramName(trackedObjectName).replace("/", "_");
    }

    public static String extractClassName(String fullName) {
        // Null or empty input gives "" before the type check, so no exception is raised for it.
        if (org.springframework.util.StringUtils.isEmpty(fullName)) {
            return "";
        }
        if (!extractMappingProgramType(fullName).equals("class")) {
            throw new IllegalArgumentException("Input name not a java mapping");
        }
        // The name is split into at most three "|" fields, so the third field holds the program
        // type followed by the remaining segments.
        String[] nameParts = fullName.split("\\|", 3);
        String[] classNamePart = nameParts[2].split("\\|");
        if (classNamePart.length >= 1) {
            // The segment after "class" is a slash-separated path, and only its last part is
            // returned: "Lib|urn:ns|class|com/acme/Mapper" gives "Mapper".
            String[] packageNameParts = classNamePart[1].split("\\/");
            return packageNameParts[packageNameParts.length - 1];
        } else {
            return "";
        }
    }

    public static String extractMappingProgramType(String name) {
        if (org.springframework.util.StringUtils.isEmpty(name)) {
            return "";
        }

        // String.split keeps empty inner fields, unlike StringUtils.split, so positions here match
        // the raw text. "a||class" gives "class", and a name with fewer than three fields gives
        // "".
        String[] nameParts = name.split("\\|");
        if (nameParts.length >= 3) {
            return nameParts[2];
        } else {
            return "";
        }
    }

    public static String buildScriptFullName(ESRObject esrObject, String extension) {
        // The result is "swc/namespace/name.ext". Only the component and namespace go through
        // FileNameFormatter; the object name is used as given.
        return String.format(
            "%s/%s/%s.%s",
            FileNameFormatter.formatStringForFileName(esrObject.getSwcName()),
            FileNameFormatter.formatStringForFileName(esrObject.getNamespace()),
            esrObject.getName(),
            extension
        );
    }

    public static String buildGroovyFileNameFromArchiveProgramName(String archiveProgramName) {
        // Goes through extractClassName, so a name whose program type is not "class" throws
        // IllegalArgumentException.
        return String.format("%s.groovy", MigrationUtils.extractClassName(archiveProgramName));
    }

    public static String getScriptNameFromFullScriptName(String fullScriptName) {
        // Empty tokens are skipped, so "a/b/c.groovy" and "a/b/c.groovy/" both give "c.groovy".
        // Input made only of slashes, or empty input, is returned unchanged.
        String[] nameParts = StringUtils.split(fullScriptName, "/");
        if (nameParts.length < 1) {
            return fullScriptName;
        }
        return nameParts[nameParts.length - 1];
    }

    public static String buildJarNameFromImportedArchiveName(String archiveProgramName) {
        // Uses the first non-empty "|" field, so "lib|urn:ns|..." gives "lib.jar".
        return String.format("%s.jar", StringUtils.split(archiveProgramName, "|")[0]);
    }

    public static String buildXslFileNameFromArchiveProgramName(String archiveProgramName) {
        // Keeps any subfolder slashes from the fourth field. The variant below flattens them to
        // "_".
        return String.format("%s.xsl", MigrationUtils.getArchiveProgramName(archiveProgramName));
    }

    public static String buildXslFileNameWithoutSubFolders(String archiveProgramName) {
        return String.format("%s.xsl", MigrationUtils.getArchiveProgramNameWithoutSubFolders(archiveProgramName));
    }

    public static String buildCPIFlowComponentName(String name) {
        return MigrationUtils.normalizeName(name);
    }

    public static String normalizeName(String string) {
        // A leading "|" removes only that one character and leaves the rest alone ("|a|b" gives
        // "a|b"). Otherwise every "|" becomes "_" ("a|b" gives "a_b").
        return string.startsWith("|") ? string.substring(1) : string.replace("|", "_");
    }

    public static String extractFunctionLibraryName(String name) {
        // String.split keeps a leading empty field, so "|x" gives "" here, while
        // getFirstPartOfString gives "x".
        String[] nameParts = name.split("\\|");
        return nameParts[0];
    }

    public static String getFirstPartOfString(String string) {
        String[] stringParts = StringUtils.split(string, "|");
        // Null input returns null, and empty or all-separator input is returned as is.
        if (stringParts == null || stringParts.length == 0) {
            return string;
        }
        return stringParts[0];
    }

    public static String buildGroovyScriptName(ESRObject functionLibraryEsrObject) {
        // Same sources as buildScriptFullName, joined with underscores and without an extension.
        return String.format(
            "%s_%s_%s",
            FileNameFormatter.formatStringForFileName(functionLibraryEsrObject.getSwcName()),
            FileNameFormatter.formatStringForFileName(functionLibraryEsrObject.getNamespace()),
            functionLibraryEsrObject.getName()
        );
    }

    public static String buildContentConverterGroovyScriptName(CommunicationChannelID communicationChannelID) {
        return String.format(
            "%s-content-converter.groovy",
            FileNameFormatter.formatStringForFileName(communicationChannelID.toString())
        );
    }

    /**
     * The blob element is found by local name, so any namespace prefix on it is ignored. Only the
     * text between the first "!jar!" marker and any next one is decoded. A missing marker throws
     * ArrayIndexOutOfBoundsException. The basic Base64 decoder rejects line breaks or other
     * characters outside its alphabet with IllegalArgumentException.
     */
    public static byte[] decodeJarContent(byte[] payload) throws IOException, JDOMException {
        Document xmlContent = XmlJdom2Utils.getDocument(payload);
        Element blobElement = XmlJdom2Utils.getSingleElementByXPath(xmlContent, "//*[local-name()='blob']")
            .orElseThrow(() -> new IllegalArgumentException("Payload doesn't have blob element"));
        String blobData = blobElement.getText().split("!jar!")[1];
        return Base64.getDecoder().decode(blobData);
    }
}
