/*
 * Derives calculation formulas for a circuit's output points, picking for each derived point the
 * first candidate expression whose inputs exist and can themselves be resolved.
 * updateCircuitOutputFormulas runs in two passes: the first calls findValidFormula for every
 * applicable derived property, and the second writes formula strings and confidence levels onto
 * every output point. findValidFormula recurses through the inputs of each candidate, sharing two
 * maps (chosen formula and confidence per property) and a visited list across the recursion to
 * memoize results and stop cycles. Candidate lists come from getCircuitFormulas, which picks
 * CircuitFormula subclasses by property and circuit type; each subclass builds an expression
 * string that refers to points as "{id}".
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.facilities.data.entity.CircuitEntity;
import com.fendenex.environet.evo.facilities.data.entity.PointEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import org.springframework.stereotype.Service;

import static com.fendenex.environet.evo.facilities.svc.CircuitUtils.getElectricalProperties;
import static com.fendenex.environet.evo.facilities.svc.CircuitUtils.getElectricalPropertyPhase;
import static com.fendenex.environet.evo.facilities.svc.CircuitUtils.getNextPhase;
import static com.fendenex.environet.evo.facilities.svc.ElectricalProperty.*;

/**
 * The service keeps no fields; every call works on local maps, so one instance can serve many
 * circuits at once, with per-circuit exclusion coming from the lock taken on the entity itself.
 */
@Service
class CircuitFormulaService {

    /**
     * Rewrites the derived formula and confidence of every output point of the circuit, relying on
     * the circuit having a collection with output points. A derived point for which no valid
     * formula is found gets an empty formula and a null confidence, so any formula it held before
     * is cleared. The formula chosen for a property is shared by every derived point carrying that
     * property.
     */
    void updateCircuitOutputFormulas(CircuitEntity circuitEntity) {

        // Locking on the entity serializes concurrent updates of the same circuit, but only
        // against other code that also synchronizes on this same object; the point setters below
        // are not otherwise guarded.
        synchronized (circuitEntity) {
            // Maps each resolved property to its chosen formula; a key mapped to null means the
            // property was tried and nothing fit, and findValidFormula treats any present key,
            // null or not, as final and never retries it.
            final Map<ElectricalProperty, CircuitFormula> assignedFormulas = new LinkedHashMap<>();
            // Filled only when a formula is chosen, with ESTIMATED or CALCULATED; a property with
            // no entry ends with a null confidence in the second pass.
            final Map<ElectricalProperty, ValueConfidence> assignedConfidences = new HashMap<>();
            // Index of output points by property; when two points share a property, the one later
            // in iteration order replaces the earlier one.
            final Map<ElectricalProperty, PointEntity> circuitElectricalPropertyOutputPoint = new HashMap<>();
            for (PointEntity pointEntity : circuitEntity.getCollection().getOutputPoints()) {
                circuitElectricalPropertyOutputPoint.put(pointEntity.getElectricalProperty(), pointEntity);
            }

            // Only these properties start a search in the first pass, though the recursion can
            // also resolve input properties outside this set, and the second pass applies those
            // results too.
            final Set<ElectricalProperty> electricalProperties = getElectricalProperties(circuitEntity.getCircuitType(), circuitEntity.getPhase());

            // record null formulas so that we know a given electrical property has already been seen
            for (ElectricalProperty electricalProperty : electricalProperties) {
                // A point needs an explicit TRUE enabled flag here; a null flag means no search is
                // started for it.
                PointEntity pointEntity = circuitElectricalPropertyOutputPoint.get(electricalProperty);
                if (pointEntity != null && Boolean.TRUE.equals(pointEntity.getEnabled()) && PointValueSource.DERIVED.equals(pointEntity.getValueSource())) {
                    // Each top-level search gets a fresh visited list, so a property that was only
                    // visited (not resolved) during an earlier root's search is tried again here
                    // unless a null was memoized for it.
                    CircuitFormula formula = findValidFormula(circuitEntity, electricalProperty, new ArrayList<>(), assignedFormulas, assignedConfidences);
                    // A non-null result has already been stored by findValidFormula together with
                    // its confidence, so only the failure needs recording here.
                    if (formula == null) assignedFormulas.put(electricalProperty, null);
                }
            }

            // Every output point is revisited, including ones whose property was outside the set
            // searched above and ones that are disabled.
            for (PointEntity pointEntity : circuitEntity.getCollection().getOutputPoints()) {
                // reset confidence value
                pointEntity.setConfidence(null);

                // Only an explicit FALSE skips the point; a null enabled flag falls through, so a
                // derived point with a null flag is still written, normally with an empty formula
                // because the first pass skipped it.
                if (Boolean.FALSE.equals(pointEntity.getEnabled())) continue;

                final ElectricalProperty electricalProperty = pointEntity.getElectricalProperty();
                if (PointValueSource.DERIVED.equals(pointEntity.getValueSource())) {
                    // getFormula is called again on the chosen object, so the stored string is
                    // rebuilt from the circuit's points as they are now rather than taken from the
                    // first pass.
                    if (assignedFormulas.containsKey(electricalProperty) && assignedFormulas.get(electricalProperty) != null) {
                        pointEntity.setDerivedFormula(assignedFormulas.get(electricalProperty).getFormula());
                    } else {
                        // An empty string, not null, marks a derived point that has no usable
                        // formula.
                        pointEntity.setDerivedFormula("");
                    }
                    // Absent when no formula was chosen, leaving the null set by the reset above.
                    ValueConfidence confidence = assignedConfidences.get(electricalProperty);
                    if (confidence != null) {
                        pointEntity.setConfidence(confidence);
                    }
                } else if (PointValueSource.CONSTANT.equals(pointEntity.getValueSource())) {
                    // These stored confidences are what findValidFormula reads from non-derived
                    // inputs on the next call, where CONSTANT marks a dependent formula as
                    // estimated.
                    pointEntity.setConfidence(ValueConfidence.CONSTANT);
                } else if (PointValueSource.PROXY.equals(pointEntity.getValueSource())) {
                    // PROXY points count as METERED, which findValidFormula does not treat as
                    // estimated, so they leave a dependent formula CALCULATED.
                    pointEntity.setConfidence(ValueConfidence.METERED);
                }

            }
        }
    }

    /**
     * Returns the memoized result when the property already has an entry, null when the property
     * is already in the visited list (a cycle or a property that failed earlier in this same
     * search), and otherwise the first candidate, in getCircuitFormulas order, that passes
     * validation. A successful pick is stored in both maps before returning; a failure is not
     * stored here. The visited list is never trimmed on the way back, so sibling branches share
     * it.
     */
    private CircuitFormula findValidFormula(CircuitEntity circuitEntity, ElectricalProperty electricalProperty, List<ElectricalProperty> electricalPropertiesSeen, Map<ElectricalProperty, CircuitFormula> assignedFormulas, Map<ElectricalProperty, ValueConfidence> assignedConfidences) {
        CircuitFormula validFormula = null;

        // Checked before the visited list so a property resolved in an earlier search is reused
        // without recomputation, and a memoized null ends the search at once.
        if (assignedFormulas.containsKey(electricalProperty)) {
            validFormula = assignedFormulas.get(electricalProperty);
        } else if (!electricalPropertiesSeen.contains(electricalProperty)) {
            // avoid loop
            electricalPropertiesSeen.add(electricalProperty);

            // Example of the cycle guard on an LN circuit with PF and KVA derived and no VOLTS_LN
            // point: resolving PF via PfPhase needs KVA; KVA's KvaLnPhase fails for lack of
            // VOLTS_LN, and its KvaPhase needs PF, which is already visited, so it gets null. KVA
            // then fails, and PF fails with it.
            final List<CircuitFormula> electricalPropertyFormulas = getCircuitFormulas(circuitEntity, electricalProperty);

            // Same index as the one built by the caller; it is rebuilt on each recursive step from
            // the circuit's current output points.
            final Map<ElectricalProperty, PointEntity> outputPointElectricalPropertyMap = new HashMap<>();
            for (PointEntity pointEntity : circuitEntity.getCollection().getOutputPoints()) {
                outputPointElectricalPropertyMap.put(pointEntity.getElectricalProperty(), pointEntity);
            }

            for (CircuitFormula formula : electricalPropertyFormulas) {
                // Subclasses return null from getFormula when a point they need by phase is
                // absent, so this rejects such candidates before their input list is checked; the
                // string itself is discarded here.
                if (formula.getFormula() == null) continue;

                // A null input list, which subclasses return for a phase they do not handle, skips
                // the candidate.
                final List<ElectricalProperty> formulaProperties = formula.getElectricalProperties();
                if (formulaProperties != null) {
                    boolean formulaValid = true;
                    // The candidate's own confidence seeds the flag, so an ESTIMATED formula stays
                    // estimated even when all its inputs are measured.
                    boolean formulaConfidenceEstimated = ValueConfidence.ESTIMATED.equals(formula.getFormulaConfidence());

                    for (ElectricalProperty formulaProperty : formulaProperties) {
                        PointEntity formulaPoint = outputPointElectricalPropertyMap.get(formulaProperty);
                        // Only the presence of an output point for the input property is checked;
                        // the input point's enabled flag is not read.
                        if (formulaPoint == null) {
                            formulaValid = false;
                            break;
                        }

                        // A derived input is usable only if it can itself be resolved, which may
                        // recurse several levels; any other value source is accepted as it stands.
                        if (PointValueSource.DERIVED.equals(formulaPoint.getValueSource())) {
                            final CircuitFormula existingFormula = findValidFormula(circuitEntity, formulaProperty, electricalPropertiesSeen, assignedFormulas, assignedConfidences);

                            // Null here covers an input with no valid formula, a memoized failure
                            // and an input already visited in this search.
                            if (existingFormula == null) {
                                formulaValid = false;
                                break;
                            }

                            // Estimation propagates upward: for example, if KW_A was resolved as
                            // ESTIMATED, a KwSummary for KW using KW_A is also marked ESTIMATED.
                            ValueConfidence formulaPropertyConfidence = assignedConfidences.get(formulaProperty);
                            if (ValueConfidence.ESTIMATED.equals(formulaPropertyConfidence)) {
                                formulaConfidenceEstimated = true;
                            }

                        } else if (ValueConfidence.CONSTANT.equals(formulaPoint.getConfidence()) || ValueConfidence.ESTIMATED.equals(formulaPoint.getConfidence())) {
                            formulaConfidenceEstimated = true;
                        }
                    }

                    // The first candidate that passes wins, so the order in which the builder
                    // methods add formulas sets their priority.
                    if (formulaValid) {
                        validFormula = formula;
                        assignedFormulas.put(electricalProperty, validFormula);

                        if (formulaConfidenceEstimated) {
                            assignedConfidences.put(electricalProperty, ValueConfidence.ESTIMATED);
                        } else {
                            assignedConfidences.put(electricalProperty, ValueConfidence.CALCULATED);
                        }

                        // Later candidates are not examined once one is accepted, even if they
                        // would yield CALCULATED instead of ESTIMATED.
                        break;
                    }
                }
            }
        }
        return validFormula;
    }

