/*
 * Carries one network connection's settings, protocol-specific sub-configurations and poll
 * statistics, bound to XML or JSON through its fields, with accessors generated by Lombok.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.common.NetworkProtocol;

import java.util.Date;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

/**
 * Field access makes JAXB read and write the private fields directly instead of going through the
 * generated getters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class NetworkConfigDto {
    private String id;
    private NetworkProtocol networkProtocol;
    /**
     * The size check only caps length, so null or empty values pass.
     */
    @Size(max = 255, message = "{MAC_ADDRESS_INVALID_LENGTH}")
    private String macAddress;
    @Size(max = 255, message = "{IP_ADDRESS_INVALID_LENGTH}")
    private String ipAddress;
    private Integer port;
    @Valid
    private AlarmClassDto alarmClass;
    private Boolean pollEnabled;
    private Long pollFrequency;
    private Integer retryCount;
    private Long responseTimeout;
    @Valid
    private SnmpNetworkConfigDto snmpConfig;
    @Valid
    private ModbusNetworkConfigDto modbusConfig;
    @Valid
    private BacnetNetworkConfigDto bacnetConfig;
    /**
     * Cascades validation to each element of the list.
     */
    @Valid
    private List<ModbusDevicePollConfigDto> modbusDevicePollConfigs;
    private Date lastSuccessfulPoll;
    private String averagePoll;
    private String busyTime;
    private String totalPolls;
}
