/*
 * Records one detected agent version: which build number type it is, the version string, the
 * agent's id and when it was detected.
 */
package com.garravan.irt.common.model.agenthistory;

import com.garravan.irt.common.model.AbstractEntity;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.time.LocalDateTime;

@Getter
@Setter
@ToString
public class AgentVersionChangeInfo extends AbstractEntity {

    private BuildVersionType buildVersionType;

    private String version;

    private String agentId;

    private LocalDateTime detectedAt;

}