    /**
     * Gathers candidate formulas for one property by dispatching on the property to a builder that
     * also looks at the circuit type. A property not handled by the switch, or a circuit type a
     * builder does not handle, yields an empty list, which makes findValidFormula return null. The
     * phase derived from the property is handed to the builders, which treat null as the unphased
     * case.
     */
    private List<CircuitFormula> getCircuitFormulas(CircuitEntity circuitEntity, ElectricalProperty electricalProperty) {
        final List<CircuitFormula> formulas = new ArrayList<>();

        // Computed once and passed on; builders for summary-only properties ignore it.
        final Phase electricalPropertyPhase = getElectricalPropertyPhase(electricalProperty);

        switch(electricalProperty) {
            case AMPS_AVG :
            {
                formulas.addAll(getAmpsAvgFormulas(circuitEntity));
                break;
            }
            case AMPS_UNBALANCE :
            {
                formulas.addAll(getAmpsUnbalanceFormulas(circuitEntity));
                break;
            }
            case LOAD_PERCENT :
            case LOAD_PERCENT_A :
            case LOAD_PERCENT_B :
            case LOAD_PERCENT_C :
            {
                formulas.addAll(getLoadPercentFormulas(circuitEntity, electricalPropertyPhase));
                break;
            }
            case VOLTS_AB :
            case VOLTS_BC :
            case VOLTS_CA :
            {
                formulas.addAll(getVoltsLlPhaseFormulas(circuitEntity, electricalPropertyPhase));
                break;
            }
            // VOLTS_LN shares the builder with the lettered line-to-neutral properties; with a
            // null phase the per-phase classes read the unphased AMPS, KVA, KW and PF points.
            case VOLTS_LN :
            case VOLTS_AN :
            case VOLTS_BN :
            case VOLTS_CN :
            {
                formulas.addAll(getVoltsLnPhaseFormulas(circuitEntity, electricalPropertyPhase));
                break;
            }
            case VOLTS_LL_AVG :
            {
                formulas.addAll(getVoltsLlAvgFormulas(circuitEntity));
                break;
            }
            case VOLTS_LN_AVG :
            {
                formulas.addAll(getVoltsLnAvgFormulas(circuitEntity));
                break;
            }
            case VOLTS_UNBALANCE :
            {
                formulas.addAll(getVoltsUnbalanceFormulas(circuitEntity));
                break;
            }
            case PF :
            case PF_A :
            case PF_B :
            case PF_C :
            {
                formulas.addAll(getPfFormulas(circuitEntity, electricalPropertyPhase));
                break;
            }
            case KW :
            case KW_A :
            case KW_B :
            case KW_C :
            {
                formulas.addAll(getKwFormulas(circuitEntity, electricalPropertyPhase));
                break;
            }
            case KWH :
            case KWH_A :
            case KWH_B :
            case KWH_C :
            {
                formulas.addAll(getKwhFormulas(circuitEntity, electricalPropertyPhase));
                break;
            }
            case KVA :
            case KVA_A :
            case KVA_B :
            case KVA_C :
            {
                formulas.addAll(getKvaFormulas(circuitEntity, electricalPropertyPhase));
                break;
            }
            case KVAR :
            case KVAR_A :
            case KVAR_B :
            case KVAR_C :
            {
                formulas.addAll(getKvarFormulas(circuitEntity, electricalPropertyPhase));
                break;
            }
        }
        return formulas;
    }

    /**
     * Only LLN, LLL and LLLN circuits get an average; any other circuit type gets no candidate.
     */
    private List<CircuitFormula> getAmpsAvgFormulas(CircuitEntity circuitEntity) {
        List<CircuitFormula> formulas = new ArrayList<>();
        switch(circuitEntity.getCircuitType()) {

            case LLN :
            case LLL :
            case LLLN :
            {
                addFormulaToList(new AmpsAvg(), formulas, circuitEntity, null);
                break;
            }
        }
        return formulas;
    }

    /**
     * Same circuit-type filter as the average: only LLN, LLL and LLLN circuits get an unbalance
     * formula.
     */
    private List<CircuitFormula> getAmpsUnbalanceFormulas(CircuitEntity circuitEntity) {
        List<CircuitFormula> formulas = new ArrayList<>();
        switch(circuitEntity.getCircuitType()) {

            case LLN :
            case LLL :
            case LLLN :
            {
                addFormulaToList(new AmpsUnbalanced(), formulas, circuitEntity, null);
                break;
            }
        }
        return formulas;
    }

    /**
     * With no phase, multi-pole circuits take the max-of-phases summary while an LN circuit
     * computes from its single AMPS point; a phased property always uses the per-phase class,
     * whatever the circuit type.
     */
    private List<CircuitFormula> getLoadPercentFormulas(CircuitEntity circuitEntity, Phase electricalPropertyPhase) {
        List<CircuitFormula> formulas = new ArrayList<>();
        if (electricalPropertyPhase == null) {
            switch (circuitEntity.getCircuitType()) {
                case LLN:
                case LLL:
                case LLLN:
                {
                    addFormulaToList(new LoadPercentSummary(), formulas, circuitEntity, null);
                    break;
                }
                case LN:
                {
                    // The phase passed here is null, so LoadPercentPhase reads AMPS and
                    // BREAKER_SIZE.
                    addFormulaToList(new LoadPercentPhase(), formulas, circuitEntity, electricalPropertyPhase);
                    break;
                }
            }
        } else {
            addFormulaToList(new LoadPercentPhase(), formulas, circuitEntity, electricalPropertyPhase);
        }
        return formulas;
    }

    /**
     * LLL and LLLN circuits try the kVA route first and the kW route second, both ESTIMATED. LL
     * circuits reuse the line-to-neutral classes, which omit the 1.732 factor and stay CALCULATED;
     * those classes look points up by the phase given and return null inputs when it is none of A,
     * B or C.
     */
    private List<CircuitFormula> getVoltsLlPhaseFormulas(CircuitEntity circuitEntity, Phase electricalPropertyPhase) {
        List<CircuitFormula> formulas = new ArrayList<>();
        switch (circuitEntity.getCircuitType()) {

            case LLL:
            case LLLN:
            {
                addFormulaToList(new VoltsLlPhaseFromKva(), formulas, circuitEntity, electricalPropertyPhase);
                addFormulaToList(new VoltsLlPhaseFromKw(), formulas, circuitEntity, electricalPropertyPhase);
                break;
            }

            case LL:
            {
                addFormulaToList(new VoltsLnPhaseFromKva(), formulas, circuitEntity, electricalPropertyPhase);
                addFormulaToList(new VoltsLnPhaseFromKw(), formulas, circuitEntity, electricalPropertyPhase);
                break;
            }
        }
        return formulas;
    }

    /**
     * Line-to-neutral voltage is offered only for circuit types that list a neutral; the kVA-based
     * formula is tried before the kW-based one.
     */
    private List<CircuitFormula> getVoltsLnPhaseFormulas(CircuitEntity circuitEntity, Phase electricalPropertyPhase) {
        List<CircuitFormula> formulas = new ArrayList<>();
        switch (circuitEntity.getCircuitType()) {

            case LLN :
            case LLLN :
            case LN :
            {
                addFormulaToList(new VoltsLnPhaseFromKva(), formulas, circuitEntity, electricalPropertyPhase);
                addFormulaToList(new VoltsLnPhaseFromKw(), formulas, circuitEntity, electricalPropertyPhase);
                break;
            }
        }
        return formulas;
    }

    /**
     * The line-to-line average is offered only to LLL and LLLN circuits.
     */
    private List<CircuitFormula> getVoltsLlAvgFormulas(CircuitEntity circuitEntity) {
        List<CircuitFormula> formulas = new ArrayList<>();
        switch (circuitEntity.getCircuitType()) {

            case LLL:
            case LLLN:
            {
                addFormulaToList(new VoltsLlAvg(), formulas, circuitEntity, null);
                break;
            }
        }

        return formulas;
    }

    /**
     * The line-to-neutral average is offered only to LLN and LLLN circuits.
     */
    private List<CircuitFormula> getVoltsLnAvgFormulas(CircuitEntity circuitEntity) {
        List<CircuitFormula> formulas = new ArrayList<>();
        switch (circuitEntity.getCircuitType()) {

            case LLN:
            case LLLN:
            {
                addFormulaToList(new VoltsLnAvg(), formulas, circuitEntity, null);
                break;
            }
        }
        return formulas;
    }

    /**
     * LLLN circuits try the line-to-neutral unbalance first and fall back to line-to-line only if
     * the neutral voltages cannot be resolved.
     */
    private List<CircuitFormula> getVoltsUnbalanceFormulas(CircuitEntity circuitEntity) {
        List<CircuitFormula> formulas = new ArrayList<>();
        switch (circuitEntity.getCircuitType()) {

            case LLN: {
                addFormulaToList(new VoltsLnUnbalance(), formulas, circuitEntity, null);
                break;
            }
            case LLL: {
                addFormulaToList(new VoltsLlUnbalance(), formulas, circuitEntity, null);
                break;
            }

            case LLLN: {
                addFormulaToList(new VoltsLnUnbalance(), formulas, circuitEntity, null);
                addFormulaToList(new VoltsLlUnbalance(), formulas, circuitEntity, null);
                break;
            }
        }
        return formulas;
    }

    /**
     * Same split as load percent: unphased multi-pole circuits use KW over KVA in PfSummary, and
     * LN circuits or phased properties use PfPhase.
     */
    private List<CircuitFormula> getPfFormulas(CircuitEntity circuitEntity, Phase electricalPropertyPhase) {
        List<CircuitFormula> formulas = new ArrayList<>();

        if (electricalPropertyPhase == null) {
            switch (circuitEntity.getCircuitType()) {
                case LLN :
                case LLL :
                case LLLN :
                {
                    addFormulaToList(new PfSummary(), formulas, circuitEntity, null);
                    break;
                }
                case LN :
                {
                    addFormulaToList(new PfPhase(), formulas, circuitEntity, electricalPropertyPhase);
                    break;
                }
            }
        } else {
            addFormulaToList(new PfPhase(), formulas, circuitEntity, electricalPropertyPhase);
        }
        return formulas;
    }

