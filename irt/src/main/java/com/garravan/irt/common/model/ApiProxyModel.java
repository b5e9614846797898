/*
 * Holds an API proxy as an in-memory zip archive and reads or rewrites its entries. Each read
 * method opens a fresh ZipInputStream over the bundled bytes, so reads are independent of each
 * other and leave the archive untouched. Each rewrite streams every entry into a new
 * ZipOutputStream, changes only the entries it recognises by path, and replaces the bundled bytes
 * once the new archive is finished. The main proxy XML is found by the current proxy name, so a
 * rename changes which entry later lookups return. XML entries are parsed with JDOM and written
 * back pretty-printed, while the rename edits plain text with string and regex replacement.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.garravan.commons.Assert;
import com.garravan.irt.common.model.exception.ApplicationModelException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.val;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.text.StringEscapeUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;

/**
 * Uses the proxy name and archive bytes inherited from ApiManagementObjectModel; this class only
 * adds archive handling around them.
 */
public class ApiProxyModel extends ApiManagementObjectModel {

    private static final Logger LOG = LoggerFactory.getLogger(ApiProxyModel.class);

    /**
     * Full entry paths of the four injected files. addGarravanPolicies writes them under these
     * paths, and deleteGarravanPolicies drops entries with exactly these names.
     */
    private static final String GARRAVAN_ERROR_LOG_JS_FILE_NAME = "APIProxy/FileResource/GarravanErrorLog.js";
    private static final String GARRAVAN_ERROR_LOG_XML_FILE_NAME = "APIProxy/Policy/GarravanErrorLog.xml";
    private static final String GARRAVAN_LOG_ERROR_KVM_XML_FILE_NAME = "APIProxy/Policy/GarravanLogErrorKVM.xml";
    private static final String GARRAVAN_PROXY_ERROR_KVM_XML_FILE_NAME = "APIProxy/Policy/GarravanProxyErrorKVM.xml";
    /**
     * Policy and resource names as they appear in the main XML, in endpoint step policy_name
     * elements, and as the text of the elements this class adds.
     */
    private static final String GARRAVAN_ERROR_LOG = "GarravanErrorLog";
    private static final String GARRAVAN_PROXY_ERROR_KVM = "GarravanProxyErrorKVM";
    private static final String GARRAVAN_LOG_ERROR_KVM = "GarravanLogErrorKVM";

    /**
     * Used with String.matches, so the whole entry name must match. It must start with "APIProxy/"
     * at the archive root. Because ".+" also spans "/", a file in a deeper folder such as
     * "APIProxy/APITargetEndPoint/a/b.xml" matches too.
     */
    private static final String APIPROXY_END_POINT_FILENAME_PATTERN = "APIProxy/APIProxyEndPoint/.+\\.xml";
    private static final String APITARGET_END_POINT_FILENAME_PATTERN = "APIProxy/APITargetEndPoint/.+\\.xml";

    private static final String PROXY_END_POINT = "ProxyEndPoint";
    private static final String TARGET_END_POINT = "TargetEndPoint";

    /**
     * Group 1 captures the text between base_path tags, which may not contain angle brackets. A
     * value like "/orders/v1" is captured, but any nested markup ends the match.
     */
    private static final Pattern API_PROXY_ENDPOINT_BASE_PATH_PATTERN = Pattern.compile("<base_path>([^<>]+)</base_path>");
    /**
     * Matches only compact JSON with no whitespace around the colon. With "basePath": "/x" (a
     * space after the colon), nothing is found and the base path is left as it is.
     */
    private static final Pattern API_PROXY_DOCUMENT_BASE_PATH_PATTERN = Pattern.compile("\"basePath\":\"([^\"]+)\"");
    /**
     * Group 1 is the start of the first servers url, up to and including an explicit ":443". Group
     * 2 is the rest of the url up to the closing quote, so a url ending ":443/v1/orders" gives
     * "/v1/orders". A url without ":443" is not matched.
     */
    private static final Pattern API_PROXY_DOCUMENT_SERVER_URL_PATTERN = Pattern.compile("(\"servers\":\\[\\{\"url\":\"[^\"]+:443)([^\"]+)");

    /**
     * An anonymous ArrayList subclass filled in an instance initializer. The contents are fixed at
     * class load and are only read, by a contains check, in this class.
     */
    private static final List<String> GARRAVAN_FILE_NAMES = new ArrayList<String>() {{
        this.add(GARRAVAN_ERROR_LOG_JS_FILE_NAME);
        this.add(GARRAVAN_ERROR_LOG_XML_FILE_NAME);
        this.add(GARRAVAN_LOG_ERROR_KVM_XML_FILE_NAME);
        this.add(GARRAVAN_PROXY_ERROR_KVM_XML_FILE_NAME);
    }};

    private static final List<String> FILE_RESOURCES_NAMES = new ArrayList<String>() {{
        this.add(GARRAVAN_ERROR_LOG);
    }};

