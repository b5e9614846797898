/*
 * Builds immediate job batches that scan networks for hardware and passes each one to the
 * immediate job batch service to create. For SNMP and Modbus, a user-entered address string is
 * expanded into a deduplicated, sorted address list, and each address becomes a scan job carrying
 * a prefilled device. For BACnet, a broadcast discovery run finds the devices itself. If BACnet is
 * enabled in the stored configuration, discovery turns it off and turns it back on afterwards,
 * even when discovery throws. Other methods supply default scan parameters per protocol and copy a
 * scan result into a new device.
 */
package com.fendenex.environet.evo.hardware.svc;

import com.fendenex.common.NetworkProtocol;
import com.fendenex.common.util.NetworkUtils;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.admin.jaxrs.dto.BacnetConfigurationDto;
import com.fendenex.environet.evo.admin.svc.BacnetConfigurationService;
import com.fendenex.environet.evo.facilities.jaxrs.dto.BacnetNetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.SnmpNetworkConfigDto;
import com.fendenex.environet.evo.facilities.svc.DeviceService;
import com.fendenex.environet.evo.immediatejobbatch.ipscanjob.jaxrs.dto.IpScanJobDto;
import com.fendenex.environet.evo.immediatejobbatch.svc.ImmediateJobBatchService;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobBatchDto;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.code_house.bacnet4j.wrapper.api.BacNetClient;
import org.code_house.bacnet4j.wrapper.api.Device;
import org.code_house.bacnet4j.wrapper.ip.BacNetIpClient;
import org.springframework.stereotype.Service;

@Service
public class HardwareService {

  /**
   * Receives the finished batch DTOs and returns whatever it creates from them.
   */
  private final ImmediateJobBatchService immediateJobBatchService;
  /**
   * Read and written around BACnet discovery to switch BACnet off and back on.
   */
  private final BacnetConfigurationService bacnetConfigurationService;

	/**
	 * IP scan for SNMP or Modbus devices.
	 */
	public JobBatchDto createIpScanJobBatch(IpScanHardwareParams params) {
		// Rejected before any parsing, so a missing request never reaches address expansion.
		if (params == null) {
			throw new InvalidParameterException(MessageKeys.IP_SCAN_MISSING_PARAMETERS);
		}

		List<String> targetIpList = ipAddressesToUniqueSortedList(params.getTargetIps());
		if ((targetIpList == null) || (targetIpList.isEmpty())) {
			throw new InvalidParameterException(MessageKeys.IP_SCAN_MISSING_ADDRESS);
		}

		List<JobDto> jobDtos = new ArrayList<JobDto>();

		for (String targetIp : targetIpList) {
      DeviceDto deviceDto;

      // The protocol is checked inside the loop, so any protocol other than SNMP or MODBUS throws
      // on the first address and no batch is created.
      if (NetworkProtocol.SNMP == params.getNetworkProtocol()) {
        deviceDto = makeDeviceFromIpScanSnmpParams(params, targetIp);
      } else if (NetworkProtocol.MODBUS == params.getNetworkProtocol()) {
        deviceDto = makeDeviceFromIpScanModbusParams(params, targetIp);
      } else {
        throw new InvalidParameterException(MessageKeys.DEVICE_INVALID_NETWORK_PROTOCOL);
      }

			IpScanJobDto job = new IpScanJobDto();
			job.setDevice(deviceDto);
			jobDtos.add(job);
		}

		JobBatchDto ipScanJobBatchDto = new JobBatchDto();
		ipScanJobBatchDto.setBatchName("IP Scan");
		ipScanJobBatchDto.setJobs(jobDtos);

    // Only these two types can occur here, since the loop has already rejected every other
    // protocol for a non-empty list.
    if (NetworkProtocol.SNMP == params.getNetworkProtocol()) {
      ipScanJobBatchDto.setBatchType(ImmediateJobBatchService.ImmediateJobBatchType.IP_SCAN_SNMP.name());
    } else if (NetworkProtocol.MODBUS == params.getNetworkProtocol()) {
      ipScanJobBatchDto.setBatchType(ImmediateJobBatchService.ImmediateJobBatchType.IP_SCAN_MODBUS.name());
    }

		return immediateJobBatchService.createJobBatch(ipScanJobBatchDto);
	}

