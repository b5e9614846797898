/*
 * Scan job thread that reuses IpScanJobThread and overrides three of its hooks for BACnet.
 * Discovery goes through the BACnet-only hardware call on the inherited hardwareHttpDao. The
 * failure message is a BACnet-specific localized text, and warnings are logged with the BACnet
 * object id.
 */
package com.fendenex.environet.evo.immediatejobbatch.ipscanjob.svc;

import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.immediatejobbatch.ipscanjob.jaxrs.dto.IpScanJobDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

import org.springframework.context.ApplicationContext;

public class BacnetScanJobThread extends IpScanJobThread {

    public BacnetScanJobThread (IpScanJobDto job, ApplicationContext applicationContext) {
        super(job, applicationContext);
    }

    @Override
    protected DeviceDto getHardwareValuesDiscovery() {
        return hardwareHttpDao.getHardwareValuesDiscoveryBacnetOnly();
    }

    @Override
    protected String getExceptionMessage() {
        return LocaleService.formatMessage(MessageKeys.JOB_THREAD_IPSCAN_SUCCESS_BACNET_EXCEPTION);
    }

    @Override
    protected void logWarning(String objectId, Exception e) {
        // The objectId passed in is only put into the log text; the exception is logged with it.
        EvoLogger.warning(String.format("BACnet scan failed for object id: %s", objectId), e);
    }

}
