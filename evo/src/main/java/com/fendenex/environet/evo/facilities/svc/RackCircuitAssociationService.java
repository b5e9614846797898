package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.facilities.data.HibernateCircuitDao;
import com.fendenex.environet.evo.facilities.data.entity.CircuitEntity;
import com.fendenex.environet.evo.facilities.data.entity.PointEntity;
import com.fendenex.environet.evo.facilities.data.entity.RackFeedEntity;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CollectionDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.itequipment.data.HibernateRackDao;
import com.fendenex.environet.evo.itequipment.data.entity.RackEntity;
import com.fendenex.environet.evo.itequipment.svc.RackService;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Naming Conventions in this class:
 * RackEntity Total points:
 * TOTAL_AMPS
 * TOTAL_KW
 * TOTAL_KVA
 * FeedEntity Total points:
 * TOTAL_AMPS_FEED_{feedName}
 * TOTAL_KW_FEED_{feedName}
 * TOTAL_KVA_FEED_{feedName}
 * These points are calculated from the rack circuit output points that belong to the same rack feed
 */
@Service
public class RackCircuitAssociationService {

    private final HibernateCircuitDao hibernateCircuitDao;
    private final HibernateRackDao hibernateRackDao;
    @Lazy
    private final CollectionService collectionService;

    public static final String TOTAL_AMPS_POINT_TAG = "TOTAL_AMPS";
    public static final String TOTAL_KW_POINT_TAG = "TOTAL_KW";
    public static final String TOTAL_KVA_POINT_TAG = "TOTAL_KVA";

    private static final String FEED_AMPS_POINT_TAG_PREFIX = "TOTAL_AMPS_FEED_";
    private static final String FEED_KW_POINT_TAG_PREFIX = "TOTAL_KW_FEED_";
    private static final String FEED_KVA_POINT_TAG_PREFIX = "TOTAL_KVA_FEED_";

    // Examples of matches for this pattern: TOTAL_AMPS_FEED_AB, TOTAL_KVA_FEED_FDS
    // Group 1 is the electrical property, group 2 is the feed name
    private static final Pattern POINT_FEED_TAG_PATTERN = Pattern.compile("TOTAL_(\\w+)_FEED_(.+)");


    /**
     * When a rack circuit monitor changes, we have to calculate the new run rates for the rack and then the collection itself
     * This will happen when:
     * New circuit being created and associated with an existing rack
     * New circuit being associated with an existing rack
     * Existing circuit that's already associated with an existing rack, but the rack has been changed on the circuit
     * Existing circuit being disassociated with an existing rack
     *
     * @param circuitEntity
     */
    synchronized void updateCircuitAssociationInTransaction(CircuitEntity circuitEntity, RackEntity associatedRack, RackFeedEntity associatedRackFeed, EntityManager em) {
        // Any case not proven unchanged below, including a null on either side, triggers a
        // recalculation.
        boolean associationChanged = true;
        // We need to check for changes of rack association for that particular circuit entity
        if (circuitEntity.getRack() != null && associatedRack != null) {
            if (associatedRack.getId().equals(circuitEntity.getRack().getId())) {
                if (circuitEntity.getRackFeed() != null && associatedRackFeed != null
                    && associatedRackFeed.getId().equals(circuitEntity.getRackFeed().getId())) {
                    // The association counts as unchanged only when both the rack and the feed ids
                    // match. A null feed on either side always counts as a change.
                    associationChanged = false;
                } else {
                    // Same rack but a different or missing feed. Clearing associatedRack stops the
                    // same rack being recalculated twice, since rackToAssociate below already
                    // covers it.
                    associatedRack = null;
                }
            }
        }

        if (associationChanged) {
            RackEntity rackToAssociate = null;
            if (circuitEntity.getRack() != null) {
                //Get the rack the new circuit is being associated with and add its current circuits
                rackToAssociate = hibernateRackDao.findById(circuitEntity.getRack().getId(), em);
                // A circuit pointing to a rack id that is not found aborts the whole update.
                if (rackToAssociate == null) {
                    throw new InvalidParameterException(MessageKeys.RACK_NOT_FOUND, circuitEntity.getRack().getId());
                }
            }

            // When we're changing rack assignments or running disassociation, we first have to calculate the points on the old rack
            // to save the actual values.
            if (associatedRack != null) {
                // The circuit to rack association change can impact a maximum of 2 racks
                // So if the collection is updated correctly, the rack should change according to the circuits assigned to it
                updateRackCollectionAssociations(associatedRack.getId(), associatedRack.getCollection().getId(), em);
            }

            // The new rack is recalculated after the old one, so both reflect the circuit's
            // current rack.
            if (rackToAssociate != null) {
                // Adding the new circuit to the new rack
                updateRackCollectionAssociations(rackToAssociate.getId(), rackToAssociate.getCollection().getId(), em);
            }
        }
    }

