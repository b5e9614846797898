/*
 * A circuit as the API sends it: its type, phase and enclosure position, whether it is an input,
 * and the device, collection, rack, rack feed and tenant it is linked to. Its readings are
 * PointDtos. Circuit-level points sit on the circuit itself. phaseA, phaseB and phaseC each hold
 * the same eleven readings for a single phase. The device and the collection each appear twice,
 * once as an id and once as a nested DTO.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.jaxrs.dto.BaseDto;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@XmlRootElement
public class CircuitDto extends BaseDto {

    /** The points of one phase of the circuit. */
    @Data
    public static class CircuitPhaseDto {
        /**
         * Each reading is a PointDto; a reading left unset stays null.
         */
        private PointDto amps;
        private PointDto loadPercent;
        private PointDto voltsLn;
        private PointDto voltsLl;
        private PointDto pf;
        private PointDto phaseAngle;
        private PointDto kw;
        private PointDto kwh;
        private PointDto kva;
        private PointDto kvar;
        private PointDto frequency;
    }

    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto ampsAvg;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto ampsDemand;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto ampsDemandMax;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto ampsEarth;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto ampsMax;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto ampsN;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto ampsUnbalance;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto breakerSize;
    private com.fendenex.environet.evo.facilities.svc.CircuitType circuitType;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.CollectionDto collection;
    private java.lang.String collectionId;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto device;
    private java.lang.String deviceId;
    /**
     * Boolean, not boolean, so an unset value stays null instead of defaulting to false.
     */
    private java.lang.Boolean isInput;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto kwDemand;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto kwDemandMax;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto kwMax;
    private java.lang.String name;
    private java.lang.String path;
    private com.fendenex.environet.evo.facilities.svc.Phase phase;
    /**
     * Each phase has its own CircuitPhaseDto, and a phase left unset is null.
     */
    private com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto.CircuitPhaseDto phaseA;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto.CircuitPhaseDto phaseB;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto.CircuitPhaseDto phaseC;
    /**
     * position holds the number and positionLabel the display text; nothing here keeps them in
     * step.
     */
    private java.lang.Integer position;
    private java.lang.String positionLabel;
    private com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto rack;
    private com.fendenex.environet.evo.itequipment.jaxrs.dto.RackFeedDto rackFeed;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.ComponentStatusDto status;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.TenantDto tenant;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto volts;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto voltsLlAvg;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto voltsLnAvg;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto voltsUnbalance;

    /**
     * These repeat the eleven reading names of CircuitPhaseDto at circuit level, beside the
     * per-phase copies held in phaseA to phaseC.
     */
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto amps;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto frequency;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto kva;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto kvar;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto kw;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto kwh;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto loadPercent;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto pf;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto phaseAngle;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto voltsLl;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto voltsLn;
}