	/**
	 * IP scan for BACnet devices.
	 */
	public JobBatchDto createBacnetScanJobBatch(IpScanHardwareParams params) {
    if (params == null) {
      throw new InvalidParameterException(MessageKeys.BACNET_SCAN_MISSING_PARAMETERS);
    }

		List<JobDto> jobDtos = new ArrayList<JobDto>();
		// Remembers the original state so only a configuration that was enabled gets re-enabled
		// afterwards; the same DTO object is reused for both updates.
		boolean isBacnetEnabled = false;
    BacnetConfigurationDto bacnetConfigurationDto = bacnetConfigurationService.getBacnetConfiguration();

		if ( bacnetConfigurationDto.getBacnetEnabled() ) {
      isBacnetEnabled = true;
      /*
       Disable BACnet while BACnet discover is sending broadcasts.
      */
      bacnetConfigurationDto.setBacnetEnabled(false);
      bacnetConfigurationService.updateBacnetConfiguration(bacnetConfigurationDto);
    }

		// Declared outside the try so the finally block can stop the client and the failure can be
		// rethrown only after the configuration is restored.
		BacNetClient client = null;
		Exception scanException = null;

		try {
			// The client uses the limited broadcast address, the requested port and the fixed
			// discovery device id for itself.
			client = new BacNetIpClient(BROADCAST, params.getPort(), DISCOVERY_DEVICE_ID);
			client.start();
			Set<Device> devices = client.discoverDevices(5000L);

      for (Device device: devices) {

        String addressStr = "";

        for (int i = 0; i < 4; i++) {
          int addressVal = 0xFF & device.getAddress()[i];

          if (addressStr.length() > 0) {
            addressStr += '.';
          }

          addressStr += addressVal;
        }

        DeviceDto deviceDto = new DeviceDto();
        // The discovered model name is stored as the device's model number.
        deviceDto.setModelNumber(device.getModelName());
        NetworkConfigDto networkConfig = new NetworkConfigDto();
        deviceDto.setNetworkConfig(networkConfig);
        networkConfig.setNetworkProtocol(NetworkProtocol.BACNET);
        deviceDto.getNetworkConfig().setIpAddress(addressStr);
        // The port comes from the request, not from the discovered device.
        deviceDto.getNetworkConfig().setPort(params.getPort());

        BacnetNetworkConfigDto bacnetNetworkConfigDto = new BacnetNetworkConfigDto();
        // The device's instance number is stored as the BACnet object id.
        bacnetNetworkConfigDto.setObjectId(device.getInstanceNumber());
        /*
         A network number of 0 is replaced by 1.
        */
        int networkNumber = (device.getNetworkNumber() == 0) ? 1 : device.getNetworkNumber();
        bacnetNetworkConfigDto.setNetworkNumber(networkNumber);

        deviceDto.getNetworkConfig().setBacnetConfig(bacnetNetworkConfigDto);

        IpScanJobDto job = new IpScanJobDto();
        job.setDevice(deviceDto);
        jobDtos.add(job);
      }

      /*
       Add a dummy device if no BACnet devices were discovered.
      */
      if (jobDtos.size() == 0) {
        DeviceDto deviceDto = new DeviceDto();
        NetworkConfigDto networkConfig = new NetworkConfigDto();
        networkConfig.setNetworkProtocol(NetworkProtocol.BACNET);
        networkConfig.setIpAddress("0.0.0.0");
        networkConfig.setPort(DeviceService.DEFAULT_BACNET_PORT);
        deviceDto.setNetworkConfig(networkConfig);

        BacnetNetworkConfigDto bacnetConfig = new BacnetNetworkConfigDto();
        deviceDto.getNetworkConfig().setBacnetConfig(bacnetConfig);

        IpScanJobDto job = new IpScanJobDto();
        job.setDevice(deviceDto);
        jobDtos.add(job);
      }
		}
		catch (Exception e) {
		  // The exception is logged and kept rather than rethrown, so the finally block and the
		  // configuration restore still run first.
		  EvoLogger.warning("BACnet scan exception: " + e.getMessage());
		  scanException = e;
    }
		finally {
			// The client is null when its construction threw, so it is stopped only if it was
			// created.
			if (client != null) {
				client.stop();
			}
		}

    if (isBacnetEnabled) {
      /*
       Enable BACnet now that the discover is complete.
      */
      bacnetConfigurationDto.setBacnetEnabled(true);
      bacnetConfigurationService.updateBacnetConfiguration(bacnetConfigurationDto);
    }

    if (scanException != null) {
      // Wraps the original exception as the cause; no batch is created for a failed scan.
      throw new IllegalStateException("BACnet scan failed: " + scanException.getMessage(), scanException);
    }

		JobBatchDto jobBatchDto = new JobBatchDto();
		jobBatchDto.setBatchName("BACnet Scan");
		jobBatchDto.setJobs(jobDtos);
    jobBatchDto.setBatchType(ImmediateJobBatchService.ImmediateJobBatchType.BACNET_SCAN.name());

		return immediateJobBatchService.createJobBatch(jobBatchDto);
	}