    private void updateRackCollectionAssociations(String rackId, String rackCollectionId, EntityManager em) {
        // A rack with no collection has no points to update, so it is skipped.
        if (rackCollectionId != null) {
            // Circuits are read after the collection, and the outputs are rebuilt from all of
            // them, not only from the changed circuit.
            CollectionDto collectionDto = collectionService.getCollectionInTransaction(rackCollectionId, true, em);
            // Finding all the relevant circuits for rack update
            List<CircuitEntity> rackCircuits = hibernateCircuitDao.findByRack(rackId, em);
            updateCircuitAssociationOutputs(collectionDto, rackCircuits);

            // Update point formulas on the collection
            collectionService.updateCollectionInTransaction(collectionDto, em);
            // The derived points changed, so refresh the Niagara component
            collectionService.updateNiagaraComponentInTransaction(collectionDto.getId(), em);
        }
    }


    /**
     * Propagates changes of rack feed names to both points and tags on the collection
     * @param rackFeedEntity
     */
    public void renameRackFeed(RackFeedEntity rackFeedEntity, String oldFeedName, EntityManager em) {
        // We want to apply the name update for the InTransaction method on each rack that has this feed name, then update the niagara component
        List<CircuitEntity> circuits = rackFeedEntity.getCircuits();
        String newFeedName = rackFeedEntity.getName();
        // The private overload returns null when nothing was renamed, and those collections skip
        // the component refresh.
        circuits.stream()
                .filter(entity -> entity.getRack() != null)
                .map(entity -> this.renameRackFeed(entity.getRack(), oldFeedName, newFeedName, em))
                .filter(Objects::nonNull)
                .forEach(collectionDto -> collectionService.updateNiagaraComponentInTransaction(collectionDto.getId(), em));
    }