    /**
     * The plain sum of phase kW is always first, so the estimated volt-amp products are used only
     * when the phase kW values cannot be resolved. With a phase, LL circuits get the single-phase
     * line-to-line product, which is CALCULATED, while LLL and LLLN get the ESTIMATED KwLlPhase.
     */
    private List<CircuitFormula> getKwFormulas(CircuitEntity circuitEntity, Phase electricalPropertyPhase) {
        List<CircuitFormula> formulas = new ArrayList<>();

        if (electricalPropertyPhase == null) {
            switch (circuitEntity.getCircuitType()) {

                case LLN: {
                    addFormulaToList(new KwSummary(), formulas, circuitEntity, null);
                    break;
                }
                case LLL: {
                    addFormulaToList(new KwSummary(), formulas, circuitEntity, null);
                    addFormulaToList(new KwLlSummary(), formulas, circuitEntity, null);
                    break;
                }
                case LLLN: {
                    addFormulaToList(new KwSummary(), formulas, circuitEntity, null);
                    addFormulaToList(new KwLllnSummary(), formulas, circuitEntity, null);
                    addFormulaToList(new KwLlSummary(), formulas, circuitEntity, null);
                    break;
                }
                case LN: {
                    addFormulaToList(new KwLnPhase(), formulas, circuitEntity, electricalPropertyPhase);
                    break;
                }
            }
        } else {
            switch (circuitEntity.getCircuitType()) {

                case LLN: {
                    addFormulaToList(new KwLnPhase(), formulas, circuitEntity, electricalPropertyPhase);
                    break;
                }
                case LLL: {
                    addFormulaToList(new KwLlPhase(), formulas, circuitEntity, electricalPropertyPhase);
                    break;
                }
                case LLLN: {
                    addFormulaToList(new KwLnPhase(), formulas, circuitEntity, electricalPropertyPhase);
                    addFormulaToList(new KwLlPhase(), formulas, circuitEntity, electricalPropertyPhase);
                    break;
                }
                case LN: {
                    addFormulaToList(new KwLnPhase(), formulas, circuitEntity, electricalPropertyPhase);
                    break;
                }
                case LL: {
                    addFormulaToList(new KwLlSinglePhase(), formulas, circuitEntity, electricalPropertyPhase);
                    break;
                }
            }
        }

        return formulas;
    }

    /**
     * For multi-pole circuits the sum of phase kWh comes first and the kW-integration formula is
     * the fallback; LN circuits and phased properties integrate kW directly.
     */
    private List<CircuitFormula> getKwhFormulas(CircuitEntity circuitEntity, Phase electricalPropertyPhase) {
        List<CircuitFormula> formulas = new ArrayList<>();

        if (electricalPropertyPhase == null) {
            switch (circuitEntity.getCircuitType()) {

                case LLN :
                case LLL :
                case LLLN :
                {
                    addFormulaToList(new KwhSummary(), formulas, circuitEntity, null);
                    addFormulaToList(new KwhIntervalSummary(), formulas, circuitEntity, null);
                    break;
                }
                case LN :
                {
                    addFormulaToList(new KwhPhase(), formulas, circuitEntity, electricalPropertyPhase);
                    break;
                }
            }
        } else {
            addFormulaToList(new KwhPhase(), formulas, circuitEntity, electricalPropertyPhase);
        }

        return formulas;
    }

    /**
     * Unlike kW, each single-pole case offers two routes, volts times amps first and kW over PF
     * second. LLL circuits try KvaPhase before the ESTIMATED KvaLlPhase, and LL circuits try the
     * single-phase line-to-line product before KvaPhase.
     */
    private List<CircuitFormula> getKvaFormulas(CircuitEntity circuitEntity, Phase electricalPropertyPhase) {
        List<CircuitFormula> formulas = new ArrayList<>();
        if (electricalPropertyPhase == null) {
            switch (circuitEntity.getCircuitType()) {
                case LLN: {
                    addFormulaToList(new KvaSummary(), formulas, circuitEntity, null);
                    break;
                }
                case LLL: {
                    addFormulaToList(new KvaSummary(), formulas, circuitEntity, null);
                    addFormulaToList(new KvaLlSummary(), formulas, circuitEntity, null);
                    break;
                }
                case LLLN: {
                    addFormulaToList(new KvaSummary(), formulas, circuitEntity, null);
                    addFormulaToList(new KvaLllnSummary(), formulas, circuitEntity, null);
                    addFormulaToList(new KvaLlSummary(), formulas, circuitEntity, null);
                    break;
                }
                case LN: {
                    addFormulaToList(new KvaLnPhase(), formulas, circuitEntity, electricalPropertyPhase);
                    addFormulaToList(new KvaPhase(), formulas, circuitEntity, electricalPropertyPhase);
                    break;
                }
            }
        } else {
            switch (circuitEntity.getCircuitType()) {

                case LLN: {
                    addFormulaToList(new KvaLnPhase(), formulas, circuitEntity, electricalPropertyPhase);
                    addFormulaToList(new KvaPhase(), formulas, circuitEntity, electricalPropertyPhase);
                    break;
                }
                case LLL: {
                    addFormulaToList(new KvaPhase(), formulas, circuitEntity, electricalPropertyPhase);
                    addFormulaToList(new KvaLlPhase(), formulas, circuitEntity, electricalPropertyPhase);
                    break;
                }
                case LLLN: {
                    addFormulaToList(new KvaLnPhase(), formulas, circuitEntity, electricalPropertyPhase);
                    addFormulaToList(new KvaPhase(), formulas, circuitEntity, electricalPropertyPhase);
                    addFormulaToList(new KvaLlPhase(), formulas, circuitEntity, electricalPropertyPhase);
                    break;
                }
                case LN: {
                    addFormulaToList(new KvaLnPhase(), formulas, circuitEntity, electricalPropertyPhase);
                    addFormulaToList(new KvaPhase(), formulas, circuitEntity, electricalPropertyPhase);
                    break;
                }
                case LL: {
                    addFormulaToList(new KvaLlSinglePhase(), formulas, circuitEntity, electricalPropertyPhase);
                    addFormulaToList(new KvaPhase(), formulas, circuitEntity, electricalPropertyPhase);
                    break;
                }
            }
        }
        return formulas;
    }

    /**
     * Reactive power always comes from kW and kVA; unphased multi-pole circuits use the circuit
     * totals, and LN circuits or phased properties use the per-phase class.
     */
    private List<CircuitFormula> getKvarFormulas(CircuitEntity circuitEntity, Phase electricalPropertyPhase) {
        List<CircuitFormula> formulas = new ArrayList<>();

        if (electricalPropertyPhase == null) {
            switch (circuitEntity.getCircuitType()) {

                case LLN :
                case LLL :
                case LLLN :
                {
                    addFormulaToList(new KvarSummary(), formulas, circuitEntity, null);
                    break;
                }
                case LN :
                {
                    addFormulaToList(new KvarPhase(), formulas, circuitEntity, electricalPropertyPhase);
                    break;
                }
            }
        } else {
            addFormulaToList(new KvarPhase(), formulas, circuitEntity, electricalPropertyPhase);
        }
        return formulas;
    }

    /**
     * Every candidate is bound here, and must be, before getFormula or getElectricalProperties is
     * called, since the point lookups read the circuit's output points and several subclasses
     * switch on the circuit's type or phase.
     */
    private void addFormulaToList(CircuitFormula formula, List<CircuitFormula> list, CircuitEntity circuitEntity, Phase electricalPropertyPhase) {
        formula.setCircuit(circuitEntity);
        formula.setPhase(electricalPropertyPhase);
        list.add(formula);
    }

    @Data
    public static abstract class CircuitFormula {
        /**
         * Set by addFormulaToList; the point-reference helpers read its output points each time
         * they run.
         */
        private CircuitEntity circuit = null;
        /**
         * Null means the unphased form of the property; otherwise per-phase subclasses switch on
         * A, B or C.
         */
        private Phase phase = null;

        public abstract String getFormula();
        public abstract List<ElectricalProperty> getElectricalProperties();
        public abstract String getFormulaDescription();

        /**
         * Subclasses that approximate with constants such as 1.732 or that integrate over time
         * override this to ESTIMATED, which findValidFormula then propagates to dependent
         * properties.
         */
        public ValueConfidence getFormulaConfidence() {
            return ValueConfidence.CALCULATED;
        }

        /**
         * Returns references in the order of the circuit's output points, not the argument order,
         * and silently drops properties that have no point. For example, points with ids 7
         * (AMPS_B) and 9 (AMPS_A) and no AMPS_C give ["{7}", "{9}"]. Every matching point is
         * included, so duplicate properties add duplicate terms.
         */
        String[] getElectricalPropertyPointReferences(ElectricalProperty... electricalProperties) {
            final List<String> electricalPropertyPointReferences = new ArrayList<>();
            final List<ElectricalProperty> electricalPropertyList = Arrays.asList(electricalProperties);
            for (PointEntity pointEntity : circuit.getCollection().getOutputPoints()) {
                if (electricalPropertyList.contains(pointEntity.getElectricalProperty())) {
                    electricalPropertyPointReferences.add("{" + pointEntity.getId() + "}");
                }
            }
            return electricalPropertyPointReferences.toArray(new String[0]);
        }

        /**
         * Returns the first matching point as "{id}", or null when none exists; callers that do
         * not check for null would embed the text "null" in the expression.
         */
        String getElectricalPropertyPointReference(ElectricalProperty electricalProperty) {
            String electricalPropertyPointReference = null;
            for (PointEntity pointEntity : circuit.getCollection().getOutputPoints()) {
                if (electricalProperty.equals(pointEntity.getElectricalProperty())) {
                    electricalPropertyPointReference = "{" + pointEntity.getId() + "}";
                    break;
                }
            }
            return electricalPropertyPointReference;
        }

        /**
         * Builds "average(...)" around the references joined with commas, for example
         * "average({7},{9})".
         */
        String getAvg(String... pointReferences) {
            return "average(" + StringUtils.join(pointReferences, ',', true) + ")";
        }

        /**
         * Builds "max(...)" around the comma-joined references.
         */
        String getMax(String... pointReferences) {
            return "max(" + StringUtils.join(pointReferences, ',', true) + ")";
        }

        /**
         * Builds "sum(...)" around the comma-joined references, for example "sum({3},{4},{5})".
         */
        String getSum(String... pointReferences) {
            return "sum(" + StringUtils.join(pointReferences, ',', true) + ")";
        }

        /**
         * Joins with '-' inside parentheses, so two terms give "(a-b)"; more terms subtract left
         * to right.
         */
        String getDifference(String... pointReferences) {
            return "(" + StringUtils.join(pointReferences, '-', true) + ")";
        }

        /**
         * Wraps a reference as "previousValue(...)"; used by the kWh integration formulas.
         */
        String getPreviousValue(String pointReference) {
            return "previousValue(" + pointReference + ")";
        }

        /**
         * Builds "product(...)" around the comma-joined terms, which may mix references and
         * literals such as "100.0".
         */
        String getProduct(String... pointReferences) {
            return "product(" + StringUtils.join(pointReferences, ',', true) + ")";
        }

        /**
         * Always parenthesized, so nested quotients keep their grouping: "((p/1.732)/1000.0)".
         */
        String getQuotient(String pointReference1, String pointReference2) {
            return "(" + pointReference1 + "/" + pointReference2 + ")";
        }

        /**
         * Paired with getSqrt to form an absolute value: getSqrt(getSquared("(x)")) gives
         * "(((x)^2.0)^0.5)".
         */
        String getSquared(String pointReference) {
            return "(" + pointReference + "^2.0)";
        }