    /**
     * Compared with a policy element's whole text in the main XML, so a policy is removed only
     * when its text equals one of these names exactly.
     */
    private static final List<String> POLICY_NAMES = new ArrayList<String>() {{
        this.add(GARRAVAN_PROXY_ERROR_KVM);
        this.add(GARRAVAN_ERROR_LOG);
        this.add(GARRAVAN_LOG_ERROR_KVM);
    }};

    /**
     * Stores the given array reference directly, without copying. Changes the caller makes to that
     * array show up in this model until a rewrite replaces bundledModel.
     */
    public static ApiProxyModel create(String apiProxyName, byte[] bundledModel) {
        ApiProxyModel apiProxyModel = new ApiProxyModel();
        apiProxyModel.apiManagementObjectName = apiProxyName;
        apiProxyModel.bundledModel = bundledModel;
        return apiProxyModel;
    }

    /**
     * Private, so instances come only from create.
     */
    private ApiProxyModel() { }

    /**
     * Looks up the main file under the current name. replaceNameAndBasePath changes that name, so
     * after a rename this returns the renamed entry.
     */
    @Override
    public MutablePair<String, byte[]> getApiManagementObjectModel() {
        return getApiProxyModelXml(apiManagementObjectName);
    }

    /**
     * Returns the main proxy XML as a pair of its base file name and raw bytes. It reads the
     * archive from the start on every call.
     */
    public MutablePair<String, byte[]> getApiProxyModelXml(String actualApiProxyName) {
        Assert.notNull(bundledModel, "Bundled model must be not null!");
        try (ByteArrayInputStream bais = new ByteArrayInputStream(bundledModel);
             ZipInputStream zipIn = new ZipInputStream(bais)) {
            ZipEntry sourceEntry = zipIn.getNextEntry();
            // The match is a suffix test on "APIProxy/<name>.xml", so the first entry whose path ends that
            // way is returned.
            String expectedFileName = String.format("%s.xml", actualApiProxyName);
            while (true) {
                // Reaching the end of the archive without a match throws here. The handler below
                // catches that exception and rethrows it wrapped with the fetch message.
                if (sourceEntry == null) {
                    throw new ApplicationModelException("Couldn't find api proxy model file in the archive.");
                }
                // Example: for name "Orders", both "APIProxy/Orders.xml" and
                // "x/APIProxy/Orders.xml" match, but "APIProxy/Policy/Orders.xml" does not.
                if (sourceEntry.getName().endsWith("APIProxy/" + expectedFileName)) {
                    // IOUtils reads only to the end of the current entry, because ZipInputStream
                    // reports end of stream at each entry boundary.
                    byte[] file = IOUtils.toByteArray(zipIn);
                    zipIn.closeEntry();
                    return new MutablePair<>(expectedFileName, file);
                } else {
                    zipIn.closeEntry();
                    sourceEntry = zipIn.getNextEntry();
                }
            }
        } catch (Exception ex) {
            LOG.error("Error occurred while fetching api proxy Model: " + ex.getMessage(), ex);
            throw new ApplicationModelException("Error occurred while fetching api proxy Model: " + ex.getMessage(), ex);
        }
    }

    /**
     * Collects one label per entry, taken from the folder that holds it. Repeated labels collapse
     * in the set.
     */
    public Set<String> getInnerObjectTypes() {
        Assert.notNull(bundledModel, "Bundled model must be not null!");
        val innerObjectTypes = new HashSet<String>();
        try (ByteArrayInputStream bais = new ByteArrayInputStream(bundledModel);
             ZipInputStream zipIn = new ZipInputStream(bais)) {
            ZipEntry sourceEntry = zipIn.getNextEntry();
            while (sourceEntry != null) {
                innerObjectTypes.add(getInnerObjectByFileNameWithLocation(sourceEntry.getName()));
                zipIn.closeEntry();
                sourceEntry = zipIn.getNextEntry();
            }
        } catch (Exception ex) {
            throw new ApplicationModelException("Error occurred while parsing archive " + ex.getMessage(), ex);
        }
        // Top-level files, Documentation files and files in unknown folders all map to "". That
        // label is dropped here rather than returned as a type.
        innerObjectTypes.remove("");
        return innerObjectTypes;
    }

    /**
     * Splits the path on "/" and switches on the second-to-last segment, which is the folder
     * holding the file. "APIProxy/Policy/Quota.xml" gives "Policy" and so "policies".
     * "APIProxy/Orders.xml" gives "APIProxy", which has no case, so "". A name with no "/" also
     * gives "".
     */
    public static String getInnerObjectByFileNameWithLocation(String fileNameWithLocation) {
        val sourcePath = fileNameWithLocation.split("/");
        if (sourcePath.length > 1) {
            switch (sourcePath[sourcePath.length - 2]) {
                case "APIProxyEndPoint":
                    return "proxyEndPoints";
                case "APIResource":
                    return "resources";
                case "APITargetEndPoint":
                    return "targetEndPoints";
                case "Policy":
                    return "policies";
                case "FileResource":
                    return "fileResources";
                case "Documentation":
                    return "";
            }
        }
        return "";
    }

