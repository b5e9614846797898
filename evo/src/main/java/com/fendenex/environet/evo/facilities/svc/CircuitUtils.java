/*
 * Works out which electrical measurements a circuit supports from its wiring type and phase, and
 * supplies per-measurement phase, precision and units. getElectricalProperties picks a builder for
 * the circuit type, and each builder starts from fresh per-phase sets and adds voltages and
 * aggregates in a fixed order. getPhaseIndependentPoint and getTypePhaseIndependentPoints index a
 * circuit's output points by property and pick one point for each generic measurement through an
 * ordered fallback list. getNextPhase and getPositionPhase turn a phase layout into a single
 * phase, and the last three methods are pure switch lookups. No mutable state is shared, so calls
 * can come in any order.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.environet.evo.facilities.data.entity.CircuitEntity;
import com.fendenex.environet.evo.facilities.data.entity.PointEntity;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto;
import com.fendenex.environet.evo.metadata.svc.SystemUnits;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

/**
 * Package-private holder of static helpers only; it keeps no instance or mutable state.
 */
class CircuitUtils {

    /**
     * Unit constants read only by getUnits; LOAD_UNITS and UNBALANCE_UNITS both hold PERCENT, so
     * load and unbalance values report the same unit.
     */
    private static final SystemUnits AMP_UNITS = SystemUnits.AMPERE;
    private static final SystemUnits VOLT_UNITS = SystemUnits.VOLT;
    private static final SystemUnits KVA_UNITS = SystemUnits.KILOVOLT_AMPERE;
    private static final SystemUnits KVAR_UNITS = SystemUnits.KILOVOLT_AMPERE_REACTIVE;
    private static final SystemUnits KW_UNITS = SystemUnits.KILOWATT;
    private static final SystemUnits KWH_UNITS = SystemUnits.KILOWATT_HOUR;
    private static final SystemUnits PHASE_ANGLE_UNITS = SystemUnits.DEGREES_PHASE;
    private static final SystemUnits FREQUENCY_UNITS = SystemUnits.HERTZ;
    private static final SystemUnits LOAD_UNITS = SystemUnits.PERCENT;
    private static final SystemUnits UNBALANCE_UNITS = SystemUnits.PERCENT;
    private static final SystemUnits POWER_FACTOR_UNITS = SystemUnits.POWER_FACTOR;

    /**
     * Delegates on the DTO's type and phase; a null DTO throws NullPointerException before any
     * lookup.
     */
    static Set<ElectricalProperty> getElectricalProperties(CircuitDto circuitDto) {
        return getElectricalProperties(circuitDto.getCircuitType(), circuitDto.getPhase());

    }

    /**
     * A null circuitType throws NullPointerException, since Java switches cannot take a null enum.
     * For LL, LLN, LLLN and LLL a null phase skips the builder, and the empty set made here is
     * returned; LN handles a null phase itself.
     */
    static Set<ElectricalProperty> getElectricalProperties(CircuitType circuitType, Phase phase) {

        // Starts empty so that a null phase or an unlisted circuit type yields an empty,
        // modifiable set rather than null.
        Set<ElectricalProperty> props = new LinkedHashSet<>();

        switch (circuitType) {

            // LN is the only type that accepts a null phase, because getLnProperties falls back to
            // the generic single-phase set.
            case LN:
                props = getLnProperties(phase);
                break;

            case LL:

                if (phase != null) {
                    props = getLlProperties(phase);
                }
                break;

            case LLN:

                if (phase != null) {
                    props = getLlnProperties(phase);
                }
                break;

            case LLLN:

                if (phase != null) {
                    // LLLN and LLL ignore which phase was given; any non-null phase gives the full
                    // three-phase set.
                    props = getLllnProperties();
                }
                break;
            case LLL:

                if (phase != null) {
                    props = getLllProperties();
                }
                break;

            default:
                break;
        }

        return props;

    }

