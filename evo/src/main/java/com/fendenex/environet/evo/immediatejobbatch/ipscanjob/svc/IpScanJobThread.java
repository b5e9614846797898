/*
 * Runs one IP scan job. The constructor builds a HardwareHttpDao for the job's device. doJob asks
 * the subclass's getHardwareValuesDiscovery what the device reports, copies the non-null values
 * onto the job's device, and sets the job's status and canAddHardware flag. publish then hands the
 * updated job to ImmediateJobBatchService.
 */
package com.fendenex.environet.evo.immediatejobbatch.ipscanjob.svc;

import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.hardware.data.HardwareHttpDao;
import com.fendenex.environet.evo.immediatejobbatch.ipscanjob.jaxrs.dto.IpScanJobDto;
import com.fendenex.environet.evo.immediatejobbatch.svc.ImmediateJobBatchService;
import com.fendenex.environet.evo.jobbatch.svc.JobThread;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

import org.springframework.context.ApplicationContext;

/**
 * Scans one address for hardware: asks the device for its identity and puts what it reports on
 * the job's device. Subclasses choose the protocol.
 */
public abstract class IpScanJobThread extends JobThread {

    protected final IpScanJobDto ipScanJob;
    protected final HardwareHttpDao hardwareHttpDao;
    private final ImmediateJobBatchService immediateJobBatchService;

    protected IpScanJobThread(IpScanJobDto job, ApplicationContext applicationContext) {
        super(job, applicationContext);
        this.ipScanJob = job;
        this.immediateJobBatchService = applicationContext.getBean(ImmediateJobBatchService.class);
        // A failing DAO constructor is logged, not thrown, so the thread is still created; doJob
        // then sees the null DAO and marks the job failed.
        HardwareHttpDao dao = null;
        try {
            dao = new HardwareHttpDao(job.getDevice());
        } catch (RuntimeException e) {
            logWarning(job.getId(), e);
        }
        this.hardwareHttpDao = dao;
    }

    /** The device as the protocol's discovery reports it. */
    protected abstract DeviceDto getHardwareValuesDiscovery();

    /** The message for a scan that found nothing through this protocol. */
    protected abstract String getExceptionMessage();

    protected abstract void logWarning(String objectId, Exception e);

    @Override
    protected void doJob() {
        updateStatus(STATUS_IN_PROGRESS, LocaleService.formatMessage(MessageKeys.JOB_THREAD_IPSCAN_IN_PROGRESS));
        // A null DAO means construction failed. The job fails with the subclass's message before
        // discovery runs.
        if (hardwareHttpDao == null) {
            ipScanJob.setCanAddHardware(false);
            updateStatus(STATUS_FAILED, getExceptionMessage());
            return;
        }
        try {
            DeviceDto discovered = getHardwareValuesDiscovery();
            DeviceDto device = ipScanJob.getDevice();
            // Discovered values only overwrite fields they actually carry, so a partial discovery
            // keeps what the job's device already held. A null discovery still counts as success
            // below.
            if (discovered != null && device != null) {
                if (discovered.getDescription() != null) {
                    device.setDescription(discovered.getDescription());
                }
                if (discovered.getModelNumber() != null) {
                    device.setModelNumber(discovered.getModelNumber());
                }
                if (discovered.getSerialNumber() != null) {
                    device.setSerialNumber(discovered.getSerialNumber());
                }
                // The MAC is copied only when the job's device already has a network config; none
                // is created for it.
                if (discovered.getNetworkConfig() != null && discovered.getNetworkConfig().getMacAddress() != null
                        && device.getNetworkConfig() != null) {
                    device.getNetworkConfig().setMacAddress(discovered.getNetworkConfig().getMacAddress());
                }
            }
            ipScanJob.setCanAddHardware(true);
            updateStatus(STATUS_SUCCESS, LocaleService.formatMessage(MessageKeys.JOB_THREAD_IPSCAN_SUCCESS));
        } catch (Exception e) {
            // Any exception from discovery or copying is logged under the job's unique id. It is
            // reported with the same failure message as a null DAO.
            logWarning(ipScanJob.getUniqueId(), e);
            ipScanJob.setCanAddHardware(false);
            updateStatus(STATUS_FAILED, getExceptionMessage());
        }
    }

    @Override
    protected void publish() {
        immediateJobBatchService.replaceJob(ipScanJob);
    }
}
