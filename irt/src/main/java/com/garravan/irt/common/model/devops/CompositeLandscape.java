/*
 * Builds and queries a validated, read-only chain of binary landscapes that share one composite
 * landscape id and one platform. createFromLandscapes is the only way to get an instance. It runs
 * its checks in a fixed order, then derives a display name from the item definitions along the
 * chain. It rethrows any validation failure with a common prefix. The query methods read the
 * stored list in chain order. For the first and last landscape, that order relies on the non-empty
 * list the factory guarantees.
 */
package com.garravan.irt.common.model.devops;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.exception.ModelValidationException;

import java.io.Serializable;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.list.UnmodifiableList;

public class CompositeLandscape implements Serializable {

    private final String id;
    private final String name;
    private final Platform platform;
    /**
     * Kept in chain order: each landscape's first target definition equals the next landscape's
     * source definition.
     */
    private final List<Landscape> landscapes;

    /**
     * Private, so every instance has passed the checks in createFromLandscapes.
     */
    private CompositeLandscape(String id,
                               String name,
                               Platform platform,
                               List<Landscape> landscapes) {
        this.id = id;
        this.name = name;
        this.platform = platform;
        this.landscapes = landscapes;
    }

    @JsonIgnore
    public int getCountOfObjectsAcrossTheCompositeLandscape() {
        // A chain of N landscapes joins N + 1 points, because neighbours share one; for example
        // A->B, B->C, C->D gives 3 + 1 = 4. CollectionUtils.size returns 0 for a null list.
        return CollectionUtils.size(landscapes) + 1;
    }

    @JsonIgnore
    public boolean doesContainLandscapeWithCurrentAgent(String agentId) {
        // True as soon as any item in any landscape carries this agent id; a null agentId throws
        // on equals rather than returning false.
        return landscapes.stream()
            .anyMatch(landscape -> landscape.getLandscapeItems().stream()
                .anyMatch(landscapeItem -> agentId.equals(landscapeItem.getAgentId())));
    }

    @JsonIgnore
    public Set<String> getAllTagIds() {
        // Collecting into a set merges tag ids that several landscapes share.
        return landscapes.stream()
            .flatMap(landscape -> landscape.getTagIds().stream())
            .collect(Collectors.toSet());
    }

    @JsonIgnore
    public Landscape getFirstLandscape() {
        // The factory rejects an empty list, so index 0 always exists on a built instance.
        return landscapes.get(0);
    }

    @JsonIgnore
    public Landscape getLastLandscape() {
        return landscapes.get(landscapes.size() - 1);
    }


    /**
     * A null list fails on isEmpty with NullPointerException, which the catch does not wrap; only
     * ModelValidationException gets the prefix.
     */
    public static CompositeLandscape createFromLandscapes(List<Landscape> landscapes) {
        try {
            // Checked first because the later steps read landscapes.get(0).
            if (landscapes.isEmpty()) {
                throw new ModelValidationException("Landscapes list is empty");
            }
            requireBinaryLandscapes(landscapes);
            String compositeLandscapeId = requireCompositeLandscapeIdInitializationAndUniqueness(landscapes);
            Platform platform = requirePlatformInitializationAndUniqueness(landscapes);
            requireSystemIdInitialization(landscapes);
            requireChainedLandscapeItemDefinitions(landscapes);
            String compositeLandscapeName = buildNameOfCompositeLandscape(landscapes);
            return new CompositeLandscape(
                compositeLandscapeId,
                compositeLandscapeName,
                platform,
                new UnmodifiableList<>(landscapes)
            );
        } catch (ModelValidationException ex) {
            throw new ModelValidationException("Couldn't create a composite landscape model. " + ex.getMessage());
        }
    }

    private static String requireCompositeLandscapeIdInitializationAndUniqueness(List<Landscape> landscapes) {
        // distinct counts null as a value, so ids [x, null] give 2 and fail here, while [null,
        // null] give 1 and are caught by the null check below.
        long countOfUniqueCompositeLandscapeIds = landscapes.stream()
            .map(Landscape::getCompositeLandscapeId)
            .distinct()
            .count();
        if (countOfUniqueCompositeLandscapeIds != 1) {
            throw new ModelValidationException("Landscapes in the list have more than 1 unique value of composite landscape id");
        }
        if (landscapes.get(0).getCompositeLandscapeId() == null) {
            throw new ModelValidationException("Landscapes in the list don't have composite landscape id initialized");
        }
        return landscapes.get(0).getCompositeLandscapeId();
    }

