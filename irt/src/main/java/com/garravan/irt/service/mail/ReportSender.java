/*
 * Emails a test suite run's stored report as an attachment. It then marks the run as sent and
 * records an audit entry, all inside one new transaction. sendEmail loads the report bytes from
 * the blob store, builds the mail request with prepareMailSendRequest, and hands it to the
 * EmailSender. Only after a successful send does it update the run and save the audit entry. Any
 * failure is logged rather than thrown, and the transaction is marked for rollback, so the run is
 * not left flagged as sent.
 */
package com.garravan.irt.service.mail;

import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.TestingReportType;
import com.garravan.irt.dao.TestingTemplateRunMapper;
import com.garravan.irt.email.EmailSender;
import com.garravan.irt.email.domain.Attachment;
import com.garravan.irt.email.domain.MailSendRequest;
import com.garravan.irt.email.factory.EmailSenderFactory;
import com.garravan.irt.service.BlobStoreService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

@Component
public class ReportSender {

    private static final Logger log = LoggerFactory.getLogger(ReportSender.class);

    /**
     * The %s slot receives the already formatted body text. That text is HTML and is not escaped.
     */
    private final String MESSAGE_TEMPLATE = "<html><body>%s</body></html>";
    /**
     * Human-readable timestamp for the log messages, the mail body and the subject. FastDateFormat
     * is thread-safe, so the shared instances are fine in a singleton bean.
     */
    private final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyy/MM/dd HH:mm:ss");
    /**
     * Compact timestamp for the attachment file name, with no slashes, colons or spaces.
     */
    private final FastDateFormat FILE_NAME_DATE_FORMAT = FastDateFormat.getInstance("yyyyMMdd-HHmmss");

    private final BlobStoreService blobStoreService;
    private final TestingTemplateRunMapper testingTemplateRunMapper;
    private final AuditService auditService;
    private final EmailSender emailSender;

    public ReportSender(BlobStoreService blobStoreService,
                        TestingTemplateRunMapper testingTemplateRunMapper,
                        EmailSenderFactory emailSenderFactory,
                        AuditService auditService) {
        this.blobStoreService = blobStoreService;
        this.testingTemplateRunMapper = testingTemplateRunMapper;
        // The sender is created once, when the bean is constructed, and reused for every email.
        this.emailSender = emailSenderFactory.createEmailSender();
        this.auditService = auditService;
    }

