/*
 * Turns an XML function library payload into one Groovy script and checks it. parsePayload reads
 * the XML into FunctionMappingData, turning each functionmodel element into function data through
 * the injected FunctionBuilder. It can mark functions that no brick in a given message mapping
 * refers to, then assembles imports, comments, signatures and bodies into script text. If a
 * supplied shared artifact registry matches the script, that payload replaces the assembled text
 * and is only validated; otherwise the assembled text goes through SyntaxValidator.adjustSyntax
 * and validate. The with setters are optional and take effect only when called before
 * parsePayload.
 */
package com.garravan.irt.devops.pitocpimigration.mapping;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.pitocpimigration.ScriptOutput;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistry;
import com.garravan.irt.devops.pitocpimigration.utils.XmlJdom2Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserDefinedFunctionParser {

    private static final Logger log = LoggerFactory.getLogger(UserDefinedFunctionParser.class);

    /**
     * Always the first line of every assembled import section.
     */
    public static final String CPI_MANDATORY_IMPORT_STATEMENT = "import com.sap.it.api.mapping.*;";

    /**
     * Converts the children of each functionmodel element into one FunctionData.
     */
    private final FunctionBuilder signatureBuilder;

    private final MigrationLogData migrationLogData;

    /**
     * Stays null unless a withSharedArtifactRegistry overload is called; while null, the assembled
     * script is always used.
     */
    private SharedArtifactRegistry sharedArtifactRegistry;

    /**
     * Script name without extension; .groovy is appended when matching in the registry.
     */
    private String fullScriptName;

    private String piObjectName;

    /**
     * Owner type for registry matching; the three-argument overload fixes it to FUNCTION_LIBRARY.
     */
    private TrackedObjectType piTrackedObjectType;

    /**
     * Listed imports will be replaces with CPI_MANDATORY_IMPORT_STATEMENT
     */
    private static final List<String> OUTDATED_PI_IMPORTS =
            Arrays.asList(
                    "import com.sap.aii.mapping.api.*;",
                    "import com.sap.aii.mapping.lookup.*;",
                    "import com.sap.aii.mappingtool.tf7.rt.*;"
            );

    private static final String NOT_USED_IN_THE_MESSAGE_MAPPING = "Not used in the message mapping";

    /**
     * Message mapping searched for bricks that use this library; marking unused functions needs
     * both this field and libstorageEntryName.
     */
    private Document sourcePiMessageMappingPayload;

    /**
     * A brick counts as using this library only when its fns attribute equals this value.
     */
    private String libstorageEntryName;

    public UserDefinedFunctionParser(FunctionBuilder signatureBuilder, MigrationLogData migrationLogData) {
        this.signatureBuilder = signatureBuilder;
        this.migrationLogData = migrationLogData;
    }

    public UserDefinedFunctionParser withSharedArtifactRegistry(SharedArtifactRegistry sharedArtifactRegistry, String fullScriptName, String piObjectName) {
        this.sharedArtifactRegistry = sharedArtifactRegistry;
        this.fullScriptName = fullScriptName;
        this.piObjectName = piObjectName;
        this.piTrackedObjectType = TrackedObjectType.FUNCTION_LIBRARY;
        return this;
    }

    public UserDefinedFunctionParser withSharedArtifactRegistry(
            SharedArtifactRegistry sharedArtifactRegistry,
            String fullScriptName,
            String piObjectName,
            TrackedObjectType piTrackedObjectType
    ) {
        this.sharedArtifactRegistry = sharedArtifactRegistry;
        this.fullScriptName = fullScriptName;
        this.piObjectName = piObjectName;
        this.piTrackedObjectType = piTrackedObjectType;
        return this;
    }

    public UserDefinedFunctionParser withSourcePiMessageMappingPayloadAndLibstorageEntryName(
            Document sourcePiMessageMappingPayload,
            String libstorageEntryName
    ) {
        this.sourcePiMessageMappingPayload = sourcePiMessageMappingPayload;
        this.libstorageEntryName = libstorageEntryName;
        return this;
    }

    public ScriptOutput parsePayload(byte[] input) {
        try {
            FunctionMappingData userDefinedFunction = parserFunctionData(input);
            // Marking runs before the text is built, so the extra note lands in each affected
            // function's comment block.
            if (sourcePiMessageMappingPayload != null && libstorageEntryName != null) {
                updateDescriptionOfNotUsedFunctions(userDefinedFunction);
            }
            StringBuilder acc = new StringBuilder();

            acc.append(
                    removeLegacyPiAndAddCPIImports(userDefinedFunction.getImportSection())
            ).append("\n");

            userDefinedFunction.getFunctionData()
                    .forEach(functionData -> {
                        if (StringUtils.isNotEmpty(functionData.getFunctionDescription())) {
                            acc.append("/*")
                                    .append(functionData.getFunctionDescription())
                                    .append("*/\n");
                        }

                        acc.append(functionData.getFunctionSignature())
                                .append(" {\n")
                                .append(functionData.getFunctionBody())
                                .append("\n")
                                .append("}")
                                .append("\n");
                    });

            // On a registry match the assembled text is discarded; the shared script is validated
            // but not adjusted, and the result carries no function data list.
            if (this.sharedArtifactRegistry != null) {
                byte[] sharedArtifactPayload = sharedArtifactRegistry.matchWithSharedArtifact(
                        String.format("%s.groovy", this.fullScriptName),
                        TrackedObjectType.SCRIPT,
                        this.piObjectName,
                        this.piTrackedObjectType
                );

                if (sharedArtifactPayload != null) {
                    // Here the log and compile name is fullScriptName without the .groovy suffix
                    // used for assembled scripts.
                    SyntaxValidator syntaxValidator = new SyntaxValidator(
                            new String(sharedArtifactPayload, StandardCharsets.UTF_8),
                            this.fullScriptName,
                            this.migrationLogData
                    );
                    syntaxValidator.validate();
                    return new ScriptOutput(
                            userDefinedFunction.getScriptFileName(),
                            syntaxValidator.getScriptContentAsGroovy(),
                            userDefinedFunction.getPiFunctionKeyToNameMap()
                    );
                }
            }

            SyntaxValidator syntaxValidator = new SyntaxValidator(
                    acc.toString(),
                    String.format("%s.groovy", userDefinedFunction.getScriptFileName()),
                    migrationLogData
            );

            // adjustSyntax must come first so validation compiles the same escaped text that is
            // returned.
            syntaxValidator.adjustSyntax();
            syntaxValidator.validate();

            return new ScriptOutput(
                    userDefinedFunction.getScriptFileName(),
                    syntaxValidator.getScriptContentAsGroovy(),
                    userDefinedFunction.getPiFunctionKeyToNameMap(),
                    userDefinedFunction.getFunctionData()
            );
        } catch (Exception e) {
            // Any failure, including XML errors and the RuntimeException from the file name
            // checks, is logged with its stack trace and rethrown as a RuntimeException carrying
            // only the message.
            String errorMessage = "Error occurred while parsing function library, reason: " + e.getMessage();
            log.error(errorMessage, e);
            throw new RuntimeException(errorMessage);
        }
    }

    /**
     * Puts the mandatory import first, then keeps each line of the section except the listed
     * outdated imports. Matching is by exact line text, so a line with extra spaces or a trailing
     * carriage return is kept. E.g. "import a.B;" plus "import com.sap.aii.mapping.api.*;" yields
     * the mandatory import followed by import a.B;.
     */
    private String removeLegacyPiAndAddCPIImports(String importSection) {
        StringBuilder acc = new StringBuilder(CPI_MANDATORY_IMPORT_STATEMENT).append("\n");
        String[] separateImports = importSection.split("\n");

        for (String importStatement : separateImports) {
            if (!OUTDATED_PI_IMPORTS.contains(importStatement)) {
                acc.append(importStatement).append("\n");
            }
        }

        return acc.toString();
    }

    /**
     * Disables external general and parameter entities, external DTD loading and entity expansion
     * before building the document, then dispatches on the names of the root's direct children.
     * Unknown names are ignored.
     */
    private FunctionMappingData parserFunctionData(byte[] input) throws JDOMException, IOException {
        FunctionMappingData result = new FunctionMappingData();

        SAXBuilder saxBuilder = new SAXBuilder();
        saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        saxBuilder.setExpandEntities(false);
        Document document = saxBuilder.build(new ByteArrayInputStream(input));

        Element rootElement = document.getRootElement();

        rootElement.getChildren()
                .forEach(
                        child -> {
                            switch (child.getName()) {
                                // A missing nested key or elem makes determineScriptFilename
                                // throw, which aborts the whole parse.
                                case "key":
                                    result.setScriptFileName(determineScriptFilename(child));
                                case "classname":
                                    result.setClassName(child.getText());
                                    break;
                                case "package":
                                    result.setPackageName(child.getText());
                                    break;
                                case "imports":
                                    result.setImportSection(child.getText());
                                    break;
                                case "functionmodel":
                                    // Each functionmodel child adds one entry, so function order
                                    // follows document order.
                                    result.getFunctionData().add(signatureBuilder.process(child.getChildren()));
                                    break;
                                default:
                                    break;
                            }
                        }
                );

        return result;
    }

    /**
     * Requires a key child with at least one child element and returns the full text value of that
     * first child. E.g. a nested key whose first elem holds MyLib yields MyLib.
     */
    private String determineScriptFilename(Element parentElement) {
        String commonErrorClause = "Error occurred during defining script filename, provided schema doesn't conform to the specicication";
        if (null == parentElement.getChild("key")) {
            throw new RuntimeException(commonErrorClause + ".Missing /functionstorage/key/key section");
        }
        if (parentElement.getChild("key").getChildren().isEmpty()) {
            throw new RuntimeException(commonErrorClause + ".Missing /functionstorage/key/key/elem section");
        }
        return parentElement.getChild("key").getChildren().get(0).getValue();
    }

    /**
     * Collects the fname of every brick whose fns equals libstorageEntryName. It then adds the
     * not-used note to each function whose key is absent from that set.
     */
    private void updateDescriptionOfNotUsedFunctions(FunctionMappingData userDefinedFunction) {
        // The XPath has no namespace prefix, so it matches only brick elements in no namespace,
        // anywhere in the document.
        List<Element> bricks = XmlJdom2Utils.getElementsByXPath(
                this.sourcePiMessageMappingPayload,
                String.format("//brick[@fns='%s']", this.libstorageEntryName)
        );
        Set<String> functionNamesUsedInMessageMapping = bricks.stream()
                .map(brick -> brick.getAttributeValue("fname"))
                .collect(Collectors.toSet());

        for (FunctionData functionData : userDefinedFunction.getFunctionData()) {
            if (!functionNamesUsedInMessageMapping.contains(functionData.getFunctionKey())) {
                String description;
                if (StringUtils.isNotEmpty(functionData.getFunctionDescription())) {
                    // E.g. "Adds days" becomes "Adds days", a line break, then the note; an empty
                    // description becomes just the note.
                    description = String.format("%s\n%s", functionData.getFunctionDescription(), NOT_USED_IN_THE_MESSAGE_MAPPING);
                } else {
                    description = NOT_USED_IN_THE_MESSAGE_MAPPING;
                }
                functionData.setFunctionDescription(description);
            }
        }
    }
}
