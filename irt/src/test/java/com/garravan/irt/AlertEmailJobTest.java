/*
 * Sends an alert rule's test e-mail to a GreenMail SMTP server on a free local port. Mail settings
 * pointing at that server are stored through /api/properties. A CPI agent and a polling consumer
 * are inserted straight through the DAO and mapper, the CPI example XML is fetched, and a rule
 * with one inline e-mail integration is posted to the test endpoint. The single result must be
 * SUCCESS, and the received mail must carry the rule's subject, the recipient, X-Priority 1 and
 * the message text. The finally block removes the settings and stops the server.
 */
package com.garravan.irt;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.common.model.supporttool.ConsumerType;
import com.garravan.irt.dao.ConsumerMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.ServerSocket;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/** J42: the test e-mail of an alert rule goes out through Camel's smtp endpoint to an SMTP server on this machine. */
class AlertEmailJobTest extends JobTestBase {

    @Autowired
    private AgentDao agentDao;

    @Autowired
    private ConsumerMapper consumerMapper;

    @Test
    void j42TestEmailOfARuleArrives() throws Exception {
        int port;
        // Port 0 lets the system pick a free port; closing the socket right away frees it for
        // GreenMail.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.setUser("irt@example.org", "irt", "secret");
        smtp.start();
        String token = signIn();
        // Keys as the properties endpoint takes them; the same key set deletes them in the finally
        // block.
        Map<String, String> mailSettings = Map.of(
            "smtpHost", "127.0.0.1", "smtpPort", String.valueOf(port), "smtpUsername", "irt",
            "pwdSmtpPassword", "secret", "mailProtocol", "smtp", "emailFrom", "irt@example.org");
        try {
            call(HttpMethod.POST, "/api/properties", token, mailSettings);

            // consumer creation is licence-checked: agent and consumer go in behind the check
            Agent agent = new Agent();
            agent.setOrganizationId(ORGANIZATION);
            agent.setSystemId("MAILCPI");
            agent.setPlatform(Platform.CPI);
            agent.serializeAdditionalData();
            agentDao.insert(agent, false);
            Consumer consumer = new Consumer();
            consumer.setOrganizationId(ORGANIZATION);
            consumer.setName("mail consumer");
            consumer.setAgentId(agent.getId());
            consumer.setConsumerType(ConsumerType.POLLING_CONSUMER);
            consumer.setCreationDate(new Date());
            consumer.setCreatedBy("superUser");
            consumer.serializeAdditionalData();
            consumerMapper.insert(consumer);

            // CPI example messages keyed by alert type; the CPI_MESSAGE_ALERT entry is the rule's
            // test input.
            Map<String, Object> examples = (Map<String, Object>) call(HttpMethod.GET, "/api/rule/test-xml-examples/CPI", token, null).get("data");
            // Criticality 3 is expected to come out as the X-Priority 1 header checked below; the
            // e-mail integration is given inline, its recipient in the additionalData JSON.
            Map<String, Object> rule = Map.of(
                "consumerId", consumer.getId(), "xpath", "/*", "criticality", 3,
                "subject", "J42 test alert", "message", "Something failed",
                "testXml", examples.get("CPI_MESSAGE_ALERT"),
                "newEmailExternalIntegrations", List.of(Map.of(
                    "name", "ops", "integrationType", "EMAIL", "additionalData", "{\"email\":\"ops@example.org\"}")));
            // The response data holds one result per integration tried.
            List<Map<String, Object>> results = (List<Map<String, Object>>) call(HttpMethod.POST, "/api/rule/test-email-integration", token, rule).get("data");

            // Exactly one result, for the one e-mail integration.
            assertThat(results).singleElement().satisfies(result -> assertThat(result).containsEntry("status", "SUCCESS"));
            // Waits up to 5000 ms for one message to reach the server before reading it.
            assertThat(smtp.waitForIncomingEmail(5000, 1)).isTrue();
            MimeMessage mail = smtp.getReceivedMessages()[0];
            assertThat(mail.getSubject()).isEqualTo("J42 test alert");
            assertThat(mail.getAllRecipients()[0].toString()).isEqualTo("ops@example.org");
            assertThat(mail.getHeader("X-Priority")).containsExactly("1");
            // The whole raw message is searched, so both the text and the attachment name
            // alert-metadata.xml are found.
            assertThat(GreenMailUtil.getWholeMessage(mail)).contains("Something failed", "alert-metadata.xml");
        } finally {
            call(HttpMethod.DELETE, "/api/properties", token, List.copyOf(mailSettings.keySet()));
            smtp.stop();
        }
    }
}