        /**
         * Expressed as a power of 0.5 in the same parenthesized style as getSquared.
         */
        String getSqrt(String pointReference) {
            return "(" + pointReference + "^0.5)";
        }

        /**
         * Wraps a reference as "deltaTime(...)"; callers divide the result by 3600.0.
         */
        String getDeltaTime(String pointReference) {
            return "deltaTime(" + pointReference + ")";
        }
    }

    /**
     * Averages phase currents. The expression includes every AMPS_A, AMPS_B or AMPS_C point
     * present on the circuit, while validation uses the input list below, which for LLN circuits
     * names only the two phases matching the circuit phase.
     */
    public static class AmpsAvg extends CircuitFormula {

        @Override
        public String getFormula() {
            String[] ampsPoints = getElectricalPropertyPointReferences(AMPS_A, AMPS_B, AMPS_C);
            return getAvg(ampsPoints);
        }

        @Override
        public List<ElectricalProperty> getElectricalProperties() {
            if (CircuitType.LLN.equals(getCircuit().getCircuitType())) {
                Phase phase = getCircuit().getPhase();
                // The circuit phase picks the pole pair; an unmatched phase returns null, which
                // makes findValidFormula skip this candidate.
                switch (phase) {
                    case AB:
                    case BA : return Arrays.asList(AMPS_A, AMPS_B);
                    case BC:
                    case CB : return Arrays.asList(AMPS_B, AMPS_C);
                    case AC:
                    case CA : return Arrays.asList(AMPS_C, AMPS_A);
                    default : return null;
                }
            } else {
                return Arrays.asList(AMPS_A, AMPS_B, AMPS_C);
            }
        }

        @Override
        public String getFormulaDescription() {
            return "(amps phase sum) / (number of poles)";
        }
    }

    /**
     * Current unbalance as a percentage of the average. The average expression is reused as text,
     * so it appears once inside each deviation term and once more as the divisor. Input lists
     * follow the same LLN pole-pair rule as AmpsAvg.
     */
    public static class AmpsUnbalanced extends CircuitFormula {

        @Override
        public String getFormula() {
            final String[] ampsPoints = getElectricalPropertyPointReferences(AMPS_A, AMPS_B, AMPS_C);
            final String average = getAvg(ampsPoints);

            // Each term is the absolute value |phase - average|, so for amps 10, 12 and 14 the
            // average is 12, the terms are 2, 0 and 2, and the result is max/12*100, about 16.7.
            final String[] maxOf = new String[ampsPoints.length];

            // difference between each phase point and the amps_avg value
            int i = 0;
            for (String ampsPoint : ampsPoints) {
                String difference = getDifference(ampsPoint, average);
                String absolute = getSqrt(getSquared(difference));
                maxOf[i++] = absolute;
            }

            // The largest absolute deviation is the numerator; for the worked figures above that
            // is 2.
            final String max = getMax(maxOf);

            final String quotient = getQuotient(max, average);
            return getProduct(quotient, "100.0");
        }

        @Override
        public List<ElectricalProperty> getElectricalProperties() {
            if (CircuitType.LLN.equals(getCircuit().getCircuitType())) {
                Phase phase = getCircuit().getPhase();
                switch (phase) {
                    case AB:
                    case BA : return Arrays.asList(AMPS_A, AMPS_B);
                    case BC:
                    case CB : return Arrays.asList(AMPS_B, AMPS_C);
                    case AC:
                    case CA : return Arrays.asList(AMPS_C, AMPS_A);
                    default : return null;
                }
            } else {
                return Arrays.asList(AMPS_A, AMPS_B, AMPS_C);
            }
        }

        @Override
        public String getFormulaDescription() {
            return "((max |amps phase value - amps_avg|) / amps_avg) * 100";
        }
    }

    /**
     * Highest phase current as a percentage of the breaker size: currents 20, 24 and 18 A on a 30
     * A breaker give 24/30*100 = 80.0. No null check is made on the breaker reference, so a
     * missing breaker point is rejected only because BREAKER_SIZE is in the input list.
     */
    public static class LoadPercentSummary extends CircuitFormula {

        @Override
        public String getFormula() {
            final String[] ampsPoints = getElectricalPropertyPointReferences(AMPS_A, AMPS_B, AMPS_C);
            final String breakerSizePoint = getElectricalPropertyPointReference(BREAKER_SIZE);
            final String max = getMax(ampsPoints);
            final String quotient = getQuotient(max, breakerSizePoint);
            return getProduct(quotient, "100.0");
        }

        @Override
        public List<ElectricalProperty> getElectricalProperties() {
            if (CircuitType.LLN.equals(getCircuit().getCircuitType())) {
                Phase phase = getCircuit().getPhase();
                switch (phase) {
                    case AB:
                    case BA : return Arrays.asList(AMPS_A, AMPS_B, BREAKER_SIZE);
                    case BC:
                    case CB : return Arrays.asList(AMPS_B, AMPS_C, BREAKER_SIZE);
                    case AC:
                    case CA : return Arrays.asList(AMPS_C, AMPS_A, BREAKER_SIZE);
                    default : return null;
                }
            } else {
                return Arrays.asList(AMPS_A, AMPS_B, AMPS_C, BREAKER_SIZE);
            }
        }

        @Override
        public String getFormulaDescription() {
            return "((max amps phase value) / breaker_size) * 100";
        }
    }

    /**
     * A single current as a percentage of the breaker size, for example 12 A on a 20 A breaker
     * gives 60.0. The phase picks AMPS_A, AMPS_B or AMPS_C, null picks AMPS, and the formula is
     * null when either point is absent.
     */
    public static class LoadPercentPhase extends CircuitFormula {

        @Override
        public String getFormula() {
            final String breakerSizePoint = getElectricalPropertyPointReference(BREAKER_SIZE);

            String ampsPoint = null;

            if (getPhase() == null) {
                ampsPoint = getElectricalPropertyPointReference(AMPS);
            } else {
                switch (getPhase()) {
                    case A : ampsPoint = getElectricalPropertyPointReference(AMPS_A); break;
                    case B : ampsPoint = getElectricalPropertyPointReference(AMPS_B); break;
                    case C : ampsPoint = getElectricalPropertyPointReference(AMPS_C); break;
                }
            }

            if (breakerSizePoint != null && ampsPoint != null) {
                final String quotient = getQuotient(ampsPoint, breakerSizePoint);
                return getProduct(quotient, "100.0");
            }

            return null;
        }

        @Override
        public List<ElectricalProperty> getElectricalProperties() {
            if (getPhase() == null) {
                return Arrays.asList(AMPS, BREAKER_SIZE);
            } else {
                switch(getPhase()) {
                    case A : return Arrays.asList(AMPS_A, BREAKER_SIZE);
                    case B : return Arrays.asList(AMPS_B, BREAKER_SIZE);
                    case C : return Arrays.asList(AMPS_C, BREAKER_SIZE);
                }
            }
            return null;
        }

        @Override
        public String getFormulaDescription() {
            return "(amps_x / breaker_size) * 100";
        }
    }

    /**
     * Averages the line-to-neutral voltages; for LLN circuits only the pole pair named by the
     * circuit phase is validated, though every VOLTS_AN, VOLTS_BN or VOLTS_CN point present is
     * averaged.
     */
    public static class VoltsLnAvg extends CircuitFormula {

        @Override
        public String getFormula() {
            final String[] voltsPoints = getElectricalPropertyPointReferences(VOLTS_AN, VOLTS_BN, VOLTS_CN);
            return getAvg(voltsPoints);
        }

        @Override
        public List<ElectricalProperty> getElectricalProperties() {
            if (CircuitType.LLN.equals(getCircuit().getCircuitType())) {
                Phase phase = getCircuit().getPhase();
                switch (phase) {
                    case AB:
                    case BA : return Arrays.asList(VOLTS_AN, VOLTS_BN);
                    case BC:
                    case CB : return Arrays.asList(VOLTS_BN, VOLTS_CN);
                    case AC:
                    case CA : return Arrays.asList(VOLTS_CN, VOLTS_AN);
                    default : return null;
                }
            } else {
                return Arrays.asList(VOLTS_AN, VOLTS_BN, VOLTS_CN);
            }
        }

        @Override
        public String getFormulaDescription() {
            return "(volts_ln phase sum) / (number of poles)";
        }
    }

    /**
     * Averages the three line-to-line voltages; unlike the line-to-neutral version there is no LLN
     * special case, so all three are always required.
     */
    public static class VoltsLlAvg extends CircuitFormula {

        @Override
        public String getFormula() {
            final String[] voltsPoints = getElectricalPropertyPointReferences(VOLTS_AB, VOLTS_BC, VOLTS_CA);
            return getAvg(voltsPoints);
        }

        @Override
        public List<ElectricalProperty> getElectricalProperties() {
            return Arrays.asList(VOLTS_AB, VOLTS_BC, VOLTS_CA);
        }

        @Override
        public String getFormulaDescription() {
            return "(volts_ll phase sum) / (number of poles)";
        }
    }

    /**
     * Line-to-neutral volts from kVA and amps: 2.4 kVA at 20 A gives 2400/20 = 120.0. Returns null
     * when the phase is none of A, B or C or a point is missing.
     */
    public static class VoltsLnPhaseFromKva extends CircuitFormula {

        @Override
        public String getFormula() {
            String kvaPoint = null;
            String ampsPoint = null;

            Phase phase = getPhase();
            if (phase == null) {
                kvaPoint = getElectricalPropertyPointReference(KVA);
                ampsPoint = getElectricalPropertyPointReference(AMPS);
            } else {
                switch (phase) {
                    case A :
                        kvaPoint = getElectricalPropertyPointReference(KVA_A);
                        ampsPoint = getElectricalPropertyPointReference(AMPS_A);
                        break;
                    case B :
                        kvaPoint = getElectricalPropertyPointReference(KVA_B);
                        ampsPoint = getElectricalPropertyPointReference(AMPS_B);
                        break;
                    case C :
                        kvaPoint = getElectricalPropertyPointReference(KVA_C);
                        ampsPoint = getElectricalPropertyPointReference(AMPS_C);
                        break;
                }
            }

            if (kvaPoint != null && ampsPoint != null) {
                final String product = getProduct(kvaPoint, "1000.0");
                return getQuotient(product, ampsPoint);
            }
            return null;
        }

        @Override
        public List<ElectricalProperty> getElectricalProperties() {
            Phase phase = getPhase();
            if (phase == null) {
                return Arrays.asList(KVA, AMPS);
            } else {
                switch (phase) {
                    case A : return Arrays.asList(KVA_A, AMPS_A);
                    case B : return Arrays.asList(KVA_B, AMPS_B);
                    case C : return Arrays.asList(KVA_C, AMPS_C);
                }
            }
            return null;
        }

        @Override
        public String getFormulaDescription() {
            return "(kva_x * 1000) / amps_x";
        }
    }

