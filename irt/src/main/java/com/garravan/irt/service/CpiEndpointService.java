/*
 * Finds the tracked objects linked to one tracked object group through matching CPI endpoints on
 * the same agent. The group's endpoints are split by direction into type-and-value pairs. Each
 * list is then queried against endpoints facing the opposite direction: the owners of the matched
 * outbound endpoints become sources, and the owners of the matched inbound endpoints become
 * targets. Each match is paired with the latest version of its owning object in a
 * CpiEndpointsLinkingData.
 */
package com.garravan.irt.service;

import com.garravan.irt.changetracking.TrackedObjectsService;
import com.garravan.irt.common.dto.cpiendpoint.CpiEndpointsLinkingData;
import com.garravan.irt.common.model.CpiEndpoint;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.CpiEndpointDao;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class CpiEndpointService {

    private final CpiEndpointDao cpiEndpointDao;

    private final TrackedObjectsService trackedObjectsService;

    public CpiEndpointsLinkingData findObjectsLinkedViaCpiEndpoints(String groupId, String organizationId) {
        log.debug("#findObjectsLinkedViaCpiEndpoints(String groupId, String organizationId): {}, {}", groupId, organizationId);
        boolean batchMode = false;
        // Only the agent id of this version is used, and it limits both endpoint searches below to
        // the same agent, so the lookup has to return a version.
        TrackedObject latestVersion = trackedObjectsService.getLastVersionOfObjectByGroupId(groupId, organizationId);

        List<CpiEndpoint> cpiEndpoints = cpiEndpointDao.selectCpiEndpointsByTrackedObjectGroupIds(
            Collections.singletonList(groupId),
                batchMode
        );


        // Inbound pairs are looked up among outbound endpoints. For example, if this object
        // receives on an endpoint of some type and value, another object sending on that same type
        // and value becomes a source.
        List<CpiEndpoint.TypeAndValue> inboundEndpointTypeAndValueList = cpiEndpoints.stream()
                .filter(cpiEndpoint -> CpiEndpoint.Direction.INBOUND.equals(cpiEndpoint.getDirection()))
                .map(CpiEndpoint::toTypeAndValue)
                .collect(Collectors.toList());
        List<CpiEndpoint.TypeAndValue> outboundEndpointTypeAndValueList = cpiEndpoints.stream()
                .filter(cpiEndpoint -> CpiEndpoint.Direction.OUTBOUND.equals(cpiEndpoint.getDirection()))
                .map(CpiEndpoint::toTypeAndValue)
                .collect(Collectors.toList());

        CpiEndpointsLinkingData cpiEndpointsLinkingData = new CpiEndpointsLinkingData();
        // Both queries take the opposite direction together with this object's pairs of one
        // direction, so a missing direction simply leaves one result list empty.
        List<CpiEndpoint> sourceEndpoints = cpiEndpointDao.selectCpiEndpoints(
                latestVersion.getAgentId(), CpiEndpoint.Direction.OUTBOUND, inboundEndpointTypeAndValueList,
                batchMode
        );
        List<CpiEndpoint> targetEndpoints = cpiEndpointDao.selectCpiEndpoints(
                latestVersion.getAgentId(), CpiEndpoint.Direction.INBOUND, outboundEndpointTypeAndValueList,
                batchMode
        );
        // Every matched endpoint triggers its own lookup of the latest version of its owning
        // group. Several endpoints from one group therefore add that object several times, each
        // time with a different endpoint.
        for (CpiEndpoint cpiEndpoint : sourceEndpoints) {
            TrackedObject trackedObject = trackedObjectsService.getLastVersionOfObjectByGroupId(cpiEndpoint.getTrackedObjectGroupId(), organizationId);
            cpiEndpointsLinkingData.getSourceTrackedObjects().add(new CpiEndpointsLinkingData.TrackedObjectWithCpiEndpoint(trackedObject, cpiEndpoint));
        }
        for (CpiEndpoint cpiEndpoint : targetEndpoints) {
            TrackedObject trackedObject = trackedObjectsService.getLastVersionOfObjectByGroupId(cpiEndpoint.getTrackedObjectGroupId(), organizationId);
            cpiEndpointsLinkingData.getTargetTrackedObjects().add(new CpiEndpointsLinkingData.TrackedObjectWithCpiEndpoint(trackedObject, cpiEndpoint));
        }
        return cpiEndpointsLinkingData;
    }
}
