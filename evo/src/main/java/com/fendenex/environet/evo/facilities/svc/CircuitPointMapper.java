/*
 * Binds each ElectricalProperty to a getter and a setter for the point that holds it in one
 * CircuitDto, so callers can read or write points by property instead of by DTO accessor. The
 * constructor registers the circuit-level properties directly and, for phases A, B and C, builds
 * property names such as AMPS_B and registers those that exist in ElectricalProperty. Every getter
 * and setter captures the same CircuitDto, so reads always see its current state and writes change
 * it in place. Phase getters never create phase DTOs; phase setters create a missing phase DTO
 * before storing the point.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Maps each electrical property of a circuit to the point that holds it in the circuit's DTO
 * (totals on the circuit, per-phase values on its phase DTOs).
 */
public class CircuitPointMapper {

    /** Reads the point of one property. */
    @FunctionalInterface
    public interface MapGetter extends Supplier<PointDto> {
    }

    /**
     * EnumMaps iterate in ElectricalProperty declaration order, not in the order map was called.
     */
    private final Map<ElectricalProperty, MapGetter> getters = new EnumMap<>(ElectricalProperty.class);
    private final Map<ElectricalProperty, Consumer<PointDto>> setters = new EnumMap<>(ElectricalProperty.class);

    /**
     * Total properties are registered first, then each phase in turn.
     */
    public CircuitPointMapper(CircuitDto circuitDto) {
        map(ElectricalProperty.AMPS, circuitDto::getAmps, circuitDto::setAmps);
        map(ElectricalProperty.AMPS_AVG, circuitDto::getAmpsAvg, circuitDto::setAmpsAvg);
        map(ElectricalProperty.AMPS_MAX, circuitDto::getAmpsMax, circuitDto::setAmpsMax);
        map(ElectricalProperty.AMPS_N, circuitDto::getAmpsN, circuitDto::setAmpsN);
        map(ElectricalProperty.AMPS_EARTH, circuitDto::getAmpsEarth, circuitDto::setAmpsEarth);
        map(ElectricalProperty.AMPS_UNBALANCE, circuitDto::getAmpsUnbalance, circuitDto::setAmpsUnbalance);
        map(ElectricalProperty.AMPS_DEMAND, circuitDto::getAmpsDemand, circuitDto::setAmpsDemand);
        map(ElectricalProperty.AMPS_DEMAND_MAX, circuitDto::getAmpsDemandMax, circuitDto::setAmpsDemandMax);
        map(ElectricalProperty.BREAKER_SIZE, circuitDto::getBreakerSize, circuitDto::setBreakerSize);
        map(ElectricalProperty.FREQUENCY, circuitDto::getFrequency, circuitDto::setFrequency);
        map(ElectricalProperty.KVA, circuitDto::getKva, circuitDto::setKva);
        map(ElectricalProperty.KVAR, circuitDto::getKvar, circuitDto::setKvar);
        map(ElectricalProperty.KW, circuitDto::getKw, circuitDto::setKw);
        map(ElectricalProperty.KW_MAX, circuitDto::getKwMax, circuitDto::setKwMax);
        map(ElectricalProperty.KW_DEMAND, circuitDto::getKwDemand, circuitDto::setKwDemand);
        map(ElectricalProperty.KW_DEMAND_MAX, circuitDto::getKwDemandMax, circuitDto::setKwDemandMax);
        map(ElectricalProperty.KWH, circuitDto::getKwh, circuitDto::setKwh);
        map(ElectricalProperty.LOAD_PERCENT, circuitDto::getLoadPercent, circuitDto::setLoadPercent);
        map(ElectricalProperty.PF, circuitDto::getPf, circuitDto::setPf);
        map(ElectricalProperty.PHASE_ANGLE, circuitDto::getPhaseAngle, circuitDto::setPhaseAngle);
        map(ElectricalProperty.VOLTS, circuitDto::getVolts, circuitDto::setVolts);
        map(ElectricalProperty.VOLTS_LN, circuitDto::getVoltsLn, circuitDto::setVoltsLn);
        map(ElectricalProperty.VOLTS_LL, circuitDto::getVoltsLl, circuitDto::setVoltsLl);
        map(ElectricalProperty.VOLTS_LN_AVG, circuitDto::getVoltsLnAvg, circuitDto::setVoltsLnAvg);
        map(ElectricalProperty.VOLTS_LL_AVG, circuitDto::getVoltsLlAvg, circuitDto::setVoltsLlAvg);
        map(ElectricalProperty.VOLTS_UNBALANCE, circuitDto::getVoltsUnbalance, circuitDto::setVoltsUnbalance);
        mapPhase(circuitDto, Phase.A);
        mapPhase(circuitDto, Phase.B);
        mapPhase(circuitDto, Phase.C);
    }

    /**
     * Creates a missing phase DTO and stores it on the circuit before returning it, so a setter
     * always has a target; every phase other than A and B falls to C.
     */
    private CircuitDto.CircuitPhaseDto phaseDto(CircuitDto circuitDto, Phase phase) {
        switch (phase) {
            case A:
                if (circuitDto.getPhaseA() == null) {
                    circuitDto.setPhaseA(new CircuitDto.CircuitPhaseDto());
                }
                return circuitDto.getPhaseA();
            case B:
                if (circuitDto.getPhaseB() == null) {
                    circuitDto.setPhaseB(new CircuitDto.CircuitPhaseDto());
                }
                return circuitDto.getPhaseB();
            default:
                if (circuitDto.getPhaseC() == null) {
                    circuitDto.setPhaseC(new CircuitDto.CircuitPhaseDto());
                }
                return circuitDto.getPhaseC();
        }
    }