    /**
     * Line-to-neutral volts from real power: 2.0 kW at 20 A and PF 0.8 gives 2000/(20*0.8) =
     * 125.0. All three points must exist for the phase, or the formula is null.
     */
    public static class VoltsLnPhaseFromKw extends CircuitFormula {

        @Override
        public String getFormula() {
            String kwPoint = null;
            String ampsPoint = null;
            String pfPoint = null;

            Phase phase = getPhase();
            if (phase == null) {
                kwPoint = getElectricalPropertyPointReference(KW);
                ampsPoint = getElectricalPropertyPointReference(AMPS);
                pfPoint = getElectricalPropertyPointReference(PF);
            } else {
                switch (phase) {
                    case A :
                        kwPoint = getElectricalPropertyPointReference(KW_A);
                        ampsPoint = getElectricalPropertyPointReference(AMPS_A);
                        pfPoint = getElectricalPropertyPointReference(PF_A);
                        break;
                    case B :
                        kwPoint = getElectricalPropertyPointReference(KW_B);
                        ampsPoint = getElectricalPropertyPointReference(AMPS_B);
                        pfPoint = getElectricalPropertyPointReference(PF_B);
                        break;
                    case C :
                        kwPoint = getElectricalPropertyPointReference(KW_C);
                        ampsPoint = getElectricalPropertyPointReference(AMPS_C);
                        pfPoint = getElectricalPropertyPointReference(PF_C);
                        break;
                }
            }

            if (kwPoint != null && ampsPoint != null && pfPoint != null) {
                final String kwProduct = getProduct(kwPoint, "1000.0");
                final String product = getProduct(ampsPoint, pfPoint);
                return getQuotient(kwProduct, product);
            }

            return null;
        }

        @Override
        public List<ElectricalProperty> getElectricalProperties() {
            Phase phase = getPhase();
            if (phase == null) {
                return Arrays.asList(KW, AMPS, PF);
            } else {
                switch (phase) {
                    case A : return Arrays.asList(KW_A, AMPS_A, PF_A);
                    case B : return Arrays.asList(KW_B, AMPS_B, PF_B);
                    case C : return Arrays.asList(KW_C, AMPS_C, PF_C);
                }
            }
            return null;
        }

        @Override
        public String getFormulaDescription() {
            return "(kw_x * 1000) / (amps_x * pf_x)";
        }
    }

    /**
     * Line-to-line volts from kVA using the 1.732 factor, hence ESTIMATED: 4.8 kVA at 20 A gives
     * 4800*1.732/20 = 415.68.
     */
    public static class VoltsLlPhaseFromKva extends CircuitFormula {

        @Override
        public ValueConfidence getFormulaConfidence() {
            return ValueConfidence.ESTIMATED;
        }

        @Override
        public String getFormula() {
            String kvaPoint = null;
            String ampsPoint = null;

            Phase phase = getPhase();
            if (phase == null) {
                kvaPoint = getElectricalPropertyPointReference(KVA);
                ampsPoint = getElectricalPropertyPointReference(AMPS);
            } else {
                switch (phase) {
                    case A :
                        kvaPoint = getElectricalPropertyPointReference(KVA_A);
                        ampsPoint = getElectricalPropertyPointReference(AMPS_A);
                        break;
                    case B :
                        kvaPoint = getElectricalPropertyPointReference(KVA_B);
                        ampsPoint = getElectricalPropertyPointReference(AMPS_B);
                        break;
                    case C :
                        kvaPoint = getElectricalPropertyPointReference(KVA_C);
                        ampsPoint = getElectricalPropertyPointReference(AMPS_C);
                        break;
                }
            }

            if (kvaPoint != null && ampsPoint != null) {
                final String product = getProduct(kvaPoint, "1000.0", "1.732");
                return getQuotient(product, ampsPoint);
            }
            return null;
        }

        @Override
        public List<ElectricalProperty> getElectricalProperties() {
            Phase phase = getPhase();
            if (phase == null) {
                return Arrays.asList(KVA, AMPS);
            } else {
                switch (phase) {
                    case A : return Arrays.asList(KVA_A, AMPS_A);
                    case B : return Arrays.asList(KVA_B, AMPS_B);
                    case C : return Arrays.asList(KVA_C, AMPS_C);
                }
            }
            return null;
        }

        @Override
        public String getFormulaDescription() {
            return "(kva_x * 1000 * 1.732) / amps_x";
        }
    }

    /**
     * Line-to-line volts from kW using 1.732, hence ESTIMATED: 4.0 kW at 20 A and PF 0.9 gives
     * 4000*1.732/18, about 384.9.
     */
    public static class VoltsLlPhaseFromKw extends CircuitFormula {

        @Override
        public ValueConfidence getFormulaConfidence() {
            return ValueConfidence.ESTIMATED;
        }

        @Override
        public String getFormula() {
            String kwPoint = null;
            String ampsPoint = null;
            String pfPoint = null;

            Phase phase = getPhase();
            if (phase == null) {
                kwPoint = getElectricalPropertyPointReference(KW);
                ampsPoint = getElectricalPropertyPointReference(AMPS);
                pfPoint = getElectricalPropertyPointReference(PF);
            } else {
                switch (phase) {
                    case A :
                        kwPoint = getElectricalPropertyPointReference(KW_A);
                        ampsPoint = getElectricalPropertyPointReference(AMPS_A);
                        pfPoint = getElectricalPropertyPointReference(PF_A);
                        break;
                    case B :
                        kwPoint = getElectricalPropertyPointReference(KW_B);
                        ampsPoint = getElectricalPropertyPointReference(AMPS_B);
                        pfPoint = getElectricalPropertyPointReference(PF_B);
                        break;
                    case C :
                        kwPoint = getElectricalPropertyPointReference(KW_C);
                        ampsPoint = getElectricalPropertyPointReference(AMPS_C);
                        pfPoint = getElectricalPropertyPointReference(PF_C);
                        break;
                }
            }


            if (kwPoint != null && ampsPoint != null && pfPoint != null) {
                final String product1 = getProduct(kwPoint, "1000.0", "1.732");
                final String product2 = getProduct(ampsPoint, pfPoint);
                return getQuotient(product1, product2);
            }
            return null;
        }

        @Override
        public List<ElectricalProperty> getElectricalProperties() {
            Phase phase = getPhase();
            if (phase == null) {
                return Arrays.asList(KW, AMPS, PF);
            } else {
                switch (phase) {
                    case A : return Arrays.asList(KW_A, AMPS_A, PF_A);
                    case B : return Arrays.asList(KW_B, AMPS_B, PF_B);
                    case C : return Arrays.asList(KW_C, AMPS_C, PF_C);
                }
            }
            return null;
        }

        @Override
        public String getFormulaDescription() {
            return "(kw_x * 1000 * 1.732) / (amps_x * pf_x)";
        }
    }

    /**
     * Line-to-neutral voltage unbalance as a percentage of the average, built the same way as the
     * current unbalance: voltages 120, 118 and 122 give average 120, max deviation 2 and about
     * 1.67. LLN circuits validate only their pole pair.
     */
    public static class VoltsLnUnbalance extends CircuitFormula {

        @Override
        public String getFormula() {
            final String[] voltsPoints = getElectricalPropertyPointReferences(VOLTS_AN, VOLTS_BN, VOLTS_CN);
            final String average = getAvg(voltsPoints);

            final String[] maxOf = new String[voltsPoints.length];

            // difference between each phase point and the volts_lnAvg value
            int i = 0;
            for (String voltsPoint : voltsPoints) {
                String difference = getDifference(voltsPoint, average);
                String absolute = getSqrt(getSquared(difference));
                maxOf[i++] = absolute;
            }

            final String max = getMax(maxOf);

            final String quotient = getQuotient(max, average);
            return getProduct(quotient, "100.0");
        }

        @Override
        public List<ElectricalProperty> getElectricalProperties() {
            if (CircuitType.LLN.equals(getCircuit().getCircuitType())) {
                Phase phase = getCircuit().getPhase();
                switch (phase) {
                    case AB:
                    case BA : return Arrays.asList(VOLTS_AN, VOLTS_BN);
                    case BC:
                    case CB : return Arrays.asList(VOLTS_BN, VOLTS_CN);
                    case AC:
                    case CA : return Arrays.asList(VOLTS_CN, VOLTS_AN);
                    default : return null;
                }
            } else {
                return Arrays.asList(VOLTS_AN, VOLTS_BN, VOLTS_CN);
            }
        }

        @Override
        public String getFormulaDescription() {
            return "((max |volts ln value - volts_lnAvg|) / volts_lnAvg) * 100";
        }
    }

    /**
     * Line-to-line voltage unbalance: 480, 470 and 490 give average 480, max deviation 10 and
     * about 2.08. All three line-to-line voltages are always required.
     */
    public static class VoltsLlUnbalance extends CircuitFormula {

        @Override
        public String getFormula() {
            final String[] voltsPoints = getElectricalPropertyPointReferences(VOLTS_AB, VOLTS_BC, VOLTS_CA);
            final String average = getAvg(voltsPoints);

            final String[] maxOf = new String[voltsPoints.length];

            // difference between each phase point and the volts_llAvg value
            int i = 0;
            for (String voltsPoint : voltsPoints) {
                String difference = getDifference(voltsPoint, average);
                String absolute = getSqrt(getSquared(difference));
                maxOf[i++] = absolute;

            }

            final String max = getMax(maxOf);

            final String quotient = getQuotient(max, average);
            return getProduct(quotient, "100.0");
        }

        @Override
        public List<ElectricalProperty> getElectricalProperties() {
            return Arrays.asList(VOLTS_AB, VOLTS_BC, VOLTS_CA);
        }

        @Override
        public String getFormulaDescription() {
            return "((max |volts ll value - Volts_llAvg|) / Volts_llAvg) * 100";
        }
    }

    /**
     * Circuit power factor as total kW over total kVA, for example 8/10 = 0.8. A missing point
     * would leave "null" in the text, but both properties are validated inputs.
     */
    public static class PfSummary extends CircuitFormula {

        @Override
        public String getFormula() {
            final String kw = getElectricalPropertyPointReference(KW);
            final String kva = getElectricalPropertyPointReference(KVA);
            return getQuotient(kw, kva);
        }

        @Override
        public List<ElectricalProperty> getElectricalProperties() {
            return Arrays.asList(KW, KVA);
        }

        @Override
        public String getFormulaDescription() {
            return "(kw / kva)";
        }
    }

    /**
     * Per-phase or single-pole power factor; the phase picks KW_x and KVA_x, null picks KW and
     * KVA, and the formula is null when either is absent.
     */
    public static class PfPhase extends CircuitFormula {