    /**
     * Maps every entry path except the main proxy XML to that entry's full bytes. If two entries
     * share a path, the later entry's bytes win.
     */
    public Map<String, byte[]> getInnerApiProxyObjects() {
        Assert.notNull(bundledModel, "Bundled model must be not null!");
        String apiProxyFileName = apiManagementObjectName + ".xml";
        Map<String, byte[]> fileNameToPayload = new HashMap<>();
        try (ByteArrayInputStream bais = new ByteArrayInputStream(bundledModel);
             ZipInputStream zipIn = new ZipInputStream(bais)) {
            ZipEntry sourceEntry = zipIn.getNextEntry();
            while (sourceEntry != null) {
                // Uses the same suffix test on the current name as getApiProxyModelXml, so the
                // main file is skipped wherever it sits.
                if (!sourceEntry.getName().endsWith("APIProxy/" + apiProxyFileName)) {
                    byte[] file = IOUtils.toByteArray(zipIn);
                    fileNameToPayload.put(sourceEntry.getName(), file);
                }
                zipIn.closeEntry();
                sourceEntry = zipIn.getNextEntry();
            }
        } catch (Exception ex) {
            throw new ApplicationModelException("Error occurred while parsing archive " + ex.getMessage(), ex);
        }
        return fileNameToPayload;
    }

    /**
     * Returns the bytes of the first entry matching the target endpoint pattern, or null when no
     * entry matches. Later matches are never read.
     */
    public byte[] getTargetEndPointFile() {
        Assert.notNull(bundledModel, "Bundled model must be not null!");
        byte[] file = null;
        try (ByteArrayInputStream bais = new ByteArrayInputStream(bundledModel);
             ZipInputStream zipIn = new ZipInputStream(bais)) {
            ZipEntry sourceEntry = zipIn.getNextEntry();
            while (sourceEntry != null) {
                if (sourceEntry.getName().matches(APITARGET_END_POINT_FILENAME_PATTERN)) {
                    file = IOUtils.toByteArray(zipIn);
                }
                zipIn.closeEntry();
                sourceEntry = zipIn.getNextEntry();
                // The check comes after advancing, so the matched entry is closed first. On the
                // first match the method returns, and the try block closes both streams.
                if (file != null) {
                    return file;
                }
            }
        } catch (Exception ex) {
            throw new ApplicationModelException("Error occurred while parsing archive " + ex.getMessage(), ex);
        }
        // Reached only when the loop ends without a match, so file is still null here.
        return file;
    }

    /**
     * Rewrites the archive so that every target endpoint entry holds the same given bytes. All
     * other entries are copied byte for byte, in their original order.
     */
    public void updateTargetEndPointFile(byte[] newTargetEndPointFile) {
        Assert.notNull(bundledModel, "Bundled model must be not null!");
        try (ByteArrayInputStream bais = new ByteArrayInputStream(bundledModel);
             ByteArrayOutputStream baos = new ByteArrayOutputStream();
             ZipInputStream zipIn = new ZipInputStream(bais);
             ZipOutputStream zipOut = new ZipOutputStream(baos)) {
            ZipEntry sourceEntry = zipIn.getNextEntry();
            while (sourceEntry != null) {
                String sourceFileName = sourceEntry.getName();
                // The old content of a matching entry is never read; zipIn.closeEntry below skips
                // its remaining bytes.
                if (sourceFileName.matches(APITARGET_END_POINT_FILENAME_PATTERN)) {
                    zipOut.putNextEntry(new ZipEntry(sourceFileName));
                    zipOut.write(newTargetEndPointFile);
                } else {
                    byte[] file = IOUtils.toByteArray(zipIn);
                    zipOut.putNextEntry(new ZipEntry(sourceFileName));
                    zipOut.write(file);
                }
                zipOut.closeEntry();
                zipIn.closeEntry();
                sourceEntry = zipIn.getNextEntry();
            }
            // finish writes the zip central directory, so the bytes must be taken after it.
            // bundledModel is reassigned only here, so a failure earlier leaves the old archive in
            // place.
            zipOut.finish();
            this.bundledModel = baos.toByteArray();
        } catch (Exception ex) {
            LOG.error("Error occurred while updating target EndPoint: " + ex.getMessage(), ex);
            throw new ApplicationModelException("Error occurred while updating target EndPoint: " + ex.getMessage(), ex);
        }
    }

