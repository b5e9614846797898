/*
 * Unpacks an uploaded zip archive of test-case files and attaches each file's bytes to the message
 * entries described by its package-info.json metadata. The public entry point reads every entry
 * into a name-to-bytes map and parses the metadata into a list of packages. It then runs two
 * passes: inbound messages are matched to files by regex templates across all packages, and then,
 * per inbound message, the outbound messages of the same package are matched using the key
 * captured from the inbound file name. Each pass first builds template-to-files and
 * template-to-messages maps and only then distributes files, so the construct calls must come
 * before the distribute calls.
 */
package com.garravan.irt.rest.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.garravan.irt.common.dto.request.AbstractUploadedMessageDto;
import com.garravan.irt.common.dto.request.CreateTestcasesManuallyRequest;
import com.garravan.irt.common.dto.request.ProUploadedMessageDto;
import com.garravan.irt.common.dto.request.UploadedMessagesPackageDto;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.util.ByteArray;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;
import org.springframework.web.multipart.MultipartFile;

/**
 * Holds only static methods and a logger; each call builds its own maps and ObjectMapper, so
 * separate calls share no mutable state.
 */
public class ZipHelper {

    private static final Logger log = LoggerFactory.getLogger(ZipHelper.class);

    /**
     * Entry point for multipart uploads: an IOException from opening the upload stream is logged
     * and rethrown unchecked, the same way the stream-based overload reports read errors.
     */
    public static void extractArchiveAndFillRequest(MultipartFile archive, CreateTestcasesManuallyRequest request) {
        try {
            extractArchiveAndFillRequest(archive.getInputStream(), request);
        } catch (IOException ex) {
            String message = "Error occurred while reading archive";
            log.error(message, ex);
            throw new RuntimeException(message, ex);
        }
    }

