/*
 * Decides whether two tracked objects hold equal versions. It loads each object's payload from the
 * blob store and compares the stringified forms as exact strings. The DAO is the only field, each
 * call reads both payloads fresh, and the result is logged at debug level and returned.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi.comparison;

import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;

import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Slf4j
@RequiredArgsConstructor
@Service
public class PayloadComparator implements ObjectVersionComparator {

  private final BlobStoreEntryDao blobStoreEntryDao;

  @Override
  public boolean checkIfVersionsAreEqual(TrackedObject trackedObjectFirst, TrackedObject trackedObjectSecond) {
    String stringifiedPayloadFirst = stringifyPayloadFor(trackedObjectFirst);
    String stringifiedPayloadSecond = stringifyPayloadFor(trackedObjectSecond);
    // Objects.equals treats two missing payloads as equal. If neither blob entry exists, both
    // strings are null and the method returns true, while one missing entry gives false.
    if (Objects.equals(stringifiedPayloadFirst, stringifiedPayloadSecond)) {
      log.debug("source objectId {} and target objectId {} contain same payloads",
          trackedObjectFirst.getId(), trackedObjectSecond.getId());
      return true;
    }
      log.debug("source objectId {} and target objectId {} contain different payloads",
          trackedObjectFirst.getId(), trackedObjectSecond.getId());
      return false;
  }

  private String stringifyPayloadFor(TrackedObject trackedObject) {
    BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getById(trackedObject.getPayloadId());
    if (blobStoreEntry != null) {
      // The entry is stringified in place first, and the stringified value is then read back from
      // it.
      blobStoreEntry.stringifyPayload();
      return blobStoreEntry.getStringifiedPayload();
    } else {
      return null;
    }
  }

}