    /**
     * Unlike phaseDto, creates nothing, so reading a point never adds an empty phase DTO to the
     * circuit.
     */
    private CircuitDto.CircuitPhaseDto existingPhaseDto(CircuitDto circuitDto, Phase phase) {
        switch (phase) {
            case A:
                return circuitDto.getPhaseA();
            case B:
                return circuitDto.getPhaseB();
            default:
                return circuitDto.getPhaseC();
        }
    }

    private void mapPhase(CircuitDto circuitDto, Phase phase) {
        String p = phase.name();
        mapPhaseProperty(circuitDto, phase, "AMPS_" + p, CircuitDto.CircuitPhaseDto::getAmps, CircuitDto.CircuitPhaseDto::setAmps);
        mapPhaseProperty(circuitDto, phase, "LOAD_PERCENT_" + p, CircuitDto.CircuitPhaseDto::getLoadPercent, CircuitDto.CircuitPhaseDto::setLoadPercent);
        mapPhaseProperty(circuitDto, phase, "VOLTS_" + p + "N", CircuitDto.CircuitPhaseDto::getVoltsLn, CircuitDto.CircuitPhaseDto::setVoltsLn);
        // The line-to-line pair runs A to AB, B to BC and C to CA; for phase B the names built
        // include AMPS_B, VOLTS_BN and VOLTS_BC.
        String ll = phase == Phase.A ? "AB" : phase == Phase.B ? "BC" : "CA";
        mapPhaseProperty(circuitDto, phase, "VOLTS_" + ll, CircuitDto.CircuitPhaseDto::getVoltsLl, CircuitDto.CircuitPhaseDto::setVoltsLl);
        mapPhaseProperty(circuitDto, phase, "PF_" + p, CircuitDto.CircuitPhaseDto::getPf, CircuitDto.CircuitPhaseDto::setPf);
        mapPhaseProperty(circuitDto, phase, "PHASE_ANGLE_" + p, CircuitDto.CircuitPhaseDto::getPhaseAngle, CircuitDto.CircuitPhaseDto::setPhaseAngle);
        mapPhaseProperty(circuitDto, phase, "KW_" + p, CircuitDto.CircuitPhaseDto::getKw, CircuitDto.CircuitPhaseDto::setKw);
        mapPhaseProperty(circuitDto, phase, "KWH_" + p, CircuitDto.CircuitPhaseDto::getKwh, CircuitDto.CircuitPhaseDto::setKwh);
        mapPhaseProperty(circuitDto, phase, "KVA_" + p, CircuitDto.CircuitPhaseDto::getKva, CircuitDto.CircuitPhaseDto::setKva);
        mapPhaseProperty(circuitDto, phase, "KVAR_" + p, CircuitDto.CircuitPhaseDto::getKvar, CircuitDto.CircuitPhaseDto::setKvar);
        mapPhaseProperty(circuitDto, phase, "FREQUENCY_" + p, CircuitDto.CircuitPhaseDto::getFrequency, CircuitDto.CircuitPhaseDto::setFrequency);
    }

    private void mapPhaseProperty(CircuitDto circuitDto, Phase phase, String propertyName,
                                  java.util.function.Function<CircuitDto.CircuitPhaseDto, PointDto> getter,
                                  java.util.function.BiConsumer<CircuitDto.CircuitPhaseDto, PointDto> setter) {
        // A built name with no ElectricalProperty constant is skipped, so that phase property gets
        // neither a getter nor a setter.
        ElectricalProperty property;
        try {
            property = ElectricalProperty.valueOf(propertyName);
        } catch (IllegalArgumentException e) {
            return;
        }
        // The getter returns null while the phase DTO is absent; the setter goes through phaseDto
        // and so creates it on first write.
        map(property, () -> {
            CircuitDto.CircuitPhaseDto phaseDto = existingPhaseDto(circuitDto, phase);
            return phaseDto == null ? null : getter.apply(phaseDto);
        }, point -> setter.accept(phaseDto(circuitDto, phase), point));
    }

    /**
     * Registering a property again replaces its earlier getter and setter.
     */
    private void map(ElectricalProperty property, MapGetter getter, Consumer<PointDto> setter) {
        getters.put(property, getter);
        setters.put(property, setter);
    }

    /** The point of the property, or null when the circuit has none. */
    public PointDto get(ElectricalProperty property) {
        // A null property, or one with no registered getter, gives null rather than an exception.
        MapGetter getter = property == null ? null : getters.get(property);
        return getter == null ? null : getter.get();
    }

    /** Puts the point in the circuit's DTO at the place of the property. */
    public void set(ElectricalProperty property, PointDto pointDto) {
        // A null or unregistered property is ignored silently, and the point is not stored
        // anywhere.
        Consumer<PointDto> setter = property == null ? null : setters.get(property);
        if (setter != null) {
            setter.accept(pointDto);
        }
    }

    /**
     * Returns the internal map itself, so changes to it alter what get and getCircuitPoints see.
     */
    public Map<ElectricalProperty, MapGetter> getGetters() {
        return getters;
    }

    /** Every point the circuit has, in property order. */
    public List<PointDto> getCircuitPoints() {
        List<PointDto> points = new ArrayList<>();
        // Each getter runs against the live DTO, and properties with no point are left out, so the
        // list may be empty.
        for (MapGetter getter : getters.values()) {
            PointDto point = getter.get();
            if (point != null) {
                points.add(point);
            }
        }
        return points;
    }
}
