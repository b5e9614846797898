/*
 * Tracks the progress and results of one transport run, registered under the request id and
 * organization of the StartTransportProcessRequest it was created from. It keeps the originating
 * request, the current stage, one result context per transport item, a changelist holder and a map
 * from iFlow ids to configuration ids. The collection getters create empty containers on first
 * access, so callers never get null from them. The process type is read live from the request
 * rather than copied.
 */
package com.garravan.irt.devops.transport.transportprocess.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.progress.AbstractProgressResult;
import com.garravan.irt.devops.transport.transportprocess.domain.pi.ChangeListHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@Setter
@ToString(callSuper = true)
public class TransportProcess extends AbstractProgressResult {

    private static final Logger log = LoggerFactory.getLogger(TransportProcess.class);

    private final StartTransportProcessRequest startTransportProcessRequest;
    private TransportProcessStage stage;
    private List<ObjectTransportContext> resultItems;
    private ChangeListHolder changeListHolder;
    private Map<String, String> trackedObjectIFlowIdToIFlowConfigurationId;

    public TransportProcess(StartTransportProcessRequest startTransportProcessRequest) {
        super(startTransportProcessRequest.getRequestId(), startTransportProcessRequest.getOrganizationId());
        this.startTransportProcessRequest = startTransportProcessRequest;
    }

    /**
     * Lazily creates an empty list, so items can be appended to the returned list directly.
     */
    public List<ObjectTransportContext> getResultItems() {
        if (resultItems == null) {
            resultItems = new ArrayList<>();
        }
        return resultItems;
    }

    /**
     * Linear search over the result contexts that returns the first match on transport item id. If
     * nothing matches, it throws IllegalArgumentException instead of returning null.
     */
    public ObjectTransportContext getResultItemByTargetTransportItemId(String targetTransportItemId) {
        return getResultItems()
            .stream()
            .filter(objectTransportContext -> objectTransportContext.getTransportItemId().equals(targetTransportItemId))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Couldn't find result item by target transport item id " + targetTransportItemId));
    }

    /**
     * Lazily created like the result list, so callers can put entries straight into the returned
     * map.
     */
    public Map<String, String> getTrackedObjectIFlowIdToIFlowConfigurationId() {
        if (trackedObjectIFlowIdToIFlowConfigurationId == null) {
            trackedObjectIFlowIdToIFlowConfigurationId = new HashMap<>();
        }
        return trackedObjectIFlowIdToIFlowConfigurationId;
    }

    /**
     * Derived on each call and excluded from JSON. Contexts without a transported object are
     * skipped.
     */
    @JsonIgnore
    public List<TransportedObject> getTransportedObjects() {
        return getResultItems()
            .stream()
            .map(ObjectTransportContext::getTransportedObject)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }

    /**
     * Counts only non-null transported objects. For example, three contexts of which one has no
     * object give 2.
     */
    public int getCountOfTransportedObjects() {
        return getTransportedObjects().size();
    }

    public TransportProcessType getType() {
        return startTransportProcessRequest.getTransportProcessType();
    }

}