    private static void requireBinaryLandscapes(List<Landscape> landscapes) {
        if (!landscapes.stream().allMatch(Landscape::isBinary)) {
            throw new ModelValidationException("One or more landscape in the list is not a binary landscape");
        }
    }

    private static Platform requirePlatformInitializationAndUniqueness(List<Landscape> landscapes) {
        // The null check comes before the distinct count, so a mix of set and unset platforms is
        // reported as uninitialized.
        if (!landscapes.stream().allMatch(landscape -> landscape.getPlatform() != null)) {
            throw new ModelValidationException("One or more landscape in the list doesn't have initialized platform");
        }
        if (landscapes.stream().map(Landscape::getPlatform).distinct().count() > 1) {
            throw new ModelValidationException("Landscapes in the list have more than 1 unique value of platform");
        }
        // PRO passes the earlier checks but is still refused here.
        if (landscapes.get(0).getPlatform().equals(Platform.PRO)) {
            throw new ModelValidationException(
                "PRO platform is not supported at the moment. " +
                "Create PRO binary landscapes separately and link them to form a composite landscape."
            );
        }
        return landscapes.get(0).getPlatform();
    }

    private static void requireSystemIdInitialization(List<Landscape> landscapes) {
        // Flattens the items of every landscape, so one missing agent system id anywhere fails the
        // whole list.
        if (!landscapes.stream().flatMap(landscape -> landscape.getLandscapeItems().stream()).allMatch(landscapeItem -> landscapeItem.getAgentSystemId() != null)) {
            throw new ModelValidationException("One or more landscapes in the list doesn't have initialized agent system id at landscape item level");
        }
    }

    private static void requireChainedLandscapeItemDefinitions(List<Landscape> landscapes) {
        // A single landscape has no neighbour to match, so it skips the loop.
        if (landscapes.size() == 1) {
            return;
        }
        Landscape previousLandscape = landscapes.get(0);
        // Compares adjacent pairs: [A->B, B->C] passes, while [A->B, C->D] throws, naming target B
        // of the first landscape and source C of the second.
        for (int ind = 1; ind < landscapes.size(); ind++) {
            Landscape currentLandscape = landscapes.get(ind);
            LandscapeItem targetLandscapeItemOfPreviousLandscape = previousLandscape.getFirstTargetLandscapeItem();
            LandscapeItem sourceLandscapeItemOfCurrentLandscape = currentLandscape.getSourceLandscapeItem();
            if (!targetLandscapeItemOfPreviousLandscape.getLandscapeItemDefinition()
                        .equals(
                                sourceLandscapeItemOfCurrentLandscape.getLandscapeItemDefinition()
                        )) {
                throw new ModelValidationException(
                    String.format(
                        "Target definition %s of landscape %s doesn't match source definition %s of landscape %s",
                        targetLandscapeItemOfPreviousLandscape.getLandscapeItemDefinition(),
                        previousLandscape.getName(),
                        sourceLandscapeItemOfCurrentLandscape.getLandscapeItemDefinition(),
                        currentLandscape.getName()
                    )
                );
            }
            // Advances the pair so the next round compares this landscape's target with the
            // following landscape's source.
            previousLandscape = currentLandscape;
        }
    }

    private static String buildNameOfCompositeLandscape(List<Landscape> landscapes) {
        // Starts from the first landscape's source definition and then appends "->" plus each
        // first target definition, so [A->B, B->C] yields "A->B->C".
        StringBuilder compositeLandscapeNameBuilder = new StringBuilder(landscapes.get(0).getSourceLandscapeItem().getLandscapeItemDefinition());
        landscapes.forEach(
            landscape -> compositeLandscapeNameBuilder.append("->")
                .append(landscape.getFirstTargetLandscapeItem().getLandscapeItemDefinition())
        );
        return compositeLandscapeNameBuilder.toString();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Platform getPlatform() {
        return platform;
    }

    public List<Landscape> getLandscapes() {
        return landscapes;
    }

    public String toString() {
        return "CompositeLandscape(id=" + this.getId() + ", name=" + this.getName() + ", platform=" + this.getPlatform() + ", landscapes=" + this.getLandscapes() + ")";
    }

}