    /**
     * The result is the per-phase set for the given phase plus its line-to-neutral voltage, then
     * seven demand, max and breaker entries. For example, phase B gives the nine phase-B entries,
     * VOLTS_BN and the seven shared entries, 17 in all.
     */
    private static Set<ElectricalProperty> getLnProperties(Phase phase) {

        Set<ElectricalProperty> props;

        // A null phase gives the generic, unsuffixed set, so a line-to-neutral circuit still lists
        // amps, voltage and power measurements.
        if (phase == null) {
            props = getUnknownPhaseLnProperties();
        } else {

            switch (phase) {

                case A:
                    // The per-phase helpers build a new set on every call, so adding to it here
                    // cannot leak into any other result.
                    props = getPhaseAProperties();
                    props.add(ElectricalProperty.VOLTS_AN);

                    break;
                case B:
                    props = getPhaseBProperties();
                    props.add(ElectricalProperty.VOLTS_BN);

                    break;
                case C:
                    props = getPhaseCProperties();
                    props.add(ElectricalProperty.VOLTS_CN);
                    break;
                // Multi-phase values such as AB or ABC land here and are treated like an unknown
                // phase.
                default:
                    props = getUnknownPhaseLnProperties();
                    break;

            }
        }

        // Added last, so these entries follow the phase entries in the LinkedHashSet's iteration
        // order.
        props.add(ElectricalProperty.AMPS_DEMAND);
        props.add(ElectricalProperty.AMPS_DEMAND_MAX);
        props.add(ElectricalProperty.AMPS_MAX);
        props.add(ElectricalProperty.BREAKER_SIZE);
        props.add(ElectricalProperty.KW_DEMAND);
        props.add(ElectricalProperty.KW_DEMAND_MAX);
        props.add(ElectricalProperty.KW_MAX);
        return props;
    }

    /**
     * A line-to-line circuit takes only the per-phase set of the first letter of the pair plus
     * that pair's voltage. BA, CB and AC are folded into AB, BC and CA, so either order of a pair
     * gives the same result.
     */
    private static Set<ElectricalProperty> getLlProperties(Phase phase) {

        Set<ElectricalProperty> props = new LinkedHashSet<>();

        switch (phase) {

            case AB:
            case BA:
                props = getPhaseAProperties();
                props.add(ElectricalProperty.VOLTS_AB);
                break;
            case BC:
            case CB:
                props = getPhaseBProperties();
                props.add(ElectricalProperty.VOLTS_BC);
                break;
            case CA:
            case AC:
                props = getPhaseCProperties();
                props.add(ElectricalProperty.VOLTS_CA);
                break;
            // Single or three-phase values reach here and leave the set empty, so the result holds
            // only the seven shared entries below.
            default:
                break;

        }

        // Same seven demand, max and breaker entries that getLnProperties appends.
        props.add(ElectricalProperty.AMPS_DEMAND);
        props.add(ElectricalProperty.AMPS_DEMAND_MAX);
        props.add(ElectricalProperty.AMPS_MAX);
        props.add(ElectricalProperty.BREAKER_SIZE);
        props.add(ElectricalProperty.KW_DEMAND);
        props.add(ElectricalProperty.KW_DEMAND_MAX);
        props.add(ElectricalProperty.KW_MAX);
        return props;
    }

    /**
     * Two phases with neutral: both phases' per-phase sets, the line-to-line voltage of the pair
     * and both line-to-neutral voltages, then aggregate measurements. For example, CA gives phase
     * C entries first, then phase A, then VOLTS_CA, VOLTS_CN and VOLTS_AN.
     */
    private static Set<ElectricalProperty> getLlnProperties(Phase phase) {

        Set<ElectricalProperty> props = new LinkedHashSet<>();

        switch (phase) {

            case AB:
            case BA:
                props = getPhaseAProperties();
                props.addAll(getPhaseBProperties());
                props.add(ElectricalProperty.VOLTS_AB);
                props.add(ElectricalProperty.VOLTS_AN);
                props.add(ElectricalProperty.VOLTS_BN);

                break;
            case BC:
            case CB:
                props = getPhaseBProperties();
                props.addAll(getPhaseCProperties());
                props.add(ElectricalProperty.VOLTS_BC);
                props.add(ElectricalProperty.VOLTS_BN);
                props.add(ElectricalProperty.VOLTS_CN);
                break;
            case CA:
            case AC:
                props = getPhaseCProperties();
                props.addAll(getPhaseAProperties());
                props.add(ElectricalProperty.VOLTS_CA);
                props.add(ElectricalProperty.VOLTS_CN);
                props.add(ElectricalProperty.VOLTS_AN);
                break;
            // A phase that is not a pair leaves the set empty, and only the aggregate entries
            // below are returned.
            default:
                break;

        }

        // Only the line-to-neutral average is added; this set has no VOLTS_LL_AVG.
        props.add(ElectricalProperty.VOLTS_LN_AVG);

        // The entries from here on match getLllnProperties apart from VOLTS_LL_AVG; LOAD_PERCENT
        // and PF are listed in a different order, which changes iteration order but not contents.
        props.add(ElectricalProperty.AMPS_N);
        props.add(ElectricalProperty.AMPS_EARTH);
        props.add(ElectricalProperty.AMPS_DEMAND);
        props.add(ElectricalProperty.AMPS_DEMAND_MAX);
        props.add(ElectricalProperty.AMPS_MAX);
        props.add(ElectricalProperty.AMPS_AVG);
        props.add(ElectricalProperty.AMPS_UNBALANCE);
        props.add(ElectricalProperty.BREAKER_SIZE);
        props.add(ElectricalProperty.FREQUENCY);
        props.add(ElectricalProperty.KVA);
        props.add(ElectricalProperty.KVAR);
        props.add(ElectricalProperty.KW);
        props.add(ElectricalProperty.KW_DEMAND);
        props.add(ElectricalProperty.KW_DEMAND_MAX);
        props.add(ElectricalProperty.KW_MAX);
        props.add(ElectricalProperty.KWH);
        props.add(ElectricalProperty.PF);
        props.add(ElectricalProperty.PHASE_ANGLE);
        props.add(ElectricalProperty.LOAD_PERCENT);
        props.add(ElectricalProperty.VOLTS_UNBALANCE);
        return props;
    }