  /**
   * Generate an empty set of parameters with default values for SNMP IP Scan requests.
   */
  public IpScanHardwareParams makeIpScanHardwareDefaultSnmpParams() {
    // Only the common SNMP fields get defaults, with "public" as the read community; the v3 user
    // and protocol fields are left unset.
    IpScanHardwareParams params = new IpScanHardwareParams();
    params.setNetworkProtocol(NetworkProtocol.SNMP);
    params.setPort(DeviceService.DEFAULT_SNMP_PORT);
    params.setSnmpVersion(DeviceService.DEFAULT_SNMP_VERSION);
    params.setTransport(DeviceService.DEFAULT_SNMP_TRANSPORT);
    params.setTimeout(DeviceService.DEFAULT_RESPONSE_TIMEOUT);
    params.setReadCommunity("public");

    return params;
  }

  /**
   * Generate an empty set of parameters with default values for Modbus IP Scan requests.
   */
  public IpScanHardwareParams makeIpScanHardwareDefaultModbusParams() {
    // Modbus defaults set only protocol, port and timeout; none of the SNMP fields are set.
    IpScanHardwareParams params = new IpScanHardwareParams();
    params.setNetworkProtocol(NetworkProtocol.MODBUS);
    params.setPort(DeviceService.DEFAULT_MODBUS_PORT);
    params.setTimeout(DeviceService.DEFAULT_RESPONSE_TIMEOUT);

    return params;
  }

  /**
   * Generate an empty set of parameters with default values for BACnet Scan requests.
   */
  public IpScanHardwareParams makeBacnetScanParams() {
    // BACnet defaults set no timeout, since BACnet discovery reads only the port from the
    // parameters.
    IpScanHardwareParams params = new IpScanHardwareParams();
    params.setNetworkProtocol(NetworkProtocol.BACNET);
    params.setPort(DeviceService.DEFAULT_BACNET_PORT);

    return params;
  }

	/**
	 * Returns a DeviceDto prepopulate with the given parameters for an SNMP device
	 * @return a SNMP device prepopulated with the parameter
	 */
	private static DeviceDto makeDeviceFromIpScanSnmpParams(IpScanHardwareParams params, String ipAddress) {

		// Builds one device per scanned address: the shared network settings come from the
		// request, with the address supplied by the caller.
		DeviceDto deviceDto = new DeviceDto();

		NetworkConfigDto networkConfig = new NetworkConfigDto();
		deviceDto.setNetworkConfig(networkConfig);

    networkConfig.setNetworkProtocol(NetworkProtocol.SNMP);

		networkConfig.setIpAddress(ipAddress);
		networkConfig.setPort(params.getPort());
		networkConfig.setResponseTimeout(params.getTimeout());


		SnmpNetworkConfigDto snmpConfig = new SnmpNetworkConfigDto();
		networkConfig.setSnmpConfig(snmpConfig);

		snmpConfig.setVersion(params.getSnmpVersion());
		snmpConfig.setTransport(params.getTransport());

		snmpConfig.setCommunityString(params.getReadCommunity());

		// v3 Specific
		snmpConfig.setV3UserName(params.getSnmpUserName());
		snmpConfig.setV3AuthProtocol(params.getAuthProtocol());
		snmpConfig.setV3AuthPassword(params.getAuthPassword());
		snmpConfig.setV3PrivacyProtocol(params.getPrivacyProtocol());
		snmpConfig.setV3PrivacyPassword(params.getPrivacyPassword());

		return deviceDto;
	}

