/*
 * Exposes a GET endpoint under a versioned path such as /v1/hardware that starts a hardware scan
 * of target addresses and returns the created job batch as JSON. The protocol picks the default
 * parameters from HardwareService; SNMP defaults can be overridden by query values, and then
 * targets, timeout and port are applied. BACnet scans create a BACnet job batch, while SNMP and
 * Modbus scans create an IP scan job batch. The result passes through hidePasswords before it is
 * returned.
 */
package com.fendenex.environet.evo.hardware.jaxrs;

import com.fendenex.common.NetworkProtocol;
import com.fendenex.common.protocol.snmp.SnmpV3Authentication;
import com.fendenex.common.protocol.snmp.SnmpV3Privacy;
import com.fendenex.common.protocol.snmp.SnmpVersion;
import com.fendenex.common.util.CommonUtils;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.hardware.svc.HardwareService;
import com.fendenex.environet.evo.hardware.svc.IpScanHardwareParams;
import com.fendenex.environet.evo.immediatejobbatch.svc.ImmediateJobBatchService;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobBatchDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Controller;

/**
 * <p>
 * JaxRs resource for dealing with hardware.
 * </p>
 */
@Controller
@Path ("/{v: v\\d+}/hardware")
public class HardwareResource {

	// Both are set once by the constructor and are shared by every request.
	private final HardwareService hardwareService;
	private final ImmediateJobBatchService immediateJobBatchService;

	// Protocol names match case-insensitively, so "snmp" selects SNMP. A null or blank protocol
	// and an unrecognised one fail with different message keys. The SNMP query parameters are read
	// only for SNMP; Modbus and BACnet keep service defaults.
	@GET
	@Produces("application/json")
	public Response getHardwareList(
		@QueryParam("targetIps")    String targetIps,
		@QueryParam("networkProtocol") String networkProtocol,
		@QueryParam("timeout") Long timeout,
		@QueryParam("port") Integer port,

		@QueryParam("snmpVersion") String snmpVersion,
		@QueryParam("readCommunity") String readCommunity,
		@QueryParam("snmpUserName") String snmpUserName,
		@QueryParam("authProtocol") String authProtocol,
		@QueryParam("authPassword") String authPassword,
		@QueryParam("privacyProtocol") String privacyProtocol,
		@QueryParam("privacyPassword") String privacyPassword

	) {

			if (networkProtocol == null || networkProtocol.trim().isEmpty()) {
				throw new InvalidParameterException(MessageKeys.IP_SCAN_MISSING_NETWORK_PROTOCOL);
			}
			JobBatchDto results = null;
			IpScanHardwareParams params;
			if(NetworkProtocol.SNMP.name().equalsIgnoreCase(networkProtocol)) {
				params = getSnmpParams(snmpVersion, readCommunity, snmpUserName, authProtocol, authPassword, privacyProtocol, privacyPassword);
			}
			else if(NetworkProtocol.MODBUS.name().equalsIgnoreCase(networkProtocol)) {
				params = hardwareService.makeIpScanHardwareDefaultModbusParams();
			}
			else if(NetworkProtocol.BACNET.name().equalsIgnoreCase(networkProtocol)) {
				params = getBacnetParams();
			}
			else {
				throw new InvalidParameterException(MessageKeys.DEVICE_INVALID_NETWORK_PROTOCOL);
			}
			// Targets are set even when null, replacing whatever the defaults held.
			params.setTargetIps(targetIps);
			
			// A timeout or port of zero or less is ignored and the default stays; for example,
			// timeout=0 leaves the protocol default in place.
			if(timeout != null) {
				if(timeout > 0)
					params.setTimeout(timeout);
			}
			if (port != null) {
				if (port > 0) {
					params.setPort(port);
				}
			}
			// Checked a second time because BACnet needs its own batch type, while Modbus and SNMP
			// share the IP scan batch.
			if(NetworkProtocol.BACNET.name().equalsIgnoreCase(networkProtocol)) {
				results = hardwareService.createBacnetScanJobBatch(params);
			}
			else {
				results = hardwareService.createIpScanJobBatch(params);
			}
			// Runs after the batch is created and before it becomes the body of the 200 OK
			// response.
			immediateJobBatchService.hidePasswords(results);
			Response.ResponseBuilder responseBuilder;
			responseBuilder = Response.ok(results);
			return responseBuilder.build();
	}

	// Starts from the service's SNMP defaults and overrides a field only when its value is
	// non-null and not blank, so an omitted or blank readCommunity keeps the default. Version and
	// protocol names are turned into enums through CommonUtils.enumLookup.
	private IpScanHardwareParams getSnmpParams(
			String snmpVersion, String readCommunity,
			String snmpUserName, String authProtocol, String authPassword,
			String privacyProtocol, String privacyPassword) {
		IpScanHardwareParams params = hardwareService.makeIpScanHardwareDefaultSnmpParams();
		
		if (! StringUtils.isNullOrBlank(snmpVersion)) {
			params.setSnmpVersion(CommonUtils.enumLookup(snmpVersion, SnmpVersion.class));
		}
		if (! StringUtils.isNullOrBlank(readCommunity)) {
			params.setReadCommunity(readCommunity);
		}
		if (! StringUtils.isNullOrBlank(snmpUserName)) {
			params.setSnmpUserName(snmpUserName);
		}
		if (! StringUtils.isNullOrBlank(authProtocol)) {
			params.setAuthProtocol(CommonUtils.enumLookup(authProtocol, SnmpV3Authentication.class));
		}
		if (! StringUtils.isNullOrBlank(authPassword)) {
			params.setAuthPassword(authPassword);
		}
		if (! StringUtils.isNullOrBlank(privacyProtocol)) {
			params.setPrivacyProtocol(CommonUtils.enumLookup(privacyProtocol, SnmpV3Privacy.class));
		}
		if (! StringUtils.isNullOrBlank(privacyPassword)) {
			params.setPrivacyPassword(privacyPassword);
		}

		return params;
	}
	
	// The BACnet defaults ignore every SNMP query value; only targets, timeout and port reach
	// them.
	private IpScanHardwareParams getBacnetParams() {
		return hardwareService.makeBacnetScanParams();
	}

	
	public HardwareResource(final HardwareService hardwareService, final ImmediateJobBatchService immediateJobBatchService) {
		this.hardwareService = hardwareService;
		this.immediateJobBatchService = immediateJobBatchService;
	}

}