        @Override
        public String getFormula() {
            String kwPoint = null;
            String kvaPoint = null;

            Phase phase = getPhase();
            if (phase == null) {
                kwPoint = getElectricalPropertyPointReference(KW);
                kvaPoint = getElectricalPropertyPointReference(KVA);
            } else {
                switch (phase) {
                    case A :
                        kwPoint = getElectricalPropertyPointReference(KW_A);
                        kvaPoint = getElectricalPropertyPointReference(KVA_A);
                        break;
                    case B :
                        kwPoint = getElectricalPropertyPointReference(KW_B);
                        kvaPoint = getElectricalPropertyPointReference(KVA_B);
                        break;
                    case C :
                        kwPoint = getElectricalPropertyPointReference(KW_C);
                        kvaPoint = getElectricalPropertyPointReference(KVA_C);
                        break;
                }
            }

            if (kwPoint != null && kvaPoint != null) {
                return getQuotient(kwPoint, kvaPoint);
            }
            return null;
        }

        @Override
        public List<ElectricalProperty> getElectricalProperties() {
            Phase phase = getPhase();
            if (phase == null) {
                return Arrays.asList(KW, KVA);
            } else {
                switch (phase) {
                    case A : return Arrays.asList(KW_A, KVA_A);
                    case B : return Arrays.asList(KW_B, KVA_B);
                    case C : return Arrays.asList(KW_C, KVA_C);
                }
            }
            return null;
        }

        @Override
        public String getFormulaDescription() {
            return "(kw_x / kva_x)";
        }
    }

    /**
     * Sums per-phase kW; as with the other summaries, every phase point present is summed while
     * LLN circuits validate only their pole pair.
     */
    public static class KwSummary extends CircuitFormula {

        @Override
        public String getFormula() {
            final String[] kwPoints = getElectricalPropertyPointReferences(KW_A, KW_B, KW_C);
            return getSum(kwPoints);
        }

        @Override
        public List<ElectricalProperty> getElectricalProperties() {
            if (CircuitType.LLN.equals(getCircuit().getCircuitType())) {
                switch (getCircuit().getPhase()) {
                    case AB:
                    case BA : return Arrays.asList(KW_A, KW_B);
                    case BC:
                    case CB : return Arrays.asList(KW_B, KW_C);
                    case AC:
                    case CA : return Arrays.asList(KW_C, KW_A);
                    default : return null;
                }
            } else {
                return Arrays.asList(KW_A, KW_B, KW_C);
            }
        }

        @Override
        public String getFormulaDescription() {
            return "(kw phase sum)";
        }
    }

    /**
     * Three times the product of average line-to-neutral volts, average amps and PF, over 1000,
     * and ESTIMATED because it assumes balanced phases: 120 V, 50 A and PF 0.9 give 16.2 kW.
     */
    public static class KwLllnSummary extends CircuitFormula {

        @Override
        public ValueConfidence getFormulaConfidence() {
            return ValueConfidence.ESTIMATED;
        }

        @Override
        public String getFormula() {
            final String voltsLnAvg = getElectricalPropertyPointReference(VOLTS_LN_AVG);
            final String ampsAvg = getElectricalPropertyPointReference(AMPS_AVG);
            final String pf = getElectricalPropertyPointReference(PF);

            if (voltsLnAvg != null && ampsAvg != null && pf != null) {
                final String product = getProduct("3.0", voltsLnAvg, ampsAvg, pf);
                return getQuotient(product, "1000.0");
            }
            return null;
        }

        @Override
        public List<ElectricalProperty> getElectricalProperties() {
            return Arrays.asList(VOLTS_LN_AVG, AMPS_AVG, PF);
        }

        @Override
        public String getFormulaDescription() {
            return "(3 * volts_lnAvg * amps_avg * pf) / 1000";
        }
    }

    /**
     * Balanced line-to-line estimate: 1.732 * 480 V * 50 A * 0.9 / 1000, about 37.41 kW.
     */
    public static class KwLlSummary extends CircuitFormula {

        @Override
        public ValueConfidence getFormulaConfidence() {
            return ValueConfidence.ESTIMATED;
        }

        @Override
        public String getFormula() {
            final String voltsLlAvg = getElectricalPropertyPointReference(VOLTS_LL_AVG);
            final String ampsAvg = getElectricalPropertyPointReference(AMPS_AVG);
            final String pf = getElectricalPropertyPointReference(PF);

            if (voltsLlAvg != null && ampsAvg != null && pf != null) {
                final String product = getProduct("1.732", voltsLlAvg, ampsAvg, pf);
                return getQuotient(product, "1000.0");
            }
            return null;
        }

        @Override
        public List<ElectricalProperty> getElectricalProperties() {
            return Arrays.asList(VOLTS_LL_AVG, AMPS_AVG, PF);
        }

        @Override
        public String getFormulaDescription() {
            return "(1.732 * volts_llAvg * amps_avg * pf) / 1000";
        }
    }

    /**
     * Volts times amps times PF over 1000 for one phase or a single pole: 120 V, 10 A and PF 0.9
     * give 1.08 kW. Null phase uses VOLTS_LN, AMPS and PF.
     */
    public static class KwLnPhase extends CircuitFormula {

        @Override
        public String getFormula() {
            String volts = null;
            String amps = null;
            String pf = null;

            Phase phase = getPhase();
            if (phase == null) {
                volts = getElectricalPropertyPointReference(VOLTS_LN);
                amps = getElectricalPropertyPointReference(AMPS);
                pf = getElectricalPropertyPointReference(PF);
            } else {
                switch (phase) {
                    case A :
                        volts = getElectricalPropertyPointReference(VOLTS_AN);
                        amps = getElectricalPropertyPointReference(AMPS_A);
                        pf = getElectricalPropertyPointReference(PF_A);
                        break;
                    case B :
                        volts = getElectricalPropertyPointReference(VOLTS_BN);
                        amps = getElectricalPropertyPointReference(AMPS_B);
                        pf = getElectricalPropertyPointReference(PF_B);
                        break;
                    case C :
                        volts = getElectricalPropertyPointReference(VOLTS_CN);
                        amps = getElectricalPropertyPointReference(AMPS_C);
                        pf = getElectricalPropertyPointReference(PF_C);
                        break;
                }
            }

            if (volts != null && amps != null && pf != null) {
                final String product = getProduct(volts, amps, pf);
                return getQuotient(product, "1000.0");
            }

            return null;
        }

        @Override
        public List<ElectricalProperty> getElectricalProperties() {
            Phase phase = getPhase();
            if (phase == null) {
                return Arrays.asList(VOLTS_LN, AMPS, PF);
            } else {
                switch (phase) {
                    case A : return Arrays.asList(VOLTS_AN, AMPS_A, PF_A);
                    case B : return Arrays.asList(VOLTS_BN, AMPS_B, PF_B);
                    case C : return Arrays.asList(VOLTS_CN, AMPS_C, PF_C);
                }
            }
            return null;
        }

        @Override
        public String getFormulaDescription() {
            return "(volts_xn * amps_x * pf_x) / 1000";
        }
    }

    /**
     * kW for one pole of an LL circuit, using the line-to-line voltage between this phase and the
     * other pole that getNextPhase finds from the circuit phase. Each pole pair maps to one
     * voltage: A with B uses VOLTS_AB, B with C uses VOLTS_BC, and C with A uses VOLTS_CA. For
     * example, 208 V, 10 A and PF 1.0 give 2.08 kW.
     */
    public static class KwLlSinglePhase extends CircuitFormula {

        @Override
        public String getFormula() {
            Phase phase = getPhase();
            Phase nextPhase = getNextPhase(getCircuit().getPhase(), phase);

            String volts = null;
            String amps = null;
            String pf = null;

            // Other pairings leave volts null, which makes the formula null and the input list
            // null.
            switch (phase) {
                case A :
                    amps = getElectricalPropertyPointReference(AMPS_A);
                    pf = getElectricalPropertyPointReference(PF_A);
                    if (Phase.B == nextPhase) {
                        volts = getElectricalPropertyPointReference(VOLTS_AB);
                    } else if (Phase.C == nextPhase) {
                        volts = getElectricalPropertyPointReference(VOLTS_CA);
                    }
                    break;
                case B :
                    amps = getElectricalPropertyPointReference(AMPS_B);
                    pf = getElectricalPropertyPointReference(PF_B);
                    if (Phase.C == nextPhase) {
                        volts = getElectricalPropertyPointReference(VOLTS_BC);
                    } else if (Phase.A == nextPhase) {
                        volts = getElectricalPropertyPointReference(VOLTS_AB);
                    }
                break;
                case C :
                    amps = getElectricalPropertyPointReference(AMPS_C);
                    pf = getElectricalPropertyPointReference(PF_C);
                    if (Phase.A == nextPhase) {
                        volts = getElectricalPropertyPointReference(VOLTS_CA);
                    } else if (Phase.B == nextPhase) {
                        volts = getElectricalPropertyPointReference(VOLTS_BC);
                    }
                    break;
            }

            if (volts != null && amps != null && pf != null) {
                final String product = getProduct(volts, amps, pf);
                return getQuotient(product, "1000.0");
            }

            return null;
        }

        @Override
        public List<ElectricalProperty> getElectricalProperties() {
            Phase phase = getPhase();
            Phase nextPhase = getNextPhase(getCircuit().getPhase(), phase);

            switch (phase) {
                case A : {
                    if (Phase.B == nextPhase) {
                        return Arrays.asList(AMPS_A, PF_A, VOLTS_AB);
                    } else if (Phase.C == nextPhase) {
                        return Arrays.asList(AMPS_A, PF_A, VOLTS_CA);
                    }
                } break;
                case B : {
                    if (Phase.C == nextPhase) {
                        return Arrays.asList(AMPS_B, PF_B, VOLTS_BC);
                    } else if (Phase.A == nextPhase) {
                        return Arrays.asList(AMPS_B, PF_B, VOLTS_AB);
                    }
                } break;
                case C : {
                    if (Phase.A == nextPhase) {
                        return Arrays.asList(AMPS_C, PF_C, VOLTS_CA);
                    } else if (Phase.B == nextPhase) {
                        return Arrays.asList(AMPS_C, PF_C, VOLTS_BC);
                    }
                } break;
            }

            return null;
        }

        @Override
        public String getFormulaDescription() {
            return "(volts_xy * amps_x * pf_x) / 1000";
        }
    }

    /**
     * Per-phase kW on three-phase circuits from line-to-line volts scaled down by 1.732, hence
     * ESTIMATED: 480 V, PF 0.9 and 50 A give 480*0.9*50/1.732/1000, about 12.47 kW. Voltage
     * selection follows the same pole-pair table as KwLlSinglePhase.
     */
    public static class KwLlPhase extends CircuitFormula {

        @Override
        public ValueConfidence getFormulaConfidence() {
            return ValueConfidence.ESTIMATED;
        }