    /**
     * Throws IllegalArgumentException for a directory entry, missing metadata or an empty package
     * list, ApplicationException when templates and files do not fit, and RuntimeException
     * wrapping any IOException. The passed stream is closed in the finally block through the zip
     * wrapper.
     */
    public static void extractArchiveAndFillRequest(InputStream archive, CreateTestcasesManuallyRequest request) {
        ZipInputStream zipIn = null;
        try {

            zipIn = new ZipInputStream(archive);
            ZipEntry entry = zipIn.getNextEntry();
            // LinkedHashMap keeps archive entry order, and findMatchingFiles walks this key set,
            // so the i-th matched file is the i-th matching entry in the archive; that order
            // decides which package or message gets which file. A repeated entry name replaces the
            // earlier bytes but keeps the first position.
            Map<String, ByteArray> filesMap = new LinkedHashMap<>();
            while (entry != null) {
                String fileName = entry.getName();

                // Only explicit directory entries are rejected; an entry whose name contains a
                // slash but has no directory entry of its own is kept under its full name.
                if (entry.isDirectory()) {
                    throw new IllegalArgumentException("Error occurred while request parsing. Subdirectories not supported. Please, place all files on the first level in the zip archive.");
                }
                // The stored title is the entry name, which later serves as the text that
                // key-capturing templates are matched against.
                ByteArray file = extractFile(zipIn, fileName);
                filesMap.put(fileName, file);
                zipIn.closeEntry();
                entry = zipIn.getNextEntry();

            }

            // The metadata must be stored under exactly this name; it also stays in filesMap, so a
            // broad template can match it like any data file.
            String metadataFileName = "package-info.json";
            if (!filesMap.containsKey(metadataFileName)) {
                throw new IllegalArgumentException(String.format("'%s' file with messages metadata wasn't found in the archive!", metadataFileName));
            }
            ObjectMapper mapper = new ObjectMapper();
            // Unknown JSON properties are ignored rather than failing the parse, so metadata may
            // carry fields these DTOs do not declare.
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

            // The metadata root must be a JSON array; each element becomes one package with its
            // own message list.
            CollectionType javaType = mapper.getTypeFactory().constructCollectionType(List.class, UploadedMessagesPackageDto.class);

            // The raw entry bytes are handed to Jackson, which detects the JSON encoding from the
            // bytes themselves.
            List<UploadedMessagesPackageDto> messagesPackageDtos = mapper.readValue(filesMap.get(metadataFileName).getBytes(),
                javaType
            );

            // Spring's Assert throws IllegalArgumentException, so an empty array or a JSON null
            // stops the upload before any file matching.
            Assert.isTrue(CollectionUtils.isNotEmpty(messagesPackageDtos), "Inbound messages are not found.");

            // Each pair of maps shares its keys: an inbound template maps both to the files it
            // matches and to the packages that use it, one list entry per inbound message using
            // it.
            Map<String, List<ByteArray>> templateToInboundPayloadsMap = new HashMap<>();
            Map<String, List<UploadedMessagesPackageDto>> templateToInboundMessagesWithPayloadMap = new HashMap<>();

            Map<String, List<ByteArray>> templateToInboundDynamicConfigurationsMap = new HashMap<>();
            Map<String, List<UploadedMessagesPackageDto>> templateToInboundMessagesWithDynamicConfigurationMap = new HashMap<>();

            // Both inbound construct steps must finish before distribution, and inbound
            // distribution must finish before the loop below, because keys are read from the
            // titles of the files assigned here.
            constructMapsForInboundPayloads(messagesPackageDtos, filesMap, templateToInboundPayloadsMap, templateToInboundMessagesWithPayloadMap);
            constructMapsForInboundDynamicConfigurations(messagesPackageDtos, filesMap, templateToInboundDynamicConfigurationsMap, templateToInboundMessagesWithDynamicConfigurationMap);

            // Payload and dynamic configuration distribution touch different fields, so their
            // relative order does not matter; each throws at the first template whose file count
            // does not fit.
            distributeFilesToInboundPayloads(templateToInboundPayloadsMap, templateToInboundMessagesWithPayloadMap);
            distributeFilesToInboundDynamicConfigurations(templateToInboundDynamicConfigurationsMap, templateToInboundMessagesWithDynamicConfigurationMap);

            // Second pass, per package: which outbound files are chosen depends on the key taken
            // from each inbound message's assigned file.
            for (UploadedMessagesPackageDto uploadedMessagesPackageDto : messagesPackageDtos) {

                List<ProUploadedMessageDto> inboundMessages = new ArrayList<>();
                List<ProUploadedMessageDto> outboundMessages = new ArrayList<>();
                for (AbstractUploadedMessageDto messageDto : uploadedMessagesPackageDto.getMessages()) {
                    // Any direction other than INBOUND, including null, is treated as outbound;
                    // both casts need every message to be a ProUploadedMessageDto, otherwise a
                    // ClassCastException ends the upload.
                    if (Direction.INBOUND.equals(messageDto.getDirection())) {
                        inboundMessages.add((ProUploadedMessageDto) messageDto);
                    } else {
                        outboundMessages.add((ProUploadedMessageDto) messageDto);
                    }
                }
                // Outbound maps are rebuilt for each inbound message, so in a package with several
                // inbound messages each later one overwrites the outbound files set for the
                // earlier ones.
                for (AbstractUploadedMessageDto inboundMessage : inboundMessages) {

                    // Checked per inbound message, so a package with no inbound messages passes
                    // even when it has no outbound ones.
                    Assert.isTrue(
                        CollectionUtils.isNotEmpty(outboundMessages),
                        String.format("Outbound messages are not found for inbound '%s'.", inboundMessage.getPayloadFilename())
                    );

                    String inboundPayloadFileNameOrTemplate = inboundMessage.getPayloadFilename();

                    String inboundDCFileNameOrTemplate = inboundMessage.getDynamicConfigurationFilename();

                    // The key comes from matching the inbound template against the title of the
                    // payload assigned in the first pass. Example: template in_(?<key>\d+)\.xml
                    // against in_7.xml gives key 7; a template with no group gives an empty key.
                    String payloadKey = retrieveKeyFromFileName(
                        inboundPayloadFileNameOrTemplate,
                        inboundMessage.getPayload().getTitle()
                    );

                    // An inbound message without a dynamic configuration leaves dcKey empty, so
                    // any outbound dynamic configuration template containing ?<key> fails below.
                    String dcKey = "";
                    if (StringUtils.isNotBlank(inboundDCFileNameOrTemplate)) {
                        dcKey = retrieveKeyFromFileName(
                            inboundDCFileNameOrTemplate,
                            inboundMessage.getDynamicConfiguration().getTitle()
                        );
                    }

                    // Keyed by outbound template paired with the inbound key, so one outbound
                    // template is resolved separately for each key it is used with.
                    Map<TemplateOrFilenameWithKey, List<ByteArray>> templateToOutboundPayloadsMap = new HashMap<>();
                    Map<TemplateOrFilenameWithKey, List<ProUploadedMessageDto>> templateToOutboundMessagesWithPayloadMap = new HashMap<>();

                    Map<TemplateOrFilenameWithKey, List<ByteArray>> templateToOutboundDynamicConfigurationsMap = new HashMap<>();
                    Map<TemplateOrFilenameWithKey, List<ProUploadedMessageDto>> templateToOutboundMessagesWithDynamicConfigurationMap = new HashMap<>();

                    constructMapsForOutboundPayloads(payloadKey, outboundMessages, filesMap, templateToOutboundPayloadsMap, templateToOutboundMessagesWithPayloadMap);
                    constructMapsForOutboundDynamicConfigurations(dcKey, outboundMessages, filesMap, templateToOutboundDynamicConfigurationsMap, templateToOutboundMessagesWithDynamicConfigurationMap);

                    // Unlike the inbound pass, files here are set directly on outbound messages
                    // rather than found through their packages.
                    distributeFilesToOutboundPayloads(templateToOutboundPayloadsMap, templateToOutboundMessagesWithPayloadMap);
                    distributeFilesToOutboundDynamicConfigurations(templateToOutboundDynamicConfigurationsMap, templateToOutboundMessagesWithDynamicConfigurationMap);
                }
            }
            // Set only after every package is resolved; on any exception the request is left
            // without the new package list.
            request.setMessagesPackageDtos(messagesPackageDtos);
        } catch (IOException ex) {
            // Only IOExceptions are wrapped here; ApplicationException, IllegalArgumentException
            // and PatternSyntaxException from an invalid template propagate unchanged, and the
            // finally block still closes the stream.
            String message = "Error occurred while parsing migration test case request";
            log.error(message, ex);
            throw new RuntimeException(message, ex);
        } finally {
            // closeQuietly ignores a null stream and swallows close errors; closing the zip stream
            // also closes the stream it wraps.
            IOUtils.closeQuietly(zipIn);
        }
    }