    /**
     * Three phases without neutral: all three per-phase sets, the three line-to-line voltages and
     * their average. It lists no line-to-neutral voltage, no line-to-neutral average and no
     * AMPS_N, which sets it apart from getLllnProperties.
     */
    private static Set<ElectricalProperty> getLllProperties() {

        // Each per-phase helper returns a fresh set, so growing the phase-A set in place is how
        // the union is built.
        Set<ElectricalProperty> props = getPhaseAProperties();
        props.addAll(getPhaseBProperties());
        props.addAll(getPhaseCProperties());

        props.add(ElectricalProperty.VOLTS_AB);
        props.add(ElectricalProperty.VOLTS_BC);
        props.add(ElectricalProperty.VOLTS_CA);

        props.add(ElectricalProperty.VOLTS_LL_AVG);

        props.add(ElectricalProperty.AMPS_EARTH);
        props.add(ElectricalProperty.AMPS_DEMAND);
        props.add(ElectricalProperty.AMPS_DEMAND_MAX);
        props.add(ElectricalProperty.AMPS_MAX);
        props.add(ElectricalProperty.AMPS_AVG);
        props.add(ElectricalProperty.AMPS_UNBALANCE);
        props.add(ElectricalProperty.BREAKER_SIZE);
        props.add(ElectricalProperty.FREQUENCY);
        props.add(ElectricalProperty.KVA);
        props.add(ElectricalProperty.KVAR);
        props.add(ElectricalProperty.KW);
        props.add(ElectricalProperty.KW_DEMAND);
        props.add(ElectricalProperty.KW_DEMAND_MAX);
        props.add(ElectricalProperty.KW_MAX);
        props.add(ElectricalProperty.KWH);
        props.add(ElectricalProperty.LOAD_PERCENT);
        props.add(ElectricalProperty.PF);
        props.add(ElectricalProperty.PHASE_ANGLE);
        props.add(ElectricalProperty.VOLTS_UNBALANCE);
        return props;
    }

    /**
     * The fullest set: all three per-phase sets, all six voltages, both voltage averages, neutral
     * current and every aggregate. It is getLllProperties plus VOLTS_AN, VOLTS_BN, VOLTS_CN,
     * VOLTS_LN_AVG and AMPS_N.
     */
    private static Set<ElectricalProperty> getLllnProperties() {

        Set<ElectricalProperty> props = getPhaseAProperties();
        props.addAll(getPhaseBProperties());
        props.addAll(getPhaseCProperties());

        props.add(ElectricalProperty.VOLTS_AB);
        props.add(ElectricalProperty.VOLTS_BC);
        props.add(ElectricalProperty.VOLTS_CA);
        props.add(ElectricalProperty.VOLTS_AN);
        props.add(ElectricalProperty.VOLTS_BN);
        props.add(ElectricalProperty.VOLTS_CN);

        props.add(ElectricalProperty.VOLTS_LN_AVG);
        props.add(ElectricalProperty.VOLTS_LL_AVG);

        props.add(ElectricalProperty.AMPS_N);
        props.add(ElectricalProperty.AMPS_EARTH);
        props.add(ElectricalProperty.AMPS_DEMAND);
        props.add(ElectricalProperty.AMPS_DEMAND_MAX);
        props.add(ElectricalProperty.AMPS_MAX);
        props.add(ElectricalProperty.AMPS_AVG);
        props.add(ElectricalProperty.AMPS_UNBALANCE);
        props.add(ElectricalProperty.BREAKER_SIZE);
        props.add(ElectricalProperty.FREQUENCY);
        props.add(ElectricalProperty.KVA);
        props.add(ElectricalProperty.KVAR);
        props.add(ElectricalProperty.KW);
        props.add(ElectricalProperty.KW_DEMAND);
        props.add(ElectricalProperty.KW_DEMAND_MAX);
        props.add(ElectricalProperty.KW_MAX);
        props.add(ElectricalProperty.KWH);
        props.add(ElectricalProperty.LOAD_PERCENT);
        props.add(ElectricalProperty.PF);
        props.add(ElectricalProperty.PHASE_ANGLE);
        props.add(ElectricalProperty.VOLTS_UNBALANCE);
        return props;
    }


