/*
 * Persists one point's configuration as a JPA entity in the point table, keeping its alarm,
 * warning, history and value-source settings in a single row. Lombok generates the accessors,
 * equals, hashCode and toString. Equals and hashCode also take in BaseEntity's fields and the
 * related collection and alarm class entities.
 */
package com.fendenex.environet.evo.facilities.data.entity;

import com.fendenex.environet.evo.data.entity.BaseEntity;
import com.fendenex.environet.evo.facilities.svc.BacnetObjectType;
import com.fendenex.environet.evo.facilities.svc.BacnetPropertyId;
import com.fendenex.environet.evo.facilities.svc.ElectricalProperty;
import com.fendenex.environet.evo.facilities.svc.ModbusDataType;
import com.fendenex.environet.evo.facilities.svc.PointType;
import com.fendenex.environet.evo.facilities.svc.PointValueSource;
import com.fendenex.environet.evo.facilities.svc.SnmpDataType;
import com.fendenex.environet.evo.facilities.svc.ValueConfidence;
import com.fendenex.environet.evo.facilities.svc.ValueConversion;
import com.fendenex.environet.evo.metadata.svc.SystemUnits;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The PointEntity contains all of the data associated with a point for
 * polling, history, and alarming.
 *
 */

@Entity
@Data
@Table(name = "point")
@EqualsAndHashCode(callSuper=true)
public class PointEntity extends BaseEntity {

	/**
	 * Rejected both by the NOT NULL column and by bean validation, which also requires 1 to 255
	 * characters, so an empty string fails the size check.
	 */
	@Column(nullable = false)
	@NotNull
	@Size(min = 1, max = 255)
    private String name;

    private String gddId;

    /**
     * Boxed Boolean, so the column may hold null, which callers must tell apart from false.
     */
    private Boolean enabled;

    /**
     * Stored as the enum constant's name, so renaming a PointType constant leaves existing rows
     * unreadable; every other enum field in this entity is mapped the same way.
     */
    @Enumerated(EnumType.STRING)
    private PointType type;

    @Enumerated(EnumType.STRING)
    private ElectricalProperty electricalProperty;

    private Boolean writable;

    @Enumerated(EnumType.STRING)
    private SystemUnits units;

    /**
     * Each point must belong to a collection: the collection_id foreign key is NOT NULL, and
     * validation rejects a null reference before persisting.
     */
    @NotNull
	@ManyToOne
	@JoinColumn(name = "collection_id", nullable = false)
	private CollectionEntity collection;

    @Enumerated(EnumType.STRING)
    private ValueConfidence confidence;

    private Integer pointPrecision;

    private String enumValues;

    private Boolean propagateErrors;

    /* Alarm-related fields */

    private Boolean alarmEnabled;
    
    private Boolean alarmLowEnabled;

    private Boolean alarmHighEnabled;
    
    private String alarmValues;

    private String alarmLowLimit;

    private String alarmHighLimit;

    /**
     * Optional link held in alarm_class_id; the warning settings below point to the same entity
     * type through their own column.
     */
    @ManyToOne
    @JoinColumn(name = "alarm_class_id")
    private AlarmClassEntity alarmClass;

    private Long alarmTimeDelay;
    
    private Double alarmDeadband;

    private String alarmMessage;

    private String alarmNormalMessage;

    private String alarmInstructions;

    /* Warning-related fields */

    private Boolean warningEnabled;

    private Boolean warningLowEnabled;
    
    private Boolean warningHighEnabled;
    
    private String warningValues;

    private String warningLowLimit;

    private String warningHighLimit;

    /**
     * Separate from alarmClass, so warnings and alarms may reference different classes or none.
     */
    @ManyToOne
    @JoinColumn(name = "warning_class_id")
    private AlarmClassEntity warningClass;

    private Long warningTimeDelay;
    
    private Double warningDeadband;

    private String warningMessage;
    
    private String warningNormalMessage;

    private String warningInstructions;

    /* History-related fields */

    private Boolean historyEnabled;

    private Long historyForceInterval;
    
    private String historyChangeTolerance;

    private Integer historyRecordCapacity;

    private Boolean unlimitedRecordCapacity;

    /* Other Alarm fields */

    private String normalRangeMax;

    private String normalRangeMin;

    private Long outOfNormalLimit;

    /* Value source-related fields */
    
    @Enumerated(EnumType.STRING)
    private PointValueSource valueSource;

    /**
     * The SNMP, Modbus and BACnet columns below are all nullable, so one row carries fields for
     * every protocol side by side with these value-source settings.
     */
    @Enumerated(EnumType.STRING)
    private ValueConversion valueConversion;

    private Double valueOffset;

    private Double valueScale;

    private String derivedFormula;

    /* SNMP PointValueSource-related fields */
    
    private String snmpOid;

    @Enumerated(EnumType.STRING)
    private SnmpDataType snmpDataType;

    /* Modbus PointValueSource-related fields */
    
    private String dataAddressValue;
    
    @Enumerated(EnumType.STRING)
    private ModbusDataType modbusDataType;
    
    private Integer beginningBit;
    
    private Integer numberOfBits;
    
    private Integer bitNumber;
    
    /* BACnet PointValueSource-related fields */
    
    @Enumerated(EnumType.STRING)
    private BacnetObjectType objectType;
    
    /**
     * Boxed Integer, so an unset instance number is stored as null rather than 0.
     */
    private Integer objectInstanceNumber;
    
    @Enumerated(EnumType.STRING)
    private BacnetPropertyId propertyId;
}