    /**
     * Called from renameRackFeed
     * Check if this rack has a feed OUTPUT TAG that matches the name used in the circuit, change that.
     * If we have changed anything, we update the collection
     * @param rackEntity
     * @param newFeedName
     */
    private CollectionDto renameRackFeed(RackEntity rackEntity, String oldFeedName, String newFeedName, EntityManager em) {
        CollectionDto collectionDto = collectionService.getCollectionInTransaction(rackEntity.getCollection().getId(), true, em);
        List<CollectionDto.CollectionTagDto> rackCircuitFeedTotalTags = new ArrayList<>();
        boolean doUpdate = false;
        // A collection with no outputs or no tags gets no update and yields null.
        if (CollectionUtils.isNotEmpty(collectionDto.getOutputPoints()) && CollectionUtils.isNotEmpty(collectionDto.getTaggedPoints())) {
            // We want to change rack feed tags that has oldFeedName
            String totalAmpsFeedName = LocaleService.formatEnum(RackService.RackTotalPointName.TOTAL_AMPS_FEED, newFeedName);
            String totalKwFeedName = LocaleService.formatEnum(RackService.RackTotalPointName.TOTAL_KW_FEED, newFeedName);
            String totalKvaFeedName = LocaleService.formatEnum(RackService.RackTotalPointName.TOTAL_KVA_FEED, newFeedName);
            Map<String, PointDto> pointIdMap = new HashMap<>();
            // Lookup by id so only tags whose point is still an output get renamed.
            collectionDto.getOutputPoints().forEach(pointDto -> pointIdMap.put(pointDto.getId(), pointDto));

            for (CollectionDto.CollectionTagDto collectionTagDto : collectionDto.getTaggedPoints()) {
                // Only feed total tags are rebuilt. Other tag types are untouched by the
                // replacement below.
                if (collectionTagDto.getTagType() != CollectionTagType.RACK_CIRCUIT_FEED_TOTAL) {
                    continue;
                }
                String pointFeedName = getFeedNameFromTag(collectionTagDto.getTag());
                // If the point tagged here has the old feed name
                if (pointFeedName != null && pointFeedName.equals(oldFeedName) && pointIdMap.containsKey(collectionTagDto.getPoint().getId())) {
                    CollectionDto.CollectionTagDto feedTotalTag = null;
                    PointDto pointDto = pointIdMap.get(collectionTagDto.getPoint().getId());
                    // This strips the feed name from the end of the tag to leave the prefix. For
                    // example, "TOTAL_KW_FEED_A" minus "A" gives "TOTAL_KW_FEED_", which matches a
                    // case below.
                    String rackTotalPointName = collectionTagDto.getTag().substring(0, collectionTagDto.getTag().length() - pointFeedName.length());
                    switch (rackTotalPointName) {
                        case FEED_AMPS_POINT_TAG_PREFIX: {
                            pointDto.setName(totalAmpsFeedName);
                            feedTotalTag = collectionService.createCollectionTagDto(CollectionTagType.RACK_CIRCUIT_FEED_TOTAL, pointDto, FEED_AMPS_POINT_TAG_PREFIX + newFeedName);
                            break;
                        }
                        case FEED_KW_POINT_TAG_PREFIX: {
                            pointDto.setName(totalKwFeedName);
                            feedTotalTag = collectionService.createCollectionTagDto(CollectionTagType.RACK_CIRCUIT_FEED_TOTAL, pointDto, FEED_KW_POINT_TAG_PREFIX + newFeedName);
                            break;
                        }
                        case FEED_KVA_POINT_TAG_PREFIX: {
                            pointDto.setName(totalKvaFeedName);
                            feedTotalTag = collectionService.createCollectionTagDto(CollectionTagType.RACK_CIRCUIT_FEED_TOTAL, pointDto, FEED_KVA_POINT_TAG_PREFIX + newFeedName);
                            break;
                        }
                    }
                    // A tag with the old feed name but an unknown prefix leaves feedTotalTag null.
                    // It is then kept neither here nor in the else branch, so the replacement
                    // below drops it.
                    if (feedTotalTag != null) {
                        doUpdate = true;
                        // Adding this updated tag to the replacement list
                        rackCircuitFeedTotalTags.add(feedTotalTag);
                    }
                } else {
                    // Feed total tags for other feeds must be carried over, because
                    // replaceCollectionTagsByType swaps the whole RACK_CIRCUIT_FEED_TOTAL set.
                    rackCircuitFeedTotalTags.add(collectionTagDto);
                }
            }
        }
        if (doUpdate) {
            // Applying the tag changes on the collection DTO
            collectionService.replaceCollectionTagsByType(collectionDto, CollectionTagType.RACK_CIRCUIT_FEED_TOTAL, rackCircuitFeedTotalTags);
            return collectionService.updateCollectionInTransaction(collectionDto, em);
        }
        return null;
    }

