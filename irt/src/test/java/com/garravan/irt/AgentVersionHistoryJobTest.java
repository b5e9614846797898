/*
 * Checks build-version tracking end to end. It starts a GreenMail SMTP server on a free local port
 * and stores mail and change-detection settings through /api/properties. It then calls the
 * tracking service twice, with the system property cloud.build set to two different versions. The
 * history endpoint must then list the versions newest first, and the second mail received must go
 * to the configured address and name the agent and both versions. The finally block clears the
 * property, deletes the stored settings and stops the server, so later tests see none of them.
 */
package com.garravan.irt;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.service.agenthistory.BuildVersionsTrackingService;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/** J03: the build versions the cloud stand-in reports are tracked, listed, and a change of version is mailed. */
class AgentVersionHistoryJobTest extends JobTestBase {

    @Autowired
    private AgentDao agentDao;

    @Autowired
    private BuildVersionsTrackingService buildVersionsTrackingService;

    @Test
    @SuppressWarnings("unchecked")
    void j03TracksBuildVersionsAndMailsTheirChange() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port; the socket is closed at once so
        // GreenMail can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        // The SMTP login that the settings below hand to the application.
        smtp.setUser("irt@example.org", "irt", "secret");
        smtp.start();
        String token = signIn();
        Map<String, String> settings = Map.of("smtpHost", "127.0.0.1", "smtpPort", String.valueOf(port), "mailProtocol", "smtp",
            "smtpUsername", "irt", "pwdSmtpPassword", "secret",
            "emailFrom", "irt@example.org", "enableChangesDetectionForCpiAgents", "true", "emailsToNotifyAboutDetectedChanges", "ops@example.org");
        try {
            call(HttpMethod.POST, "/api/properties", token, settings);
            Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J03");

            // what the scheduled tracking route runs, before and after the tenant's upgrade
            System.setProperty("cloud.build", "7.1.0");
            // Called directly instead of waiting for the schedule; cloud.build is set before each
            // call to change the build version the tracked system reports.
            buildVersionsTrackingService.collectAgentVersionChangeInfo();
            System.setProperty("cloud.build", "7.2.0");
            buildVersionsTrackingService.collectAgentVersionChangeInfo();

            List<Map<String, Object>> history = (List<Map<String, Object>>) call(HttpMethod.GET,
                "/api/agent-version-history/agent/" + agent.getId(), token, null).get("data");
            // Ten entries are expected across both runs, newest first: the first holds 7.2.0 and
            // the last 7.1.0.
            assertThat(history).hasSize(10).first().satisfies(latest -> assertThat(latest).containsEntry("version", "7.2.0"));
            assertThat(history).last().satisfies(first -> assertThat(first).containsEntry("version", "7.1.0"));
            // Waits up to 5000 ms for two mails; the checks read the second one, index 1, as the
            // change notification.
            assertThat(smtp.waitForIncomingEmail(5000, 2)).isTrue();
            assertThat(smtp.getReceivedMessages()[1].getAllRecipients()[0].toString()).isEqualTo("ops@example.org");
            assertThat(GreenMailUtil.getBody(smtp.getReceivedMessages()[1])).contains("J03", "7.1.0", "7.2.0");
        } finally {
            System.clearProperty("cloud.build");
            // The keys come from the same map that was posted, so the removed names always match
            // the stored ones.
            call(HttpMethod.DELETE, "/api/properties", token, List.copyOf(settings.keySet()));
            smtp.stop();
        }
    }
}
