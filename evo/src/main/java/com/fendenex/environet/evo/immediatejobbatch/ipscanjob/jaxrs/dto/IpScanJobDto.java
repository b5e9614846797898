/*
 * Carries one IP scan job through the job-batch layer and XML binding, with the device being
 * scanned and a flag saying whether hardware may be added from it. The job's unique id comes from
 * the device's network settings, not from a job field.
 */
package com.fendenex.environet.evo.immediatejobbatch.ipscanjob.jaxrs.dto;

import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobDto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class IpScanJobDto extends JobDto {

    private DeviceDto device;
    private boolean canAddHardware;

    @Override
    public String getUniqueId() {
        // An empty string is returned when there is no device or network config, or when neither
        // value below is set. If both are set, the IP address is used, so an address plus object
        // id 42 gives the address.
        String id = "";
        if(device != null && device.getNetworkConfig() != null) {
            if(device.getNetworkConfig().getIpAddress() != null) {
                id = device.getNetworkConfig().getIpAddress();
            }
            else if(device.getNetworkConfig().getBacnetConfig() != null && device.getNetworkConfig().getBacnetConfig().getObjectId() != null) {
                id = device.getNetworkConfig().getBacnetConfig().getObjectId().toString();
            }
        }
        return id;
    }

}
