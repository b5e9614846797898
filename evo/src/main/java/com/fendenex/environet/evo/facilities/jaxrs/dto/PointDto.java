/*
 * Describes a point as a JAXB-bound bean whose accessors, equals and hashCode come from Lombok,
 * with equality also covering BaseDto's fields. Fields are bound directly, so the nested alarm,
 * warning, history, proxy and protocol configs travel as child elements and are checked through
 * cascaded bean validation. The parent kind is derived from whichever owner reference is set
 * rather than stored, and AlarmConfig can switch on its own alarm flags when limits or alarm
 * values are present but not yet enabled.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.facilities.svc.ComponentStatus;
import com.fendenex.environet.evo.facilities.svc.ElectricalProperty;
import com.fendenex.environet.evo.facilities.svc.PointParentType;
import com.fendenex.environet.evo.facilities.svc.PointType;
import com.fendenex.environet.evo.facilities.svc.PointValueSource;
import com.fendenex.environet.evo.facilities.svc.ValueConfidence;
import com.fendenex.environet.evo.facilities.svc.ValueConversion;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupDto;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.metadata.svc.SystemUnits;
import com.fendenex.environet.evo.query.QueryExtension;
import com.fendenex.environet.evo.query.QueryExtensionGroup;
import com.fendenex.environet.evo.query.common.StatusValueTransformer;

import java.util.Date;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.commons.collections4.CollectionUtils;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
@Data
@EqualsAndHashCode(callSuper = true)
public class PointDto extends BaseDto {

	/**
	 * Checks owner references in a fixed precedence (circuit, device, rack, group, then tenant)
	 * and returns the first one set, so a point holding both a device and a rack reports DEVICE;
	 * with none set it returns null. Access is field-based and no field backs this value, so JAXB
	 * does not write it out.
	 */
	public PointParentType getPointParentType() {
		if (getCircuit() != null) {
			return PointParentType.CIRCUIT;
		} else if (getDevice() != null) {
			return PointParentType.DEVICE;
		}  else if (getRack() != null) {
			return PointParentType.RACK;
		} else if (getGroup() != null) {
			return PointParentType.GROUP;
		} else if (getTenant() != null) {
			return PointParentType.TENANT;
		} else {
			return null;
		}
	}

	private String pointPath;

	@Size(max = 255, message = "{NAME_INVALID_LENGTH}")
	private String name;

	@Size(max = 255, message = "{GDD_ID_INVALID_LENGTH}")
	private String gddId;

	/**
	 * Bound to XML under the element name pointType rather than type.
	 */
	@XmlElement(name = "pointType")
	private PointType type;

	private String collectionId;

	@Valid
	private LocationDto location;

	private DeviceDto device;

	private CircuitDto circuit;

	private RackDto rack;

	private TenantDto tenant;

	private GroupDto group;

	private ElectricalProperty electricalProperty;

	private Boolean enabled;

	private Boolean writable;

	private Integer precision;

	private Boolean propagateErrors;

	private String liveValue;

	private String faultCause;

	private Boolean setLiveValue;

	private SystemUnits units;

	@Size(max = 2048, message = "{ENUM_VALUES_INVALID_LENGTH}")
	private String enumValues;

	@QueryExtension(valueTransformer = StatusValueTransformer.class)
	private ComponentStatus status;

	private ValueConfidence confidence;

	@Valid
	private AlarmConfig alarmConfig;

	@Valid
	private AlarmConfig warningConfig;

	@Valid
	private HistoryConfig historyConfig;

	@Valid
	private ProxyConfig proxyConfig;

	@Valid
	private SnmpPointConfigDto snmpConfig;

	@Valid
	private ModbusPointConfigDto modbusConfig;

	@Valid
	private BacnetPointConfigDto bacnetConfig;

	@Data
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class ProxyConfig {
		private PointValueSource valueSource;
		@Size(max = 2048, message = "{DERIVED_FORMULA_INVALID_LENGTH}")
		private String derivedFormula;
		private ValueConversion valueConversion;
		private Double valueOffset;
		private Double valueScale;
		/**
		 * Nests a full PointDto, so a non-null proxyPoint is serialized and validated together
		 * with its own fields and configs.
		 */
		private PointDto proxyPoint;
		private Date lastSuccessfulPoll;
	}

	@Data
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class HistoryConfig {
        private Boolean enabled;
        private Long forceInterval;
        @Size(max = 255, message = "{CHANGE_TOLERANCE_INVALID_LENGTH}")
        private String changeTolerance;
        private Integer recordCapacity;
        private Boolean unlimitedRecordCapacity;
        /**
         * state and faultCause belong to the NIAGARA query extension group, unlike the EVO group
         * set on the outer class.
         */
        @QueryExtensionGroup(QueryExtensionGroup.Group.NIAGARA)
        private String state;
        @QueryExtensionGroup(QueryExtensionGroup.Group.NIAGARA)
        private String faultCause;

        /**
         * Returns the same nullable Boolean as the Lombok-generated getEnabled, so callers must
         * handle null.
         */
        public Boolean isEnabled() {
            return enabled;
        }
	}

	@Data
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class AlarmConfig {

		/**
		 * For numeric points, it enables each limit that is not already enabled and holds a
		 * non-blank value other than the infinite default, and records that as a change. It then
		 * enables the alarm as a whole when needed, and returns true when it changed anything.
		 * Example: numeric, highLimit "100" with highLimitEnabled null, lowLimit "-Infinity",
		 * enabled false; this enables the high limit only, then sets enabled, and returns true.
		 */
		public boolean forceEnableAlarms(final boolean isNumericType) {
			boolean result = false;
			if (isNumericType) {
				if (!Boolean.TRUE.equals(getHighLimitEnabled())
						&& !StringUtils.isNullOrBlank(getHighLimit())
						&& !DEFAULT_NORMAL_RANGE_MAX.equals(getHighLimit())) {
					setHighLimitEnabled(Boolean.TRUE);
					result = true;
				}

				if (!Boolean.TRUE.equals(getLowLimitEnabled())
						&& !StringUtils.isNullOrBlank(getLowLimit())
						&& !DEFAULT_NORMAL_RANGE_MIN.equals(getLowLimit())) {
					setLowLimitEnabled(Boolean.TRUE);
					result = true;
				}
			}

			// The overall flag is set only when it is not already TRUE. Numeric points need a
			// limit switched on in this same call, and non-numeric points need a non-empty
			// alarmValues list. A numeric point whose limits were already enabled but whose
			// enabled flag is off stays disabled, and the method returns false.
			if (!Boolean.TRUE.equals(getEnabled())) {
				if (isNumericType && result) {
					setEnabled(Boolean.TRUE);
				} else if (!isNumericType && CollectionUtils.isNotEmpty(getAlarmValues())) {
					setEnabled(Boolean.TRUE);
					result = true;
				}
			}

			return result;
		}

		/**
		 * Limits are compared to these exact, case-sensitive strings, so only this spelling counts
		 * as the unbounded default that is never auto-enabled.
		 */
		private static final String DEFAULT_NORMAL_RANGE_MAX = "Infinity";
		public static final String DEFAULT_NORMAL_RANGE_MIN = "-Infinity";

		private Boolean enabled;
		private List<String> alarmValues;
		private Boolean lowLimitEnabled;
		private Boolean highLimitEnabled;
		@Size(max = 255, message = "{LOW_LIMIT_INVALID_LENGTH}")
		private String lowLimit;
		@Size(max = 255, message = "{HIGH_LIMIT_INVALID_LENGTH}")
		private String highLimit;
		@Valid
		private AlarmClassDto alarmClass;
		private Long timeDelay;
		private Double deadband;
		@Size(max = 255, message = "{ALARM_MESSAGE_INVALID_LENGTH}")
		private String alarmMessage;
		@Size(max = 255, message = "{NORMAL_MESSAGE_INVALID_LENGTH}")
		private String normalMessage;
		@Size(max = 2048, message = "{INSTRUCTIONS_INVALID_LENGTH}")
		private String instructions;
	}
}
