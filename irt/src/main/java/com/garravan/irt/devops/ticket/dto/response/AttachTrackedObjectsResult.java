/*
 * Holds the tracked objects filtered out while attaching, kept in two lists: objects whose
 * transport is denied and objects excluded from transport. merge unions each list separately
 * across many results. getFilteredObjectIds flattens both lists into one set of ids.
 */
package com.garravan.irt.devops.ticket.dto.response;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.commons.Utils;
import com.garravan.irt.common.model.GeneralShortInfo;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.apache.commons.collections4.CollectionUtils;

@Setter
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class AttachTrackedObjectsResult implements Serializable {

    @Builder.Default
    private List<TrackedObjectShortInfo> filteredObjectsWhoseTransportIsDenied = new ArrayList<>();

    @Builder.Default
    private List<TrackedObjectShortInfo> filteredObjectsThatWereExcludedFromTransport = new ArrayList<>();

    /**
     * Null or empty input returns an empty result; otherwise each category is unioned across all
     * inputs on its own.
     */
    public static AttachTrackedObjectsResult merge(Collection<AttachTrackedObjectsResult> attachTrackedObjectsResults) {
        if (CollectionUtils.isEmpty(attachTrackedObjectsResults)) {
            return new AttachTrackedObjectsResult();
        }
        // TreeSet drops duplicates by compareTo and yields them sorted, so TrackedObjectShortInfo
        // must be Comparable; e.g. inputs [B, A] and [A] merge to [A, B].
        Set<TrackedObjectShortInfo> unifiedSetOfFilteredObjectsWhoseTransportIsDenied = new TreeSet<>();
        for (AttachTrackedObjectsResult attachTrackedObjectsResult : attachTrackedObjectsResults) {
            unifiedSetOfFilteredObjectsWhoseTransportIsDenied.addAll(attachTrackedObjectsResult.getFilteredObjectsWhoseTransportIsDenied());
        }
        Set<TrackedObjectShortInfo> unifiedSetOfFilteredObjectsThatWereExcludedFromTransport = new TreeSet<>();
        for (AttachTrackedObjectsResult attachTrackedObjectsResult : attachTrackedObjectsResults) {
            unifiedSetOfFilteredObjectsThatWereExcludedFromTransport.addAll(attachTrackedObjectsResult.getFilteredObjectsThatWereExcludedFromTransport());
        }
        return AttachTrackedObjectsResult.builder()
            .filteredObjectsWhoseTransportIsDenied(new ArrayList<>(unifiedSetOfFilteredObjectsWhoseTransportIsDenied))
            .filteredObjectsThatWereExcludedFromTransport(new ArrayList<>(unifiedSetOfFilteredObjectsThatWereExcludedFromTransport))
            .build();
    }

    @JsonIgnore
    public Set<String> getFilteredObjectIds() {
        // A HashSet holds the ids from both lists, so an object listed in both counts once;
        // @JsonIgnore keeps this derived value out of JSON.
        Set<String> filteredObjectIds = new HashSet<>();
        filteredObjectIds.addAll(Utils.getValuesSet(filteredObjectsWhoseTransportIsDenied, GeneralShortInfo::getId));
        filteredObjectIds.addAll(Utils.getValuesSet(filteredObjectsThatWereExcludedFromTransport, GeneralShortInfo::getId));
        return filteredObjectIds;
    }
}