    /**
     * Ten unsuffixed measurements used when a line-to-neutral circuit has no usable phase. It has
     * the same nine kinds as a per-phase set, plus VOLTS_LN, which the per-phase sets lack.
     */
    private static Set<ElectricalProperty> getUnknownPhaseLnProperties() {
        Set<ElectricalProperty> singlePhaseProps = new LinkedHashSet<>();
        singlePhaseProps.add(ElectricalProperty.AMPS);

        singlePhaseProps.add(ElectricalProperty.VOLTS_LN);

        singlePhaseProps.add(ElectricalProperty.PHASE_ANGLE);

        singlePhaseProps.add(ElectricalProperty.KW);
        singlePhaseProps.add(ElectricalProperty.KWH);
        singlePhaseProps.add(ElectricalProperty.KVA);
        singlePhaseProps.add(ElectricalProperty.KVAR);

        singlePhaseProps.add(ElectricalProperty.PF);
        singlePhaseProps.add(ElectricalProperty.LOAD_PERCENT);
        singlePhaseProps.add(ElectricalProperty.FREQUENCY);

        return singlePhaseProps;

    }

    /**
     * Nine phase-A measurements in a new LinkedHashSet on each call. Callers mutate the result, so
     * it must never be cached or shared. The B and C helpers below follow the same layout.
     */
    private static Set<ElectricalProperty> getPhaseAProperties() {
        Set<ElectricalProperty> phaseAProps = new LinkedHashSet<>();
        phaseAProps.add(ElectricalProperty.AMPS_A);

        phaseAProps.add(ElectricalProperty.PHASE_ANGLE_A);

        phaseAProps.add(ElectricalProperty.KW_A);
        phaseAProps.add(ElectricalProperty.KWH_A);
        phaseAProps.add(ElectricalProperty.KVA_A);
        phaseAProps.add(ElectricalProperty.KVAR_A);

        phaseAProps.add(ElectricalProperty.PF_A);
        phaseAProps.add(ElectricalProperty.LOAD_PERCENT_A);
        phaseAProps.add(ElectricalProperty.FREQUENCY_A);

        return phaseAProps;

    }

    private static Set<ElectricalProperty> getPhaseBProperties() {
        Set<ElectricalProperty> phaseBProps = new LinkedHashSet<>();
        phaseBProps.add(ElectricalProperty.AMPS_B);

        phaseBProps.add(ElectricalProperty.PHASE_ANGLE_B);

        phaseBProps.add(ElectricalProperty.KW_B);
        phaseBProps.add(ElectricalProperty.KWH_B);
        phaseBProps.add(ElectricalProperty.KVA_B);
        phaseBProps.add(ElectricalProperty.KVAR_B);

        phaseBProps.add(ElectricalProperty.PF_B);
        phaseBProps.add(ElectricalProperty.LOAD_PERCENT_B);
        phaseBProps.add(ElectricalProperty.FREQUENCY_B);

        return phaseBProps;

    }

    private static Set<ElectricalProperty> getPhaseCProperties() {
        Set<ElectricalProperty> phaseCProps = new LinkedHashSet<>();
        phaseCProps.add(ElectricalProperty.AMPS_C);

        phaseCProps.add(ElectricalProperty.PHASE_ANGLE_C);

        phaseCProps.add(ElectricalProperty.KW_C);
        phaseCProps.add(ElectricalProperty.KWH_C);
        phaseCProps.add(ElectricalProperty.KVA_C);
        phaseCProps.add(ElectricalProperty.KVAR_C);

        phaseCProps.add(ElectricalProperty.PF_C);
        phaseCProps.add(ElectricalProperty.LOAD_PERCENT_C);
        phaseCProps.add(ElectricalProperty.FREQUENCY_C);

        return phaseCProps;

    }