    /**
     * Rewrites the archive in one pass. It renames the main XML entry and its name and title
     * elements, passes each base path found in proxy endpoints and documentation through
     * pathModifier, and copies everything else. Returns this so calls can be chained.
     */
    public ApiProxyModel replaceNameAndBasePath(final String newApiProxyName, final String newApiProxyTitle, final Function<String, String> pathModifier) {
        Assert.notNull(bundledModel, "Bundled model must be not null!");
        try (ByteArrayInputStream bais = new ByteArrayInputStream(bundledModel);
             ByteArrayOutputStream baos = new ByteArrayOutputStream();
             ZipInputStream zipIn = new ZipInputStream(bais);
             ZipOutputStream zipOut = new ZipOutputStream(baos)) {
            // Read before the loop through getApiManagementObjectModel, which scans its own stream
            // over the same bytes, so zipIn's position is unaffected. The old name then selects
            // the main entry, and the old title is the text searched for.
            ApiProxyMetadata oldApiProxyMetadata = parseApiProxyMetadata();
            // The title is XML-escaped once for the main XML model; the documentation JSON gets a
            // JSON-escaped form of the same title.
            String escapedNewApiProxyTitle = StringEscapeUtils.escapeXml11(newApiProxyTitle);
            ZipEntry sourceEntry = zipIn.getNextEntry();
            while (sourceEntry != null) {
                String sourceFileName = sourceEntry.getName();
                // Unlike the suffix test in getApiProxyModelXml, this is a full regex match that
                // accepts any prefix before "APIProxy/".
                if (sourceFileName.matches(String.format(".*APIProxy/%s\\.xml", oldApiProxyMetadata.getName()))) {
                    // The file name after the last "/" is replaced by the new name. For example,
                    // "APIProxy/Old.xml" with new name "New" becomes
                    // "APIProxy/New.xml".
                    String targetFileName = StringUtils.substringBeforeLast(sourceFileName, "/") + "/" + newApiProxyName + ".xml";
                    // String.replace changes every exact occurrence of the old name and title
                    // elements; other text in the file is left untouched.
                    String targetApiProxyXmlModel = IOUtils.toString(zipIn, StandardCharsets.UTF_8)
                        .replace(String.format("<name>%s</name>", oldApiProxyMetadata.getName()), String.format("<name>%s</name>", newApiProxyName))
                        .replace(String.format("<title>%s</title>", oldApiProxyMetadata.getTitle()), String.format("<title>%s</title>", escapedNewApiProxyTitle));
                    // Updates the inherited name so later lookups, such as
                    // getApiManagementObjectModel, use the new file name.
                    this.apiManagementObjectName = newApiProxyName;
                    zipOut.putNextEntry(new ZipEntry(targetFileName));
                    zipOut.write(targetApiProxyXmlModel.getBytes(StandardCharsets.UTF_8));
                } else if (sourceFileName.matches(".*APIProxy/APIProxyEndPoint/.*")) {
                    String targetApiProxyApiProxyEndpoint = IOUtils.toString(zipIn, StandardCharsets.UTF_8);
                    Matcher basePathMatcher = API_PROXY_ENDPOINT_BASE_PATH_PATTERN.matcher(targetApiProxyApiProxyEndpoint);
                    // The new value is computed from the first base_path only, and replaceAll then
                    // writes that same value into every base_path element in the file. Example:
                    // with a pathModifier that appends "/v2", "<base_path>/orders</base_path>"
                    // becomes "<base_path>/orders/v2</base_path>".
                    String basePathOldValue = basePathMatcher.find() ? basePathMatcher.group(1) : "$1";
                    String basePathNewValue = pathModifier.apply(basePathOldValue);
                    targetApiProxyApiProxyEndpoint = basePathMatcher.replaceAll(String.format("<base_path>%s</base_path>", basePathNewValue));
                    zipOut.putNextEntry(new ZipEntry(sourceFileName));
                    zipOut.write(targetApiProxyApiProxyEndpoint.getBytes(StandardCharsets.UTF_8));
                } else if (sourceFileName.matches(".*APIProxy/Documentation/.*")) {
                    String targetApiProxyDocumentation = IOUtils.toString(zipIn, StandardCharsets.UTF_8);
                    // Only the compact form "title":"old" is matched. With a space after the
                    // colon, the title stays unchanged.
                    targetApiProxyDocumentation = targetApiProxyDocumentation.replace(
                        String.format("\"title\":\"%s\"", oldApiProxyMetadata.getTitle()),
                        String.format("\"title\":\"%s\"", StringEscapeUtils.escapeJson(newApiProxyTitle))
                    );
                    Matcher basePathMatcher = API_PROXY_DOCUMENT_BASE_PATH_PATTERN.matcher(targetApiProxyDocumentation);
                    if (basePathMatcher.find()) {
                        String basePathOldValue = basePathMatcher.group(1);
                        String basePathNewValue = pathModifier.apply(basePathOldValue);
                        targetApiProxyDocumentation = basePathMatcher.replaceAll(String.format("\"basePath\":\"%s\"", basePathNewValue));
                    }
                    Matcher serverUrlMatcher = API_PROXY_DOCUMENT_SERVER_URL_PATTERN.matcher(targetApiProxyDocumentation);
                    // Only the first servers url is rewritten: one appendReplacement call, then
                    // appendTail copies the rest. Example: a url ending ":443/orders", with a
                    // pathModifier that appends "/v2", ends ":443/orders/v2", because "$1" puts
                    // back the part up to the port.
                    if (serverUrlMatcher.find()) {
                        StringBuffer result = new StringBuffer();
                        String urlPathOldValue = serverUrlMatcher.group(2);
                        if (urlPathOldValue != null) {
                            String urlPathNewValue = pathModifier.apply(urlPathOldValue);
                            serverUrlMatcher.appendReplacement(result, "$1" + urlPathNewValue);
                        }
                        serverUrlMatcher.appendTail(result);
                        targetApiProxyDocumentation = result.toString();
                    }
                    zipOut.putNextEntry(new ZipEntry(sourceFileName));
                    zipOut.write(targetApiProxyDocumentation.getBytes(StandardCharsets.UTF_8));
                } else {
                    // Every other entry, including policies and target endpoints, is copied byte
                    // for byte.
                    byte[] file = IOUtils.toByteArray(zipIn);
                    zipOut.putNextEntry(new ZipEntry(sourceFileName));
                    zipOut.write(file);
                }
                zipOut.closeEntry();
                zipIn.closeEntry();
                sourceEntry = zipIn.getNextEntry();
            }

            // As in the other rewrites, bundledModel changes only after the whole new archive is
            // finished.
            zipOut.finish();
            this.bundledModel = baos.toByteArray();
        } catch (Exception ex) {
            LOG.error("Error occurred while replacing name of Api Proxy: " + ex.getMessage(), ex);
            throw new ApplicationModelException("Error occurred while replacing name of Api Proxy: " + ex.getMessage(), ex);
        }
        return this;
    }