    /**
     * Based on the circuit entities that are associated with this rack
     * we assign inputs to the total rack output points, and calculate
     *
     * @param collectionDto
     * @param circuitEntitiesAssociatedToRack
     */
    void updateCircuitAssociationOutputs(CollectionDto collectionDto, List<CircuitEntity> circuitEntitiesAssociatedToRack) {
        // First we group the circuit points by feed name
        Map<String, List<PointEntity>> feedCircuitPointsMap = new HashMap<>();
        // We also split all the circuits into 3 groups by electrical property ( 3 phase circuits have multiple points )
        Map<ElectricalProperty, List<PointEntity>> electricalPropertyCircuitPointsMap = new EnumMap<>(ElectricalProperty.class);
        // All three lists are created up front so the get() calls below never return null, even
        // for a rack with no circuits.
        electricalPropertyCircuitPointsMap.put(ElectricalProperty.AMPS, new ArrayList<>());
        electricalPropertyCircuitPointsMap.put(ElectricalProperty.KW, new ArrayList<>());
        electricalPropertyCircuitPointsMap.put(ElectricalProperty.KVA, new ArrayList<>());

        if (CollectionUtils.isNotEmpty(circuitEntitiesAssociatedToRack)) {
            for (CircuitEntity circuitEntity : circuitEntitiesAssociatedToRack) {
                // The rack feed name is the grouping key. A circuit with no rack feed counts only
                // towards the rack totals.
                List<PointEntity> feedInputPoints = new ArrayList<>();
                if (circuitEntity.getRackFeed() != null) {
                    if (!feedCircuitPointsMap.containsKey(circuitEntity.getRackFeed().getName())) {
                        feedCircuitPointsMap.put(circuitEntity.getRackFeed().getName(), new ArrayList<>());
                    }
                    // We just got the amps, kw and kva point list for one feed
                    feedInputPoints = feedCircuitPointsMap.get(circuitEntity.getRackFeed().getName());
                }

                // We want to use only 1 series to represent that circuit's amps and kw

                PointEntity ampsPoint = CircuitUtils.getPhaseIndependentPoint(circuitEntity, ElectricalProperty.AMPS);
                PointEntity kwPoint = CircuitUtils.getPhaseIndependentPoint(circuitEntity, ElectricalProperty.KW);
                PointEntity kvaPoint = CircuitUtils.getPhaseIndependentPoint(circuitEntity, ElectricalProperty.KVA);

                // We add these series under this feed name
                feedInputPoints.add(ampsPoint);
                feedInputPoints.add(kwPoint);
                feedInputPoints.add(kvaPoint);

                // We also add them into the dict representation

                electricalPropertyCircuitPointsMap.get(ElectricalProperty.AMPS).add(ampsPoint);
                electricalPropertyCircuitPointsMap.get(ElectricalProperty.KW).add(kwPoint);
                electricalPropertyCircuitPointsMap.get(ElectricalProperty.KVA).add(kvaPoint);
            }
        }

        // Disable feed outputs that have no matching circuit input
        List<CollectionDto.CollectionTagDto> rackCircuitFeedTotalTags = new ArrayList<>();
        // If either list is empty, nothing is disabled, and only the feeds found below get tags.
        if (CollectionUtils.isNotEmpty(collectionDto.getOutputPoints())
                && CollectionUtils.isNotEmpty(collectionDto.getTaggedPoints())) {
            Set<String> outputIdsToDisable = new HashSet<>();

            for (CollectionDto.CollectionTagDto collectionTagDto : collectionDto.getTaggedPoints()) {
                // We're trying to find the tagged points that are rack circuit feed totals
                if (collectionTagDto.getTagType() != CollectionTagType.RACK_CIRCUIT_FEED_TOTAL) {
                    continue;
                }
                String pointFeedName = getFeedNameFromTag(collectionTagDto.getTag());
                // If there are no circuits matching the feed of this tag
                if (pointFeedName != null && !feedCircuitPointsMap.containsKey(pointFeedName)) {
                    // We're disabling points with these IDs later, but they keep their tag
                    outputIdsToDisable.add(collectionTagDto.getPoint().getId());
                    // Feed totals with no circuits keep their tag, so the point can be reused if
                    // circuits return to that feed. Tags whose feed still has circuits are not
                    // added here, because setFeedOutputs re-creates them.
                    rackCircuitFeedTotalTags.add(collectionTagDto);
                }
            }
            // Going through the outputs, removing formulas / disabling the points
            for (PointDto pointDto : collectionDto.getOutputPoints()) {
                if (outputIdsToDisable.contains(pointDto.getId())) {
                    // An empty formula plus disabled is the same state getSumOutput gives a sum
                    // with no inputs.
                    pointDto.getProxyConfig().setDerivedFormula("");
                    pointDto.setEnabled(false);
                }
            }
        }
        // setFeedOutputs and setTotalOutputs add new points to this list, so it must exist even
        // when the collection had no outputs.
        if (collectionDto.getOutputPoints() == null) {
            collectionDto.setOutputPoints(new ArrayList<>());
        }
        // Creating feed sum points

        for (Map.Entry<String, List<PointEntity>> feedCircuitPointsEntry : feedCircuitPointsMap.entrySet()) {
            // This method will add the new sum points to the collection output point list if they don't exist, and tag them with the corresponding feed name
            rackCircuitFeedTotalTags.addAll(setFeedOutputs(feedCircuitPointsEntry.getKey(), feedCircuitPointsEntry.getValue(), collectionDto));
        }

        // We apply the tag replacement for the RACK_CIRCUIT_FEED_TOTAL after we've gone through creating the tags to write to
        collectionService.replaceCollectionTagsByType(collectionDto, CollectionTagType.RACK_CIRCUIT_FEED_TOTAL, rackCircuitFeedTotalTags);

        // Finally, we create / use another set of points to sum up all the rack inputs

        setTotalOutputs(collectionDto, electricalPropertyCircuitPointsMap);
    }


