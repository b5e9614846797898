/*
 * Stores records of object versions changed by the sync user and later applies them to tracked
 * objects. setUserInfoToTrackedObject reads the latest record for the object's type, name, agent
 * and organization and then deletes it. Only when its last change date equals the object's does it
 * move the API-reported change user into the additional data and put the record's user in
 * changeBy.
 */
package com.garravan.irt.changetracking.synchronization;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.ObjectVersionChangedByGarravan;
import com.garravan.irt.dao.daowrapper.ObjectVersionChangedByGarravanDao;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
@RequiredArgsConstructor
public class ObjectVersionChangedByGarravanService {

    /**
     * Reads, inserts and deletes the change records.
     */
    private final ObjectVersionChangedByGarravanDao objectVersionChangedByGarravanDao;

    @Transactional
    public void insert(ObjectVersionChangedByGarravan objectVersionChangedByGarravan) {
        log.debug("#insert: objectVersionChangedByGarravan = {}", objectVersionChangedByGarravan);
        objectVersionChangedByGarravanDao.insert(objectVersionChangedByGarravan);
    }

    /**
     * Check if latest changed object version was changed by the sync user and
     * set this user to the tracked object info if such object version exists
     */
    @Transactional
    public void setUserInfoToTrackedObject(
        TrackedObject trackedObject,
        String organizationId,
        boolean batchMode
    ) {
        log.debug("#setUserInfoToTrackedObject: trackedObject = {}, organizationId = {}, batchMode = {}",
                trackedObject,
                organizationId,
                batchMode
        );

        // A null result means no change by the sync user was recorded, so the tracked object keeps
        // its user info.
        ObjectVersionChangedByGarravan objectVersionChangedByGarravan = objectVersionChangedByGarravanDao.selectLatestObjectVersion(
                trackedObject.getObjectType(),
                trackedObject.getName(),
                trackedObject.getAgentId(),
                organizationId,
                batchMode
        );

        if (!Optional.ofNullable(objectVersionChangedByGarravan).isPresent()) {
            log.warn("objectVersionChangedByGarravan is not available for {}", trackedObject.getName());
            return;
        }

        // The records are deleted before the dates are compared, so a record is consumed even when
        // it does not match this version.
        objectVersionChangedByGarravanDao.deleteByCriteria(
                objectVersionChangedByGarravan.getObjectType(),
                objectVersionChangedByGarravan.getObjectName(),
                objectVersionChangedByGarravan.getAgentId(),
                organizationId,
                batchMode
        );

        // A differing date means the object changed again after the recorded change, so the
        // record's user is not applied.
        if (!objectVersionChangedByGarravan.getLastChangeDate().equals(trackedObject.getLastChangeDate())) {
            log.warn("lastChangeDate of objectVersionChangedByGarravan doesnt match trackedObject lastChangeDate, object {}, objectVersionChangedByGarravan {}", trackedObject.getName(), objectVersionChangedByGarravan);
            return;
        }

        // The user reported by the API is saved before changeBy is overwritten; reversing these
        // two lines would save the sync user instead.
        trackedObject.getDeserializedAdditionalData().setChangedByFromApi(trackedObject.getChangeBy());
        trackedObject.setChangeBy(objectVersionChangedByGarravan.getChangedByGarravanUser());
    }

}