        @Override
        public String getFormula() {
            Phase phase = getPhase();
            Phase nextPhase = getNextPhase(getCircuit().getPhase(), phase);

            String volts = null;
            String amps = null;
            String pf = null;

            switch (phase) {
                case A :
                {
                    amps = getElectricalPropertyPointReference(AMPS_A);
                    pf = getElectricalPropertyPointReference(PF_A);
                    if (Phase.B == nextPhase) {
                        volts = getElectricalPropertyPointReference(VOLTS_AB);
                    } else if (Phase.C == nextPhase) {
                        volts = getElectricalPropertyPointReference(VOLTS_CA);
                    }
                    break;
                }
                case B :
                {
                    amps = getElectricalPropertyPointReference(AMPS_B);
                    pf = getElectricalPropertyPointReference(PF_B);
                    if (Phase.C == nextPhase) {
                        volts = getElectricalPropertyPointReference(VOLTS_BC);
                    } else if (Phase.A == nextPhase) {
                        volts = getElectricalPropertyPointReference(VOLTS_AB);
                    }
                    break;
                }
                case C :
                {
                    amps = getElectricalPropertyPointReference(AMPS_C);
                    pf = getElectricalPropertyPointReference(PF_C);
                    if (Phase.A == nextPhase) {
                        volts = getElectricalPropertyPointReference(VOLTS_CA);
                    } else if (Phase.B == nextPhase) {
                        volts = getElectricalPropertyPointReference(VOLTS_BC);
                    }
                    break;
                }
            }

            if (volts != null && amps != null && pf != null) {
                final String product = getProduct(volts, pf, amps);
                final String quotient = getQuotient(product, "1.732");
                return getQuotient(quotient, "1000.0");
            }

            return null;
        }

        @Override
        public List<ElectricalProperty> getElectricalProperties() {
            Phase phase = getPhase();
            Phase nextPhase = getNextPhase(getCircuit().getPhase(), phase);

            switch (phase) {
                case A : {
                    if (Phase.B == nextPhase) {
                        return Arrays.asList(AMPS_A, PF_A, VOLTS_AB);
                    } else if (Phase.C == nextPhase) {
                        return Arrays.asList(AMPS_A, PF_A, VOLTS_CA);
                    }
                } break;
                case B : {
                    if (Phase.C == nextPhase) {
                        return Arrays.asList(AMPS_B, PF_B, VOLTS_BC);
                    } else if (Phase.A == nextPhase) {
                        return Arrays.asList(AMPS_B, PF_B, VOLTS_AB);
                    }
                } break;
                case C : {
                    if (Phase.A == nextPhase) {
                        return Arrays.asList(AMPS_C, PF_C, VOLTS_CA);
                    } else if (Phase.B == nextPhase) {
                        return Arrays.asList(AMPS_C, PF_C, VOLTS_BC);
                    }
                } break;
            }

            return null;
        }

        @Override
        public String getFormulaDescription() {
            return "((volts_xy * amps_x * pf_x) / 1.732) / 1000";
        }
    }

    /**
     * Sums per-phase kWh with the same LLN pole-pair validation as the other phase sums.
     */
    public static class KwhSummary extends CircuitFormula {

        @Override
        public String getFormula() {
            final String[] kwhPoints = getElectricalPropertyPointReferences(KWH_A, KWH_B, KWH_C);
            return getSum(kwhPoints);
        }

        @Override
        public List<ElectricalProperty> getElectricalProperties() {
            if (CircuitType.LLN.equals(getCircuit().getCircuitType())) {
                Phase phase = getCircuit().getPhase();
                switch (phase) {
                    case AB:
                    case BA : return Arrays.asList(KWH_A, KWH_B);
                    case BC:
                    case CB : return Arrays.asList(KWH_B, KWH_C);
                    case AC:
                    case CA : return Arrays.asList(KWH_C, KWH_A);
                    default : return null;
                }
            } else {
                return Arrays.asList(KWH_A, KWH_B, KWH_C);
            }
        }

        @Override
        public String getFormulaDescription() {
            return "(kwh phase sum)";
        }
    }

    /**
     * Advances the KWH point by the previous kW times elapsed hours: deltaTime 900 over 3600.0
     * gives 0.25, and 8 kW previously adds 2.0. Only KW is validated; listing KWH, the property
     * being derived, would make findValidFormula find it already visited and reject the candidate.
     */
    public static class KwhIntervalSummary extends CircuitFormula {

        @Override
        public ValueConfidence getFormulaConfidence() {
            return ValueConfidence.ESTIMATED;
        }

        @Override
        public String getFormula() {
            final String kwPoint = getElectricalPropertyPointReference(KW);
            final String kwhPoint = getElectricalPropertyPointReference(KWH);
            final String timeInHours = getQuotient(getDeltaTime(kwhPoint),"3600.0");
            final String kwPreviousVal = getPreviousValue(kwPoint);
            final String product = getProduct(kwPreviousVal, timeInHours);
            return getSum(kwhPoint, product);
        }

        @Override
        public List<ElectricalProperty> getElectricalProperties() {
            return Collections.singletonList(KW);
        }

        @Override
        public String getFormulaDescription() {
            return "(previous kwh) + (kw * hours)";
        }
    }

    /**
     * Per-phase version of the kWh integration, also ESTIMATED; only the kW input is validated,
     * and neither reference is checked for null before the expression is built.
     */
    public static class KwhPhase extends CircuitFormula {

        @Override
        public ValueConfidence getFormulaConfidence() {
            return ValueConfidence.ESTIMATED;
        }

        @Override
        public String getFormula() {
            String kwPoint = null;
            String kwhPoint = null;

            Phase phase = getPhase();
            if (phase == null) {
                kwPoint = getElectricalPropertyPointReference(KW);
                kwhPoint = getElectricalPropertyPointReference(KWH);
            } else {
                switch (phase) {
                    case A :
                        kwPoint = getElectricalPropertyPointReference(KW_A);
                        kwhPoint = getElectricalPropertyPointReference(KWH_A);
                        break;
                    case B :
                        kwPoint = getElectricalPropertyPointReference(KW_B);
                        kwhPoint = getElectricalPropertyPointReference(KWH_B);
                        break;
                    case C :
                        kwPoint = getElectricalPropertyPointReference(KW_C);
                        kwhPoint = getElectricalPropertyPointReference(KWH_C);
                        break;
                }
            }

            final String timeInHours = getQuotient(getDeltaTime(kwhPoint),"3600.0");
            final String kwPreviousVal = getPreviousValue(kwPoint);
            final String product = getProduct(kwPreviousVal, timeInHours);
            return getSum(kwhPoint, product);
        }

        @Override
        public List<ElectricalProperty> getElectricalProperties() {
            Phase phase = getPhase();
            if (phase == null) {
                return Collections.singletonList(KW);
            } else {
                switch (phase) {
                    case A : return Collections.singletonList(KW_A);
                    case B : return Collections.singletonList(KW_B);
                    case C : return Collections.singletonList(KW_C);
                }
            }
            return null;
        }

        @Override
        public String getFormulaDescription() {
            return "(previous kwh_x) + (kw_x * hours)";
        }
    }

    /**
     * Sums per-phase kVA; for LLN circuits only the pole pair named by the circuit phase is
     * validated.
     */
    public static class KvaSummary extends CircuitFormula {

        @Override
        public String getFormula() {
            String[] kvaPoints = getElectricalPropertyPointReferences(KVA_A, KVA_B, KVA_C);
            return getSum(kvaPoints);
        }

        @Override
        public List<ElectricalProperty> getElectricalProperties() {
            if (CircuitType.LLN.equals(getCircuit().getCircuitType())) {
                switch (getCircuit().getPhase()) {
                    case AB:
                    case BA : return Arrays.asList(KVA_A, KVA_B);
                    case BC:
                    case CB : return Arrays.asList(KVA_B, KVA_C);
                    case AC:
                    case CA : return Arrays.asList(KVA_C, KVA_A);
                    default : return null;
                }
            } else {
                return Arrays.asList(KVA_A, KVA_B, KVA_C);
            }
        }

        @Override
        public String getFormulaDescription() {
            return "(kva phase sum)";
        }
    }

    /**
     * Balanced estimate from average line-to-neutral volts and amps: 3 * 120 * 50 / 1000 = 18.0
     * kVA.
     */
    public static class KvaLllnSummary extends CircuitFormula {

        @Override
        public ValueConfidence getFormulaConfidence() {
            return ValueConfidence.ESTIMATED;
        }

        @Override
        public String getFormula() {
            final String voltsLnAvg = getElectricalPropertyPointReference(VOLTS_LN_AVG);
            final String ampsAvg = getElectricalPropertyPointReference(AMPS_AVG);

            if (voltsLnAvg != null && ampsAvg != null) {
                final String product = getProduct("3.0", voltsLnAvg, ampsAvg);
                return getQuotient(product, "1000.0");
            }
            return null;
        }

        @Override
        public List<ElectricalProperty> getElectricalProperties() {
            return Arrays.asList(VOLTS_LN_AVG, AMPS_AVG);
        }

        @Override
        public String getFormulaDescription() {
            return "(3 * volts_lnAvg * amps_avg) / 1000";
        }
    }

    /**
     * Balanced estimate from average line-to-line volts and amps: 1.732 * 480 * 50 / 1000, about
     * 41.57 kVA.
     */
    public static class KvaLlSummary extends CircuitFormula {

        @Override
        public ValueConfidence getFormulaConfidence() {
            return ValueConfidence.ESTIMATED;
        }

        @Override
        public String getFormula() {
            final String voltsLlAvg = getElectricalPropertyPointReference(VOLTS_LL_AVG);
            final String ampsAvg = getElectricalPropertyPointReference(AMPS_AVG);

            if (voltsLlAvg != null && ampsAvg != null) {
                final String product = getProduct("1.732", voltsLlAvg, ampsAvg);
                return getQuotient(product, "1000.0");
            }
            return null;

        }

        @Override
        public List<ElectricalProperty> getElectricalProperties() {
            return Arrays.asList(VOLTS_LL_AVG, AMPS_AVG);
        }

        @Override
        public String getFormulaDescription() {
            return "(1.732 * volts_llAvg * amps_avg) / 1000";
        }
    }

    /**
     * Volts times amps over 1000 for one phase or, with a null phase, the single-pole totals: 120
     * V at 10 A gives 1.2 kVA.
     */
    public static class KvaLnPhase extends CircuitFormula {

        @Override
        public String getFormula() {
            String volts = null;
            String amps = null;

            Phase phase = getPhase();
            if (phase == null) {
                volts = getElectricalPropertyPointReference(VOLTS_LN);
                amps = getElectricalPropertyPointReference(AMPS);
            } else {
                switch (phase) {
                    case A:
                        volts = getElectricalPropertyPointReference(VOLTS_AN);
                        amps = getElectricalPropertyPointReference(AMPS_A);
                        break;
                    case B:
                        volts = getElectricalPropertyPointReference(VOLTS_BN);
                        amps = getElectricalPropertyPointReference(AMPS_B);
                        break;
                    case C:
                        volts = getElectricalPropertyPointReference(VOLTS_CN);
                        amps = getElectricalPropertyPointReference(AMPS_C);
                        break;
                }
            }

            if (volts != null && amps != null) {
                final String product = getProduct(volts, amps);
                return getQuotient(product, "1000.0");
            }

            return null;
        }

