/*
 * Builds a SystemStatusDto for the calling user. When the principal has a linked station user, it
 * adds that user, the event counts since a given time and the component rollup status. It always
 * adds the system name, a single system state chosen from the restore, backup and restart flags of
 * other services and the commissioning setting, and the server time zone with a ±hhmm offset.
 * getEventCounts supplies alarm counts per type and the number of maintenance events that started
 * after the given time.
 */
package com.fendenex.environet.evo.system.svc;

import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.admin.jaxrs.dto.ConfigurationDto;
import com.fendenex.environet.evo.admin.svc.ConfigurationService;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CachedValuesDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.MaintenanceEventDto;
import com.fendenex.environet.evo.facilities.svc.AlarmService;
import com.fendenex.environet.evo.facilities.svc.CachedValueService;
import com.fendenex.environet.evo.facilities.svc.CollectionService;
import com.fendenex.environet.evo.facilities.svc.ComponentStatusService;
import com.fendenex.environet.evo.facilities.svc.MaintenanceService;
import com.fendenex.environet.evo.facilities.svc.StationService;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.system.jaxrs.dto.SystemStatusDto;
import com.fendenex.environet.evo.system.jaxrs.dto.UserDto;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class SystemService {

	private final ConfigurationService configurationService;
	private final AlarmService alarmService;
	private final MaintenanceService maintenanceService;
	@Lazy
	private final CollectionService collectionService;

	public SystemStatusDto getSystemStatus(Date timesince) {
		SystemStatusDto systemStatusDto = new SystemStatusDto();

		// User status
		UserDto niagaraUser = EvoContext.getUserPrincipal().getNiagaraUser();
		if (niagaraUser != null) {
			systemStatusDto.setCurrentUser(niagaraUser);

			// Counts are skipped, and left unset, when timesince is null or while StationService
			// reports a restart.
			if (timesince != null && !StationService.IS_RESTART_IN_PROGRESS) {
				// Called on this rather than through the Spring proxy, so @Async does not apply
				// and the counts are computed synchronously.
				systemStatusDto.setEventCountsSinceTime(getEventCounts(timesince));
			}

			// Status
			CachedValuesDto cachedValues = CachedValueService.getInstance().getCachedValues(CachedValueService.CacheType.COMPONENT_STATUS);
			systemStatusDto.setComponentStatus(ComponentStatusService.getInstance().getRollupStatus(collectionService.getCollectionIdsNoCircuits(), cachedValues));
		}

		// System status and message
		SystemStatusDto.SystemState systemState = SystemStatusDto.SystemState.RUNNING;

		// System name
		ConfigurationDto configurationDto = configurationService.getConfiguration();
		if (configurationDto != null) {
			systemStatusDto.setSystemName(configurationDto.getSystemName());
		}

		// Order gives precedence to restore, then backup, then restart, then not commissioned,
		// with RUNNING when none applies; if backup and restart flags are both set, the state is
		// BACKUP_IN_PROGRESS.
		if (RestoreService.IS_RESTORE_IN_PROGRESS) {
			systemStatusDto.setRestoreMessage(LocaleService.formatMessage(MessageKeys.RESTORE_IN_PROGRESS));
			systemState = SystemStatusDto.SystemState.RESTORE_IN_PROGRESS;
		} else if (BackupService.IS_BACKUP_IN_PROGRESS) {
			systemState = SystemStatusDto.SystemState.BACKUP_IN_PROGRESS;
		} else if (StationService.IS_RESTART_IN_PROGRESS) {
			systemState = SystemStatusDto.SystemState.RESTARTING;
		} else if (configurationDto == null || !configurationDto.isAdminPasswordSet()) {
			systemState = SystemStatusDto.SystemState.NOT_COMMISSIONED;
		}
		systemStatusDto.setSystemState(systemState);

		// Timezone
		Date now = new Date();
		TimeZone timeZone = Calendar.getInstance().getTimeZone();
		// The short name follows daylight time at this moment and is localised to the user's
		// locale.
		String timeZoneDisplayName = timeZone.getDisplayName(timeZone.inDaylightTime(now), TimeZone.SHORT, LocaleService.getUserLocale());
		// getOffset includes daylight time at now. For example, an offset of -12600000 ms gives
		// 210 minutes, so 30 minutes and 3 hours, and the result "-0330".
		int rawOffset = timeZone.getOffset(now.getTime());
		int rawOffsetAbs = Math.abs(rawOffset);
		int minutes = (rawOffsetAbs / (60 * 1000)) % 60;
		int hours = (rawOffsetAbs / (60 * 60 * 1000)) % 24;
		// An offset of exactly zero gets "+", giving "+0000" for UTC.
		String modifier = rawOffset >= 0 ? "+" : "-";
		systemStatusDto.setTimezone(timeZoneDisplayName);
		systemStatusDto.setTimezoneOffset(String.format("%s%02d%02d", modifier, hours, minutes));

		return systemStatusDto;
	}

	@Async
	SystemStatusDto.EventCounts getEventCounts(Date timesince) {
		SystemStatusDto.EventCounts eventCounts = new SystemStatusDto.EventCounts();

		// Alarms
		Query alarmQuery = new Query();
		// Every alarm after timesince is fetched and tallied per alarm type.
		alarmQuery.setFilter(new Query.QueryGTFilter("alarmTime", timesince));
		QueryResult<AlarmDto> alarmQueryResult = alarmService.getAlarms(alarmQuery);
		for (AlarmDto alarmDto: alarmQueryResult.getResults()) {
			eventCounts.increaseCounter(alarmDto.getAlarmType());
		}

		// Maintenance Events
		Query maintenanceQuery = new Query();
		maintenanceQuery.setFilter(new Query.QueryGTFilter("actualStart", timesince));
		// Only one row is fetched; the stored count is the result's total count, not the size of
		// the returned list.
		maintenanceQuery.setTop(1L);
		QueryResult<MaintenanceEventDto> maintenanceQueryResult = maintenanceService.getMaintenanceEvents(maintenanceQuery);
		eventCounts.setMaintenance(maintenanceQueryResult.getTotalCount());

		return eventCounts;
	}

	public SystemService(ConfigurationService configurationService, AlarmService alarmService, MaintenanceService maintenanceService, @Lazy CollectionService collectionService) {
		this.configurationService = configurationService;
		this.alarmService = alarmService;
		this.maintenanceService = maintenanceService;
		this.collectionService = collectionService;
	}
}
