/*
 * Produces Groovy content-conversion scripts for the FileCSV channels of an integrated
 * configuration. getFileContentConverterData walks the inbound channel and every outbound channel,
 * looks each one up in the input's channel map and, for FileCSV ones, adds a named script payload
 * to the result. A script is taken from the shared artifact registry when the registry returns
 * one. Otherwise a ConversionConfig is built by ConversionConfigFactory and rendered into the two
 * string templates, with text values quoted and escaped for Groovy. A failure on one channel is
 * logged as a migration warning and does not stop the others.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.handler.sendercomminication;

import com.garravan.content.converter.ConversionConfig;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.InboundProcessing;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.OutboundProcessing;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.pitocpimigration.conversion.ChannelData;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionInputData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;
import com.garravan.irt.devops.pitocpimigration.mapping.FileContentConverterData;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistry;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileContentConverterGenerator {

    private static final Logger log = LoggerFactory.getLogger(FileContentConverterGenerator.class);

    /**
     * Groovy source of the generated script: at runtime it builds the config and converts the
     * message body with a converter chosen by the conversion type. On ContentConversionException
     * it attaches the original payload and the error text to the message log before rethrowing.
     * The eleven placeholders are filled by position: the two enum values go in bare through their
     * string form and resolve through the static imports, %b takes the two booleans, and the last
     * %s receives the joined section entries.
     */
    private static final String CONVERSION_CONFIG_TEMPLATE = "import com.sap.gateway.ip.core.customdev.util.Message\n" +
        "import com.garravan.content.converter.*\n" +
        "import java.io.ByteArrayInputStream\n" +
        "import static com.garravan.content.converter.enumeration.ContentConversionType.*\n" +
        "import static com.garravan.content.converter.enumeration.LineEnding.*\n" +
        "\n" +
        "def Message processData(Message message) {\n" +
        "    def conversionConfig = createConversionConfig()\n" +
        "    byte[] inputByteArray = message.getBody(byte[].class)\n" +
        "    ContentConverter contentConverter = ContentConverterFactory.initializeContentConverter(conversionConfig.getContentConversionType())\n" +
        "\n" +
        "    try {\n" +
        "        byte[] conversionResult = contentConverter.convert(inputByteArray, conversionConfig)\n" +
        "        message.setBody(new ByteArrayInputStream(conversionResult))\n" +
        "    } catch (ContentConversionException ex) {\n" +
        "        def messageLog = messageLogFactory.getMessageLog(message)\n" +
        "        messageLog.addAttachmentAsString(\"OriginalPayload\", message.getBody(String), \"text/plain\")\n" +
        "        messageLog.addAttachmentAsString(\"ContentConversionException\", ex.getMessage(), \"text/plain\")\n" +
        "        throw ex\n" +
        "    }\n" +
        "\n" +
        "    return message\n" +
        "}\n" +
        "\n" +
        "def static ConversionConfig createConversionConfig() {\n" +
        "    return new ConversionConfig(\n" +
        "        contentConversionType: %s,\n" +
        "        lineEnding: %s,\n" +
        "        recordsetStructure: %s,\n" +
        "        documentName: %s,\n" +
        "        documentNamespace: %s,\n" +
        "        recordsetName: %s,\n" +
        "        recordsetNamespace: %s,\n" +
        "        ignoreRecordsetName: %b,\n" +
        "        targetFileName: %s,\n" +
        "        beautifyOutput: %b,\n" +
        "        sectionParameters: [\n" +
        "%s\n" +
        "        ]\n" +
        "    )\n" +
        "}";


    /**
     * One entry of the Groovy sectionParameters literal, keyed by the quoted section name; its ten
     * placeholders take the key and then the nine SectionParameters fields in the listed order.
     */
    private static final String SECTION_PARAMETERS_TEMPLATE = "           %s: new ConversionConfig.SectionParameters(\n" +
        "                        fieldFixedLengths: %s,\n" +
        "                        fieldNames: %s,\n" +
        "                        keyFieldValue: %s,\n" +
        "                        fieldSeparator: %s,\n" +
        "                        addHeaderLine: %s,\n" +
        "                        headerLine: %s,\n" +
        "                        fixedLengthTooShortHandling: %s,\n" +
        "                        beginSeparator: %s,\n" +
        "                        endSeparator: %s\n" +
        "                    )";

    /**
     * Script data is appended in channel order: the inbound channel first, when inbound processing
     * exists, then each outbound channel in list order.
     */
    public FileContentConverterData getFileContentConverterData(
        ConversionInputData conversionInputData,
        SharedArtifactRegistry sharedArtifactRegistry
    ) {
        FileContentConverterData fileContentConverterData = new FileContentConverterData();
        IntegratedConfiguration750 integratedConfiguration = conversionInputData.getIntegratedConfiguration();
        InboundProcessing inboundProcessing = integratedConfiguration.getInboundProcessing();
        if (inboundProcessing != null) {
            generateGroovyScriptDataForFileCsvChannels(
                fileContentConverterData.getGroovyScriptDataList(),
                conversionInputData,
                inboundProcessing.getCommunicationChannel(),
                sharedArtifactRegistry
            );
        }

        for (OutboundProcessing outboundProcessing : integratedConfiguration.getOutboundProcessing()) {
            generateGroovyScriptDataForFileCsvChannels(
                fileContentConverterData.getGroovyScriptDataList(),
                conversionInputData,
                outboundProcessing.getCommunicationChannel(),
                sharedArtifactRegistry
            );
        }

        return fileContentConverterData;
    }

    private void generateGroovyScriptDataForFileCsvChannels(
        List<FileContentConverterData.GroovyScriptData> groovyScriptDataList,
        ConversionInputData conversionInputData,
        CommunicationChannelID communicationChannelID,
        SharedArtifactRegistry sharedArtifactRegistry
    ) {
        // Channels absent from the map are skipped silently, as are channels whose protocol is not
        // exactly FileCSV.
        ChannelData channelData = conversionInputData.getChannelsMap().get(communicationChannelID);

        if (channelData != null && "FileCSV".equals(channelData.getCommunicationChannel().getMessageProtocol())) {
            try {
                FileContentConverterData.GroovyScriptData groovyScriptData = generateGroovyScriptData(
                    channelData.getCommunicationChannel(),
                    sharedArtifactRegistry
                );
                groovyScriptDataList.add(groovyScriptData);
            } catch (Exception ex) {
                // Any exception, including the IllegalArgumentException for a missing recordset
                // structure, is written to the application log and recorded as a WARNING against
                // the channel ID, and that channel gets no script.
                log.warn("Can't generate file content converter script data: ", ex);
                MigrationLogger.addMessage(
                    conversionInputData.getMigrationLogData(),
                    MigrationLogType.WARNING,
                    MigrationLogStage.FILE_CONTENT_CONVERTER_GENERATION,
                    String.format("Can't generate file content converter script data: %s", ExceptionUtils.getMessage(ex)),
                    communicationChannelID.toString()
                );
            }
        }
    }

    /**
     * The script name comes from the channel ID and is used both to look up a shared artifact and
     * as the name of the returned data.
     */
    FileContentConverterData.GroovyScriptData generateGroovyScriptData(CommunicationChannel communicationChannel, SharedArtifactRegistry sharedArtifactRegistry) {
        String groovyScriptName = MigrationUtils.buildContentConverterGroovyScriptName(communicationChannel.getCommunicationChannelID());

        byte[] scriptPayload = null;
        // A null registry and a null match both fall through to generating a new script, so the
        // registry is optional.
        if (sharedArtifactRegistry != null) {
            byte[] sharedScriptPayload = sharedArtifactRegistry.matchWithSharedArtifact(
                groovyScriptName,
                TrackedObjectType.SCRIPT,
                communicationChannel.getCommunicationChannelID().toString(),
                TrackedObjectType.CHANNEL
            );
            if (sharedScriptPayload != null) {
                scriptPayload = sharedScriptPayload;
            }
        }

        if (scriptPayload == null) {
            scriptPayload = generateFileContentConverterGroovyScript(communicationChannel);
        }

        return new FileContentConverterData.GroovyScriptData(groovyScriptName, scriptPayload);
    }

    /**
     * Each section becomes one formatted entry, and the entries are joined with ",\n" into the
     * sectionParameters literal; section order follows the iteration order of the config's section
     * map.
     */
    private byte[] generateFileContentConverterGroovyScript(CommunicationChannel communicationChannel) {
        ConversionConfig conversionConfig = ConversionConfigFactory.createConversionConfig(communicationChannel);

        List<String> sectionParametersList = new ArrayList<>();
        for (Map.Entry<String, ConversionConfig.SectionParameters> entry :  conversionConfig.getSectionParameters().entrySet()) {
            String key = entry.getKey();
            ConversionConfig.SectionParameters sectionParameters = entry.getValue();
            // Every field, including the key, is quoted and escaped; a null field becomes the text
            // null, which Groovy reads as a null argument.
            sectionParametersList.add(String.format(SECTION_PARAMETERS_TEMPLATE,
                getWrappedValueOrNull(key),
                getWrappedValueOrNull(sectionParameters.getFieldFixedLengths()),
                getWrappedValueOrNull(sectionParameters.getFieldNames()),
                getWrappedValueOrNull(sectionParameters.getKeyFieldValue()),
                getWrappedValueOrNull(sectionParameters.getFieldSeparator()),
                getWrappedValueOrNull(sectionParameters.getAddHeaderLine()),
                getWrappedValueOrNull(sectionParameters.getHeaderLine()),
                getWrappedValueOrNull(sectionParameters.getFixedLengthTooShortHandling()),
                getWrappedValueOrNull(sectionParameters.getBeginSeparator()),
                getWrappedValueOrNull(sectionParameters.getEndSeparator())
            ));
        }

        // Arguments fill the template placeholders strictly by position, so adding a property
        // means adding both a placeholder and an argument at the same place.
        String scriptString = String.format(CONVERSION_CONFIG_TEMPLATE,
            conversionConfig.getContentConversionType(),
            conversionConfig.getLineEnding(),
            getWrappedValueOrNull(conversionConfig.getRecordsetStructure()),
            getWrappedValueOrNull(conversionConfig.getDocumentName()),
            getWrappedValueOrNull(conversionConfig.getDocumentNamespace()),
            getWrappedValueOrNull(conversionConfig.getRecordsetName()),
            getWrappedValueOrNull(conversionConfig.getRecordsetNamespace()),
            conversionConfig.isIgnoreRecordsetName(),
            getWrappedValueOrNull(conversionConfig.getTargetFileName()),
            conversionConfig.isBeautifyOutput(),
            StringUtils.join(sectionParametersList, ",\n")
        );

        // The whole script is returned as UTF-8 bytes.
        return scriptString.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns the value as a double-quoted Groovy string literal, for example id,name becomes
     * "id,name"; for null it returns null, which String.format then prints as null.
     */
    private String getWrappedValueOrNull(String conversionConfig) {
        return conversionConfig != null ? String.format("\"%s\"", escapeGroovyString(conversionConfig)) : null;
    }

    /**
     * Escapes the characters that would end or alter a double-quoted Groovy string: backslash,
     * quote, dollar (which would start interpolation) and line breaks. Each character is handled
     * once in a single pass, so an inserted backslash is never escaped again: a"b$c becomes
     * a\"b\$c.
     */
    private String escapeGroovyString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '$':
                    sb.append("\\$");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

}