        @Override
        public List<ElectricalProperty> getElectricalProperties() {
            Phase phase = getPhase();
            if (phase == null) {
                return Arrays.asList(VOLTS_LN, AMPS);
            } else {
                switch (phase) {
                    case A:
                        return Arrays.asList(VOLTS_AN, AMPS_A);
                    case B:
                        return Arrays.asList(VOLTS_BN, AMPS_B);
                    case C:
                        return Arrays.asList(VOLTS_CN, AMPS_C);
                }
            }
            return null;
        }

        @Override
        public String getFormulaDescription() {
            return "(volts_xn * amps_x) / 1000";
        }
    }

    /**
     * kVA for one pole of an LL circuit from the line-to-line voltage between its two poles: 240 V
     * at 10 A gives 2.4 kVA. It uses the same pole-pair table as KwLlSinglePhase and is
     * CALCULATED.
     */
    public static class KvaLlSinglePhase extends CircuitFormula {

        @Override
        public String getFormula() {
            Phase phase = getPhase();
            Phase nextPhase = getNextPhase(getCircuit().getPhase(), phase);

            String volts = null;
            String amps = null;

            switch (phase) {
                case A :
                    amps = getElectricalPropertyPointReference(AMPS_A);
                    if (Phase.B == nextPhase) {
                        volts = getElectricalPropertyPointReference(VOLTS_AB);
                    } else if (Phase.C == nextPhase) {
                        volts = getElectricalPropertyPointReference(VOLTS_CA);
                    }
                    break;
                case B :
                    amps = getElectricalPropertyPointReference(AMPS_B);
                    if (Phase.C == nextPhase) {
                        volts = getElectricalPropertyPointReference(VOLTS_BC);
                    } else if (Phase.A == nextPhase) {
                        volts = getElectricalPropertyPointReference(VOLTS_AB);
                    }
                    break;
                case C :
                    amps = getElectricalPropertyPointReference(AMPS_C);
                    if (Phase.A == nextPhase) {
                        volts = getElectricalPropertyPointReference(VOLTS_CA);
                    } else if (Phase.B == nextPhase) {
                        volts = getElectricalPropertyPointReference(VOLTS_BC);
                    }
                    break;
            }

            if (volts != null && amps != null) {
                final String product = getProduct(volts, amps);
                return getQuotient(product, "1000.0");
            }

            return null;
        }

        @Override
        public List<ElectricalProperty> getElectricalProperties() {
            Phase phase = getPhase();
            Phase nextPhase = getNextPhase(getCircuit().getPhase(), phase);

            switch (phase) {
                case A : {
                    if (Phase.B == nextPhase) {
                        return Arrays.asList(AMPS_A, VOLTS_AB);
                    } else if (Phase.C == nextPhase) {
                        return Arrays.asList(AMPS_A, VOLTS_CA);
                    }
                } break;
                case B : {
                    if (Phase.C == nextPhase) {
                        return Arrays.asList(AMPS_B, VOLTS_BC);
                    } else if (Phase.A == nextPhase) {
                        return Arrays.asList(AMPS_B, VOLTS_AB);
                    }
                } break;
                case C : {
                    if (Phase.A == nextPhase) {
                        return Arrays.asList(AMPS_C, VOLTS_CA);
                    } else if (Phase.B == nextPhase) {
                        return Arrays.asList(AMPS_C, VOLTS_BC);
                    }
                } break;
            }
            return null;
        }

        @Override
        public String getFormulaDescription() {
            return "(volts_xy * amps_x) / 1000";
        }
    }

    /**
     * Per-phase kVA on three-phase circuits from line-to-line volts divided by 1.732, hence
     * ESTIMATED: 480 V at 50 A gives about 13.86 kVA.
     */
    public static class KvaLlPhase extends CircuitFormula {

        @Override
        public ValueConfidence getFormulaConfidence() {
            return ValueConfidence.ESTIMATED;
        }

        @Override
        public String getFormula() {
            Phase phase = getPhase();
            Phase nextPhase = getNextPhase(getCircuit().getPhase(), phase);

            String volts = null;
            String amps = null;

            switch (phase) {
                case A :
                    amps = getElectricalPropertyPointReference(AMPS_A);
                    if (Phase.B == nextPhase) {
                        volts = getElectricalPropertyPointReference(VOLTS_AB);
                    } else if (Phase.C == nextPhase) {
                        volts = getElectricalPropertyPointReference(VOLTS_CA);
                    }
                    break;
                case B :
                    amps = getElectricalPropertyPointReference(AMPS_B);
                    if (Phase.C == nextPhase) {
                        volts = getElectricalPropertyPointReference(VOLTS_BC);
                    } else if (Phase.A == nextPhase) {
                        volts = getElectricalPropertyPointReference(VOLTS_AB);
                    }
                    break;
                case C :
                    amps = getElectricalPropertyPointReference(AMPS_C);
                    if (Phase.A == nextPhase) {
                        volts = getElectricalPropertyPointReference(VOLTS_CA);
                    } else if (Phase.B == nextPhase) {
                        volts = getElectricalPropertyPointReference(VOLTS_BC);
                    }
                    break;
            }

            if (volts != null && amps != null) {
                final String product = getProduct(volts, amps);
                final String quotient = getQuotient(product, "1.732");
                return getQuotient(quotient, "1000.0");
            }

            return null;
        }

        @Override
        public List<ElectricalProperty> getElectricalProperties() {
            Phase phase = getPhase();
            Phase nextPhase = getNextPhase(getCircuit().getPhase(), phase);

            switch (phase) {
                case A : {
                    if (Phase.B == nextPhase) {
                        return Arrays.asList(AMPS_A, VOLTS_AB);
                    } else if (Phase.C == nextPhase) {
                        return Arrays.asList(AMPS_A, VOLTS_CA);
                    }
                } break;
                case B : {
                    if (Phase.C == nextPhase) {
                        return Arrays.asList(AMPS_B, VOLTS_BC);
                    } else if (Phase.A == nextPhase) {
                        return Arrays.asList(AMPS_B, VOLTS_AB);
                    }
                } break;
                case C : {
                    if (Phase.A == nextPhase) {
                        return Arrays.asList(AMPS_C, VOLTS_CA);
                    } else if (Phase.B == nextPhase) {
                        return Arrays.asList(AMPS_C, VOLTS_BC);
                    }
                } break;
            }
            return null;
        }

        @Override
        public String getFormulaDescription() {
            return "((volts_xy * amps_x) / 1.732) / 1000";
        }
    }

    /**
     * Apparent power from real power and PF, for example 8 kW at PF 0.8 gives 10.0 kVA; on LN
     * circuits this is the fallback after volts times amps.
     */
    public static class KvaPhase extends CircuitFormula {

        @Override
        public String getFormula() {
            String kw = null;
            String pf = null;

            Phase phase = getPhase();
            if (phase == null) {
                kw = getElectricalPropertyPointReference(KW);
                pf = getElectricalPropertyPointReference(PF);
            } else {
                switch (phase) {
                    case A:
                        kw = getElectricalPropertyPointReference(KW_A);
                        pf = getElectricalPropertyPointReference(PF_A);
                        break;
                    case B:
                        kw = getElectricalPropertyPointReference(KW_B);
                        pf = getElectricalPropertyPointReference(PF_B);
                        break;
                    case C:
                        kw = getElectricalPropertyPointReference(KW_C);
                        pf = getElectricalPropertyPointReference(PF_C);
                        break;
                }
            }

            if (kw != null && pf != null) {
                return getQuotient(kw, pf);
            }

            return null;
        }

        @Override
        public List<ElectricalProperty> getElectricalProperties() {
            Phase phase = getPhase();
            if (phase == null) {
                return Arrays.asList(KW, PF);
            } else {
                switch (phase) {
                    case A:
                        return Arrays.asList(KW_A, PF_A);
                    case B:
                        return Arrays.asList(KW_B, PF_B);
                    case C:
                        return Arrays.asList(KW_C, PF_C);
                }
            }
            return null;
        }

        @Override
        public String getFormulaDescription() {
            return "(kw_x / pf_x)";
        }
    }

    /**
     * Reactive power as the square root of kVA squared minus kW squared: 10 kVA and 8 kW give
     * (100-64)^0.5 = 6.0.
     */
    public static class KvarSummary extends CircuitFormula {

        @Override
        public String getFormula() {
            final String kwPoint = getElectricalPropertyPointReference(KW);
            final String kvaPoint = getElectricalPropertyPointReference(KVA);

            if (kwPoint != null && kvaPoint != null) {
                final String kvaSquare = getSquared(kvaPoint);
                final String kwSquare = getSquared(kwPoint);
                final String difference = getDifference(kvaSquare, kwSquare);
                return getSqrt(difference);
            }
            return null;
        }

        @Override
        public List<ElectricalProperty> getElectricalProperties() {
            return Arrays.asList(KW, KVA);
        }

        @Override
        public String getFormulaDescription() {
            return "((kva ^2) - (kw ^2)) ^(1/2)";
        }
    }

    /**
     * Per-phase reactive power by the same right-triangle rule; the phase picks KW_x and KVA_x,
     * null picks the totals, and the formula is null when either point is absent.
     */
    public static class KvarPhase extends CircuitFormula {

        @Override
        public String getFormula() {
            String kwPoint = null;
            String kvaPoint = null;

            Phase phase = getPhase();
            if (phase == null) {
                kwPoint = getElectricalPropertyPointReference(KW);
                kvaPoint = getElectricalPropertyPointReference(KVA);
            } else {
                switch (phase) {
                    case A :
                        kwPoint = getElectricalPropertyPointReference(KW_A);
                        kvaPoint = getElectricalPropertyPointReference(KVA_A);
                        break;
                    case B :
                        kwPoint = getElectricalPropertyPointReference(KW_B);
                        kvaPoint = getElectricalPropertyPointReference(KVA_B);
                        break;
                    case C :
                        kwPoint = getElectricalPropertyPointReference(KW_C);
                        kvaPoint = getElectricalPropertyPointReference(KVA_C);
                        break;
                }
            }

            if (kwPoint != null && kvaPoint != null) {
                final String kvaSquare = getSquared(kvaPoint);
                final String kwSquare = getSquared(kwPoint);
                final String difference = getDifference(kvaSquare, kwSquare);
                return getSqrt(difference);
            }
            return null;
        }

        @Override
        public List<ElectricalProperty> getElectricalProperties() {
            Phase phase = getPhase();
            if (phase == null) {
                return Arrays.asList(KW, KVA);
            } else {
                switch (phase) {
                    case A : return Arrays.asList(KW_A, KVA_A);
                    case B : return Arrays.asList(KW_B, KVA_B);
                    case C : return Arrays.asList(KW_C, KVA_C);
                }
            }
            return null;
        }

        @Override
        public String getFormulaDescription() {
            return "((kva_x ^2) - (kw_x ^2)) ^(1/2)";
        }
    }

}
