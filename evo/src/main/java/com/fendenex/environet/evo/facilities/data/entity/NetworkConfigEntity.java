/*
 * Maps one network configuration row: protocol, address, port, a shared alarm class, polling and
 * retry settings, optional SNMP, Modbus and BACnet sub-configurations, and a list of Modbus device
 * poll configs. The sub-configurations and poll configs belong to this row, so saves and deletes
 * cascade to them. The alarm class is only referenced.
 */
package com.fendenex.environet.evo.facilities.data.entity;

import com.fendenex.common.NetworkProtocol;
import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@Entity
@Table(name = "network_config")
public class NetworkConfigEntity extends BaseIdentifierEntity {

	@Enumerated(EnumType.STRING)
	private NetworkProtocol networkProtocol;

	private String macAddress;

	private String ipAddress;

	private Integer port;

	/**
	 * No cascade here, unlike the links below, so the AlarmClassEntity must already be persisted
	 * before this row is saved.
	 */
	@ManyToOne
	@JoinColumn(name = "alarm_class_id")
	private AlarmClassEntity alarmClass;

	private Boolean pollEnabled;

	private Long pollFrequency;

	private Integer retryCount;

	private Long responseTimeout;

	/**
	 * With orphanRemoval, replacing this object or setting it to null deletes the former SNMP row;
	 * the Modbus and BACnet links behave the same.
	 */
	@OneToOne(orphanRemoval = true, cascade = CascadeType.ALL)
	@JoinColumn(name = "snmp_network_config_id")
	private SnmpNetworkConfigEntity snmpConfig;

	@OneToOne(orphanRemoval = true, cascade = CascadeType.ALL)
	@JoinColumn(name = "modbus_network_config_id")
	private ModbusNetworkConfigEntity modbusConfig;

	@OneToOne(orphanRemoval = true, cascade = CascadeType.ALL)
	@JoinColumn(name = "bacnet_network_config_id")
	private BacnetNetworkConfigEntity bacnetConfig;
	
	/**
	 * The network_config_id foreign key is stored in the poll config rows, and this side writes
	 * it.
	 */
	@OneToMany(orphanRemoval = true, cascade = CascadeType.ALL)
	@JoinColumn(name = "network_config_id")
	private List<ModbusDevicePollConfigEntity> modbusDevicePollConfigs;
}