    /**
     * Strips the injected files and references in one rewrite. Policy and file resource names come
     * out of the main XML, and an endpoint's default fault rule is removed when it holds only
     * injected steps. The four injected files are left out of the new archive.
     */
    public void deleteGarravanPolicies() {
        // An exact path at the archive root. A main file under any other prefix is not recognised
        // here, falls through to the last branch and is copied unchanged.
        String mainFileName = String.format("APIProxy/%s.xml", this.apiManagementObjectName);
        try (ByteArrayInputStream bais = new ByteArrayInputStream(bundledModel);
             ByteArrayOutputStream baos = new ByteArrayOutputStream();
             ZipInputStream zipIn = new ZipInputStream(bais);
             ZipOutputStream zipOut = new ZipOutputStream(baos)) {

            ZipEntry zipEntry = zipIn.getNextEntry();
            while (zipEntry != null) {
                String filename = zipEntry.getName();
                if (mainFileName.equals(filename)) {
                    deleteGarravanDataFromMainFile(mainFileName, zipIn, zipOut);
                } else if (zipEntry.getName().matches(APIPROXY_END_POINT_FILENAME_PATTERN)) {
                    deleteGarravanDataFromApiProxyEndpointOrTargetFile(
                        PROXY_END_POINT,
                        Arrays.asList(GARRAVAN_ERROR_LOG, GARRAVAN_PROXY_ERROR_KVM),
                        zipIn, zipOut, zipEntry
                    );
                } else if (zipEntry.getName().matches(APITARGET_END_POINT_FILENAME_PATTERN)) {
                    deleteGarravanDataFromApiProxyEndpointOrTargetFile(
                        TARGET_END_POINT,
                        Arrays.asList(GARRAVAN_ERROR_LOG, GARRAVAN_LOG_ERROR_KVM),
                        zipIn, zipOut, zipEntry
                    );
                } else {
                    // The Garravan policy and script files are dropped by leaving them out of the
                    // rebuilt archive. Every other entry is copied under its original entry
                    // name.
                    if (!GARRAVAN_FILE_NAMES.contains(filename)) {
                        byte[] file = IOUtils.toByteArray(zipIn);
                        zipOut.putNextEntry(new ZipEntry(filename));
                        zipOut.write(file);
                    }
                }
                // closeEntry is also called when nothing was written for a dropped entry;
                // ZipOutputStream allows that when no entry is open.
                zipOut.closeEntry();
                zipIn.closeEntry();
                zipEntry = zipIn.getNextEntry();
            }
            zipOut.finish();
            this.bundledModel = baos.toByteArray();
        } catch (Exception e) {
            LOG.error("Cannot delete Garravan policies: ", e);
            throw new ApplicationModelException("Cannot delete Garravan policies: ", e);
        }
    }