    /**
     * We set a formulate derived point to get the sum of these input points
     * We'll also create a sum point for the feed if it doesnt exist already.
     * Returns the tags that match this feed's totals.
     *
     * @param feedInputs
     * @param collection
     * @return
     */
    private List<CollectionDto.CollectionTagDto> setFeedOutputs(String feedName, List<PointEntity> feedInputs, CollectionDto collection) {
        String ampsFeedOutputId = null;
        String kwFeedOutputId = null;
        String kvaFeedOutputId = null;

        PointDto ampsFeedOutput = null;
        PointDto kwFeedOutput = null;
        PointDto kvaFeedOutput = null;

        Map<String, PointDto> rackFeedPointMap = collectionService.getCollectionTagPointMap(collection, CollectionTagType.RACK_CIRCUIT_FEED_TOTAL);
        Map<String, Map<ElectricalProperty, PointDto>> feedPointMap = getFeedPointMap(rackFeedPointMap);

        Map<ElectricalProperty, PointDto> electricalPropertyPointDtoMap = feedPointMap.get(feedName);

        if (electricalPropertyPointDtoMap != null) {
            if (electricalPropertyPointDtoMap.containsKey(ElectricalProperty.AMPS)) {
                ampsFeedOutputId = electricalPropertyPointDtoMap.get(ElectricalProperty.AMPS).getId();
            }
            if (electricalPropertyPointDtoMap.containsKey(ElectricalProperty.KW)) {
                kwFeedOutputId = electricalPropertyPointDtoMap.get(ElectricalProperty.KW).getId();
            }
            if (electricalPropertyPointDtoMap.containsKey(ElectricalProperty.KVA)) {
                kvaFeedOutputId = electricalPropertyPointDtoMap.get(ElectricalProperty.KVA).getId();
            }
        }
        // Finding instances of these points of the already created points

        for (PointDto pointDto : collection.getOutputPoints()) {
            // Points added earlier in this pass have no id yet and cannot match a stored tag.
            if (pointDto.getId() == null) {
                continue;
            }
            if (pointDto.getId().equals(ampsFeedOutputId)) {
                ampsFeedOutput = pointDto;
            } else if (pointDto.getId().equals(kwFeedOutputId)) {
                kwFeedOutput = pointDto;
            } else if (pointDto.getId().equals(kvaFeedOutputId)) {
                kvaFeedOutput = pointDto;
            }
            // Stop once all three existing feed outputs are found.
            if (ampsFeedOutput != null && kwFeedOutput != null && kvaFeedOutput != null) {
                break;
            }
        }

        // Filtering the input points to form sums
        List<String> ampsFeedInputIds = new ArrayList<>();
        List<String> kwFeedInputIds = new ArrayList<>();
        List<String> kvaFeedInputIds = new ArrayList<>();
        // Points with no electrical property are left out of every sum.
        for (PointEntity pointEntity : feedInputs) {
            if (pointEntity.getElectricalProperty() == null) {
                continue;
            }
            switch (pointEntity.getElectricalProperty()) {
                case AMPS:
                case AMPS_A:
                case AMPS_B:
                case AMPS_C:
                case AMPS_AVG: {
                    ampsFeedInputIds.add(pointEntity.getId());
                    break;
                }
                case KW:
                case KW_A:
                case KW_B:
                case KW_C: {
                    kwFeedInputIds.add(pointEntity.getId());
                    break;
                }
                case KVA:
                case KVA_A:
                case KVA_B:
                case KVA_C: {
                    kvaFeedInputIds.add(pointEntity.getId());
                    break;
                }
            }
        }

        // As we've gone through all the circuits for this feed, we are building the sum points
        String totalAmpsFeedName = LocaleService.formatEnum(RackService.RackTotalPointName.TOTAL_AMPS_FEED, feedName);
        String totalKwFeedName = LocaleService.formatEnum(RackService.RackTotalPointName.TOTAL_KW_FEED, feedName);
        String totalKvaFeedName = LocaleService.formatEnum(RackService.RackTotalPointName.TOTAL_KVA_FEED, feedName);
        PointDto ampsFeedSumOutput = getSumOutput(ampsFeedInputIds, ampsFeedOutput, totalAmpsFeedName, ElectricalProperty.AMPS);
        PointDto kwFeedSumOutput = getSumOutput(kwFeedInputIds, kwFeedOutput, totalKwFeedName, ElectricalProperty.KW);
        PointDto kvaFeedSumOutput = getSumOutput(kvaFeedInputIds, kvaFeedOutput, totalKvaFeedName, ElectricalProperty.KVA);

        // Adding the new points to the collection if they didnt exist before
        if (ampsFeedSumOutput.getId() == null) {
            collection.getOutputPoints().add(ampsFeedSumOutput);
        }
        if (kwFeedSumOutput.getId() == null) {
            collection.getOutputPoints().add(kwFeedSumOutput);
        }
        if (kvaFeedSumOutput.getId() == null) {
            collection.getOutputPoints().add(kvaFeedSumOutput);
        }

        // Tagging the new or updated sum points as TOTALS
        List<CollectionDto.CollectionTagDto> rackCircuitFeedTotalTags = new ArrayList<>();

        // Exactly three tags are returned for each feed with circuits, whether the points are new
        // or reused.
        CollectionDto.CollectionTagDto ampsFeedSumTag = collectionService.createCollectionTagDto(CollectionTagType.RACK_CIRCUIT_FEED_TOTAL, ampsFeedSumOutput, FEED_AMPS_POINT_TAG_PREFIX + feedName);
        CollectionDto.CollectionTagDto kwFeedSumTag = collectionService.createCollectionTagDto(CollectionTagType.RACK_CIRCUIT_FEED_TOTAL, kwFeedSumOutput, FEED_KW_POINT_TAG_PREFIX + feedName);
        CollectionDto.CollectionTagDto kvaFeedSumTag = collectionService.createCollectionTagDto(CollectionTagType.RACK_CIRCUIT_FEED_TOTAL, kvaFeedSumOutput, FEED_KVA_POINT_TAG_PREFIX + feedName);

        rackCircuitFeedTotalTags.add(ampsFeedSumTag);
        rackCircuitFeedTotalTags.add(kwFeedSumTag);
        rackCircuitFeedTotalTags.add(kvaFeedSumTag);
        return rackCircuitFeedTotalTags;
    }


