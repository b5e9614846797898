/*
 * Emails the stored report of a test suite run as an attachment, then records that it was sent.
 * sendEmail loads the report bytes from the blob store and builds a mail request with an HTML
 * body, a subject header, one attachment and an SMTP URL creator. It hands the request to the
 * email sender, marks the run as sent, updates the run and saves an audit entry. All of this runs
 * in a new transaction, and any exception is logged, not rethrown.
 */
package com.garravan.irt.service.mail;

import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.TestingReportType;
import com.garravan.irt.dao.TestingTemplateRunMapper;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.email.EmailSender;
import com.garravan.irt.email.domain.Attachment;
import com.garravan.irt.email.domain.MailSendRequest;
import com.garravan.irt.email.factory.EmailSenderFactory;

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

@Component
public class ReportSender {

    private static final Logger log = LoggerFactory.getLogger(ReportSender.class);

    /**
     * The single %s receives the built message text, so the body is always a minimal HTML
     * document.
     */
    private final String MESSAGE_TEMPLATE = "<html><body>%s</body></html>";
    /**
     * This readable timestamp is used in the body, the subject and the log lines; FastDateFormat
     * is thread-safe, so one shared instance serves concurrent calls.
     */
    private final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyy/MM/dd HH:mm:ss");
    /**
     * This pattern has no slashes, spaces or colons, so the formatted time can go straight into an
     * attachment file name.
     */
    private final FastDateFormat FILE_NAME_DATE_FORMAT = FastDateFormat.getInstance("yyyyMMdd-HHmmss");
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TestingTemplateRunMapper testingTemplateRunMapper;
    private final AuditService auditService;
    private final EmailSender emailSender;

    public ReportSender(
        BlobStoreEntryDao blobStoreEntryDao,
        TestingTemplateRunMapper testingTemplateRunMapper,
        EmailSenderFactory emailSenderFactory,
        AuditService auditService
    ) {
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.testingTemplateRunMapper = testingTemplateRunMapper;
        // The sender is created once at construction and reused for every email this bean sends.
        this.emailSender = emailSenderFactory.createEmailSender();
        this.auditService = auditService;
    }

