/*
 * Probes one device for discovery using the settings in a DeviceDto and returns what was learned
 * as a DeviceDto. The constructor validates the device and its IP address first, so each discovery
 * method can rely on the stored address, and the methods can be called in any order. The SNMP path
 * checks reachability and then reads a description and a MAC address, returning a partly filled
 * result if a later read fails. The Modbus path only opens and closes a connection, and the BACnet
 * path builds a result without contacting the device.
 */
package com.fendenex.environet.evo.hardware.data;

import com.fendenex.common.NetworkProtocol;
import com.fendenex.common.protocol.snmp.svc.SnmpClient;
import com.fendenex.common.protocol.snmp.svc.SnmpConfig;
import com.fendenex.common.protocol.snmp.svc.SnmpConfigService;
import com.fendenex.common.protocol.snmp.svc.SnmpServiceManager;
import com.fendenex.common.util.NetworkUtils;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.facilities.jaxrs.dto.BacnetNetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NetworkConfigDto;
import com.fendenex.environet.evo.hardware.svc.HardwareException;
import com.fendenex.environet.evo.modbus.ModbusClient;

import java.io.IOException;

/**
 * <p>
 * DAO for discovering a device over SNMP, Modbus or BACnet.
 * </p>
 */
public class HardwareHttpDao {

	private DeviceDto deviceDto;
	private String hardwareName;
	/**
	 * Set only by validateAndSetIpAddress, so after construction it holds a non-blank address that
	 * passed NetworkUtils.ipAddressIsValid.
	 */
	private String ipAddress = null;


	/**
	 * Validation runs before any field is set, so a null device, a missing network config, or a
	 * blank or invalid address throws HardwareException and no instance is created.
	 */
	public HardwareHttpDao(DeviceDto deviceDto) {
		validateAndSetIpAddress(deviceDto);

		this.deviceDto = deviceDto;
		hardwareName = (deviceDto.getName() != null ? deviceDto.getName() : "unknown");
	}
	
	public DeviceDto getHardwareValuesDiscoverySnmpOnly() {
		DeviceDto responseDeviceDto = new DeviceDto();
		
		// Compile snmp-related configuration.
		SnmpConfig snmpConfig = SnmpConfigService.convertDeviceSnmpConfigToSnmpConfig(deviceDto.getNetworkConfig());
		
		// Verify that the SNMP configuration is valid.
		SnmpServiceManager.validateSnmpConfig(snmpConfig);

		// Determine if device is reachable via SNMP.
		if (!SnmpClient.isSnmpReachable(ipAddress, snmpConfig, 0)) {
			throw new HardwareException("Device is unreachable via snmp");
		}

		// Each read is caught separately. A failed description read returns the empty result. A
		// failed MAC read returns the description without network config, because the config is
		// attached only after getMacAddress returns.
		try {
			// Get the sysDescr field.
			String sysDescr = getHardwareSysDescr(snmpConfig);
			responseDeviceDto.setDescription(sysDescr);
		} catch (Exception e) {
			EvoLogger.warning(e.getMessage(),e);
			return responseDeviceDto;
		}
		
		try {
			// Get the mac address of the device.
			String macAddress = SnmpClient.getMacAddress(ipAddress, snmpConfig, 0);
			responseDeviceDto.setNetworkConfig(new NetworkConfigDto());
			responseDeviceDto.getNetworkConfig().setNetworkProtocol(NetworkProtocol.SNMP);
			responseDeviceDto.getNetworkConfig().setMacAddress(macAddress);
		} catch (Exception e) {
			EvoLogger.warning(e.getMessage(),e);
			return responseDeviceDto;
		}
		
		return responseDeviceDto;
		
	}
		
	public DeviceDto getHardwareValuesDiscoveryModbusOnly() {

		// A missing response timeout defaults to 3000, and the value is narrowed to int for the
		// client.
		long responseTimeout = deviceDto.getNetworkConfig().getResponseTimeout() == null ? 3000l : deviceDto.getNetworkConfig().getResponseTimeout(); 
		
		ModbusClient modbusClient = null;
		
		try {
			modbusClient = new ModbusClient(deviceDto.getNetworkConfig().getIpAddress(), deviceDto.getNetworkConfig().getPort(), (int)responseTimeout);
			modbusClient.connect();
		} catch (IOException e) {
			throw new HardwareException("Device is unreachable");
		} finally {
			// Runs whether or not connect succeeded, so a working connection is closed right away.
			// Disconnect errors are ignored so they cannot replace the unreachable error.
			if (modbusClient != null) {
				try {modbusClient.disconnect();} catch (IOException ioe) {}
			}
		}
		// Returns the constructor's DeviceDto unchanged; reaching here means only that connect did
		// not throw.
		return deviceDto;
	}
	

	public DeviceDto getHardwareValuesDiscoveryBacnetOnly() {
		
		DeviceDto bacnetDeviceDto = new DeviceDto();

		// An unspecified address yields no device.
		if ("0.0.0.0".equals(ipAddress)) {
			throw new HardwareException("No devices found");
		}

		// Compile bacnet-related configuration.
		NetworkConfigDto networkConfig = new NetworkConfigDto();
		networkConfig.setNetworkProtocol(NetworkProtocol.BACNET);
		bacnetDeviceDto.setNetworkConfig(networkConfig);
		// Compile bacnet-related configuration.
		BacnetNetworkConfigDto bacnetConfig = new BacnetNetworkConfigDto();
		bacnetDeviceDto.getNetworkConfig().setBacnetConfig(bacnetConfig);
		return bacnetDeviceDto;

	}

	private void validateAndSetIpAddress(DeviceDto deviceDto) {
		if (deviceDto == null) {
			throw new HardwareException("Device was not provided.");
		} else if (deviceDto.getNetworkConfig() == null) {
			throw new HardwareException("Network configuration was not provided.");
		}

		String ip = deviceDto.getNetworkConfig().getIpAddress();
		String ipVersion = "IPv4";

		if (ip != null && ! ip.trim().isEmpty()) {
			if (! NetworkUtils.ipAddressIsValid(ip)) {
				throw new HardwareException(String.format("Invalid IP address: %s", ip));
			}
			ipAddress = ip;
		} else {
			throw new HardwareException(String.format("%s address was not provided.", ipVersion));
		}

	}

	private String getHardwareSysDescr(SnmpConfig snmpConfig) {
		String sysDescr;

		try {
			// The value read becomes the description. Any failure is rethrown as HardwareException
			// naming the hardware (or "unknown") and the address.
			sysDescr = SnmpClient.getOidValue(ipAddress, snmpConfig, "1.3.6.1.2.1.1.1.0");
		} catch (Exception e) {
			throw new HardwareException(String.format("Could not get sysDescr oid from %s (%s): %s", hardwareName, ipAddress, e.getMessage()));
		}

		return sysDescr;
	}

}