    /**
     * public for JUnit
     *         If the amps, kw, kva totals are changed, call this to clean up rack total calc
     * @param collection
     * @param electricalPropertyCircuitPointsMap
     */
    public void setTotalOutputs(CollectionDto collection, Map<ElectricalProperty, List<PointEntity>> electricalPropertyCircuitPointsMap) {
        //TOTAL rack output points

        Map<String, PointDto> rackTotalPointMap = collectionService.getCollectionTagPointMap(collection, CollectionTagType.RACK_CIRCUIT_TOTAL);

        // Extracting the total AMPS KW KVA points on the collection to be updated
        PointDto ampsTotalOutput = null;
        PointDto kwTotalOutput = null;
        PointDto kvaTotalOutput = null;
        for (PointDto pointDto : collection.getOutputPoints()) {
            // The existing total point is found by matching the id from its RACK_CIRCUIT_TOTAL
            // tag.
            if (rackTotalPointMap.containsKey(TOTAL_AMPS_POINT_TAG) && rackTotalPointMap.get(TOTAL_AMPS_POINT_TAG).getId().equals(pointDto.getId())) {
                ampsTotalOutput = pointDto;
            } else if (rackTotalPointMap.containsKey(TOTAL_KW_POINT_TAG) && rackTotalPointMap.get(TOTAL_KW_POINT_TAG).getId().equals(pointDto.getId())) {
                kwTotalOutput = pointDto;
            } else if (rackTotalPointMap.containsKey(TOTAL_KVA_POINT_TAG) && rackTotalPointMap.get(TOTAL_KVA_POINT_TAG).getId().equals(pointDto.getId())) {
                kvaTotalOutput = pointDto;
            }
            // Stop once all three rack totals are found.
            if (ampsTotalOutput != null && kwTotalOutput != null && kvaTotalOutput != null) {
                break;
            }
        }
        // Filtering the points by property

        List<String> ampsOutputIds = new ArrayList<>();
        List<String> kwOutputIds = new ArrayList<>();
        List<String> kvaOutputIds = new ArrayList<>();

        // A null map yields empty sums, so the three totals are disabled rather than removed.
        if (electricalPropertyCircuitPointsMap != null) {
            for (Map.Entry<ElectricalProperty, List<PointEntity>> mapEntry : electricalPropertyCircuitPointsMap.entrySet()) {
                switch (mapEntry.getKey()) {
                    case AMPS: {
                        mapEntry.getValue().forEach(pointEntity -> ampsOutputIds.add(pointEntity.getId()));
                        break;
                    }
                    case KW: {
                        mapEntry.getValue().forEach(pointEntity -> kwOutputIds.add(pointEntity.getId()));
                        break;
                    }
                    case KVA: {
                        mapEntry.getValue().forEach(pointEntity -> kvaOutputIds.add(pointEntity.getId()));
                        break;
                    }
                }
            }
        }

        // Building the rack total sum points
        String totalAmpsName = LocaleService.formatEnum(RackService.RackTotalPointName.TOTAL_AMPS);
        String totalKwName = LocaleService.formatEnum(RackService.RackTotalPointName.TOTAL_KW);
        String totalKvaName = LocaleService.formatEnum(RackService.RackTotalPointName.TOTAL_KVA);
        PointDto ampsSumOutput = getSumOutput(ampsOutputIds, ampsTotalOutput, totalAmpsName, ElectricalProperty.AMPS);
        PointDto kwSumOutput = getSumOutput(kwOutputIds, kwTotalOutput, totalKwName, ElectricalProperty.KW);
        PointDto kvaSumOutput = getSumOutput(kvaOutputIds, kvaTotalOutput, totalKvaName, ElectricalProperty.KVA);

        // Adding the new points to the collection if they didnt exist before
        if (ampsSumOutput.getId() == null) {
            collection.getOutputPoints().add(ampsSumOutput);
        }
        if (kwSumOutput.getId() == null) {
            collection.getOutputPoints().add(kwSumOutput);
        }
        if (kvaSumOutput.getId() == null) {
            collection.getOutputPoints().add(kvaSumOutput);
        }

        // Tagging the new or updated sum points as TOTALS
        List<CollectionDto.CollectionTagDto> rackCircuitTotalTags = new ArrayList<>();

        CollectionDto.CollectionTagDto ampsSumTag = collectionService.createCollectionTagDto(CollectionTagType.RACK_CIRCUIT_TOTAL, ampsSumOutput, TOTAL_AMPS_POINT_TAG);
        CollectionDto.CollectionTagDto kwSumTag = collectionService.createCollectionTagDto(CollectionTagType.RACK_CIRCUIT_TOTAL, kwSumOutput, TOTAL_KW_POINT_TAG);
        CollectionDto.CollectionTagDto kvaSumTag = collectionService.createCollectionTagDto(CollectionTagType.RACK_CIRCUIT_TOTAL, kvaSumOutput, TOTAL_KVA_POINT_TAG);

        rackCircuitTotalTags.add(ampsSumTag);
        rackCircuitTotalTags.add(kwSumTag);
        rackCircuitTotalTags.add(kvaSumTag);

        // The three new tags replace every existing RACK_CIRCUIT_TOTAL tag on the collection.
        collectionService.replaceCollectionTagsByType(collection, CollectionTagType.RACK_CIRCUIT_TOTAL, rackCircuitTotalTags);
    }


