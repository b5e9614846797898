/*
 * Reads properties of a TrackedObject as display strings from an untyped Object. Every accessor
 * returns null when the argument is null or not a TrackedObject, so callers can pass any value
 * without casting. A companion method fetches a list element by index.
 */
package com.garravan.irt.common.model.util;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.util.IrtUtils;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TrackedObjectAccessor {

    private static final Logger log = LoggerFactory.getLogger(TrackedObjectAccessor.class);

    /**
     * Only ArrayList instances are indexed; any other type, including other List implementations,
     * yields null. An out-of-range index throws IndexOutOfBoundsException from ArrayList.get.
     */
    public static Object accessTrackedObjectFromArrayList(Object array, int index) {
        if (array instanceof ArrayList) {
            return ((ArrayList<?>) array).get(index);
        }
        return null;
    }

    public static String accessName(Object trackedObject) {
        if (trackedObject == null) {
            return null;
        }
        if (trackedObject instanceof TrackedObject) {
            return ((TrackedObject) trackedObject).getName();
        }
        return null;
    }

    public static String accessSharedResourceName(Object trackedObject) {
        if (trackedObject == null) {
            return null;
        }
        if (trackedObject instanceof TrackedObject) {
            return ((TrackedObject) trackedObject).getSharedResourceName();
        }
        return null;
    }

    public static String accessType(Object trackedObject) {
        if (trackedObject == null) {
            return null;
        }
        if (trackedObject instanceof TrackedObject) {
            // Returns the title of the object's type rather than the type value itself.
            return ((TrackedObject) trackedObject).getObjectType().getTitle();
        }
        return null;
    }

    public static String accessVersion(Object trackedObject) {
        if (trackedObject == null) {
            return null;
        }
        if (trackedObject instanceof TrackedObject) {
            return ((TrackedObject) trackedObject).getVersion();
        }
        return null;
    }

    public static String accessRevision(Object trackedObject) {
        if (trackedObject == null) {
            return null;
        }
        if (trackedObject instanceof TrackedObject) {
            // Converts the revision with String.valueOf, so the result is its decimal text, for
            // example "3".
            return String.valueOf(((TrackedObject) trackedObject).getRevision());
        }
        return null;
    }

    public static String accessChangeBy(Object trackedObject) {
        if (trackedObject == null) {
            return null;
        }
        if (trackedObject instanceof TrackedObject) {
            return ((TrackedObject) trackedObject).getChangeBy();
        }
        return null;
    }

    public static String accessLastChangeDate(Object trackedObject) {
        if (trackedObject == null) {
            return null;
        }
        if (trackedObject instanceof TrackedObject) {
            // The last change date is formatted by IrtUtils with the day-first pattern, for
            // example "05/03/2021 14:07".
            return IrtUtils.getFormattedDate(((TrackedObject) trackedObject).getLastChangeDate(), "dd/MM/yyyy HH:mm");
        }
        return null;
    }

    public static String accessIsUpToDateWithSourceObjectState(Object trackedObject) {
        if (trackedObject == null) {
            return null;
        }
        // The extra null check makes a TrackedObject with no flag set return null rather than the
        // text "null".
        if (trackedObject instanceof TrackedObject && ((TrackedObject) trackedObject).getIsUpToDateWithSourceObjectState() != null) {
            return String.valueOf(((TrackedObject) trackedObject).getIsUpToDateWithSourceObjectState());
        }
        return null;
    }

}
