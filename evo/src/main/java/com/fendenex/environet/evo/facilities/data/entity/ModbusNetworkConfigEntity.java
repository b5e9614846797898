/*
 * Maps one Modbus network configuration row: device address, ping address with its own data type
 * and register type, byte orders for float and long values, and a receive processing mode. Lombok
 * generates accessors, toString, equals and hashCode, and callSuper = true makes equality include
 * the BaseIdentifierEntity fields.
 */
package com.fendenex.environet.evo.facilities.data.entity;

import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;
import com.fendenex.environet.evo.facilities.svc.ByteOrder;
import com.fendenex.environet.evo.facilities.svc.ModbusDataType;
import com.fendenex.environet.evo.facilities.svc.ModbusRegType;
import com.fendenex.environet.evo.facilities.svc.ProcessMode;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * ORM model of the modbus_network_config table.
 * 
 * 
 * Relationship to other Entities: NONE
 */

@Data
@EqualsAndHashCode(callSuper = true)
@Entity
@Table(name = "modbus_network_config")
public class ModbusNetworkConfigEntity extends BaseIdentifierEntity {
	
	private Integer deviceAddress;
	
	private String pingAddress;
	
	/**
	 * STRING mapping stores each constant's name, so renaming a constant in any of these enums
	 * leaves existing rows that no longer match.
	 */
	@Enumerated(EnumType.STRING)
	private ModbusDataType pingAddressDataType;
	
	@Enumerated(EnumType.STRING)
	private ModbusRegType pingAddressRegType;
	
	/**
	 * Float and long values each have their own byte order.
	 */
	@Enumerated(EnumType.STRING)
	private ByteOrder floatByteOrder;
	
	@Enumerated(EnumType.STRING)
	private ByteOrder longByteOrder;
	
	@Enumerated(EnumType.STRING)
	private ProcessMode rxProcessMode;
}
