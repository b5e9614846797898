/*
 * Summarises the change log entries of one tracked target object within one change scope. Lombok
 * supplies getters, both constructors and a builder, but no setters.
 */
package com.garravan.irt.devops.transport.transportconfiguration.pi.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.List;

@Getter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class TransportItemChangesOverviewResult implements Serializable {

    private String targetTrackedObjectName;

    private TrackedObjectType objectType;

    private ChangeScope changeScope;

    private List<TransportChangeLogEntry> changeLogEntries;

}