    /**
     * Adds the injected references to the main XML and the endpoint files, and copies everything
     * else. It then appends the four given resources under their fixed paths, reading each
     * resource once, at the end.
     */
    public void addGarravanPolicies(Resource garravanErrorLogJs, Resource garravanErrorLogXml, Resource garravanLogErrorKvmXml, Resource garravanProxyErrorKvmXml) {
        String mainFileName = String.format("APIProxy/%s.xml", this.apiManagementObjectName);
        try (ByteArrayInputStream bais = new ByteArrayInputStream(bundledModel);
             ByteArrayOutputStream baos = new ByteArrayOutputStream();
             ZipInputStream zipIn = new ZipInputStream(bais);
             ZipOutputStream zipOut = new ZipOutputStream(baos)) {

            ZipEntry zipEntry = zipIn.getNextEntry();
            while (zipEntry != null) {
                String filename = zipEntry.getName();
                // The same routing as deleteGarravanPolicies, so add and delete touch the same files.
                if (mainFileName.equals(filename)) {
                    addGarravanDataToMainFile(mainFileName, zipIn, zipOut);
                } else if (zipEntry.getName().matches(APIPROXY_END_POINT_FILENAME_PATTERN)) {
                    addGarravanDataToApiProxyEndpointOrTargetFile(
                        PROXY_END_POINT,
                        Arrays.asList(GARRAVAN_ERROR_LOG, GARRAVAN_PROXY_ERROR_KVM),
                        zipIn, zipOut, zipEntry
                    );
                } else if (zipEntry.getName().matches(APITARGET_END_POINT_FILENAME_PATTERN)) {
                    addGarravanDataToApiProxyEndpointOrTargetFile(
                        TARGET_END_POINT,
                        Arrays.asList(GARRAVAN_ERROR_LOG, GARRAVAN_LOG_ERROR_KVM),
                        zipIn, zipOut, zipEntry
                    );
                } else {
                    // Unlike deletion, no entry is filtered out here; every other entry is copied.
                    byte[] file = IOUtils.toByteArray(zipIn);
                    zipOut.putNextEntry(new ZipEntry(filename));
                    zipOut.write(file);
                }

                zipOut.closeEntry();
                zipIn.closeEntry();
                zipEntry = zipIn.getNextEntry();
            }

            // The four Garravan files are appended after all existing entries. If the archive already
            // holds them, the archive ends up with duplicate entry names.
            addFileToArchive(garravanErrorLogJs, GARRAVAN_ERROR_LOG_JS_FILE_NAME, zipOut);
            addFileToArchive(garravanErrorLogXml, GARRAVAN_ERROR_LOG_XML_FILE_NAME, zipOut);
            addFileToArchive(garravanLogErrorKvmXml, GARRAVAN_LOG_ERROR_KVM_XML_FILE_NAME, zipOut);
            addFileToArchive(garravanProxyErrorKvmXml, GARRAVAN_PROXY_ERROR_KVM_XML_FILE_NAME, zipOut);

            zipOut.finish();
            this.bundledModel = baos.toByteArray();
        } catch (Exception exe) {
            LOG.error("Cannot add Garravan policies: ", exe);
            throw new ApplicationModelException("Cannot add Garravan policies: ", exe);
        }
    }

    /**
     * XmlMapper turns the main XML into a tree where child elements become fields, so name and
     * title are the texts of the root's name and title children.
     */
    private ApiProxyMetadata parseApiProxyMetadata() throws JsonProcessingException {
        JsonNode apiProxyMetadataJson = new XmlMapper().readTree(new String(this.getApiManagementObjectModel().getRight(), StandardCharsets.UTF_8));
        return new ApiProxyMetadata(apiProxyMetadataJson.get("name").asText(), apiProxyMetadataJson.get("title").asText());
    }

    private void deleteGarravanDataFromMainFile(String mainFileName, ZipInputStream zipIn, ZipOutputStream zipOut)
        throws IOException, JDOMException {
        Document document = buildXml(zipIn);
        Element rootNode = document.getRootElement();
        // Lookups use the root's namespace, so they find only children in the same namespace as
        // the root.
        Element policiesElement = rootNode.getChild("policies", rootNode.getNamespace());
        if (policiesElement != null) {
            List<Element> policies = policiesElement.getChildren("policy", rootNode.getNamespace());
            // getChildren returns a live list, so removeIf removes the matched policy elements
            // from the document itself. A policy whose whole text is one of the three listed names
            // is removed, whatever its type attribute.
            policies.removeIf(policy -> POLICY_NAMES.contains(policy.getValue()));
        }

        Element fileResourcesElement = rootNode.getChild("fileResources", rootNode.getNamespace());
        if (fileResourcesElement != null) {
            List<Element> fileResources = fileResourcesElement.getChildren("fileResource", rootNode.getNamespace());
            fileResources.removeIf(fileResource -> FILE_RESOURCES_NAMES.contains(fileResource.getValue()));
        }

        writeNewXmlFile(mainFileName, zipOut, document);
    }

