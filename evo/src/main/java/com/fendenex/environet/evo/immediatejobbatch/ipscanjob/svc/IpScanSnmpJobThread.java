/*
 * Has the same shape as the Modbus scan thread but works over SNMP. Discovery asks the inherited
 * hardwareHttpDao for SNMP-only hardware values, the failure text is the localized
 * JOB_THREAD_IPSCAN_SUCCESS_SNMP_EXCEPTION message, and the warning log line carries the object id
 * and the exception. IpScanJobThread decides when each hook is called.
 */
package com.fendenex.environet.evo.immediatejobbatch.ipscanjob.svc;

import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.immediatejobbatch.ipscanjob.jaxrs.dto.IpScanJobDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

import org.springframework.context.ApplicationContext;

/** IP scan of one address over SNMP. */
public class IpScanSnmpJobThread extends IpScanJobThread {

    public IpScanSnmpJobThread(IpScanJobDto job, ApplicationContext applicationContext) {
        super(job, applicationContext);
    }

    @Override
    protected DeviceDto getHardwareValuesDiscovery() {
        return hardwareHttpDao.getHardwareValuesDiscoverySnmpOnly();
    }

    @Override
    protected String getExceptionMessage() {
        return LocaleService.formatMessage(MessageKeys.JOB_THREAD_IPSCAN_SUCCESS_SNMP_EXCEPTION);
    }

    @Override
    protected void logWarning(String objectId, Exception e) {
        EvoLogger.warning(String.format("SNMP scan failed for %s", objectId), e);
    }
}
