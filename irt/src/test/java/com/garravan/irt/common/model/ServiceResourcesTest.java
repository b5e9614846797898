/*
 * Checks model code and classpath resources without a tenant: adding policies to an API proxy
 * bundle and removing them, renaming a proxy, reading sender addresses from an iFlow, and the
 * executor iFlows shipped as zips. Archives are built in memory with zip from a map of path to
 * text. They are read back with unzip into a map sorted by path, so the assertions address each
 * file by its path in the bundle.
 */
package com.garravan.irt.common.model;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.common.model.cpiobjectmodel.IFlowModel;
import com.garravan.irt.common.model.util.IFlowModelParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.springframework.core.io.ClassPathResource;
import org.junit.jupiter.api.Test;

/**
 * Rules the jobs rest on that need a tenant to be seen in a job: the Garravan policies put into an API
 * proxy (J35) write to the key value map the API Management alerts read, and the executor iFlows of
 * the Groovy IDE (J26) answer at the paths the service calls.
 */
class ServiceResourcesTest {

    @Test
    void garravanPoliciesAreAddedToTheProxyAndItsEndpointsAndRemovedAgain() throws IOException {
        // A minimal bundle made of the proxy model file plus one proxy endpoint and one target
        // endpoint, both named default.
        ApiProxyModel proxy = ApiProxyModel.create("Proxy1", zip(Map.of(
            "APIProxy/Proxy1.xml", "<APIProxy><name>Proxy1</name><policies/></APIProxy>",
            "APIProxy/APIProxyEndPoint/default.xml", "<ProxyEndPoint><name>default</name></ProxyEndPoint>",
            "APIProxy/APITargetEndPoint/default.xml", "<TargetEndPoint><name>default</name></TargetEndPoint>")));

        // The four files come from one classpath folder. The assertions expect the script under
        // FileResource and three policy definitions under Policy, two of them referenced from the
        // proxy endpoint and one from the target endpoint.
        proxy.addGarravanPolicies(resource("GarravanErrorLog.js"), resource("GarravanErrorLog.xml"),
            resource("GarravanLogErrorKVM.xml"), resource("GarravanProxyErrorKVM.xml"));

        Map<String, String> files = unzip(proxy.getBundledModel());
        assertThat(files.get("APIProxy/FileResource/GarravanErrorLog.js")).contains("context.setVariable(\"garravan.errorLog\"", "errorStatusCode");
        assertThat(files.get("APIProxy/Policy/GarravanErrorLog.xml")).contains("jsc://GarravanErrorLog.js");
        // Both key value map policies name the same map and take their value from
        // garravan.errorLog, the variable the script sets.
        assertThat(files.get("APIProxy/Policy/GarravanProxyErrorKVM.xml")).contains("mapIdentifier=\"garravanIrtErrorKVM\"", "ref=\"garravan.errorLog\"");
        assertThat(files.get("APIProxy/Policy/GarravanLogErrorKVM.xml")).contains("mapIdentifier=\"garravanIrtErrorKVM\"", "ref=\"garravan.errorLog\"");
        assertThat(files.get("APIProxy/APIProxyEndPoint/default.xml")).contains("<policy_name>GarravanErrorLog</policy_name>", "<policy_name>GarravanProxyErrorKVM</policy_name>");
        assertThat(files.get("APIProxy/APITargetEndPoint/default.xml")).contains("<policy_name>GarravanLogErrorKVM</policy_name>");

        proxy.deleteGarravanPolicies();
        // After deletion the script and error-log policy files must be gone, and no remaining file
        // may contain the word, which also rules out leftover endpoint references.
        assertThat(unzip(proxy.getBundledModel())).doesNotContainKeys("APIProxy/FileResource/GarravanErrorLog.js", "APIProxy/Policy/GarravanErrorLog.xml")
            .allSatisfy((name, content) -> assertThat(content).doesNotContain("Garravan"));
    }