    /**
     * Connects the derived input points list to produce a sum
     *
     * @param inputPointIds
     * @param outputPoint
     * @param outputPointName
     * @return
     */
    private PointDto getSumOutput(List<String> inputPointIds, PointDto outputPoint, String outputPointName, ElectricalProperty electricalProperty) {
        // With input ids "p1" and "p2" the formula is "sum({p1}, {p2})". With no inputs it stays
        // empty.
        String sumFormula = "";
        if (CollectionUtils.isNotEmpty(inputPointIds)) {
            int i = 0;
            StringBuilder formula = new StringBuilder();
            formula.append("sum(");
            for (String inputPointId : inputPointIds) {
                if (i != 0) {
                    formula.append(", ");
                }
                formula.append('{');
                formula.append(inputPointId);
                formula.append('}');
                i++;
            }
            formula.append(")");
            sumFormula = formula.toString();
        }
        // A new point has no id, which is how callers tell it must be added to the collection's
        // outputs.
        if (outputPoint == null) {
            outputPoint = new PointDto();
            outputPoint.setName(outputPointName);
            outputPoint.setType(PointType.NUMERIC);
            outputPoint.setProxyConfig(new PointDto.ProxyConfig());
            outputPoint.getProxyConfig().setValueSource(PointValueSource.DERIVED);
        }
        // Apply the formula regardless of whether the formula is different ( New output point has no formula )
        outputPoint.getProxyConfig().setDerivedFormula(sumFormula);
        // A point is enabled only when it has at least one input.
        outputPoint.setEnabled(!StringUtils.isNullOrBlank(sumFormula));
        outputPoint.setWritable(false);
        outputPoint.setPropagateErrors(true);
        outputPoint.setPrecision(CircuitUtils.getPrecision(electricalProperty));
        outputPoint.setUnits(CircuitUtils.getUnits(electricalProperty));
        return outputPoint;
    }