  /**
   * Returns a DeviceDto prepopulate with the given parameters for a Modbus device
   * @return a Modbus device prepopulated with the parameter
   */
  private static DeviceDto makeDeviceFromIpScanModbusParams(IpScanHardwareParams params, String ipAddress) {

    // Unlike the SNMP builder, no protocol-specific config object is attached.
    DeviceDto deviceDto = new DeviceDto();

    NetworkConfigDto networkConfig = new NetworkConfigDto();
    deviceDto.setNetworkConfig(networkConfig);

    networkConfig.setNetworkProtocol(NetworkProtocol.MODBUS);

    networkConfig.setIpAddress(ipAddress);
    networkConfig.setPort(params.getPort());
    networkConfig.setResponseTimeout(params.getTimeout());

    return deviceDto;
  }

	/**
   * Copies the network settings and description of an IP scan result into a new device with the scanned IP address.
   */
  public DeviceDto convertIpScanResultToDevice(DeviceDto ipScanResult, String scannedIpAddress) {
    // A null result is rejected; a result without a network config still yields a device holding
    // only the scanned address and the description.
    if (ipScanResult == null) {
      throw new InvalidParameterException(MessageKeys.IP_SCAN_EMPTY_RESULT);
    }

    DeviceDto deviceDto = new DeviceDto();
    deviceDto.setNetworkConfig(new NetworkConfigDto());
    NetworkConfigDto networkConfig = deviceDto.getNetworkConfig();
    // The address always comes from the argument, never from the result's own network config.
    networkConfig.setIpAddress(scannedIpAddress);

    if (ipScanResult.getNetworkConfig() != null) {
      networkConfig.setNetworkProtocol(ipScanResult.getNetworkConfig().getNetworkProtocol());
      networkConfig.setMacAddress(ipScanResult.getNetworkConfig().getMacAddress());

      if (ipScanResult.getNetworkConfig().getBacnetConfig() != null) {
        // A new BACnet config is built so the new device does not share the result's nested
        // object; only network number and object id are carried over.
        BacnetNetworkConfigDto bacnetConfig = new BacnetNetworkConfigDto();
        bacnetConfig.setNetworkNumber(ipScanResult.getNetworkConfig().getBacnetConfig().getNetworkNumber());
        bacnetConfig.setObjectId(ipScanResult.getNetworkConfig().getBacnetConfig().getObjectId());
        deviceDto.getNetworkConfig().setBacnetConfig(bacnetConfig);
      }
    }

    deviceDto.setDescription(ipScanResult.getDescription());

    return deviceDto;
  }

  private List<String> ipAddressesToUniqueSortedList(String ipAddresses) {
    List<String> ipList = new ArrayList<String>();

    if (ipAddresses != null && !ipAddresses.trim().isEmpty()) {
      /* Get rid of any extra white spaces and create a list of comma-delimited ip addresses. */
      String ipAddressesNoSpaces = ipAddresses.replaceAll("\\s+", "");
      String[] ipAddressParts = ipAddressesNoSpaces.split(",");

      for (String ipAddressPart : ipAddressParts) {
        if (ipAddressPart.contains("-")) {
          /*
           If there is a dash, then resolve the range of full IP addresses into a list of IP addresses;
           both ends must share the first three octets.
           */
          String[] ipRange = ipAddressPart.split("-");

          if (ipRange.length != 2) {
            throw new InvalidParameterException(MessageKeys.IP_INVALID_RANGE, ipAddressPart);
          } else {
            String ipRangeStart = ipRange[0];
            String ipRangeEnd = ipRange[1];
            ipList.addAll(ipAddressRangeToList(ipRangeStart, ipRangeEnd));
          }
        } else {
          if (NetworkUtils.ipAddressIsValid(ipAddressPart)) {
            ipList.add(ipAddressPart);
          } else {
            throw new InvalidParameterException(MessageKeys.IP_INVALID_ADDRESS, ipAddressPart);
          }
        }
      }
    }

    /* Ensure no duplicates. */
    List<String> ipListUnique = new ArrayList<String>();

    // Keeps the first occurrence of each address, so overlapping ranges and single entries
    // collapse; the contains check makes this pass quadratic in the list size.
    for (String ipAddress : ipList) {
      if (!ipListUnique.contains(ipAddress)) {
        ipListUnique.add(ipAddress);
      }
    }

    // Returns null when the list is empty, which the caller treats as no address.
    return sortIpAddresses(ipListUnique);
  }