    /**
     * J56: a transport renames a proxy in its own model file, not in a policy whose name ends in the
     * proxy's name, and writes the new title into the documentation as JSON text.
     */
    @Test
    void j56TransportRenamesTheProxyInItsOwnModelFile() throws IOException {
        // A LinkedHashMap keeps this insertion order in the archive, so the policy whose file name
        // ends in Orders comes before the proxy's own model file.
        Map<String, String> files = new LinkedHashMap<>();
        files.put("APIProxy/Policy/CheckOrders.xml", "<Policy><name>CheckOrders</name></Policy>");
        files.put("APIProxy/Orders.xml", "<APIProxy><name>Orders</name><title>Orders</title></APIProxy>");
        files.put("APIProxy/Documentation/Orders.json", "{\"title\":\"Orders\",\"basePath\":\"/orders\"}");
        ApiProxyModel proxy = ApiProxyModel.create("Orders", zip(files));

        // The lambda receives the old base path and prefixes it, so /orders becomes /qa/orders.
        proxy.replaceNameAndBasePath("OrdersQA", "Orders QA & Test", path -> "/qa" + path);

        Map<String, String> renamed = unzip(proxy.getBundledModel());
        // The model file takes the new name and the ampersand is escaped for XML. The
        // documentation keeps its file name and receives the title unescaped as JSON text.
        assertThat(renamed.get("APIProxy/OrdersQA.xml")).contains("<name>OrdersQA</name>", "<title>Orders QA &amp; Test</title>");
        assertThat(renamed.get("APIProxy/Policy/CheckOrders.xml")).isEqualTo("<Policy><name>CheckOrders</name></Policy>");
        assertThat(renamed.get("APIProxy/Documentation/Orders.json")).isEqualTo("{\"title\":\"Orders QA & Test\",\"basePath\":\"/qa/orders\"}");
    }

    /** J56: the sender addresses a transport reads from an iFlow are the ones written in it. */
    @Test
    void j56SenderAddressesOfAnIFlowAreReadAsWritten() {
        // One sender participant is joined by a message flow to the process's start event. The
        // flow's urlPath is the address expected back, keyed by the flow id M.
        String iflw = "<bpmn2:definitions xmlns:bpmn2=\"http://www.omg.org/spec/BPMN/20100524/MODEL\" xmlns:ifl=\"http:///com.sap.ifl.model/Ifl.xsd\" id=\"D\">"
            + "<bpmn2:collaboration id=\"C\"><bpmn2:participant id=\"P\" ifl:type=\"EndpointSender\" name=\"Sender\"/>"
            + "<bpmn2:messageFlow id=\"M\" name=\"HTTPS\" sourceRef=\"P\" targetRef=\"S\"><bpmn2:extensionElements>"
            + "<ifl:property><key>ComponentType</key><value>HTTPS</value></ifl:property>"
            + "<ifl:property><key>urlPath</key><value>/orders/keyaccounts</value></ifl:property></bpmn2:extensionElements></bpmn2:messageFlow>"
            + "</bpmn2:collaboration><bpmn2:process id=\"Process_1\"><bpmn2:startEvent id=\"S\"/></bpmn2:process></bpmn2:definitions>";

        // containsExactly allows no other entry, so no other element of the model may yield an
        // address.
        assertThat(IFlowModelParser.parseMessageFlowIdToUrlMap(iflw.getBytes(StandardCharsets.UTF_8))).containsExactly(Map.entry("M", "/orders/keyaccounts"));
    }

    @Test
    void executorIFlowsAnswerAtThePathsTheGroovyIdeCalls() throws IOException {
        // Each executor is read whole from a classpath zip. The right side of getModelXml holds
        // the model XML bytes that the checks read.
        IFlowModel scriptExecutor = IFlowModel.create("ScriptExecutor", new ClassPathResource("rapid-runtime/ScriptExecutor.zip").getInputStream().readAllBytes());
        IFlowModel xsltExecutor = IFlowModel.create("XSLT_Executor", new ClassPathResource("rapid-runtime/XsltExecutor.zip").getInputStream().readAllBytes());

        assertThat(new String(scriptExecutor.getModelXml().getRight(), StandardCharsets.UTF_8)).contains("<key>urlPath</key><value>/ScriptExecutor</value>");
        assertThat(IFlowModelParser.getGroovyScriptCallActivityIds(scriptExecutor.getModelXml().getRight()))
            .anySatisfy(step -> assertThat(step.getScriptName()).isEqualTo("executor"));
        assertThat(new String(xsltExecutor.getModelXml().getRight(), StandardCharsets.UTF_8)).contains("<key>urlPath</key><value>/XSLT_Executor</value>");
        assertThat(IFlowModelParser.getXsltMappingCallActivities(xsltExecutor.getModelXml().getRight()))
            .anySatisfy(step -> assertThat(step.getName()).isEqualTo("garravan-testing"));
        // The mapping step's name must match a stylesheet bundled under
        // src/main/resources/mapping.
        assertThat(unzip(xsltExecutor.getBundledModel())).containsKey("src/main/resources/mapping/garravan-testing.xsl");
    }

    private static ClassPathResource resource(String name) {
        return new ClassPathResource("api-proxy-garravan-files/" + name);
    }

    /**
     * Closing the ZipOutputStream finishes the archive, so the bytes are taken only after the try
     * block.
     */
    private static byte[] zip(Map<String, String> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    /**
     * readAllBytes reads only to the end of the current entry, and the loop ends when getNextEntry
     * returns null.
     */
    private static Map<String, String> unzip(byte[] archive) throws IOException {
        Map<String, String> files = new TreeMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                files.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return files;
    }
}
