/*
 * Job-details service for IP scan batches, built on ImmediateJobDetailsService through three
 * overridden hooks. It adds no validation of its own. It deep-copies a job together with its
 * device's name, description and network settings, and it masks device passwords across a list of
 * jobs. Each job handed in is cast to IpScanJobDto, so the batch must hold only that type.
 */
package com.fendenex.environet.evo.immediatejobbatch.ipscanjob.svc;

import com.fendenex.common.NetworkProtocol;
import com.fendenex.environet.evo.facilities.jaxrs.dto.BacnetNetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ModbusNetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.SnmpNetworkConfigDto;
import com.fendenex.environet.evo.facilities.svc.DeviceService;
import com.fendenex.environet.evo.immediatejobbatch.ipscanjob.jaxrs.dto.IpScanJobDto;
import com.fendenex.environet.evo.immediatejobbatch.svc.ImmediateJobDetailsService;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobBatchDto;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobDto;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class IpScanJobDetailsService extends ImmediateJobDetailsService {

    @Override
    protected void validateJobDetails(JobBatchDto jobBatchDto) {
    }

    @Override
    protected JobDto cloneJob(JobDto jobDto) {
        // A null job gives a null clone. Otherwise a new job is built from copied fields rather
        // than by sharing the original's references.
        IpScanJobDto clone = null;
        if(jobDto != null) {
            // Throws ClassCastException if the job is not an IpScanJobDto.
            IpScanJobDto ipScanJobDto = (IpScanJobDto)jobDto;
            clone = new IpScanJobDto();
            clone.setId(ipScanJobDto.getId());
            clone.setCreatedBy(ipScanJobDto.getCreatedBy());
            clone.setStatus(ipScanJobDto.getStatus());
            clone.setMessage(ipScanJobDto.getMessage());
            clone.setStatusTime(ipScanJobDto.getStatusTime());
            clone.setLocale(ipScanJobDto.getLocale());

            // The device is read without a null check, so a job that reaches this point must have
            // a device.
            DeviceDto originalDevice = ipScanJobDto.getDevice();

            // Only the name, description and network config are carried over; every other device
            // field keeps its default in the clone.
            DeviceDto cloneDevice = new DeviceDto();
            cloneDevice.setName(originalDevice.getName());
            cloneDevice.setDescription(originalDevice.getDescription());

            // Builds a new config object, so changing the clone's network settings leaves the
            // original job untouched.
            NetworkConfigDto cloneNetworkConfig = cloneNetworkConfig(originalDevice.getNetworkConfig());
            cloneDevice.setNetworkConfig(cloneNetworkConfig);

            clone.setDevice(cloneDevice);
            clone.setCanAddHardware(ipScanJobDto.isCanAddHardware());
        }
        return clone;
    }

    @Override
    protected void hidePasswords(List<? extends JobDto> jobs) {
        // A null list is skipped. Each element is cast, so a job of another type throws
        // ClassCastException.
        if(jobs != null) {
            for(JobDto jobDto : jobs) {
                IpScanJobDto ipScanJobDto = (IpScanJobDto)jobDto;
                DeviceService.hideDevicePasswords(ipScanJobDto.getDevice());
            }
        }
    }

    /**
     * Returns null for null input. Otherwise the common polling and address fields are always
     * copied, and at most one protocol block follows. That block is picked by the protocol and
     * copied only if its sub-config exists, so a MODBUS config with a null Modbus block gets no
     * sub-config. Blocks for other protocols are never copied, even when present.
     */
    private NetworkConfigDto cloneNetworkConfig(NetworkConfigDto original) {
        NetworkConfigDto clone = null;
        if(original != null) {
            clone = new NetworkConfigDto();
            clone.setId(original.getId());
            clone.setNetworkProtocol(original.getNetworkProtocol());
            clone.setIpAddress(original.getIpAddress());
            clone.setPort(original.getPort());
            clone.setMacAddress(original.getMacAddress());
            clone.setLastSuccessfulPoll(original.getLastSuccessfulPoll());
            clone.setPollEnabled(original.getPollEnabled());
            clone.setPollFrequency(original.getPollFrequency());
            clone.setResponseTimeout(original.getResponseTimeout());
            clone.setRetryCount(original.getRetryCount());
            if (NetworkProtocol.SNMP == original.getNetworkProtocol() && original.getSnmpConfig() != null) {
                SnmpNetworkConfigDto snmpConfigClone = new SnmpNetworkConfigDto();
                snmpConfigClone.setCommunityString(original.getSnmpConfig().getCommunityString());
                snmpConfigClone.setForcePollOnTrap(original.getSnmpConfig().getForcePollOnTrap());
                snmpConfigClone.setMibFile(original.getSnmpConfig().getMibFile());
                snmpConfigClone.setPingOids(original.getSnmpConfig().getPingOids());
                snmpConfigClone.setTransport(original.getSnmpConfig().getTransport());
                snmpConfigClone.setVersion(original.getSnmpConfig().getVersion());
                snmpConfigClone.setTrapAlarmClass(original.getSnmpConfig().getTrapAlarmClass());
                snmpConfigClone.setTrapsEnabled(original.getSnmpConfig().getTrapsEnabled());
                // Passwords are copied as they stand, along with their "set" flags. Masking them
                // is left to hidePasswords.
                snmpConfigClone.setV3AuthPassword(original.getSnmpConfig().getV3AuthPassword());
                snmpConfigClone.setV3AuthPasswordSet(original.getSnmpConfig().isV3AuthPasswordSet());
                snmpConfigClone.setV3AuthProtocol(original.getSnmpConfig().getV3AuthProtocol());
                snmpConfigClone.setV3PrivacyPassword(original.getSnmpConfig().getV3PrivacyPassword());
                snmpConfigClone.setV3PrivacyPasswordSet(original.getSnmpConfig().isV3PrivacyPasswordSet());
                snmpConfigClone.setV3PrivacyProtocol(original.getSnmpConfig().getV3PrivacyProtocol());
                snmpConfigClone.setV3UserName(original.getSnmpConfig().getV3UserName());

                clone.setSnmpConfig(snmpConfigClone);
            }
            else if (NetworkProtocol.MODBUS == original.getNetworkProtocol() && original.getModbusConfig() != null) {
                ModbusNetworkConfigDto modbusConfigClone = new ModbusNetworkConfigDto();
                modbusConfigClone.setDeviceAddress(original.getModbusConfig().getDeviceAddress());
                modbusConfigClone.setPingAddress(original.getModbusConfig().getPingAddress());
                modbusConfigClone.setPingAddressDataType(original.getModbusConfig().getPingAddressDataType());
                modbusConfigClone.setPingAddressRegType(original.getModbusConfig().getPingAddressRegType());
                modbusConfigClone.setFloatByteOrder(original.getModbusConfig().getFloatByteOrder());
                modbusConfigClone.setLongByteOrder(original.getModbusConfig().getLongByteOrder());
                modbusConfigClone.setRxProcessMode(original.getModbusConfig().getRxProcessMode());

                clone.setModbusConfig(modbusConfigClone);
            }
            else if (NetworkProtocol.BACNET == original.getNetworkProtocol() && original.getBacnetConfig() != null) {
                BacnetNetworkConfigDto bacnetConfigClone = new BacnetNetworkConfigDto();
                // Only the network number and object id are copied; the object id is what
                // IpScanJobDto falls back on for its unique id.
                bacnetConfigClone.setNetworkNumber(original.getBacnetConfig().getNetworkNumber());
                bacnetConfigClone.setObjectId(original.getBacnetConfig().getObjectId());

                clone.setBacnetConfig(bacnetConfigClone);
            }
        }

        return clone;
    }

}