    /**
     * Appends the three policies and one file resource without checking what is already listed, so
     * each call adds another set. If the policies or fileResources container is missing, it is
     * created at the end of the root.
     */
    private void addGarravanDataToMainFile(String mainFileName, ZipInputStream zipIn, ZipOutputStream zipOut)
        throws IOException, JDOMException {
        Document document = buildXml(zipIn);
        Element rootNode = document.getRootElement();

        Element policiesElement = rootNode.getChild("policies", rootNode.getNamespace());
        if (policiesElement == null) {
            policiesElement = new Element("policies");
            rootNode.addContent(policiesElement);
        }

        Element keyValueMapOperationsPolicy1 = new Element("policy");
        keyValueMapOperationsPolicy1.setAttribute("type", "KeyValueMapOperations");
        keyValueMapOperationsPolicy1.setText(GARRAVAN_PROXY_ERROR_KVM);
        policiesElement.addContent(keyValueMapOperationsPolicy1);

        Element javascriptPolicy = new Element("policy");
        javascriptPolicy.setAttribute("type", "Javascript");
        javascriptPolicy.setText(GARRAVAN_ERROR_LOG);
        policiesElement.addContent(javascriptPolicy);

        Element keyValueMapOperationsPolicy2 = new Element("policy");
        keyValueMapOperationsPolicy2.setAttribute("type", "KeyValueMapOperations");
        keyValueMapOperationsPolicy2.setText(GARRAVAN_LOG_ERROR_KVM);
        policiesElement.addContent(keyValueMapOperationsPolicy2);

        Element fileResourcesElement = rootNode.getChild("fileResources", rootNode.getNamespace());
        if (fileResourcesElement == null) {
            fileResourcesElement = new Element("fileResources");
            rootNode.addContent(fileResourcesElement);
        }

        Element fileResource = new Element("fileResource");
        fileResource.setAttribute("type", "js");
        fileResource.setText(GARRAVAN_ERROR_LOG);
        fileResourcesElement.addContent(fileResource);

        writeNewXmlFile(mainFileName, zipOut, document);
    }

    /**
     * Copies the entry unchanged unless the root has the expected name and its defaultFaultRule
     * holds at least one step, with every step naming a listed policy. Only in that case is the
     * fault rule removed and the file reserialized.
     */
    private void deleteGarravanDataFromApiProxyEndpointOrTargetFile(
        String rootElementName,
        List<String> policyNames,
        ZipInputStream zipIn,
        ZipOutputStream zipOut,
        ZipEntry zipEntry
    ) throws JDOMException, IOException {
        SAXBuilder builder = createSaxBuilder();

        byte[] filePayload = IOUtils.toByteArray(zipIn);
        Document document = builder.build(new ByteArrayInputStream(filePayload));
        Element rootNode = document.getRootElement();
        // Each early return writes the original bytes under the source ZipEntry object itself, so
        // its name and metadata carry over.
        if (!rootElementName.equals(rootNode.getName())) {
            zipOut.putNextEntry(zipEntry);
            zipOut.write(filePayload);
            return;
        }

        Element defaultFaultRuleElement = rootNode.getChild("defaultFaultRule", rootNode.getNamespace());
        if (defaultFaultRuleElement == null) {
            zipOut.putNextEntry(zipEntry);
            zipOut.write(filePayload);
            return;
        }

        Element stepsElement = defaultFaultRuleElement.getChild("steps", rootNode.getNamespace());
        if (stepsElement == null) {
            zipOut.putNextEntry(zipEntry);
            zipOut.write(filePayload);
            return;
        }

        List<Element> stepElementList = stepsElement.getChildren("step", rootNode.getNamespace());
        if (CollectionUtils.isEmpty(stepElementList)) {
            zipOut.putNextEntry(zipEntry);
            zipOut.write(filePayload);
            return;
        }

        // The default fault rule is removed only when every step names one of the given Garravan
        // policies, so a fault rule mixed with user steps is kept whole.
        boolean hasNotGarravanPolicyNames = false;
        // Example for a proxy endpoint: if the steps name only the error log and proxy error KVM,
        // all are listed and the rule is removed. If one step names a user policy, the flag is set
        // and the file is kept. The loop does not stop early; one unlisted name is enough.
        for (Element stepElement : stepElementList) {
            Element policyNameElement = stepElement.getChild("policy_name", rootNode.getNamespace());
            if (!policyNames.contains(policyNameElement.getValue())) {
                hasNotGarravanPolicyNames = true;
            }
        }

        if (hasNotGarravanPolicyNames) {
            zipOut.putNextEntry(zipEntry);
            zipOut.write(filePayload);
            return;
        }

        // Other children, including any faultRules, stay in place. The file is then written
        // pretty-printed, so its layout may differ from the source.
        rootNode.removeContent(defaultFaultRuleElement);

        writeNewXmlFile(zipEntry.getName(), zipOut, document);
    }

