/*
 * Renders a list of version deltas for one agent as a small HTML document. A header names the
 * agent's system id and the detection time, and each delta gets its own line. Changed entries
 * carry a [NEW] marker, and a note about the previous or unchanged version follows whenever a
 * stored record exists.
 */
package com.garravan.irt.service.agenthistory.domain;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.agenthistory.AgentVersionChangeInfo;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationGenerator {

    private static final Logger log = LoggerFactory.getLogger(NotificationGenerator.class);
    /**
     * The hh field with the a marker gives a 12-hour clock, so 14:05 renders as 02:05 followed by
     * the default locale's PM text.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd hh:mm a");

    public static String generateNotification(
        List<BuildVersionsTrackingProcessor.AgentVersionChangeInfoDelta> existingToNewAgentVersionChangeInfos,
        LocalDateTime detectedAt,
        Agent agent
    ) {
        log.debug("#generateNotification: existingToNewAgentVersionChangeInfos={}, detectedAt={}, agent={}", existingToNewAgentVersionChangeInfos, detectedAt, agent);
        StringBuilder notificationMessageBuilder = new StringBuilder();
        notificationMessageBuilder
            .append("<html><body>")
            .append("New version was detected for '")
            .append(agent.getSystemId())
            .append("' at ")
            .append(detectedAt.format(DATE_TIME_FORMATTER))
            .append(":")
            .append("<br>");
        for (BuildVersionsTrackingProcessor.AgentVersionChangeInfoDelta agentVersionChangeInfoDelta : existingToNewAgentVersionChangeInfos) {
            AgentVersionChangeInfo existingAgentVersionChangeInfo = agentVersionChangeInfoDelta.getExistingState();
            AgentVersionChangeInfo newAgentVersionChangeInfo = agentVersionChangeInfoDelta.getNewState();
            if (agentVersionChangeInfoDelta.isVersionChanged()) {
                notificationMessageBuilder.append("[NEW] ");
            }
            notificationMessageBuilder.append(newAgentVersionChangeInfo.getBuildVersionType().getDescription());
            notificationMessageBuilder.append(": ").append(newAgentVersionChangeInfo.getVersion());
            // A first-seen type has no existing record, so its line ends after the version and
            // only the [NEW] marker shows it. Otherwise, for stored 1.2 replaced by 1.3, the line
            // reads ': 1.3 (previous version was 1.2, detected at ...)'.
            if (existingAgentVersionChangeInfo != null) {
                String versionNote = agentVersionChangeInfoDelta.isVersionChanged()
                    ? String.format(
                        " (previous version was %s, detected at %s)",
                        existingAgentVersionChangeInfo.getVersion(),
                        existingAgentVersionChangeInfo.getDetectedAt().format(DATE_TIME_FORMATTER)
                    )
                    : String.format(
                        " (not changed since its detection %s)",
                        existingAgentVersionChangeInfo.getDetectedAt().format(DATE_TIME_FORMATTER)
                    );
                notificationMessageBuilder.append(versionNote);
            }
            notificationMessageBuilder.append("<br>");
        }
        // Each entry already ends with a line break, so this extra one leaves a blank line before
        // the body closes.
        notificationMessageBuilder.append("<br></body></html>");
        return notificationMessageBuilder.toString();
    }

    private NotificationGenerator() {
    }
}
