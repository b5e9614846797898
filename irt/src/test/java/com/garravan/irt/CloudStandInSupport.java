package com.garravan.irt;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.Protocol;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.util.IrtCipher;
import com.garravan.stubs.cloud.CloudStandIn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The cloud stand-in (stubs/cloud), started once per test JVM on a free loopback port, and CPI
 * agents that point at it (put in through the DAO, behind the licence check).
 */
public final class CloudStandInSupport {

    /** User (and OAuth client) of the stand-in: its defaults. */
    public static final String USER = "cpi";
    public static final String PASSWORD = "cpi";

    private static CloudStandIn server;

    private CloudStandInSupport() {
    }

    public static synchronized String url() {
        if (server == null) {
            try {
                server = CloudStandIn.start(0);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
        return server.url();
    }

    /** A CPI agent (Neo, basic authentication, its runtime on the same host) with the stand-in's user. */
    public static Agent insertCpiAgent(AgentDao agentDao, String organizationId, String systemId) {
        Agent agent = new Agent();
        agent.setOrganizationId(organizationId);
        agent.setSystemId(systemId);
        pointAt(agent, url());
        agentDao.insert(agent, false);
        return agent;
    }

    /** Makes the agent a CPI agent of the stand-in at the url (e.g. a second stand-in as another tenant). */
    public static void pointAt(Agent agent, String standInUrl) {
        URI url = URI.create(standInUrl);
        agent.setPlatform(Platform.CPI);
        agent.setProtocol(Protocol.http);
        agent.setHost(url.getHost());
        agent.setPort(url.getPort());
        agent.setUsername(USER);
        agent.setPassword(IrtCipher.encrypt(PASSWORD));
        agent.setSecuredTestSystem(true);
        agent.getDeserializedAdditionalData().setMessageProcessingHost(url.getHost());
        agent.getDeserializedAdditionalData().setMonitoringEnabled(true);
        agent.getDeserializedAdditionalData().setTimezone("UTC");
        agent.serializeAdditionalData();
    }

    /**
     * Creates a package (when new) and an iFlow in it whose bundle holds one .iflw with an HTTP
     * sender on urlPath, and deploys it: through the stand-in's own API, as a tenant's user would.
     */
    public static void deployIFlow(String packageId, String iFlowId, String urlPath) {
        deployIFlow(packageId, iFlowId, urlPath, Map.of());
    }

    /** The same, with further files (path in the bundle to content) in the bundle. */
    public static void deployIFlow(String packageId, String iFlowId, String urlPath, Map<String, String> files) {
        String iflw = "<bpmn2:definitions xmlns:bpmn2=\"http://www.omg.org/spec/BPMN/20100524/MODEL\" xmlns:ifl=\"http:///com.sap.ifl.model/Ifl.xsd\" id=\"D\">"
            + "<bpmn2:collaboration id=\"C\"><bpmn2:extensionElements><ifl:property><key>namespaceMapping</key><value/></ifl:property></bpmn2:extensionElements><bpmn2:participant id=\"P\" ifl:type=\"EndpointSender\" name=\"Sender\"/>"
            + "<bpmn2:messageFlow id=\"M\" name=\"HTTPS\" sourceRef=\"P\" targetRef=\"S\"><bpmn2:extensionElements><ifl:property><key>urlPath</key><value>"
            + urlPath + "</value></ifl:property></bpmn2:extensionElements></bpmn2:messageFlow></bpmn2:collaboration>"
            + "<bpmn2:process id=\"Process_1\"><bpmn2:extensionElements><ifl:property><key>transactionTimeout</key><value>30</value></ifl:property></bpmn2:extensionElements><bpmn2:startEvent id=\"S\"/><bpmn2:endEvent id=\"E\"/>"
            + "<bpmn2:sequenceFlow id=\"F\" sourceRef=\"S\" targetRef=\"E\"/></bpmn2:process></bpmn2:definitions>";
        Map<String, String> bundleFiles = new HashMap<>(files);
        bundleFiles.put("src/main/resources/scenarioflows/integrationflow/" + iFlowId + ".iflw", iflw);
        deploy(packageId, iFlowId, bundleFiles);
    }

    /** Creates a package (when new) and an iFlow in it whose bundle holds the given files (path to content), and deploys it. */
    public static void deploy(String packageId, String iFlowId, Map<String, String> files) {
        ByteArrayOutputStream bundle = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bundle)) {
            for (Map.Entry<String, String> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        call("POST", "/api/v1/IntegrationPackages", "{\"Id\":\"" + packageId + "\",\"Name\":\"" + packageId + "\"}");
        call("POST", "/api/v1/IntegrationDesigntimeArtifacts", "{\"Id\":\"" + iFlowId + "\",\"Name\":\"" + iFlowId + "\",\"PackageId\":\""
            + packageId + "\",\"ArtifactContent\":\"" + Base64.getEncoder().encodeToString(bundle.toByteArray()) + "\"}");
        call("POST", "/api/v1/DeployIntegrationDesigntimeArtifact?Id='" + iFlowId + "'&Version='active'", "");
    }

    /** Sends a message to a deployed iFlow's HTTP address (/http + urlPath) with the given headers; gives back the answer. */
    public static HttpResponse<String> send(String urlPath, String body, Map<String, String> headers) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url() + "/http" + urlPath))
            .header("Authorization", basic()).POST(HttpRequest.BodyPublishers.ofString(body));
        headers.forEach(request::header);
        return exchange(request.build());
    }

    /** A call of the stand-in's API with the user's basic authentication and a fetched CSRF token. */
    public static HttpResponse<String> call(String method, String path, String json) {
        return call(method, path, json.getBytes(StandardCharsets.UTF_8));
    }

    /** The same with a body of bytes (e.g. a transport ZIP). */
    public static HttpResponse<String> call(String method, String path, byte[] body) {
        return call(url(), method, path, body);
    }

    /** The same on the stand-in at standInUrl. */
    public static HttpResponse<String> call(String standInUrl, String method, String path, byte[] body) {
        String token = exchange(HttpRequest.newBuilder(URI.create(standInUrl + "/api/v1/")).header("Authorization", basic())
            .header("X-CSRF-Token", "Fetch").build()).headers().firstValue("X-CSRF-Token").orElse("");
        HttpResponse<String> response = exchange(HttpRequest.newBuilder(URI.create(standInUrl + path)).header("Authorization", basic())
            .header("X-CSRF-Token", token).header("Content-Type", "application/json")
            .method(method, HttpRequest.BodyPublishers.ofByteArray(body)).build());
        if (response.statusCode() >= 400 && response.statusCode() != 404) {
            throw new IllegalStateException(method + " " + path + ": " + response.statusCode() + " " + response.body());
        }
        return response;
    }

    private static String basic() {
        return "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
    }

    private static HttpResponse<String> exchange(HttpRequest request) {
        try {
            return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(ex);
        }
    }
}
