/*
 * Carries a snapshot of one station for XML transfer: its identity and requested action, framework
 * and platform details, station property settings, current logins and a unit conversion. Lombok's
 * @Data generates the accessors, equals, hashCode and toString, and JAXB reads and writes the
 * fields directly rather than through those accessors.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.metadata.svc.UnitConversion;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@XmlRootElement
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class StationDto {

    /**
     * Lists the actions a caller can request; the action field below holds plain text, so nothing
     * in this class ties its value to these constants.
     */
    public enum Action {RESTART, SAVE};

    private String stationId;
    private String action;

    // framework
    private String stationName;
    private String stationUrl;
    private Date systemDate;
    private String niagaraVersion;
    private String environetVersion;

    // platform
    private String host;
    private String hostId;
    private String javaVmName;
    private String javaVmVendor;
    private String javaVmVersion;
    private String osArch;
    private String osName;
    private String osVersion;
    private String model;
    private String locale;
    private String timeZone;
    private int currentCpuUsage;
    private int overallCpuUsage;
    private int numCpus;
    private int totalPhysicalMemory;
    private int freePhysicalMemory;

    // station-properties
    private String engineWatchdogPolicy;
    private long engineWatchdogTimeout;
    private boolean stationAutosaveEnabled;
    private long stationAutosaveFrequency;
    private int stationSaveBackupCount;
    private String timezoneDayModeSupport;
    private String localDaemonAccess;
    private int localDaemonPort;
    private boolean allowStationRestart;

    // Authentication
    private List<LoggedInUser> loggedInUsers;

    private UnitConversion unitConversion;

    public static @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    class LoggedInUser {
        private String username;
        private Date lastLoginTime;
        private String application;
        private String address;
    }

}
