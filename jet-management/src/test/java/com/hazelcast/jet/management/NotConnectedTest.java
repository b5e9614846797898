/*
 * Points the cluster address at a port where no member runs and checks that the context still
 * starts. Behind ConnectedFilter alone, the connection status answers 200 with connected=false and
 * the cluster name. A job request is answered 503 with a JSON body that also says connected=false.
 */
package com.hazelcast.jet.management;

import com.hazelcast.jet.management.filter.ConnectedFilter;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/** No member at the configured address: the service starts anyway and ConnectedFilter answers. */
@SpringBootTest
@DirtiesContext
class NotConnectedTest {

    @Autowired WebApplicationContext context;
    @Autowired ConnectedFilter connectedFilter;

    @DynamicPropertySource
    static void noCluster(DynamicPropertyRegistry registry) {
        // freePort only gives a port that was free when probed; nothing in this class starts a
        // member there.
        registry.add("jet.cluster.address", () -> "127.0.0.1:" + TestCluster.freePort());
    }

    @Test
    void noClusterConnected() throws Exception {
        // behind the licence check, as in ApiControllerTest
        MockMvc api = MockMvcBuilders.webAppContextSetup(context).addFilters(connectedFilter).build();
        // The status endpoint must answer even with no cluster reached, giving the configured
        // cluster name.
        api.perform(get("/api/getConnectionStatus"))
           .andExpect(status().isOk())
           .andExpect(jsonPath("$.connected").value(false))
           .andExpect(jsonPath("$.clusterName").value("jet"));
        // Unlike the status endpoint, the job list is cut off while disconnected.
        api.perform(get("/api/jobs"))
           .andExpect(status().isServiceUnavailable())
           .andExpect(jsonPath("$.connected").value(false));
    }
}