    /**
     * Returns null when the circuit has no collection or the collection has no output points, and
     * also when the property is not one of the eleven generic keys built by
     * getTypePhaseIndependentPoints. For example, asking for AMPS_A always yields null here, even
     * if an AMPS_A point exists.
     */
    static PointEntity getPhaseIndependentPoint(CircuitEntity circuitEntity, ElectricalProperty electricalProperty) {

        PointEntity pointEntity = null;

        // The null check on the collection must come first. getTypePhaseIndependentPoints reads
        // the collection without checking it, so skipping this test would throw.
        if (circuitEntity.getCollection() != null && CollectionUtils.isNotEmpty(circuitEntity.getCollection().getOutputPoints())) {

            Map<ElectricalProperty, PointEntity> typePhaseIndependentPoints = getTypePhaseIndependentPoints(circuitEntity);

            pointEntity = typePhaseIndependentPoints.get(electricalProperty);
        }

        return pointEntity;
    }

    /**
     * Builds a map from each of eleven generic properties to one representative point, chosen by
     * an ordered fallback over the circuit's output points. Keys with no matching point are still
     * present and hold null. The caller must ensure getCollection() is non-null.
     */
    static Map<ElectricalProperty, PointEntity> getTypePhaseIndependentPoints(CircuitEntity circuitEntity) {

        Map<ElectricalProperty, PointEntity> genericElectricalPropertyMap = new HashMap<>();

        Map<ElectricalProperty, PointEntity> electricalPropertyPointMap = new HashMap<>();

        // Points are indexed by their own electrical property. If two points share one property,
        // the later one in iteration order overwrites the earlier one in the index.
        if (CollectionUtils.isNotEmpty(circuitEntity.getCollection().getOutputPoints())) {
            for (PointEntity pointEntity : circuitEntity.getCollection().getOutputPoints()) {
                electricalPropertyPointMap.put(pointEntity.getElectricalProperty(), pointEntity);
            }
        }



        // For current, the average is preferred, then phases A, B and C, and the generic AMPS
        // point comes last. For example, a circuit with only AMPS_B and AMPS points maps AMPS to
        // the AMPS_B point.
        genericElectricalPropertyMap.put(ElectricalProperty.AMPS, getFirstPoint(electricalPropertyPointMap,
                                                                                ElectricalProperty.AMPS_AVG,
                                                                                ElectricalProperty.AMPS_A,
                                                                                ElectricalProperty.AMPS_B,
                                                                                ElectricalProperty.AMPS_C,
                                                                                ElectricalProperty.AMPS));
        // Voltages use the same order as amps: average first, then the three line-to-line pairs,
        // with the generic VOLTS_LL point last.
        genericElectricalPropertyMap.put(ElectricalProperty.VOLTS_LL, getFirstPoint(electricalPropertyPointMap,
                                                                                    ElectricalProperty.VOLTS_LL_AVG,
                                                                                    ElectricalProperty.VOLTS_AB,
                                                                                    ElectricalProperty.VOLTS_BC,
                                                                                    ElectricalProperty.VOLTS_CA,
                                                                                    ElectricalProperty.VOLTS_LL));
        genericElectricalPropertyMap.put(ElectricalProperty.VOLTS_LN, getFirstPoint(electricalPropertyPointMap,
                                                                                    ElectricalProperty.VOLTS_LN_AVG,
                                                                                    ElectricalProperty.VOLTS_AN,
                                                                                    ElectricalProperty.VOLTS_BN,
                                                                                    ElectricalProperty.VOLTS_CN,
                                                                                    ElectricalProperty.VOLTS_LN));
        // From here on the generic point is tried first, then phases A, B and C. For example, with
        // only PHASE_ANGLE_C present, PHASE_ANGLE maps to that point.
        genericElectricalPropertyMap.put(ElectricalProperty.PHASE_ANGLE, getFirstPoint(electricalPropertyPointMap,
                                                                                       ElectricalProperty.PHASE_ANGLE,
                                                                                       ElectricalProperty.PHASE_ANGLE_A,
                                                                                       ElectricalProperty.PHASE_ANGLE_B,
                                                                                       ElectricalProperty.PHASE_ANGLE_C));
        genericElectricalPropertyMap.put(ElectricalProperty.KW, getFirstPoint(electricalPropertyPointMap,
                                                                              ElectricalProperty.KW,
                                                                              ElectricalProperty.KW_A,
                                                                              ElectricalProperty.KW_B,
                                                                              ElectricalProperty.KW_C));
        genericElectricalPropertyMap.put(ElectricalProperty.KWH, getFirstPoint(electricalPropertyPointMap,
                                                                               ElectricalProperty.KWH,
                                                                               ElectricalProperty.KWH_A,
                                                                               ElectricalProperty.KWH_B,
                                                                               ElectricalProperty.KWH_C));
        genericElectricalPropertyMap.put(ElectricalProperty.KVA, getFirstPoint(electricalPropertyPointMap,
                                                                               ElectricalProperty.KVA,
                                                                               ElectricalProperty.KVA_A,
                                                                               ElectricalProperty.KVA_B,
                                                                               ElectricalProperty.KVA_C));
        genericElectricalPropertyMap.put(ElectricalProperty.KVAR, getFirstPoint(electricalPropertyPointMap,
                                                                                ElectricalProperty.KVAR,
                                                                                ElectricalProperty.KVAR_A,
                                                                                ElectricalProperty.KVAR_B,
                                                                                ElectricalProperty.KVAR_C));
        genericElectricalPropertyMap.put(ElectricalProperty.PF, getFirstPoint(electricalPropertyPointMap,
                                                                              ElectricalProperty.PF,
                                                                              ElectricalProperty.PF_A,
                                                                              ElectricalProperty.PF_B,
                                                                              ElectricalProperty.PF_C));
        genericElectricalPropertyMap.put(ElectricalProperty.LOAD_PERCENT, getFirstPoint(electricalPropertyPointMap,
                                                                                        ElectricalProperty.LOAD_PERCENT,
                                                                                        ElectricalProperty.LOAD_PERCENT_A,
                                                                                        ElectricalProperty.LOAD_PERCENT_B,
                                                                                        ElectricalProperty.LOAD_PERCENT_C));
        genericElectricalPropertyMap.put(ElectricalProperty.FREQUENCY, getFirstPoint(electricalPropertyPointMap,
                                                                                     ElectricalProperty.FREQUENCY,
                                                                                     ElectricalProperty.FREQUENCY_A,
                                                                                     ElectricalProperty.FREQUENCY_B,
                                                                                     ElectricalProperty.FREQUENCY_C));

        return genericElectricalPropertyMap;
    }

