/*
 * Holds a snapshot of the system's status for XML serialization through JAXB field access, with
 * Lombok generating the accessors. The nested EventCounts tallies events by alarm type and adds
 * their sum as a total element.
 */
package com.fendenex.environet.evo.system.jaxrs.dto;

import com.fendenex.common.AlarmType;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ComponentStatusDto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class SystemStatusDto {
	private UserDto currentUser;
	private ComponentStatusDto componentStatus;
	private SystemState systemState;
	private String restoreMessage;
	private String systemName;
	private String timezone;
	private String timezoneOffset;
	private EventCounts eventCountsSinceTime;

	public enum SystemState {
		RUNNING, NOT_COMMISSIONED, BACKUP_IN_PROGRESS, RESTORE_IN_PROGRESS, RESTARTING
	}

	@Data
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class EventCounts {
		/**
		 * Adds one to the counter for the given type. Any other type goes to the default branch
		 * and leaves every count unchanged. A null argument makes the switch throw
		 * NullPointerException.
		 */
		public void increaseCounter(AlarmType byAlarmType) {
			switch (byAlarmType) {
			case ALARM:
				alarm++;
				break;
			case WARNING:
				warning++;
				break;
			case INFO:
				info++;
				break;
			case DOWN:
				down++;
				break;
			default:
				break;
			}
		}

		private int alarm;
		private int warning;
		private int info;
		private int down;
		private int maintenance;

		@XmlElement(name = "total")
		private int getTotal() {
			return alarm + warning + info + down + maintenance;
		}
	}
}