    /**
     * Takes a tag and strips out the feed name if its one of the 3 types of feed points
     *
     * @param feedPointTag Whole tag that represents one of the feed tags
     * @return the name of the feed
     */
    private String getFeedNameFromTag(String feedPointTag) {
        // Returns null when the tag does not match. Because group 1 is greedy and \w also matches
        // '_', group 2 is the text after the last "_FEED_". find() also accepts the pattern
        // anywhere in the tag.
        String pointFeedName = null;
        Matcher m = POINT_FEED_TAG_PATTERN.matcher(feedPointTag);
        if (m.find()) {
            pointFeedName = m.group(2);
        }
        return pointFeedName;
    }


    /**
     * We are getting a dictionary representation of the feednames, and corresponding points in a dict.
     * feedName = { { Electrical Point 1 }, {Electrical Point 2} }
     * @param feedTagPointDtoMap
     * @return
     */
    public Map<String, Map<ElectricalProperty, PointDto>> getFeedPointMap(Map<String, PointDto> feedTagPointDtoMap) {
        Map<String, Map<ElectricalProperty, PointDto>> feedPointMap = new HashMap<>();
        for (Map.Entry<String, PointDto> feedTagPointDtoEntry : feedTagPointDtoMap.entrySet()) {
            // A null feed name from a tag that does not match becomes a null key, which HashMap
            // accepts.
            String feedName = getFeedNameFromTag(feedTagPointDtoEntry.getKey());
            if (!feedPointMap.containsKey(feedName)) {
                feedPointMap.put(feedName, new EnumMap<>(ElectricalProperty.class));
            }
            Map<ElectricalProperty, PointDto> electricalPointMap  = feedPointMap.get(feedName);
            // The tag prefix decides the property. A tag matching none of
            // the three is still given a feed entry, but with no point in it.
            if (feedTagPointDtoEntry.getKey().startsWith(FEED_AMPS_POINT_TAG_PREFIX)) {
                electricalPointMap.put(ElectricalProperty.AMPS, feedTagPointDtoEntry.getValue());
            } else if (feedTagPointDtoEntry.getKey().startsWith(FEED_KVA_POINT_TAG_PREFIX)) {
                electricalPointMap.put(ElectricalProperty.KVA, feedTagPointDtoEntry.getValue());
            } else if (feedTagPointDtoEntry.getKey().startsWith(FEED_KW_POINT_TAG_PREFIX)) {
                electricalPointMap.put(ElectricalProperty.KW, feedTagPointDtoEntry.getValue());
            }
        }
        return feedPointMap;
    }



    /**
     * The lazy CollectionService defers creating that dependency until it is first used.
     */
    public RackCircuitAssociationService(HibernateCircuitDao hibernateCircuitDao, HibernateRackDao hibernateRackDao, @Lazy CollectionService collectionService) {
        this.hibernateCircuitDao = hibernateCircuitDao;
        this.hibernateRackDao = hibernateRackDao;
        this.collectionService = collectionService;
    }
}
