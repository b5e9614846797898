/*
 * Five states a recording can be in; the enum holds no data or logic.
 */
package com.garravan.irt.common.model.enumeration;

public enum RecordingStatus {
    NEW, STARTED, PAUSED, FAILED, FINISHED
}
