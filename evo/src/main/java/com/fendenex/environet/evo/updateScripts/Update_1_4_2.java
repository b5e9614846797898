/*
 * Update step for version 1.4.2: it logs in as admin and makes sure the info alarm class exists.
 * When getAlarmClass finds nothing for "Info Alarm Class" but getAlarmClassByName does, that class
 * is renamed to "Info Alarm Class Custom" before the new one is created, so the two do not share a
 * name.
 */
package com.fendenex.environet.evo.updateScripts;

import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmClassDto;
import com.fendenex.environet.evo.facilities.svc.AlarmClassService;
import com.fendenex.environet.evo.security.EnvironetLoginModule;

import javax.security.auth.login.LoginException;

import org.springframework.stereotype.Service;

@Service
public class Update_1_4_2 implements UpdateScript {

	private final AlarmClassService alarmClassService;

	@Override
	public String getVersion() {
		return "1.4.2";
	}

	@Override
	public void runUpdate() {
		try {
			EnvironetLoginModule loginModule = new EnvironetLoginModule();
			loginModule.loginAsAdmin();
		} catch (LoginException e) {
			throw new RuntimeException("Server admin login failed.", e);
		}

		insertInfoAlarmClass();
	}

	private void insertInfoAlarmClass() {
		AlarmClassDto infoAlarmClassById = alarmClassService.getAlarmClass("Info Alarm Class");
		// When getAlarmClass returns a class, nothing changes, so running the step again does
		// nothing.
		if (infoAlarmClassById == null) {
			AlarmClassDto infoAlarmClassByName = alarmClassService.getAlarmClassByName("Info Alarm Class");
			if(infoAlarmClassByName != null) {
				infoAlarmClassByName.setName("Info Alarm Class Custom");
				alarmClassService.updateAlarmClass(infoAlarmClassByName, infoAlarmClassByName.getId());
			}
			alarmClassService.createAlarmClass(alarmClassService.getInfoAlarmClassDto());
		}
	}

	public Update_1_4_2(AlarmClassService alarmClassService) {
		this.alarmClassService = alarmClassService;
	}
}
