package com.fendenex.environet.evo.analytics.schedule;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.FileStore;
import com.fendenex.environet.evo.analytics.data.HibernateReportDao;
import com.fendenex.environet.evo.analytics.data.entity.ReportEntity;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportDto;
import com.fendenex.environet.evo.analytics.svc.ArchivedReportService;
import com.fendenex.environet.evo.analytics.svc.FileType;
import com.fendenex.environet.evo.analytics.svc.ReportService;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.svc.EmailService;
import com.fendenex.environet.evo.facilities.svc.StationService;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.render.PdfReportRenderer;
import com.fendenex.environet.evo.render.XlsReportRenderer;
import com.fendenex.environet.evo.scheduling.data.entity.ScheduleEntity;
import com.fendenex.environet.evo.scheduling.svc.ScheduleEvent;
import com.fendenex.environet.evo.scheduling.svc.Scheduler;
import com.fendenex.environet.evo.security.EnvironetLoginModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.persistence.EntityManager;
import javax.security.auth.login.LoginException;

import org.springframework.context.ApplicationContext;

/**
 * Runs one scheduled report: loads it, renders it as PDF or XLSX, archives it, then optionally
 * writes it to a folder and emails it.
 */
public class ReportScheduleEvent extends ScheduleEvent {

	/*
	 * ******************************** 
	 * Instance Variables
	 */

	private final ArchivedReportService archivedReportService;
	private final EmailService emailService;
	private final HibernateReportDao hibernateReportDao;
	private final PdfReportRenderer pdfReportRenderer;
	private final ReportService reportService;
	private final StationService stationService;
	private final XlsReportRenderer xlsReportRenderer;

	/*
	 * ******************************** 
	 * Constructors
	 */

	public ReportScheduleEvent(Scheduler scheduler, String schedulableId, ScheduleEntity schedule,
			ApplicationContext applicationContext) {
		super(scheduler, ReportEntity.class, schedulableId, schedule);

		// Services are looked up from the application context here because the event is built
		// directly, not as a managed bean.
		this.archivedReportService = applicationContext.getBean(ArchivedReportService.class);
		this.emailService = applicationContext.getBean(EmailService.class);
		this.hibernateReportDao = applicationContext.getBean(HibernateReportDao.class);
		this.pdfReportRenderer = applicationContext.getBean(PdfReportRenderer.class);
		this.reportService = applicationContext.getBean(ReportService.class);
		this.stationService = applicationContext.getBean(StationService.class);
		this.xlsReportRenderer = applicationContext.getBean(XlsReportRenderer.class);
	}

	/*
	 * ******************************** 
	 * Public Methods
	 */

	@Override
	public void doEvent() throws IOException, LoginException {
		EntityManager em = null;
		ReportEntity reportEntity;

		try {
			// The report is read in its own short transaction, which is committed before rendering
			// so no transaction stays open during the slow work.
			em = HibernateTransactionManager.startTransaction();
			reportEntity = hibernateReportDao.findById(super.schedulableId, em);
			HibernateTransactionManager.commitTransaction(em);
		} catch (Throwable t) {
			// Rolls back and rethrows any failure, so a missing database or a bad ID ends the
			// event with the original error.
			HibernateTransactionManager.rollbackTransaction(em);
			throw t;
		}

		// A deleted report only logs a warning and the event ends without rendering or sending
		// anything.
		if (reportEntity == null) {
			EvoLogger.warning("A report with the ID '" + super.schedulableId + "' was not found.");
		} else {
			// Set the locale of the user to be that used by the report.
			LocaleService.setUserLocale(reportEntity.getLocale());

			ReportDto reportDto = this.reportService.convertToDto(reportEntity);
			byte[] fileBytes;
			// Defaults to "xlsx" because every format other than PDF, including null, is rendered
			// with the XLS renderer.
			String formatRendered = "xlsx";

			// Login as admin and render the file.
			new EnvironetLoginModule().loginAsAdmin();
			// The archive call below is passed this schedule value unchanged, so a null format
			// reaches it even though the bytes are XLSX.
			FileType scheduleFileFormat = super.schedule.getFileFormat();
			if (scheduleFileFormat == FileType.PDF) {
				fileBytes = this.pdfReportRenderer.createPdfForReport(reportDto);
				formatRendered = "pdf";
			} else {
				// Assume the file format to be XLS if it is not specified explicitly.
				fileBytes = this.xlsReportRenderer.createXlsForReport(reportDto);
			}

			// A null result means the report produced no data; nothing is archived, saved or
			// emailed in that case.
			if (fileBytes == null) {
				EvoLogger.warning(scheduleFileFormat + " file rendered for report '" + reportDto.getTitle() + "' has no data.");
			} else {
				// Save the scheduled report as an archived report.
				this.archivedReportService.createArchivedReport(reportDto, fileBytes, scheduleFileFormat);

				String saveFileLocation = super.schedule.getSaveFileLocation();
				// Check to see if a file location is defined for this schedule.
				if (!StringUtils.isNullOrBlank(saveFileLocation)) {
					// The unique name keeps repeated runs from overwriting earlier files in the
					// same folder.
					saveFileLocation += "/" + FileStore.getSafeUniqueFileName(reportDto.getTitle(), formatRendered);
					// Save the scheduled report to the defined save file location.
					try (FileOutputStream fos = new FileOutputStream(saveFileLocation)) {
						fos.write(fileBytes);
					}
				}

				// Check to see if the report should be emailed to a user.
				String emailRecipient = super.schedule.getEmailRecipient();
				if (!StringUtils.isNullOrBlank(emailRecipient)) {
					String toAddress = super.schedule.getEmailRecipient();
					String replyTo = null;
					String subject = "Scheduled Report: " + reportDto.getTitle();
					String bodyText = "Your Environet scheduled report \"" + reportDto.getTitle() + "\" is attached."
							+ " This email was sent from an automated system so replies are not monitored."
							+ " Please contact your administrator if you need help or have questions.";

					// Create a new uniquely named file for the attachment that will be deleted later.
					Path tempDir = null;
					// Create the temporary file location for the report.
					Path reportsDir = Paths.get(this.stationService.getStationSharedDir().getAbsolutePath());
					// A fresh temporary directory per run keeps attachments of concurrent
					// schedules from clashing in the shared station directory.
					tempDir = Files.createTempDirectory(reportsDir, null);
					// Save the scheduled report to the temporary file location.
					saveFileLocation = tempDir.toAbsolutePath().toString() + "/"
							+ FileStore.getSafeUniqueFileName(reportDto.getTitle(), formatRendered);
					try {
						// Save the bytes to the file location.
						try (FileOutputStream fos = new FileOutputStream(saveFileLocation)) {
							fos.write(fileBytes);
						}

						// Send the email with the report.
						emailService.sendMail(toAddress, replyTo, subject, bodyText, saveFileLocation);
					} finally {
						// The file is removed before its directory because File.delete does not remove
						// a directory that still has contents.
						if (tempDir != null) {
							File saveFile = new File(saveFileLocation);
							saveFile.delete();
							tempDir.toFile().delete();
						}
					}
				}
			}
		}
	}

}
