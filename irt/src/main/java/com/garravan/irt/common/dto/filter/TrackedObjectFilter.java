/*
 * Holds tracked-object search criteria and normalizes them before a query. Text criteria bind from
 * JSON properties named after upper-case columns, while the enum lists bind only from code or the
 * builder. wrapParams trims the type names and resolves them into enum lists merged with any lists
 * already set, then rewrites the text criteria through the inherited wrapping helper.
 * initMappedSapUserNames reads changeBy, which wrapParams also rewrites, so the order of the two
 * calls decides which form is matched.
 */
package com.garravan.irt.common.dto.filter;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ToString
@Getter
@Setter
public class TrackedObjectFilter extends AbstractFilter {

    private static final Logger log = LoggerFactory.getLogger(TrackedObjectFilter.class);

    /**
     * Besides the JSON property names, it contains LAST_CHANGE_DATE, which has no matching
     * criterion field.
     */
    private static final List<String> POSSIBLE_COLUMN_NAMES = Arrays.asList("NAME", "DISPLAYED_NAME", "SWC_NAME", "OBJECT_TYPE", "REGISTRY_TYPE", "CHANGE_BY", "LAST_CHANGE_DATE");

    @JsonProperty("NAME")
    private String name;

    @JsonProperty("DISPLAYED_NAME")
    private String displayedName;

    @JsonProperty("SWC_NAME")
    private String swcName;

    @JsonProperty("OBJECT_TYPE")
    private String objectTypeName;

    @JsonProperty("REGISTRY_TYPE")
    private String registryTypeName;

    @JsonProperty("CHANGE_BY")
    private String changeBy;

    /**
     * Kept out of JSON binding and filled by the builder or by wrapParams, which leaves it null
     * rather than empty when nothing resolves.
     */
    @JsonIgnore
    private List<TrackedObjectType> trackedObjectTypes;

    @JsonIgnore
    private List<RegistryType> registryTypes;

    @JsonIgnore
    private List<TrackedObjectType> excludedTrackedObjectTypes;

    @JsonIgnore
    private List<String> tagIds;

    /**
     * Initialized here, so every constructor, including the builder's, starts with an empty list.
     * initMappedSapUserNames only appends and never clears it, so repeated calls add the same
     * names again.
     */
    @JsonIgnore
    private List<String> mappedSapUserNames = new ArrayList<>();

    public TrackedObjectFilter(String organizationId) {
        super(organizationId);
    }

    @Builder(builderClassName = "TrackedObjectFilterBuilder", builderMethodName = "hiddenBuilder", toBuilder = true)
    public TrackedObjectFilter(
        String organizationId,
        List<SortEntity> sortEntities,
        int countOfObjectsOnPage,
        int countOfSkippedObjects,
        String name,
        String displayedName,
        String swcName,
        String objectTypeName,
        String registryTypeName,
        String changeBy,
        List<TrackedObjectType> trackedObjectTypes,
        List<RegistryType> registryTypes,
        List<TrackedObjectType> excludedTrackedObjectTypes,
        List<String> tagIds
    ) {
        super(organizationId, sortEntities, countOfObjectsOnPage, countOfSkippedObjects);
        this.name = name;
        this.displayedName = displayedName;
        this.swcName = swcName;
        this.objectTypeName = objectTypeName;
        this.registryTypeName = registryTypeName;
        this.changeBy = changeBy;
        this.trackedObjectTypes = trackedObjectTypes;
        this.registryTypes = registryTypes;
        this.excludedTrackedObjectTypes = excludedTrackedObjectTypes;
        this.tagIds = tagIds;
    }

    /**
     * The generated builder method is renamed hiddenBuilder, so each builder obtained here starts
     * with organizationId already set.
     */
    public static TrackedObjectFilterBuilder builder(String organizationId) {
        return TrackedObjectFilter.hiddenBuilder()
            .organizationId(organizationId);
    }

    public void wrapParams() {
        objectTypeName = Objects.nonNull(objectTypeName) ? objectTypeName.trim() : null;
        registryTypeName = Objects.nonNull(registryTypeName) ? registryTypeName.trim() : null;
        List<TrackedObjectType> resolvedTrackedObjectTypes = TrackedObjectType.convertFromPartOfName(objectTypeName);
        // An explicit list combined with a non-blank name keeps only types found in both; for
        // example, explicit [X, Y] and resolved [Y, Z] give [Y]. With no explicit list, the
        // resolved list is used, or null if it is empty. An explicit list with a blank name stays
        // unchanged.
        if (CollectionUtils.isNotEmpty(trackedObjectTypes) && StringUtils.isNotBlank(objectTypeName)) {
            trackedObjectTypes = ListUtils.intersection(trackedObjectTypes, resolvedTrackedObjectTypes);
        } else if (CollectionUtils.isEmpty(trackedObjectTypes)) {
            trackedObjectTypes = resolvedTrackedObjectTypes.isEmpty() ? null : resolvedTrackedObjectTypes;
        }

        // The same merging rule is applied to registryTypes and registryTypeName.
        List<RegistryType> resolvedRegistryTypes = RegistryType.convertFromPartOfName(registryTypeName);
        if (CollectionUtils.isNotEmpty(registryTypes) && StringUtils.isNotBlank(registryTypeName)) {
            registryTypes = ListUtils.intersection(registryTypes, resolvedRegistryTypes);
        } else if (CollectionUtils.isEmpty(registryTypes)) {
            registryTypes = resolvedRegistryTypes.isEmpty() ? null : resolvedRegistryTypes;
        }

        // Only free-text criteria are wrapped; the type names were needed only to resolve enums.
        displayedName = wrapParamForLikeStatementWithIgnoringNull(displayedName);
        name = wrapParamForLikeStatementWithIgnoringNull(name);
        swcName = wrapParamForLikeStatementWithIgnoringNull(swcName);
        changeBy = wrapParamForLikeStatementWithIgnoringNull(changeBy);
    }

    @Override
    public List<String> getPossibleColumnNames() {
        return POSSIBLE_COLUMN_NAMES;
    }

    /**
     * Adds the key of every entry whose user name contains changeBy, ignoring case. For example,
     * changeBy "admin" picks the key of an entry valued "ADMIN_USER".
     */
    public void initMappedSapUserNames(Map<String, String> sapUserNameToIrtUserName) {
        // With no changeBy text or an empty mapping, nothing is added.
        if (StringUtils.isEmpty(changeBy) || MapUtils.isEmpty(sapUserNameToIrtUserName)) {
            return;
        }
        for (Map.Entry<String, String> entry : sapUserNameToIrtUserName.entrySet()) {
            String sapUserName = entry.getKey();
            String irtUserName = entry.getValue();
            if (StringUtils.containsIgnoreCase(irtUserName, changeBy)) {
                mappedSapUserNames.add(sapUserName);
            }
        }
    }

}