    /**
     * Reads only the current zip entry, since ZipInputStream reports end of stream at the entry
     * boundary, so the bytes are exactly that entry's content. The UTF-8 label is set without
     * inspecting the bytes.
     */
    private static ByteArray extractFile(ZipInputStream zipIn, String fileName) throws IOException {
        ByteArray file = new ByteArray();
        file.setTitle(fileName);
        file.setEncoding("UTF-8");
        file.setBytes(IOUtils.toByteArray(zipIn));
        return file;
    }

    /**
     * Fills both maps in place. Each inbound message adds one reference to its package under its
     * payload filename, which is used as a regex, so a package with two inbound messages using the
     * same template appears twice.
     */
    private static void constructMapsForInboundPayloads(List<UploadedMessagesPackageDto> messagesPackageDtos,
                                                        Map<String, ByteArray> filesMap,
                                                        Map<String, List<ByteArray>> templateToFilesMap,
                                                        Map<String, List<UploadedMessagesPackageDto>> templateToInboundMessagesMap) {
        for (UploadedMessagesPackageDto messagesPackageDto : messagesPackageDtos) {

            for (AbstractUploadedMessageDto inboundMessage : messagesPackageDto.getMessages()) {

                if (!Direction.INBOUND.equals(inboundMessage.getDirection())) {
                    //skipping 'outbound' messages
                    continue;
                }

                String inboundPayloadFilenameOrTemplate = inboundMessage.getPayloadFilename();

                templateToInboundMessagesMap.computeIfAbsent(inboundPayloadFilenameOrTemplate, k -> new ArrayList<>());
                templateToInboundMessagesMap.get(inboundPayloadFilenameOrTemplate).add(messagesPackageDto);

                // Matching runs only the first time a template is seen; later uses reuse the
                // cached list, whose size the distribute step compares with the number of
                // references.
                if (templateToFilesMap.get(inboundPayloadFilenameOrTemplate) == null) {
                    List<ByteArray> matchedFiles = findMatchingFiles(inboundPayloadFilenameOrTemplate, filesMap);
                    templateToFilesMap.put(inboundPayloadFilenameOrTemplate, matchedFiles);
                }
            }
        }
    }