    /**
     * REQUIRES_NEW makes the run update and the audit entry commit or roll back apart from any
     * transaction the caller holds.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void sendEmail(MailProperties mailProperties, String title, TestingTemplateRun testingTemplateRun) {
        log.debug("#sendEmail STARTED for {}, {}", title, testingTemplateRun);
        try {
            // If no blob entry exists, the RuntimeException thrown below lands in the catch block,
            // so nothing is sent and the run is not marked.
            byte[] report = fetchTestingTemplateRunReport(testingTemplateRun);
            MailSendRequest mailSendRequest = prepareMailSendRequest(mailProperties, title, testingTemplateRun, report);
            emailSender.sendEmail(mailSendRequest);
            log.info(String.format("Email for test suite %s at %s was sent.", title, DATE_FORMAT.format(testingTemplateRun.getLastReportBuildDate())));
            // The sent flag is set only after the email sender returned without throwing.
            testingTemplateRun.setSentByEmail(true);
            testingTemplateRunMapper.update(testingTemplateRun);
            AuditEntry testingTemplateRunAuditEntry = AuditService.objectLifecycleAuditEntry(
                "SYSTEM",
                EventName.CHANGED,
                "Test Suite Run was changed: report was sent",
                testingTemplateRun.getOrganizationId()
            );
            AuditService.addTestingTemplateRunLinkToAuditEntry(testingTemplateRunAuditEntry, testingTemplateRun);
            // The audit entry joins the transaction opened for this method, so it commits together
            // with the run update.
            auditService.saveInTheSameTransaction(testingTemplateRunAuditEntry);
        } catch (Exception ex) {
            String errorMsg = String.format(
                "Error occurred while sending email with test suite report for test suite %s at %s",
                title,
                DATE_FORMAT.format(testingTemplateRun.getLastReportBuildDate())
            );
            log.error(errorMsg, ex);
        }
        log.debug("#sendEmail() FINISHED");
    }


    private MailSendRequest prepareMailSendRequest(MailProperties mailProperties, String title, TestingTemplateRun testingTemplateRun, byte[] report) {
        MailSendRequest mailSendRequest = new MailSendRequest();

        mailSendRequest.setMailProperties(mailProperties);
        mailSendRequest.setCheckEmailTo(true);

        String messageBodyBuilder = String.format("Generated report for test suite %s. Test suite was run at %s<hr><br>",
            title,
            DATE_FORMAT.format(testingTemplateRun.getLastReportBuildDate())
        );

        String messageBody = String.format(MESSAGE_TEMPLATE, messageBodyBuilder);

        mailSendRequest.setEmailBody(messageBody);
        mailSendRequest.setEmailTo(mailProperties.getEmailTo());
        mailSendRequest.setTypeOfContent("text/html;charset=UTF-8");
        // The recipient is taken from the request now, while host, port and credentials come from
        // whatever properties the creator is later given.
        mailSendRequest.setSmtpUrlCreator(defineSmtpUrlCreator(mailSendRequest.getEmailTo()));


        // For example, the title "  Smoke Test #1 " is trimmed to "Smoke Test #1", then each run
        // of other characters becomes one underscore, giving "Smoke_Test_1".
        String templateName = title.trim().replaceAll("[^A-Za-z0-9]+", "_");
        // The result looks like TestSuiteReport-Smoke_Test_1-<build time>, with the extension
        // added below.
        String fileNameWithoutExtension = String.format("TestSuiteReport-%s-%s", templateName, FILE_NAME_DATE_FORMAT.format(testingTemplateRun.getLastReportBuildDate()));
        // Only a bundled CSV report is a zip archive; every other report type is named as xlsx.
        // The MIME type set below follows the same choice.
        String fileExtension = TestingReportType.BUNDLED_CSV_REPORT.equals(testingTemplateRun.getReportType()) ? "zip" : "xlsx";

        String fileName = String.format("%s.%s", fileNameWithoutExtension, fileExtension);


        List<Attachment> attachments = new ArrayList<>();

        Attachment reportAttachment = new Attachment();
        reportAttachment.setFileNameWithExtension(fileName);
        reportAttachment.setOriginalPayload(report);
        // The MIME type is chosen from the extension, so it always matches the file name's zip or
        // xlsx suffix.
        reportAttachment.setType("zip".equals(fileExtension) ? "application/zip" : "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        attachments.add(reportAttachment);

        mailSendRequest.setAttachments(attachments);

        Map<String, String> headers = new HashMap<>();

        // getResultStatus() must not be null here, since name() is called on it; a null status
        // throws, is caught in sendEmail and stops the send.
        String subject = String.format("Acme Suite. Report for test suite %s. Status: %s. Date: %s",
            title,
            testingTemplateRun.getResultStatus().name(),
            DATE_FORMAT.format(testingTemplateRun.getLastReportBuildDate())
        );

        // The subject travels as a header under the lower-case key "subject" instead of a
        // dedicated field on the request.
        headers.put("subject", subject);

        mailSendRequest.setHeaders(headers);

        return mailSendRequest;
    }

    private byte[] fetchTestingTemplateRunReport(TestingTemplateRun testingTemplateRun) throws IOException {
        // The entry is looked up by the run's report id within its organization, and the payload
        // comes back already decompressed.
        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getDecompressedEntry(testingTemplateRun.getExcelReportId(), testingTemplateRun.getOrganizationId());
        if (blobStoreEntry == null) {
            throw new RuntimeException("BlobStoreEntry is not found");
        }

        return blobStoreEntry.getPayload();
    }

    /**
     * The port is formatted with %d, so getSmtpPort must return an integer type. The split literal
     * joins into the single key "mail.smtp.starttls.enable".
     */
    private Function<MailProperties, String> defineSmtpUrlCreator(String emailTo) {
        // Builds an SMTP URL from the properties passed in at call time, while the recipient is
        // fixed when this creator is made. Credentials and addresses are passed as RAW values, so an
        // '&' or '=' in a password or address does not change the query.
        return mailPropertiesForSmtpUrlCreation -> String.format("%s://%s:%d?username=RAW(%s)&password=RAW(%s)&from=RAW(%s)&to=RAW(%s)&contentType=text/html&mail" +
                ".smtp.starttls.enable=%s",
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
