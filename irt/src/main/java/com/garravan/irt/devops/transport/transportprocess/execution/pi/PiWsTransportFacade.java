/*
 * Declares eight transport operations, one for each kind of PI object: party, component, system,
 * channel, ICO, sender agreement, receiver agreement and scenario. All eight take the same ten
 * parameters: the object's context, a map of contexts keyed by string, the transport, the source
 * tracked object, source and target landscape items, source and target transport items, a change
 * list holder and the target agent. Only the ICO operation returns a value. The other seven return
 * nothing, so whatever they produce must flow through the objects passed in. Every operation takes
 * the same map and change list holder, so a caller can carry one instance of each through a series
 * of calls.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.pi;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.pi.ChangeListHolder;
import com.garravan.irt.devops.transport.transportprocess.domain.pi.TransportIcoResult;

import java.util.Map;

/**
 * The per-type PI web-service transport that PiWsTransportService calls, declared as it calls it.
 * The tree holds no implementation (README, "Left out of the build").
 */
public interface PiWsTransportFacade {

    /**
     * Landscape items and transport items come in source-then-target pairs of the same type, in
     * the same order in every operation. Swapping the two arguments of a pair still compiles, so
     * callers must keep the order themselves.
     */
    void transportParty(ObjectTransportContext objectTransportContext, Map<String, ObjectTransportContext> alreadyProcessedPiObjectsMap, Transport transport, TrackedObject sourceTrackedObject, LandscapeItem sourceLandscapeItem, LandscapeItem targetLandscapeItem, TransportItem sourceTransportItem, TransportItem targetTransportItem, ChangeListHolder changeListHolder, Agent targetAgent);

    void transportComponent(ObjectTransportContext objectTransportContext, Map<String, ObjectTransportContext> alreadyProcessedPiObjectsMap, Transport transport, TrackedObject sourceTrackedObject, LandscapeItem sourceLandscapeItem, LandscapeItem targetLandscapeItem, TransportItem sourceTransportItem, TransportItem targetTransportItem, ChangeListHolder changeListHolder, Agent targetAgent);

    void transportSystem(ObjectTransportContext objectTransportContext, Map<String, ObjectTransportContext> alreadyProcessedPiObjectsMap, Transport transport, TrackedObject sourceTrackedObject, LandscapeItem sourceLandscapeItem, LandscapeItem targetLandscapeItem, TransportItem sourceTransportItem, TransportItem targetTransportItem, ChangeListHolder changeListHolder, Agent targetAgent);

    void transportChannel(ObjectTransportContext objectTransportContext, Map<String, ObjectTransportContext> alreadyProcessedPiObjectsMap, Transport transport, TrackedObject sourceTrackedObject, LandscapeItem sourceLandscapeItem, LandscapeItem targetLandscapeItem, TransportItem sourceTransportItem, TransportItem targetTransportItem, ChangeListHolder changeListHolder, Agent targetAgent);

    /**
     * This is the one operation that returns something to the caller: a TransportIcoResult. The
     * other seven report back only through the arguments they receive.
     */
    TransportIcoResult transportIco(ObjectTransportContext objectTransportContext, Map<String, ObjectTransportContext> alreadyProcessedPiObjectsMap, Transport transport, TrackedObject sourceTrackedObject, LandscapeItem sourceLandscapeItem, LandscapeItem targetLandscapeItem, TransportItem sourceTransportItem, TransportItem targetTransportItem, ChangeListHolder changeListHolder, Agent targetAgent);

    void transportSenderAgreement(ObjectTransportContext objectTransportContext, Map<String, ObjectTransportContext> alreadyProcessedPiObjectsMap, Transport transport, TrackedObject sourceTrackedObject, LandscapeItem sourceLandscapeItem, LandscapeItem targetLandscapeItem, TransportItem sourceTransportItem, TransportItem targetTransportItem, ChangeListHolder changeListHolder, Agent targetAgent);

    void transportReceiverAgreement(ObjectTransportContext objectTransportContext, Map<String, ObjectTransportContext> alreadyProcessedPiObjectsMap, Transport transport, TrackedObject sourceTrackedObject, LandscapeItem sourceLandscapeItem, LandscapeItem targetLandscapeItem, TransportItem sourceTransportItem, TransportItem targetTransportItem, ChangeListHolder changeListHolder, Agent targetAgent);

    /**
     * The interface has no default methods, so any operation added here must be added to every
     * implementing class as well.
     */
    void transportScenario(ObjectTransportContext objectTransportContext, Map<String, ObjectTransportContext> alreadyProcessedPiObjectsMap, Transport transport, TrackedObject sourceTrackedObject, LandscapeItem sourceLandscapeItem, LandscapeItem targetLandscapeItem, TransportItem sourceTransportItem, TransportItem targetTransportItem, ChangeListHolder changeListHolder, Agent targetAgent);
}
