/*
 * JPA entity for the modbus_device_poll_config table, describing one Modbus read: where it starts,
 * how the data is typed, how many consecutive points to poll and in what group size, plus a
 * read-status error code and description. Both enums are stored by constant name.
 */
package com.fendenex.environet.evo.facilities.data.entity;

import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;
import com.fendenex.environet.evo.facilities.svc.ModbusDataAddressType;
import com.fendenex.environet.evo.facilities.svc.ModbusPollConfigDataType;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@ToString
@Entity
@Table(name = "modbus_device_poll_config")
public class ModbusDevicePollConfigEntity extends BaseIdentifierEntity {

    private String name;

    private Boolean enabled;

    @Enumerated(EnumType.STRING)
    private ModbusDataAddressType startAddressType;

    /**
     * Kept as text; its meaning depends on startAddressType.
     */
    private String startAddressValue;

    @Enumerated(EnumType.STRING)
    private ModbusPollConfigDataType pollConfigDataType;

    private Integer consecutivePointsToPoll;

    private Integer readGroupSize;

    private Integer readStatusErrorCode;

    private String readStatusErrorDescription;

}
