/*
 * JPA entity for a report and its page settings. It owns two child lists, schedules and reportlet
 * placements, both joined through report_id and saved or deleted along with the report. Lombok
 * generates the accessors, and equals and hashCode include the superclass state. Each nested
 * ReportSchedule turns itself into a ReportScheduleEvent for the scheduler through
 * createEventRunnable.
 */
package com.fendenex.environet.evo.analytics.data.entity;

import com.fendenex.environet.evo.analytics.schedule.ReportScheduleEvent;
import com.fendenex.environet.evo.data.entity.BaseEntity;
import com.fendenex.environet.evo.scheduling.data.entity.Schedulable;
import com.fendenex.environet.evo.scheduling.data.entity.ScheduleEntity;
import com.fendenex.environet.evo.scheduling.svc.ScheduleEvent;
import com.fendenex.environet.evo.scheduling.svc.Scheduler;

import java.util.List;
import java.util.Locale;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.springframework.context.ApplicationContext;

/**
 * JPA entity that represents a single report.
 */


@Data
@Entity
@Table(name = "report")
@EqualsAndHashCode(callSuper=true)
public class ReportEntity extends BaseEntity implements Schedulable {

	/**
	 * Stored by constant name (see paperSize), so renaming a constant breaks existing rows, but
	 * reordering the constants does not.
	 */
	public enum PaperSize {
		US_LETTER,
		A4
	}

	/**
	 * Schedule rows live in their own report_schedule table and link back only through the
	 * report_id join column below.
	 */
	@Entity
	@Table(name = "report_schedule")
	@ToString
	@EqualsAndHashCode(callSuper=true)
	public static class ReportSchedule extends ScheduleEntity {

		@Override
		public ScheduleEvent createEventRunnable(
				Scheduler scheduler,
				String schedulableId,
				ApplicationContext applicationContext) {
			// Hands this schedule itself to the event, along with the scheduler, the schedulable
			// id and the Spring context.
			return new ReportScheduleEvent(scheduler, schedulableId, this, applicationContext);
		}
	}

	private String title;

	private String description;

	private String userGrouping;

	private boolean autoArchive;

	@Enumerated(EnumType.STRING)
	private PaperSize paperSize;

	private boolean landscape;

	private Locale locale;

	/**
	 * Because of orphanRemoval, taking a schedule out of this list deletes its row on flush. The
	 * non-null join column means a schedule row cannot exist without a report.
	 */
	@OneToMany(orphanRemoval = true, cascade = CascadeType.ALL)
	@JoinColumn(name = "report_id", referencedColumnName = "id", nullable = false)
	private List<ReportSchedule> schedules;

	@OneToMany(orphanRemoval = true, cascade = CascadeType.ALL)
	@JoinColumn(name = "report_id", referencedColumnName = "id", nullable = false)
	private List<ReportletContainerEntity> reportletContainers;

	/**
	 * The list has no initialiser here, so it must be assigned before add or remove is called.
	 */
	public void addSchedule(ReportSchedule schedule) {
		schedules.add(schedule);
	}

	public void removeSchedule(ReportSchedule schedule) {
		// Matching uses the Lombok equals, so an equal but distinct instance is removed too, and
		// orphan removal then deletes its row.
		schedules.remove(schedule);
	}

	public void addReportletContainer(ReportletContainerEntity containerEntity) {
		reportletContainers.add(containerEntity);
	}

	public void removeReportletContainer(ReportletContainerEntity containerEntity) {
		reportletContainers.remove(containerEntity);
	}
}