    /**
     * Same as the payload pass but for dynamic configuration filenames; inbound messages with a
     * blank filename are left out of both maps and get no dynamic configuration.
     */
    private static void constructMapsForInboundDynamicConfigurations(List<UploadedMessagesPackageDto> messagesPackageDtos,
                                                                     Map<String, ByteArray> filesMap,
                                                                     Map<String, List<ByteArray>> templateToFilesMap,
                                                                     Map<String, List<UploadedMessagesPackageDto>> templateToInboundMessagesMap) {

        for (UploadedMessagesPackageDto messagesPackageDto : messagesPackageDtos) {

            for (AbstractUploadedMessageDto inboundMessage : messagesPackageDto.getMessages()) {

                if (!Direction.INBOUND.equals(inboundMessage.getDirection())) {
                    //skipping 'outbound' messages
                    continue;
                }

                String inboundDCFilenameOrTemplate = inboundMessage.getDynamicConfigurationFilename();

                if (StringUtils.isBlank(inboundDCFilenameOrTemplate)) {
                    continue;
                }

                templateToInboundMessagesMap.computeIfAbsent(inboundDCFilenameOrTemplate, k -> new ArrayList<>());
                templateToInboundMessagesMap.get(inboundDCFilenameOrTemplate).add(messagesPackageDto);

                if (templateToFilesMap.get(inboundDCFilenameOrTemplate) == null) {
                    List<ByteArray> matchedFiles = findMatchingFiles(inboundDCFilenameOrTemplate, filesMap);
                    templateToFilesMap.put(inboundDCFilenameOrTemplate, matchedFiles);
                }
            }
        }
    }