    /**
     * Returns the point for the first listed property that has a non-null entry, or null if none
     * match or no properties are passed. Order in the varargs is therefore the priority order.
     */
    private static PointEntity getFirstPoint(Map<ElectricalProperty, PointEntity> electricalPropertyPointMap,
                                             ElectricalProperty... props) {

        PointEntity firstPoint = null;

        for (ElectricalProperty electricalProperty : props) {

            firstPoint = electricalPropertyPointMap.get(electricalProperty);

            if (firstPoint != null) {
                break;
            }

        }

        return firstPoint;
    }

    /**
     * Picks the single phase that follows singlePhase within a layout, for example to place a
     * circuit on the next phase. A null layout returns null, and a single-phase layout returns
     * itself whatever singlePhase is.
     */
    static Phase getNextPhase(Phase phaseLayout, Phase singlePhase) {

        if (phaseLayout == null) {
            return null;
        }

        switch (phaseLayout) {

            case A:
                return Phase.A;

            case B:
                return Phase.B;

            case C:
                return Phase.C;

            // In a two-phase layout, the first letter of the pair moves to the second letter; any
            // other value, including null and the second letter, gives the first letter. For
            // example, AB with A gives B, and AB with B gives A.
            case AB:
            case BA:
                if (Phase.A.equals(singlePhase)) {
                    return Phase.B;
                }
                return Phase.A;

            case BC:
            case CB:
                if (Phase.B.equals(singlePhase)) {
                    return Phase.C;
                }
                return Phase.B;

            case CA:
            case AC:
                if (Phase.C.equals(singlePhase)) {
                    return Phase.A;
                }
                return Phase.C;

            // Three-phase layouts step A to B, B to C and C to A, whatever order the layout names
            // them in; for example, CAB with A still gives B.
            case ABC:
            case BCA:
            case CAB:
                // With no current phase, the whole three-phase layout is returned instead of a
                // single phase.
                if (singlePhase == null) {
                    return phaseLayout;
                }
                switch (singlePhase) {

                    case A:
                        return Phase.B;
                    case B:
                        return Phase.C;
                    case C:
                        return Phase.A;
                }
                // Reached when singlePhase is a multi-phase value such as AB, since the inner
                // switch has no case for it.
                return phaseLayout;

            // Any other layout value is returned unchanged.
            default:
                return phaseLayout;

        }



    }