    /**
     * Inserts a default fault rule with two steps only when the root has the expected name and has
     * no defaultFaultRule. An existing rule is left as it is, but the file is still reserialized.
     */
    private void addGarravanDataToApiProxyEndpointOrTargetFile(
        String rootElementName,
        List<String> policyNames,
        ZipInputStream zipIn,
        ZipOutputStream zipOut,
        ZipEntry zipEntry
    ) throws JDOMException, IOException {
        SAXBuilder builder = createSaxBuilder();

        byte[] filePayload = IOUtils.toByteArray(zipIn);
        Document document = builder.build(new ByteArrayInputStream(filePayload));
        Element rootNode = document.getRootElement();
        if (!rootElementName.equals(rootNode.getName())) {
            zipOut.putNextEntry(zipEntry);
            zipOut.write(filePayload);
            return;
        }

        Element defaultFaultRuleElement = rootNode.getChild("defaultFaultRule", rootNode.getNamespace());
        if (defaultFaultRuleElement == null) {

            defaultFaultRuleElement = new Element("defaultFaultRule");
            defaultFaultRuleElement.addContent(new Element("name").setText("defaultfaultRule"));
            defaultFaultRuleElement.addContent(new Element("alwaysEnforce").setText("true"));

            Element steps = new Element("steps");
            Element step1 = new Element("step");
            // policyNames must hold at least two names: the first becomes step sequence 1 and the
            // second sequence 2. Each condition is a single space.
            step1.getChildren().add(new Element("policy_name").setText(policyNames.get(0)));
            step1.getChildren().add(new Element("condition").setText(" "));
            step1.getChildren().add(new Element("sequence").setText("1"));

            Element step2 = new Element("step");
            step2.getChildren().add(new Element("policy_name").setText(policyNames.get(1)));
            step2.getChildren().add(new Element("condition").setText(" "));
            step2.getChildren().add(new Element("sequence").setText("2"));

            steps.getChildren().add(step1);
            steps.getChildren().add(step2);

            defaultFaultRuleElement.addContent(steps);

            // The new rule goes right after faultRules when that element exists, otherwise at the
            // end of the root. indexOf counts all content, text nodes included, so adding 1 places
            // the rule directly after that element.
            Element faultRulesElement = rootNode.getChild("faultRules", rootNode.getNamespace());
            if (faultRulesElement == null) {
                rootNode.addContent(defaultFaultRuleElement);
            } else {
                rootNode.addContent(rootNode.indexOf(faultRulesElement) + 1, defaultFaultRuleElement);
            }
        }

        writeNewXmlFile(zipEntry.getName(), zipOut, document);
    }

    /**
     * Reads the whole resource into memory and writes it as a complete entry, closing the entry
     * itself.
     */
    private void addFileToArchive(Resource file, String fileName, ZipOutputStream zipOut) throws IOException {
        ZipEntry e = new ZipEntry(fileName);
        zipOut.putNextEntry(e);
        try (InputStream in = file.getInputStream()) {
            zipOut.write(IOUtils.toByteArray(in));
        }
        zipOut.closeEntry();
    }

    /**
     * Reads the remainder of the current entry, so it must run right after that entry is opened
     * and before anything else consumes zipIn.
     */
    private Document buildXml(ZipInputStream zipIn) throws IOException, JDOMException {
        String mainXmlFile = IOUtils.toString(zipIn, StandardCharsets.UTF_8);
        SAXBuilder builder = createSaxBuilder();
        return builder.build(new ByteArrayInputStream(mainXmlFile.getBytes(StandardCharsets.UTF_8)));
    }

    // archive content is parsed without resolving external entities or DTDs
    private static SAXBuilder createSaxBuilder() {
        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return builder;
    }

    /**
     * Writes under whatever entry name is passed in, whatever the parameter is called. It opens
     * the entry but leaves closing it to the caller's loop. The pretty format re-indents the whole
     * document.
     */
    private void writeNewXmlFile(String mainFileName, ZipOutputStream zipOut, Document document) throws IOException {
        XMLOutputter xmlOutputter = new XMLOutputter(Format.getPrettyFormat());
        String mainXmlFile = xmlOutputter.outputString(document);
        zipOut.putNextEntry(new ZipEntry(mainFileName));
        zipOut.write(mainXmlFile.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Holds the old name and title read by parseApiProxyMetadata; replaceNameAndBasePath uses them
     * as the text to search for. It is a non-static inner class, so each instance is tied to an
     * ApiProxyModel.
     */
    @Getter
    @Setter
    @AllArgsConstructor
    private class ApiProxyMetadata {
        private String name;
        private String title;
    }

}