    /**
     * Assigns by count: one matching file is shared by every referencing package, exactly as many
     * files as references pairs the i-th file in archive order with the i-th reference in metadata
     * order, and any other count throws. Example: three packages use a template matching in_1.xml
     * and in_2.xml; 2 is neither 3 nor 1, so the upload fails.
     */
    private static void distributeFilesToInboundPayloads(Map<String, List<ByteArray>> templateToFilesMap,
                                                         Map<String, List<UploadedMessagesPackageDto>> templateToInboundMessagesMap) {

        for (Map.Entry<String, List<ByteArray>> mapEntry : templateToFilesMap.entrySet()) {
            String inboundPayloadFilenameOrTemplate = mapEntry.getKey();
            List<ByteArray> matchedFiles = mapEntry.getValue();
            // Never null here, because the construct step puts each template into both maps
            // together.
            List<UploadedMessagesPackageDto> uploadedMessagesPackageDtos = templateToInboundMessagesMap.get(inboundPayloadFilenameOrTemplate);

            if (CollectionUtils.isEmpty(matchedFiles)) {
                throw new ApplicationException(String.format("No files were found by template %s", inboundPayloadFilenameOrTemplate));
            }
            if (matchedFiles.size() != uploadedMessagesPackageDtos.size() &&
                matchedFiles.size() != 1) {
                throw new ApplicationException(
                    String.format(
                        "%d files were found by template %s but this template was specified %d times in package-info.json",
                        matchedFiles.size(),
                        inboundPayloadFilenameOrTemplate,
                        uploadedMessagesPackageDtos.size()
                    )
                );
            }
            if (matchedFiles.size() == 1) {
                for (UploadedMessagesPackageDto uploadedMessagesPackageDto : uploadedMessagesPackageDtos) {
                    for (AbstractUploadedMessageDto inboundMessage : uploadedMessagesPackageDto.getMessages()) {
                        // Every message of the package is checked, whatever its direction, so any
                        // message whose payload filename equals the template string receives the
                        // file.
                        if (inboundMessage.getPayloadFilename().equals(inboundPayloadFilenameOrTemplate)) {
                            inboundMessage.setPayload(matchedFiles.get(0));
                        }
                    }
                }
            } else {
                // When a package appears twice in the reference list, the i-th file is written to
                // all its matching messages each time, so the later file stays on both.
                for (int i = 0; i < matchedFiles.size(); i++) {
                    ByteArray matchedFile = matchedFiles.get(i);
                    for (AbstractUploadedMessageDto inboundMessage : uploadedMessagesPackageDtos.get(i).getMessages()) {
                        if (inboundMessage.getPayloadFilename().equals(inboundPayloadFilenameOrTemplate)) {
                            inboundMessage.setPayload(matchedFile);
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors distributeFilesToInboundPayloads for dynamic configuration files; equals is called
     * on the template, so messages with a null dynamic configuration filename are skipped.
     */
    private static void distributeFilesToInboundDynamicConfigurations(Map<String, List<ByteArray>> templateToFilesMap,
                                                                      Map<String, List<UploadedMessagesPackageDto>> templateToInboundMessagesMap) {

        for (Map.Entry<String, List<ByteArray>> mapEntry : templateToFilesMap.entrySet()) {
            String inboundDCFilenameOrTemplate = mapEntry.getKey();
            List<ByteArray> matchedFiles = mapEntry.getValue();
            List<UploadedMessagesPackageDto> uploadedMessagesPackageDtos = templateToInboundMessagesMap.get(inboundDCFilenameOrTemplate);

            if (CollectionUtils.isEmpty(matchedFiles)) {
                throw new ApplicationException(String.format("No files were found by template %s", inboundDCFilenameOrTemplate));
            }
            if (matchedFiles.size() != uploadedMessagesPackageDtos.size() &&
                matchedFiles.size() != 1) {
                throw new ApplicationException(
                    String.format(
                        "%d files were found by template %s but this template was specified %d times in package-info.json",
                        matchedFiles.size(),
                        inboundDCFilenameOrTemplate,
                        uploadedMessagesPackageDtos.size()
                    )
                );
            }
            if (matchedFiles.size() == 1) {
                for (UploadedMessagesPackageDto uploadedMessagesPackageDto : uploadedMessagesPackageDtos) {
                    for (AbstractUploadedMessageDto inboundMessage : uploadedMessagesPackageDto.getMessages()) {
                        if (inboundDCFilenameOrTemplate.equals(inboundMessage.getDynamicConfigurationFilename())) {
                            inboundMessage.setDynamicConfiguration(matchedFiles.get(0));
                        }
                    }
                }
            } else {
                for (int i = 0; i < matchedFiles.size(); i++) {
                    ByteArray matchedFile = matchedFiles.get(i);
                    for (AbstractUploadedMessageDto inboundMessage : uploadedMessagesPackageDtos.get(i).getMessages()) {
                        if (inboundDCFilenameOrTemplate.equals(inboundMessage.getDynamicConfigurationFilename())) {
                            inboundMessage.setDynamicConfiguration(matchedFile);
                        }
                    }
                }
            }
        }
    }

    /**
     * Groups outbound messages by payload template paired with the inbound key and caches the
     * files each pair matches; messages sharing a template share one file list, which is later
     * split by count as in the inbound pass.
     */
    private static void constructMapsForOutboundPayloads(String key,
                                                         List<ProUploadedMessageDto> outboundUploadedMessageDtos,
                                                         Map<String, ByteArray> filesMap,
                                                         Map<TemplateOrFilenameWithKey, List<ByteArray>> templateToFilesMap,
                                                         Map<TemplateOrFilenameWithKey, List<ProUploadedMessageDto>> templateToOutboundMessagesMap) {
        for (ProUploadedMessageDto outboundUploadedMessageDto : outboundUploadedMessageDtos) {

            String outboundPayloadFilenameOrTemplate = outboundUploadedMessageDto.getPayloadFilename();

            // A literal substring test: a single group named anything else passes here and then
            // fails with IllegalArgumentException when group("key") is read for a matching file.
            if (StringUtils.isBlank(key) &&
                outboundPayloadFilenameOrTemplate.contains("?<key>")) {
                throw new ApplicationException(
                    String.format(
                        "Template %s contains ?<key> group but the corresponding payload file name of inbound message doesn't contain ?<key> group.",
                        outboundPayloadFilenameOrTemplate
                    )
                );
            }

            TemplateOrFilenameWithKey templateOrFilenameWithKey = new TemplateOrFilenameWithKey(outboundPayloadFilenameOrTemplate, key);
            templateToOutboundMessagesMap.computeIfAbsent(templateOrFilenameWithKey, k -> new ArrayList<>());
            templateToOutboundMessagesMap.get(templateOrFilenameWithKey).add(outboundUploadedMessageDto);

            if (templateToFilesMap.get(templateOrFilenameWithKey) == null) {
                List<ByteArray> matchedOutboundFiles = findMatchingFiles(templateOrFilenameWithKey, filesMap);
                templateToFilesMap.put(templateOrFilenameWithKey, matchedOutboundFiles);
            }
        }
    }

    /**
     * Like the payload variant, except that outbound messages with a blank dynamic configuration
     * filename are skipped and keep whatever dynamic configuration they already had.
     */
    private static void constructMapsForOutboundDynamicConfigurations(String key,
                                                                      List<ProUploadedMessageDto> outboundUploadedMessageDtos,
                                                                      Map<String, ByteArray> filesMap,
                                                                      Map<TemplateOrFilenameWithKey, List<ByteArray>> templateToFilesMap,
                                                                      Map<TemplateOrFilenameWithKey, List<ProUploadedMessageDto>> templateToOutboundMessagesMap) {

        for (ProUploadedMessageDto outboundUploadedMessageDto : outboundUploadedMessageDtos) {

            String outboundDCFilenameOrTemplate = outboundUploadedMessageDto.getDynamicConfigurationFilename();

            if (StringUtils.isBlank(outboundDCFilenameOrTemplate)) {
                continue;
            }

            if (StringUtils.isBlank(key) &&
                outboundDCFilenameOrTemplate.contains("?<key>")) {
                throw new ApplicationException(String.format(
                    "Template %s contains ?<key> group but the corresponding dc file name of inbound message doesn't contain ?<key> group.",
                    outboundDCFilenameOrTemplate
                ));
            }

            TemplateOrFilenameWithKey templateOrFilenameWithKey = new TemplateOrFilenameWithKey(outboundDCFilenameOrTemplate, key);
            templateToOutboundMessagesMap.computeIfAbsent(templateOrFilenameWithKey, k -> new ArrayList<>());
            templateToOutboundMessagesMap.get(templateOrFilenameWithKey).add(outboundUploadedMessageDto);

            if (templateToFilesMap.get(templateOrFilenameWithKey) == null) {
                List<ByteArray> matchedOutboundFiles = findMatchingFiles(templateOrFilenameWithKey, filesMap);
                templateToFilesMap.put(templateOrFilenameWithKey, matchedOutboundFiles);
            }
        }
    }

    /**
     * Same count rule as the inbound pass, applied to messages directly: one file goes to every
     * message in the group, and N files for N messages are paired in archive and message-list
     * order. Example: template out_(?<key>\d+)\.xml with key 7 matches only out_7.xml, so every
     * message using it gets that file.
     */
    private static void distributeFilesToOutboundPayloads(Map<TemplateOrFilenameWithKey, List<ByteArray>> templateToFilesMap,
                                                          Map<TemplateOrFilenameWithKey, List<ProUploadedMessageDto>> templateToOutboundMessagesMap) {

        for (Map.Entry<TemplateOrFilenameWithKey, List<ByteArray>> mapEntry : templateToFilesMap.entrySet()) {
            TemplateOrFilenameWithKey templateOrFilenameWithKey = mapEntry.getKey();
            List<ByteArray> matchedFiles = mapEntry.getValue();
            List<ProUploadedMessageDto> uploadedOutboundMessageDtos = templateToOutboundMessagesMap.get(templateOrFilenameWithKey);

            if (CollectionUtils.isEmpty(matchedFiles)) {
                throw new ApplicationException(String.format(
                    "No files were found by template %s with key %s",
                    templateOrFilenameWithKey.getTemplateOrFileName(),
                    templateOrFilenameWithKey.getInboundMessageKey())
                );
            }
            if (matchedFiles.size() != uploadedOutboundMessageDtos.size() &&
                matchedFiles.size() != 1) {
                throw new ApplicationException(
                    String.format(
                        "%d files were found by template %s with key %s but this template was specified %d times in package-info.json",
                        matchedFiles.size(),
                        templateOrFilenameWithKey.getTemplateOrFileName(),
                        templateOrFilenameWithKey.getInboundMessageKey(),
                        uploadedOutboundMessageDtos.size()
                    )
                );
            }
            if (matchedFiles.size() == 1) {
                for (ProUploadedMessageDto uploadedOutboundMessageDto : uploadedOutboundMessageDtos) {
                    uploadedOutboundMessageDto.setPayload(matchedFiles.get(0));
                }
            } else {
                for (int i = 0; i < matchedFiles.size(); i++) {
                    ByteArray matchedFile = matchedFiles.get(i);
                    uploadedOutboundMessageDtos.get(i).setPayload(matchedFile);
                }
            }
        }
    }

    /**
     * Mirrors distributeFilesToOutboundPayloads, setting the dynamic configuration instead of the
     * payload.
     */
    private static void distributeFilesToOutboundDynamicConfigurations(Map<TemplateOrFilenameWithKey, List<ByteArray>> templateToFilesMap,
                                                                       Map<TemplateOrFilenameWithKey, List<ProUploadedMessageDto>> templateToOutboundMessagesMap) {

        for (Map.Entry<TemplateOrFilenameWithKey, List<ByteArray>> mapEntry : templateToFilesMap.entrySet()) {
            TemplateOrFilenameWithKey templateOrFilenameWithKey = mapEntry.getKey();
            List<ByteArray> matchedFiles = mapEntry.getValue();
            List<ProUploadedMessageDto> uploadedOutboundMessageDtos = templateToOutboundMessagesMap.get(templateOrFilenameWithKey);

            if (CollectionUtils.isEmpty(matchedFiles)) {
                throw new ApplicationException(String.format(
                    "No files were found by template %s with key %s",
                    templateOrFilenameWithKey.getTemplateOrFileName(),
                    templateOrFilenameWithKey.getInboundMessageKey())
                );
            }
            if (matchedFiles.size() != uploadedOutboundMessageDtos.size() &&
                matchedFiles.size() != 1) {
                throw new ApplicationException(String.format(
                    "%d files were found by template %s with key %s but this template was specified %d times in package-info.json",
                    matchedFiles.size(),
                    templateOrFilenameWithKey.getTemplateOrFileName(),
                    templateOrFilenameWithKey.getInboundMessageKey(),
                    uploadedOutboundMessageDtos.size()
                ));
            }
            if (matchedFiles.size() == 1) {
                for (ProUploadedMessageDto uploadedOutboundMessageDto : uploadedOutboundMessageDtos) {
                    uploadedOutboundMessageDto.setDynamicConfiguration(matchedFiles.get(0));
                }
            } else {
                for (int i = 0; i < matchedFiles.size(); i++) {
                    ByteArray matchedFile = matchedFiles.get(i);
                    uploadedOutboundMessageDtos.get(i).setDynamicConfiguration(matchedFile);
                }
            }
        }
    }

    /**
     * The template is compiled as a whole-name regex, so a plain file name also works, each dot
     * matching any character. Results follow archive order. More than one capturing group is
     * rejected only when some file matches; a template matching nothing yields an empty list.
     */
    private static List<ByteArray> findMatchingFiles(String template, Map<String, ByteArray> filesMap) {
        Pattern pattern = Pattern.compile(template);
        Set<String> fileNames = filesMap.keySet();
        List<ByteArray> matchedFiles = new ArrayList<>();
        for (String fileName : fileNames) {
            Matcher matcher = pattern.matcher(fileName);
            if (matcher.matches()) {
                if (matcher.groupCount() > 1) {
                    throw new ApplicationException(String.format("It is not possible to specify more than 1 capturing group. Template: %s, File Name: %s", template, fileName));
                }
                matchedFiles.add(filesMap.get(fileName));
            }
        }
        return matchedFiles;
    }

    /**
     * Key-aware variant for outbound templates. With no group every whole-name match is kept; with
     * one group, its capture must equal the inbound key. Example: key 7 keeps out_7.xml and drops
     * out_8.xml, though both match out_(?<key>\d+)\.xml.
     */
    private static List<ByteArray> findMatchingFiles(TemplateOrFilenameWithKey patternWithKey, Map<String, ByteArray> filesMap) {
        Pattern pattern = Pattern.compile(patternWithKey.getTemplateOrFileName());
        Set<String> fileNames = filesMap.keySet();
        List<ByteArray> matchedFiles = new ArrayList<>();
        for (String fileName : fileNames) {
            Matcher matcher = pattern.matcher(fileName);
            if (matcher.matches()) {
                int groupsCount = matcher.groupCount();
                if (groupsCount > 1) {
                    throw new ApplicationException(String.format(
                        "It is not possible to specify more than 1 capturing group. Template: %s, File Name: %s",
                        patternWithKey.getTemplateOrFileName(), fileName
                    ));
                }

                if (groupsCount == 0) {
                    matchedFiles.add(filesMap.get(fileName));
                } else {
                    // group("key") throws IllegalArgumentException when the single group has
                    // another name.
                    String foundKey = matcher.group("key");
                    if (patternWithKey.getInboundMessageKey().equals(foundKey)) {
                        matchedFiles.add(filesMap.get(fileName));
                    }
                }
            }
        }
        return matchedFiles;
    }

    /**
     * Extracts the inbound key from an assigned file name: exactly one group returns its capture,
     * while no group returns an empty string. In the flow above the name was chosen by this same
     * template; a name that does not match raises a generic ApplicationException.
     */
    private static String retrieveKeyFromFileName(String template, String fileName) {
        Pattern pattern = Pattern.compile(template);

        Matcher matcher = pattern.matcher(fileName);
        if (matcher.matches()) {
            if (matcher.groupCount() == 1) {
                return matcher.group("key");
            } else {
                return "";
            }
        } else {
            throw new ApplicationException("Test Case cannot be uploaded due to unexpected error.");
        }
    }
}