  /* Sort the IP addresses of the list; returns null for a null or empty list. */
  private List<String> sortIpAddresses(List<String> ipAddresses) {
    // Stays null for a null or empty list, which is how an empty address input reaches the
    // caller's missing-address check.
    List<String> sortedIpAddresses = null;

    if ((ipAddresses != null) && (!ipAddresses.isEmpty())) {
      /*
       Wrap the addresses so Query can order them by the "ip" property.
       */
      class Ip {
        private String ip;
        private Ip(String ip) {
          this.ip = ip;
        }

        public String getIp() {
          return ip;
        }
      }

      List<Ip> unsortedIps = new ArrayList<Ip>();

      for (String ipAddress : ipAddresses) {
        unsortedIps.add(new Ip(ipAddress));
      }

      Query query = new Query();
      List<Query.OrderBy> orderByList = new ArrayList<Query.OrderBy>();
      Query.OrderBy orderBy = new Query.OrderBy();
      orderBy.setOrderBy("ip");
      orderByList.add(orderBy);
      query.setOrderByList(orderByList);

      // The order is whatever Query applies to the "ip" property of each wrapper.
      List<Ip> sortedIps = query.orderList(unsortedIps);
      // The wrappers are unwrapped back into plain strings, keeping the sorted order.
      sortedIpAddresses = new ArrayList<String>();

      for (Ip ip : sortedIps) {
        sortedIpAddresses.add(ip.getIp());
      }
    }

    return sortedIpAddresses;
  }

  /* Take a range of IP addresses as two parameters and returns a List<String> of IP addresses. */
  private List<String> ipAddressRangeToList(String ipRangeStart, String ipRangeEnd) {
    List<String> ipList = new ArrayList<String>();

    // Both ends are validated before any substring work, so lastIndexOf is applied only to
    // addresses that passed validation.
    if (NetworkUtils.ipAddressIsValid(ipRangeStart)) {
      if (NetworkUtils.ipAddressIsValid(ipRangeEnd)) {
        String ipRangeStartPrefix = ipRangeStart.substring(0, ipRangeStart.lastIndexOf(".") + 1);
        String ipRangeEndPrefix = ipRangeEnd.substring(0, ipRangeEnd.lastIndexOf(".") + 1);

        if (ipRangeStartPrefix.equals(ipRangeEndPrefix)) {
          String ipRangeStartSuffix = ipRangeStart.substring(ipRangeStart.lastIndexOf(".") + 1);
          String ipRangeEndSuffix = ipRangeEnd.substring(ipRangeEnd.lastIndexOf(".") + 1);
          int startNum = Integer.parseInt(ipRangeStartSuffix);
          int endNum = Integer.parseInt(ipRangeEndSuffix);

          if (startNum <= endNum) {
            for (int i = startNum; i <= endNum; i++) {
              ipList.add(ipRangeStartPrefix + i);
            }
          } else {
            throw new InvalidParameterException(MessageKeys.IP_START_AFTER_END, ipRangeStart, ipRangeEnd);
          }
        } else {
          throw new InvalidParameterException(MessageKeys.IP_MISMATCHED_PREFIX, ipRangeStartPrefix, ipRangeEndPrefix);
        }
      } else {
        throw new InvalidParameterException(MessageKeys.IP_INVALID_ENDING_ADDRESS, ipRangeEnd);
      }
    } else {
      throw new InvalidParameterException(MessageKeys.IP_INVALID_STARTING_ADDRESS, ipRangeStart);
    }

    return ipList;
  }

	/**
	 * Spring supplies both services through this constructor.
	 */
	public HardwareService(ImmediateJobBatchService immediateJobBatchService, BacnetConfigurationService bacnetConfigurationService) {
	  this.immediateJobBatchService = immediateJobBatchService;
	  this.bacnetConfigurationService = bacnetConfigurationService;
  }

  /**
   * The limited broadcast address, so discovery reaches devices on the local network segment.
   */
  private static final String BROADCAST = "255.255.255.255";
  /**
   * The fixed device id the discovery client uses for itself.
   */
  private static final int DISCOVERY_DEVICE_ID = 1234;
}
