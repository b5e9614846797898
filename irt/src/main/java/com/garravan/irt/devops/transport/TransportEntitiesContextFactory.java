/*
 * Builds a TransportEntitiesContext wired with the transport, tracked object and agent DAOs,
 * initialized for one target transport item within an organization.
 */
package com.garravan.irt.devops.transport;

import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.dto.TransportEntitiesContext;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@AllArgsConstructor
public class TransportEntitiesContextFactory {

    private final TransportDao transportDao;
    private final TrackedObjectDao trackedObjectDao;
    private final AgentDao agentDao;


    /**
     * Each call returns a new context on which init has already run, so callers never receive an
     * uninitialized one. The batchMode flag is passed through to init unchanged.
     */
    public TransportEntitiesContext create(String targetTransportItemId, String organizationId, boolean batchMode) {
        TransportEntitiesContext transportEntitiesContext = new TransportEntitiesContext(
            transportDao,
            trackedObjectDao,
            agentDao
        );
        transportEntitiesContext.init(targetTransportItemId, organizationId, batchMode);
        return transportEntitiesContext;
    }
}