    /**
     * Maps a zero-based position onto a rotating phase layout. Only AB, BC, CA, ABC, BCA, CAB and
     * the single phases are handled; BA, CB, AC and other values return null.
     */
    static Phase getPositionPhase(Phase phaseLayout, int position) {

        if (phaseLayout == null) {
            return null;
        }

        switch (phaseLayout) {

            case A:
                return Phase.A;
            case B:
                return Phase.B;
            case C:
                return Phase.C;
            case AB:
                // (position + 1) / 2 is whole only for odd positions. So position 0 gives 0.5 and
                // A, position 1 gives 1.0 and B, and position 2 gives 1.5 and A: even positions
                // take the first letter and odd positions the second. Position -1 gives 0.0, which
                // is whole, so it takes B.
                double offset = (position + 1) / 2.0;

                if (offset == Math.ceil(offset)) {
                    return Phase.B;
                } else {
                    return Phase.A;
                }
            case BC:
                offset = (position + 1) / 2.0;

                if (offset == Math.ceil(offset)) {
                    return Phase.C;
                } else {
                    return Phase.B;
                }
            case CA:
                offset = (position + 1) / 2.0;

                if (offset == Math.ceil(offset)) {
                    return Phase.A;

                } else {
                    return Phase.C;
                }

            case ABC:
                // The fractional part of (position + 1) / 3 says where the position falls in each
                // cycle of three. Position 0 gives 1/3; ceil minus offset is about 0.667, above
                // .5, so A. Position 1 gives 2/3; the difference is about 0.333, so B. Position 2
                // gives exactly 1.0, so C. Position 3 starts the cycle again with 4/3. The two
                // gaps sit well away from .5, so floating-point rounding cannot change the branch.
                offset = (position + 1) / 3.0;

                if (offset == Math.ceil(offset)) {
                    return Phase.C;
                } else if (Math.ceil(offset) - offset > .5) {
                    return Phase.A;
                } else {
                    return Phase.B;
                }

            case BCA:
                // Same arithmetic as ABC with the letters rotated: positions 0, 1, 2 give B, C, A.
                offset = (position + 1) / 3.0;

                if (offset == Math.ceil(offset)) {
                    return Phase.A;
                } else if (Math.ceil(offset) - offset > .5) {
                    return Phase.B;
                } else {
                    return Phase.C;
                }

            case CAB:
                // Same arithmetic again: positions 0, 1, 2 give C, A, B.
                offset = (position + 1) / 3.0;

                if (offset == Math.ceil(offset)) {
                    return Phase.B;
                } else if (Math.ceil(offset) - offset > .5) {
                    return Phase.C;
                } else {
                    return Phase.A;
                }

            default:
                return null;


        }

    }

    /**
     * Returns the phase a measurement belongs to, or null for a null property or any aggregate or
     * generic property. Line-to-line voltages count toward the first letter of their pair:
     * VOLTS_AB to A, VOLTS_BC to B, VOLTS_CA to C. This matches which per-phase set
     * getLlProperties pairs each voltage with.
     */
    static Phase getElectricalPropertyPhase(ElectricalProperty electricalProperty) {

        if (electricalProperty == null) {
            return null;
        }

        switch (electricalProperty) {

            case AMPS_A:
            case LOAD_PERCENT_A:
            case VOLTS_AN:
            case VOLTS_AB:
            case PF_A:
            case PHASE_ANGLE_A:
            case KW_A:
            case KWH_A:
            case KVA_A:
            case KVAR_A:
            case FREQUENCY_A:
                return Phase.A;

            case AMPS_B:
            case LOAD_PERCENT_B:
            case VOLTS_BN:
            case VOLTS_BC:
            case PF_B:
            case PHASE_ANGLE_B:
            case KW_B:
            case KWH_B:
            case KVA_B:
            case KVAR_B:
            case FREQUENCY_B:
                return Phase.B;

            case AMPS_C:
            case LOAD_PERCENT_C:
            case VOLTS_CN:
            case VOLTS_CA:
            case PF_C:
            case PHASE_ANGLE_C:
            case KW_C:
            case KWH_C:
            case KVA_C:
            case KVAR_C:
            case FREQUENCY_C:
                return Phase.C;

            default:
                return null;

        }

    }