    /**
     * REQUIRES_NEW gives each call its own transaction. A failure for one run therefore does not
     * roll back the caller's work, and the caller's later failure does not undo this run's update.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void sendEmail(MailProperties mailProperties,
                          String title,
                          TestingTemplateRun testingTemplateRun) {
        log.debug("#sendEmail STARTED for {}, {}", title, testingTemplateRun);
        try {

            // The report is fetched before any state changes. A missing blob throws here, so
            // nothing is updated.
            byte[] report = fetchTestingTemplateRunReport(testingTemplateRun);
            MailSendRequest mailSendRequest = prepareMailSendRequest(mailProperties, title, testingTemplateRun, report);
            emailSender.sendEmail(mailSendRequest);
            log.info(String.format("Email for test suite %s at %s was sent.", title, DATE_FORMAT.format(testingTemplateRun.getLastReportBuildDate())));

            // The run is flagged and persisted only after emailSender.sendEmail returns without
            // throwing.
            testingTemplateRun.setSentByEmail(true);
            testingTemplateRunMapper.update(testingTemplateRun);

            AuditEntry testingTemplateRunAuditEntry = AuditService.objectLifecycleAuditEntry(
                "SYSTEM", EventName.CHANGED,
                "Test Suite Run was changed: report was sent", testingTemplateRun.getOrganizationId()
            );
            AuditService.addTestingTemplateRunLinkToAuditEntry(testingTemplateRunAuditEntry, testingTemplateRun);
            // The audit entry is saved in this method's transaction, so it commits or rolls back
            // together with the run update above.
            auditService.saveInTheSameTransaction(testingTemplateRunAuditEntry);

        } catch (Exception ex) {
            // The exception is swallowed, so without this call the transaction would commit. If
            // the audit save fails after the run update, the update is still undone.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            String errorMsg = String.format(
                "Error occurred while sending email with test suite report for test suite %s at %s", 
                title, DATE_FORMAT.format(testingTemplateRun.getLastReportBuildDate())
            );
            log.error(errorMsg, ex);
        }
        log.debug("#sendEmail() FINISHED");
    }

    /**
     * Builds the HTML body, attachment, subject header and SMTP URL function for one run. Every
     * timestamp in it comes from the run's last report build date.
     */
    private MailSendRequest prepareMailSendRequest(MailProperties mailProperties, String title, TestingTemplateRun testingTemplateRun, byte[] report) {
        MailSendRequest mailSendRequest = new MailSendRequest();
        mailSendRequest.setMailProperties(mailProperties);
        // The recipient check is switched on, and the recipients come from mailProperties below.
        mailSendRequest.setCheckEmailTo(true);

        StringBuilder messageBodyBuilder = new StringBuilder();

        messageBodyBuilder.append(
            String.format(
                "Generated report for test suite %s. Test suite was run at %s<hr><br>",
                title, DATE_FORMAT.format(testingTemplateRun.getLastReportBuildDate())
            )
        );

        // The StringBuilder is formatted through its toString, so this yields the body line
        // wrapped in html and body tags.
        String messageBody = String.format(MESSAGE_TEMPLATE, messageBodyBuilder);

        mailSendRequest.setEmailBody(messageBody);
        mailSendRequest.setEmailTo(mailProperties.getEmailTo());
        mailSendRequest.setTypeOfContent("text/html;charset=UTF-8");
        // The URL creator captures the recipients just set, so the properties passed later cannot
        // change the "to" value.
        mailSendRequest.setSmtpUrlCreator(defineSmtpUrlCreator(mailSendRequest.getEmailTo()));

        List<Attachment> attachments = new ArrayList<>();
        // Runs of characters other than ASCII letters and digits collapse to one underscore. For
        // example, " My Suite #1 " trims to "My Suite #1" and becomes "My_Suite_1".
        String templateName = title.trim().replaceAll("[^A-Za-z0-9]+", "_");
        String fileNameWithoutExtension = String.format("TestSuiteReport-%s-%s", templateName, FILE_NAME_DATE_FORMAT.format(testingTemplateRun.getLastReportBuildDate()));
        // Bundled CSV reports are attached as a zip archive. Every other report type, including a
        // null type, is attached as an xlsx workbook.
        String fileExtension = TestingReportType.BUNDLED_CSV_REPORT.equals(testingTemplateRun.getReportType()) ? "zip" : "xlsx";
        String fileName = String.format("%s.%s", fileNameWithoutExtension, fileExtension);
        Attachment reportAttachment = new Attachment();
        reportAttachment.setFileNameWithExtension(fileName);
        reportAttachment.setOriginalPayload(report);
        // The MIME type follows the extension chosen above, so a zip name is never sent with the
        // spreadsheet type.
        reportAttachment.setType("zip".equals(fileExtension) ? "application/zip" : "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        attachments.add(reportAttachment);

        mailSendRequest.setAttachments(attachments);

        Map<String, String> headers = new HashMap<>();
        // The subject carries the result status enum name, for example "... Status: PASSED. Date:
        // ...". A run with a null result status throws here, and sendEmail's catch handles it.
        String subject = String.format("Garravan IRT. Report for test suite %s. Status: %s. Date: %s",
            title, testingTemplateRun.getResultStatus().name(), DATE_FORMAT.format(testingTemplateRun.getLastReportBuildDate())
        );
        headers.put("subject", subject);
        mailSendRequest.setHeaders(headers);

        return mailSendRequest;
    }

    /**
     * Looks up the report by the run's Excel report id, scoped to its organization, and returns
     * the payload bytes.
     */
    private byte[] fetchTestingTemplateRunReport(TestingTemplateRun testingTemplateRun) throws IOException {
        BlobStoreEntry blobStoreEntry = blobStoreService.getDecompressedEntry(
                testingTemplateRun.getExcelReportId(),
                testingTemplateRun.getOrganizationId()
        );
        if (blobStoreEntry == null) {
            // A missing entry is raised as a RuntimeException. sendEmail catches it, logs it and
            // marks the transaction for rollback.
            throw new RuntimeException("BlobStoreEntry is not found");
        }
        return blobStoreEntry.getPayload();
    }

    /**
     * Credentials and addresses are passed as RAW values, so '&', '?' or ':' in them do not change
     * the query.
     */
    private Function<MailProperties, String> defineSmtpUrlCreator(final String emailTo) {
        // Every value except the recipients is read from the MailProperties this function is
        // applied to. The protocol enum name becomes the URL scheme, and StartTLS becomes "true"
        // or "false".
        return mailPropertiesForSmtpUrlCreation ->
                String.format(
                        "%s://%s:%d?username=RAW(%s)&password=RAW(%s)&from=RAW(%s)&to=RAW(%s)&contentType=text/html&mail.smtp.starttls.enable=%s",
                        mailPropertiesForSmtpUrlCreation.getMailProtocol().name(),
                        mailPropertiesForSmtpUrlCreation.getSmtpHost(),
                        mailPropertiesForSmtpUrlCreation.getSmtpPort(),
                        mailPropertiesForSmtpUrlCreation.getSmtpUsername(),
                        mailPropertiesForSmtpUrlCreation.getSmtpPassword(),
                        mailPropertiesForSmtpUrlCreation.getEmailFrom(),
                        emailTo,
                        mailPropertiesForSmtpUrlCreation.isEnableStartTLS()
                );
    }
}
