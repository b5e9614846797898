/*
 * Keeps each security content management process in a Hazelcast map named
 * securityContentManagementMap, keyed by request id, so every pipeline step reads and changes the
 * same record. Registration refuses a second unfinished process for the same object type and name.
 * It then builds the process, sets its first stage and progress line, and syncs it with a listener
 * that puts it into the map. Later steps change a process only by passing a consumer to the update
 * method, which fetches the record, applies the change and resyncs it the same way. Lookups throw
 * on a null or unknown id.
 */
package com.garravan.irt.changetracking.securitycontentmanagementprocess.process;

import com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto.SecurityContentManagementProcessRequest;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto.SecurityContentRequestDto;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.domain.SecurityContentManagementProcess;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.domain.SecurityContentManagementStage;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.Date;
import java.util.Optional;
import java.util.function.Consumer;

import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class SecurityContentManagementManager {

    private static final Logger log = LoggerFactory.getLogger(SecurityContentManagementManager.class);

    private static final String CACHE_MAP = "securityContentManagementMap";
    /**
     * FastDateFormat is thread-safe, so one shared instance serves concurrent registrations; Z
     * adds the numeric zone offset.
     */
    private static final FastDateFormat DATE_FORMAT_FOR_TRACES = FastDateFormat.getInstance("dd-MM-yyyy HH:mm:ss Z");

    private final HazelcastInstance hazelcastInstance;

    /**
     * synchronized keeps the uniqueness check and the creation of the entry from interleaving with
     * another registration made through this bean. A null request returns null rather than
     * throwing.
     */
    public synchronized SecurityContentManagementProcess registerNewProcess(SecurityContentManagementProcessRequest securityContentManagementProcessRequest) {

        if (!Optional.ofNullable(securityContentManagementProcessRequest).isPresent()) {
            log.debug("startUploadSecurityContentRequest is null, registration is skipped");
            return null;
        }

        requireThatSecurityContentManagementProcessIsUnique(securityContentManagementProcessRequest);

        SecurityContentManagementProcess securityContentManagementProcess = createSecurityContentManagementProcess(securityContentManagementProcessRequest);

        log.debug("SecurityContentManagementProcess is registered, requestId: {}", securityContentManagementProcess.getRequestId());

        return securityContentManagementProcess;
    }

    public void updateCachedSecurityContentManagementProcess(String requestId, Consumer<SecurityContentManagementProcess> securityContentManagementProcessConsumer) {
        log.debug("#updateCachedSecurityContentManagementProcess: requestId = {}", requestId);

        IMap<String, SecurityContentManagementProcess> hazelcastInstanceMap = hazelcastInstance.getMap(CACHE_MAP);
        // Retrieval throws before the consumer runs, so a process that is not cached is never
        // partly updated.
        SecurityContentManagementProcess securityContentManagementProcess = retrieveSecurityContentManagementProcess(requestId, hazelcastInstanceMap);
        securityContentManagementProcessConsumer.accept(securityContentManagementProcess);
        // After the consumer runs, the map-writing listener is attached and syncResult is called;
        // this method puts the changed process into the map only through that listener.
        setListenerAndSynchronizeResult(securityContentManagementProcess, hazelcastInstanceMap);
    }

    public SecurityContentManagementProcess getSecurityContentManagementProcess(String requestId) {
        log.debug("#getSecurityContentManagementProcess: requestId = {}", requestId);

        IMap<String, SecurityContentManagementProcess> securityContentManagementProcessMap = hazelcastInstance.getMap(CACHE_MAP);
        SecurityContentManagementProcess securityContentManagementProcess = retrieveSecurityContentManagementProcess(requestId, securityContentManagementProcessMap);
        // timePassed is the number of milliseconds since start, so a process started 5000 ms ago
        // gives 5000. It is set on the returned object and is not put back into the map here.
        securityContentManagementProcess.setTimePassed(new Date().getTime() - securityContentManagementProcess.getStartTime().getTime());
        return securityContentManagementProcess;
    }

    /**
     * The listener casts each progress result back to SecurityContentManagementProcess and puts it
     * into the map under that result's own request id.
     */
    private void setListenerAndSynchronizeResult(SecurityContentManagementProcess securityContentManagementProcess, IMap<String, SecurityContentManagementProcess> securityContentManagementProcessIMap) {
        securityContentManagementProcess.setResultSynchronizationListener(progressResult ->
                securityContentManagementProcessIMap.put(progressResult.getRequestId(), (SecurityContentManagementProcess) progressResult));
        securityContentManagementProcess.syncResult();
    }

    private SecurityContentManagementProcess retrieveSecurityContentManagementProcess(String requestId, IMap<String, SecurityContentManagementProcess> securityContentManagementProcessIMap) {

        // A null id is rejected with IllegalArgumentException, and an id with no cached process is
        // rejected with ApplicationException.
        if (requestId == null) {
            throw new IllegalArgumentException("requestId is null");
        }

        SecurityContentManagementProcess securityContentManagementProcess = securityContentManagementProcessIMap.get(requestId);

        if (!Optional.ofNullable(securityContentManagementProcess).isPresent()) {
            throw new ApplicationException(String.format("SecurityContentManagementProcess with id %s not presented", requestId));
        }

        return securityContentManagementProcess;
    }

    private SecurityContentManagementProcess createSecurityContentManagementProcess(SecurityContentManagementProcessRequest securityContentManagementProcessRequest) {
        SecurityContentManagementProcess securityContentManagementProcess = new SecurityContentManagementProcess(securityContentManagementProcessRequest);
        // CREATE and UPDATE both start in SUBMIT_SECURITY_CONTENT_OBJECT; only DELETE starts in
        // DELETE_SECURITY_CONTENT_OBJECT.
        securityContentManagementProcess.setStage(securityContentManagementProcessRequest.getOperation() == SecurityContentRequestDto.Operation.DELETE ?
                SecurityContentManagementStage.DELETE_SECURITY_CONTENT_OBJECT :
                SecurityContentManagementStage.SUBMIT_SECURITY_CONTENT_OBJECT);

        // The first progress entry records the start time in the trace format, the requesting
        // user's name and that user's technical id.
        securityContentManagementProcess.logProgress(String.format("Started process at %s by %s (%s).", DATE_FORMAT_FOR_TRACES.format(new Date()),
                securityContentManagementProcessRequest.getCurrentUserName(),
                securityContentManagementProcessRequest.getCurrentUserTechnicalId()));

        IMap<String, SecurityContentManagementProcess> hazelcastInstanceMap = hazelcastInstance.getMap(CACHE_MAP);
        securityContentManagementProcess.setResultSynchronizationListener(progressResult ->
                hazelcastInstanceMap.put(progressResult.getRequestId(), (SecurityContentManagementProcess) progressResult));
        // The listener is attached before syncResult is called, which is the same pairing the
        // update path uses.
        securityContentManagementProcess.syncResult();
        return securityContentManagementProcess;
    }

    private void requireThatSecurityContentManagementProcessIsUnique(
            SecurityContentManagementProcessRequest securityContentManagementProcessRequest
    ) {

        String securityContentName = securityContentManagementProcessRequest.getSecurityContentRequestDto().getName();
        TrackedObjectType objectType = securityContentManagementProcessRequest.getSecurityContentRequestDto().getObjectType();

        IMap<String, SecurityContentManagementProcess> hazelcastInstanceMap = hazelcastInstance.getMap(CACHE_MAP);

        // Every cached process is scanned, and finished ones are skipped, so a new process for the
        // same object is allowed once the previous one has been marked finished, for example by
        // the finalizer.
        final boolean hasActiveProcesses = hazelcastInstanceMap.values().stream()
            .filter(securityContentManagementProcess -> !securityContentManagementProcess.isFinished())
            .anyMatch(securityContentManagementProcess -> {
                var request = securityContentManagementProcess.getSecurityContentManagementProcessRequest();
                // Both object type and name must match, so the same name under another object type
                // does not block registration; the name comparison is case-sensitive.
                return request.getSecurityContentRequestDto().getObjectType() == objectType && request.getSecurityContentRequestDto().getName().equals(securityContentName);
            });

        if(hasActiveProcesses) {
            throw new ApplicationException(String.format("SecurityContentManagementProcess can't be started because Security Content object '%s' (%s) has active process",
                    securityContentName, objectType));
        }

    }

    public SecurityContentManagementManager(final HazelcastInstance hazelcastInstance) {
        this.hazelcastInstance = hazelcastInstance;
    }
}