    /**
     * Returns the precision value for a measurement's values. A null property throws
     * NullPointerException in the switch, and any property not listed falls to the default of 0.
     * Current, including AMPS_UNBALANCE, gives 1; power factor and energy give 2; kW, kVA and kVAR
     * give 3; voltage, load, phase angle, frequency and breaker size give 0.
     */
    static int getPrecision(ElectricalProperty electricalProperty) {

        switch (electricalProperty) {
            case AMPS_A:
            case AMPS_B:
            case AMPS_C:
            case AMPS:
            case AMPS_N:
            case AMPS_EARTH:
            case AMPS_DEMAND:
            case AMPS_DEMAND_MAX:
            case AMPS_MAX:
            case AMPS_AVG:
            case AMPS_UNBALANCE:
                return 1;
            case LOAD_PERCENT_A:
            case LOAD_PERCENT_B:
            case LOAD_PERCENT_C:
            case LOAD_PERCENT:
                return 0;
            case VOLTS_AN:
            case VOLTS_AB:
            case VOLTS_BN:
            case VOLTS_BC:
            case VOLTS_CN:
            case VOLTS_CA:
            case VOLTS_LN:
            // VOLTS_UNBALANCE is grouped with the voltages at 0, while AMPS_UNBALANCE above is
            // grouped with current at 1.
            case VOLTS_LL:
            case VOLTS_LN_AVG:
            case VOLTS_LL_AVG:
            case VOLTS_UNBALANCE:
                return 0;
            case PF_A:
            case PF_B:
            case PF_C:
            case PF:
                return 2;
            case PHASE_ANGLE_A:
            case PHASE_ANGLE_B:
            case PHASE_ANGLE_C:
            case PHASE_ANGLE:
                return 0;
            case KW_A:
            case KW_B:
            case KW_C:
            case KW:
            case KW_DEMAND:
            case KW_DEMAND_MAX:
            case KW_MAX:
                return 3;
            case KWH_A:
            case KWH_B:
            case KWH_C:
            case KWH:
                return 2;
            case KVA_A:
            case KVA_B:
            case KVA_C:
            case KVA:
                return 3;
            case KVAR_A:
            case KVAR_B:
            case KVAR_C:
            case KVAR:
                return 3;
            case FREQUENCY_A:
            case FREQUENCY_B:
            case FREQUENCY_C:
            case FREQUENCY:
                return 0;
            case BREAKER_SIZE:
                return 0;
            default:
                return 0;

        }


    }

    /**
     * Returns the unit for a measurement. A null property throws NullPointerException, and
     * properties with no case return null, so callers should expect a null unit.
     */
    static SystemUnits getUnits(ElectricalProperty electricalProperty) {
        switch (electricalProperty) {
            case AMPS_A:
            case AMPS_B:
            case AMPS_C:
            case AMPS:
            case AMPS_N:
            case AMPS_EARTH:
            case AMPS_DEMAND:
            case AMPS_DEMAND_MAX:
            case AMPS_MAX:
            case AMPS_AVG:
                return AMP_UNITS;
            case LOAD_PERCENT_A:
            case LOAD_PERCENT_B:
            case LOAD_PERCENT_C:
            case LOAD_PERCENT:
                return LOAD_UNITS;
            case VOLTS_AN:
            case VOLTS_AB:
            case VOLTS_BN:
            case VOLTS_BC:
            case VOLTS_CN:
            case VOLTS_CA:
            case VOLTS_LN:
            case VOLTS_LL:
            case VOLTS_LN_AVG:
            case VOLTS_LL_AVG:
                return VOLT_UNITS;
            case PF_A:
            case PF_B:
            case PF_C:
            case PF:
                return POWER_FACTOR_UNITS;
            case PHASE_ANGLE_A:
            case PHASE_ANGLE_B:
            case PHASE_ANGLE_C:
            case PHASE_ANGLE:
                return PHASE_ANGLE_UNITS;
            case KW_A:
            case KW_B:
            case KW_C:
            case KW:
            case KW_DEMAND:
            case KW_DEMAND_MAX:
            case KW_MAX:
                return KW_UNITS;
            case KWH_A:
            case KWH_B:
            case KWH_C:
            case KWH:
                return KWH_UNITS;
            case KVA_A:
            case KVA_B:
            case KVA_C:
            case KVA:
                return KVA_UNITS;
            case KVAR_A:
            case KVAR_B:
            case KVAR_C:
            case KVAR:
                return KVAR_UNITS;
            case FREQUENCY_A:
            case FREQUENCY_B:
            case FREQUENCY_C:
            case FREQUENCY:
                return FREQUENCY_UNITS;
            // Both unbalance measurements resolve to PERCENT, the same unit as load.
            case AMPS_UNBALANCE:
            case VOLTS_UNBALANCE:
                return UNBALANCE_UNITS;
            // Breaker size is reported in amperes, the same as the current measurements.
            case BREAKER_SIZE:
                return AMP_UNITS;
            default:
                return null;
        }
    }

}
