/*
 * Exercises the management API end to end against one live Jet member that this class starts on a
 * free local port, with one counting job left running for every test. The dynamic property points
 * the application's cluster address at that port, and the member and job are started once for the
 * class. Before each test a MockMvc carrying only ConnectedFilter is built, then the test waits
 * until the client is connected and the MetricsStore holds both job vertex metrics and member
 * runtime metrics, so metric assertions do not race the first collection. Tests read JSON bodies
 * through getJson, which also requires status 200.
 */
package com.hazelcast.jet.management;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hazelcast.jet.JetInstance;
import com.hazelcast.jet.Job;
import com.hazelcast.jet.core.JobStatus;
import com.hazelcast.jet.impl.JetClientInstanceImpl;
import com.hazelcast.jet.management.dto.ClusterSummary;
import com.hazelcast.jet.management.filter.ConnectedFilter;
import com.hazelcast.jet.management.metrics.MetricsStore;
import com.hazelcast.jet.management.service.ClientService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.hazelcast.jet.Util.idToString;
import static com.hazelcast.jet.management.TestCluster.await;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Jobs H1-H5 through ApiController against a real Jet 0.7.2 member on 127.0.0.1 running a real
 * job. LicenseFilter refuses every API request (see {@link #licenceFilterRefusesTheApi()}), so the
 * jobs are run behind it: through MockMvc with ConnectedFilter only.
 */
@SpringBootTest(properties = "jet.management.metrics.slice-interval-millis=1000")
@AutoConfigureMockMvc
@DirtiesContext
class ApiControllerTest {

    /**
     * Upper bound for every await; it is generous because job start, client connection and the
     * first metrics all depend on the live member.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(60);
    /**
     * Picked once when the class loads, so the member and the registered jet.cluster.address
     * property always use the same port.
     */
    private static final int PORT = TestCluster.freePort();
    private static final ObjectMapper JSON = new ObjectMapper();

    private static JetInstance member;
    private static Job job;

    /**
     * Carries the application's full filter chain and is used only to show that requests are
     * refused there.
     */
    @Autowired MockMvc mockMvcWithAllFilters;
    @Autowired WebApplicationContext context;
    @Autowired ConnectedFilter connectedFilter;
    @Autowired ClientService clientService;
    /**
     * Polled in setUp and asked for the job's last execution id in h5.
     */
    @Autowired MetricsStore store;
    @Autowired JetClientInstanceImpl client;

    /** the API behind the licence check */
    private MockMvc api;

    /**
     * PORT is already fixed here, so the application's client is pointed at the member this class
     * starts.
     */
    @DynamicPropertySource
    static void cluster(DynamicPropertyRegistry registry) {
        registry.add("jet.cluster.address", () -> "127.0.0.1:" + PORT);
    }

    @BeforeAll
    static void startMemberAndJob() throws Exception {
        // The job is submitted to this member, and the await holds the tests back until it is
        // RUNNING, so vertices and metrics exist.
        member = TestCluster.startMember(PORT);
        job = member.newJob(TestCluster.countingPipeline());
        await(TIMEOUT, "job running", () -> job.getStatus() == JobStatus.RUNNING);
    }

    @AfterAll
    static void stopMember() {
        // The null check covers startMember failing, when member was never assigned.
        if (member != null) {
            member.shutdown();
        }
    }

    @BeforeEach
    void setUp() throws Exception {
        // Rebuilt for each test from the same context; leaving out the other filters lets requests
        // reach ApiController.
        api = MockMvcBuilders.webAppContextSetup(context).addFilters(connectedFilter).build();
        // Await rather than a single check, since the connection and the metrics may not be there
        // yet when a test starts.
        await(TIMEOUT, "client connected", clientService::isConnected);
        String jobId = idToString(job.getId());
        // Needs both a receivedCount series tagged with this job's id and any availableProcessors
        // series, so H2, H4 and H5 find job metrics and member metrics.
        await(TIMEOUT, "metrics of the job's vertices",
                () -> store.query("receivedCount").anyMatch(ts -> jobId.equals(ts.tags().get("job")))
                        && store.query("runtime.availableProcessors").findAny().isPresent());
    }

    private JsonNode getJson(String path) throws Exception {
        // The status expectation fails the test on any non-200 response before the body is parsed.
        String body = api.perform(get(path)).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        return JSON.readTree(body);
    }

    /** the last 5 points of a series (the very last may still be empty) */
    private static List<Long> lastPoints(JsonNode series) {
        List<Long> points = new ArrayList<>();
        // The start index is clamped at 0: a 3-point series gives indexes 0 to 2, a 300-point
        // series gives 295 to 299.
        for (int i = Math.max(0, series.size() - 5); i < series.size(); i++) {
            points.add(series.get(i).asLong());
        }
        return points;
    }

    @Test
    void h1_connectionStatus() throws Exception {
        JsonNode status = getJson("/api/getConnectionStatus");
        assertThat(status.get("connected").asBoolean()).isTrue();
        assertThat(status.get("clusterName").asText()).isEqualTo("jet");
        assertThat(status.get("connectedAddress").asText()).isEqualTo("127.0.0.1:" + PORT);
        assertThat(status.get("jetVersion").asText()).isEqualTo("0.7.2");
        assertThat(status.get("version").asText()).isNotEmpty(); // from build-info.properties
    }

    @Test
    void h2_jobListAndDetails() throws Exception {
        String id = idToString(job.getId());
        List<String> ids = new ArrayList<>();
        getJson("/api/jobs").forEach(j -> ids.add(j.get("id").asText()));
        // contains, not an exact match, because other tests submit more jobs to the same member.
        assertThat(ids).contains(id);

        JsonNode details = getJson("/api/jobs/" + id);
        assertThat(details.get("status").asText()).isEqualTo("RUNNING");
        List<String> vertices = new ArrayList<>();
        details.get("vertices").forEach(v -> vertices.add(v.get("name").asText()));
        // The names come from countingPipeline; its two edges link ticker to map and map to noop.
        assertThat(vertices).containsExactlyInAnyOrder("ticker", "map", "noop");
        assertThat(details.get("edges")).hasSize(2);

        JsonNode vertex = getJson("/api/jobs/" + id + "/map");
        assertThat(vertex.get("incoming").has("ticker")).isTrue();
        assertThat(vertex.get("outgoing").has("noop")).isTrue();
        assertThat(vertex.get("totalIn").asLong()).isPositive();
        assertThat(vertex.get("processors").size()).isPositive();

        // Both counters on the ticker-to-map edge must be positive because the job has been
        // running since the class started.
        JsonNode edge = getJson("/api/jobs/" + id + "/ticker/0/map/0");
        assertThat(edge.get("totalEmitted").asLong()).isPositive();
        assertThat(edge.get("totalReceived").asLong()).isPositive();
    }

    @Test
    void h3_restartSuspendResumeCancel() throws Exception {
        // A separate job, so suspending and cancelling leave the shared job running for the other
        // tests.
        Job own = member.newJob(TestCluster.countingPipeline());
        String path = "/api/jobs/" + idToString(own.getId());
        await(TIMEOUT, "job running", () -> own.getStatus() == JobStatus.RUNNING);

        api.perform(post(path + "/suspend")).andExpect(content().string("true"));
        await(TIMEOUT, "job suspended", () -> own.getStatus() == JobStatus.SUSPENDED);
        api.perform(post(path + "/resume")).andExpect(content().string("true"));
        await(TIMEOUT, "job resumed", () -> own.getStatus() == JobStatus.RUNNING);
        // The status is awaited after each action because the job may pass through other states
        // before reaching the expected one.
        api.perform(post(path + "/restart")).andExpect(content().string("true"));
        await(TIMEOUT, "job restarted", () -> own.getStatus() == JobStatus.RUNNING);
        api.perform(post(path + "/cancel")).andExpect(content().string("true"));
        // A cancelled job may report either FAILED or COMPLETED, and both are accepted.
        await(TIMEOUT, "job cancelled", () -> own.getStatus() == JobStatus.FAILED || own.getStatus() == JobStatus.COMPLETED);
        assertThat(getJson(path).get("status").asText()).isIn("FAILED", "COMPLETED");
    }

    @Test
    void h4_membersAndClusterSummary() throws Exception {
        String uuid = member.getCluster().getLocalMember().getUuid();
        JsonNode members = getJson("/api/members");
        // Exactly one entry, since this class starts only one member.
        assertThat(members).hasSize(1);
        assertThat(members.get(0).get("uuid").asText()).isEqualTo(uuid);
        assertThat(members.get(0).get("address").asText()).isEqualTo("127.0.0.1:" + PORT);

        JsonNode one = getJson("/api/members/" + uuid);
        assertThat(one.get("availableProcessors").asLong()).isEqualTo(Runtime.getRuntime().availableProcessors());

        JsonNode cluster = getJson("/api/cluster");
        assertThat(cluster.get("nodeCount").asLong()).isEqualTo(1);
        // Only positive, not an exact count, because h3 adds its own job.
        assertThat(cluster.get("jobCount").asLong()).isPositive();
        assertThat(cluster.get("processorCount").asLong()).isEqualTo(Runtime.getRuntime().availableProcessors());
        assertThat(cluster.get("heapTotal").asLong()).isPositive();
        JsonNode heap = cluster.get("heapUsageSeries").get("series");
        assertThat(lastPoints(heap)).anyMatch(v -> v > 0);
    }

    /** H4: the cluster summary (as /api/cluster makes it) before any member has reported runtime metrics */
    @Test
    void h4_clusterSummaryBeforeAnyMetrics() {
        // A fresh MetricsStore that has collected nothing yet: the processor count is 0 while the
        // node count still comes from the client's view of the one member.
        ClusterSummary summary = new ClusterSummary(client, new MetricsStore(client, clientService, 1000, 360000, 5000));
        assertThat(summary.getNodeCount()).isEqualTo(1);
        assertThat(summary.getProcessorCount()).isZero();
    }

    @Test
    void h5_metrics() throws Exception {
        String uuid = member.getCluster().getLocalMember().getUuid();
        String jobId = idToString(job.getId());

        JsonNode all = getJson("/api/metrics");
        List<String> names = new ArrayList<>();
        all.fieldNames().forEachRemaining(names::add);
        // In /api/metrics each series name carries its tags as key=value, so one name holds both
        // this job's id and the member uuid.
        assertThat(names).anyMatch(n -> n.contains("job=" + jobId) && n.contains("member=" + uuid));

        // The execution id is taken from the store so that the path names an execution that has
        // metrics.
        String exec = store.lastExecutionId(jobId);
        JsonNode jobMetrics = getJson("/api/metrics/" + jobId + "/" + exec);
        assertThat(jobMetrics.size()).isPositive();

        JsonNode cpus = getJson("/api/metric/" + uuid + "/runtime.availableProcessors");
        assertThat(cpus.asLong()).isEqualTo(Runtime.getRuntime().availableProcessors());
        // An unknown metric answers -1 with status 200, not 404.
        assertThat(getJson("/api/metric/" + uuid + "/no.such.metric").asLong()).isEqualTo(-1);

        JsonNode heap = getJson("/api/members/" + uuid + "/runtime.usedMemory");
        assertThat(heap.get("interval").asLong()).isEqualTo(1000);
        // With slice-interval-millis set to 1000 in @SpringBootTest, 300 points cover five
        // minutes, and the window edges add up to two more.
        assertThat(heap.get("series").size()).isBetween(300, 302); // 5 minutes of 1 s points
        assertThat(lastPoints(heap.get("series"))).anyMatch(v -> v > 0);
        // A single member's series keeps that member's uuid among its tags.
        assertThat(heap.get("tags").get("member").asText()).isEqualTo(uuid);
    }

    @Test
    void unknownJobIdIsNotFound() throws Exception {
        // A well-formed but unused id, an unparseable id and an unknown member all give 404.
        api.perform(get("/api/jobs/0000-0000-0000-0001")).andExpect(status().isNotFound());
        api.perform(get("/api/jobs/no-such-job")).andExpect(status().isNotFound());
        api.perform(get("/api/members/no-such-member")).andExpect(status().isNotFound());
    }

    @Test
    void licenceFilterRefusesTheApi() throws Exception {
        // the application's own filter chain: LicenseFilter (order 0) answers before anything else
        mockMvcWithAllFilters.perform(get("/api/getConnectionStatus"))
                             .andExpect(status().isForbidden())
                             .andExpect(content().json("{\"licensed\":false}"));
        // The cancel path is refused by the full chain too, and the job still being RUNNING shows
        // the request never reached it.
        mockMvcWithAllFilters.perform(get("/api/jobs/" + idToString(job.getId()) + "/cancel"))
                             .andExpect(status().isForbidden());
        assertThat(job.getStatus()).isEqualTo(JobStatus.RUNNING);
    }
}
