/*
 * Sends an alert to each webhook and email destination configured on its rule, and records one
 * outcome per destination. Both the live path and the rule-test path turn the alert into an
 * AlertDto and render it as XML. XPathEvaluator builds a subject and message from that XML. The
 * code then either POSTs JSON (plain or multipart with file parts) or hands a MailSendRequest to
 * the shared EmailSender. Errors raised while sending become ERROR results rather than exceptions,
 * so one failing destination does not stop the rest. The live path stores the results and a
 * notification status on the alert and saves it through AlertDao; the test path only returns the
 * results.
 */
package com.garravan.irt.monitoring.alert.handler;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.commons.Assert;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.common.dto.criteria.BlobStoreEntrySearchCriteria;
import com.garravan.irt.common.model.ExternalIntegration;
import com.garravan.irt.common.model.enumeration.ExternalIntegrationType;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.common.model.supporttool.NotificationsStatus;
import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.common.model.supporttool.Rule.WebHookAttachmentType;
import com.garravan.irt.dao.daowrapper.AlertDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.email.EmailSender;
import com.garravan.irt.email.domain.Attachment;
import com.garravan.irt.email.domain.MailSendRequest;
import com.garravan.irt.email.factory.EmailSenderFactory;
import com.garravan.irt.monitoring.alert.integration.export.AlertDto;
import com.garravan.irt.service.MailPropertiesService;
import com.garravan.irt.service.mail.MailProperties;
import com.garravan.irt.service.supporttool.XPathEvaluator;
import com.garravan.irt.service.supporttool.exception.CpiAttachmentParsingException;
import com.garravan.irt.service.supporttool.exception.XPathEvalException;
import com.garravan.irt.util.IrtCipher;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Base64Utils;

@Service
public class ExternalIntegrationProcessor {

    private static final Logger log = LoggerFactory.getLogger(ExternalIntegrationProcessor.class);

    private final AlertDao alertDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final MailPropertiesService mailPropertiesService;
    private final HttpClientsFactory httpClientsFactory;
    /**
     * Base URL injected from report.url; it is passed to every subject and message build, for both
     * email and HTTP.
     */
    private final String serverUrl;
    /**
     * Created once in the constructor, so every email this processor sends goes through the same
     * sender instance.
     */
    private final EmailSender emailSender;

    public ExternalIntegrationProcessor(
        AlertDao alertDao,
        BlobStoreEntryDao blobStoreEntryDao,
        MailPropertiesService mailPropertiesService,
        @Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory,
        @Value("${report.url}") String serverUrl,
        EmailSenderFactory emailSenderFactory) {
        this.alertDao = alertDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.mailPropertiesService = mailPropertiesService;
        this.httpClientsFactory = httpClientsFactory;
        this.serverUrl = serverUrl;
        this.emailSender = emailSenderFactory.createEmailSender();
    }

    /**
     * Automatic entry point: passing false means a rule flagged as not sending automatically only
     * gets REQUIRES_MANUAL_NOTIFICATION and nothing is sent.
     */
    @Transactional
    public void processExternalIntegrations(Alert alert) throws Exception {
        processExternalIntegrationsWithSendNotificationsManuallyFlag(alert, false);
    }

    /**
     * Every outcome ends with the alert saved with a new notification status, except when an
     * exception escapes (for example from subject building), which skips the final update. Rules
     * without integrations are marked NOTIFICATIONS_WERE_NOT_SENT and saved at once, before any
     * attachment lookup.
     */
    @Transactional
    public void processExternalIntegrationsWithSendNotificationsManuallyFlag(Alert alert, boolean sendNotificationsManually) throws Exception {

        log.debug("#processExternalIntegrations(Alert alert). AlertId: {}", alert.getId());

        Rule rule = alert.getRule();
        if (CollectionUtils.isEmpty(rule.getExternalIntegrations())) {
            log.debug("No external integrations were found for alert {}.", alert.getId());
            alert.setNotificationsStatus(NotificationsStatus.NOTIFICATIONS_WERE_NOT_SENT);
            alertDao.update(alert, false);
            return;
        }

        // Attachments are reloaded only when the rule names some; otherwise the alert keeps
        // whatever attachments it already holds.
        Set<String> attachmentNamesToSend = rule.getDeserializedAdditionalData().getAttachmentNames();
        if (CollectionUtils.isNotEmpty(attachmentNamesToSend)) {
            List<String> attachmentIds = alertDao.getAttachmentIdsByAlertId(alert.getId(), false);

            // The search is scoped to the alert's organization as well as to the attachment ids
            // linked to the alert.
            BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria = new BlobStoreEntrySearchCriteria(alert.getOrganizationId());
            blobStoreEntrySearchCriteria.setBlobStoreEntryIds(attachmentIds);

            // Keeps only entries whose stored name is in the rule's set; for example, with names
            // {"a.xml"} and stored entries a.xml and b.bin, only a.xml is attached.
            alert.setAttachments(ListUtils.select(
                blobStoreEntryDao.searchWithPayloadsByCriteria(blobStoreEntrySearchCriteria, false),
                alertAttachment -> attachmentNamesToSend.contains(alertAttachment.getDeserializedAdditionalData().getName())
            ));
        }

        // A manual send (flag true) overrides the rule's do-not-send-automatically setting. In the
        // held case no results are written and no destination is contacted.
        if (rule.isDoNotSendNotificationsAutomatically() && !sendNotificationsManually) {
            alert.setNotificationsStatus(NotificationsStatus.REQUIRES_MANUAL_NOTIFICATION);
        } else {
            List<Alert.ExternalIntegrationResult> externalIntegrationResults = new ArrayList<>();
            // Only HTTP and EMAIL integrations produce a result; any other type falls through the
            // switch and is silently skipped.
            for (ExternalIntegration externalIntegration : rule.getExternalIntegrations()) {
                switch (externalIntegration.getIntegrationType()) {
                    case HTTP:
                        // A fresh AlertDto is built for each integration, so the notification
                        // message the HTTP path writes onto its DTO never leaks into the next
                        // integration.
                        externalIntegrationResults.add(
                            processHttpsIntegration(
                                externalIntegration,
                                AlertDto.fromAlert(alert),
                                rule,
                                alert.getDeserializedAdditionalData().getAgentId()
                            )
                        );
                        break;
                    case EMAIL:
                        externalIntegrationResults.add(
                            processEmailIntegration(
                                externalIntegration,
                                AlertDto.fromAlert(alert),
                                rule,
                                alert.getDeserializedAdditionalData().getAgentId()
                            )
                        );
                        break;
                }
            }
            // Replaces any results stored by an earlier run rather than appending to them.
            alert.getDeserializedAdditionalData().setExternalIntegrationResults(externalIntegrationResults);
            // Serialization must follow the results assignment, or the persisted additional data
            // would not contain the new results.
            alert.serializeAdditionalData();
            // Set even when some or all results are ERROR; per-destination failures are visible
            // only in the stored results.
            alert.setNotificationsStatus(NotificationsStatus.NOTIFICATIONS_WERE_SENT);
        }
        alertDao.update(alert, false);
    }

    /**
     * Test-run path: uses the rule's test XML in place of a stored alert and returns results
     * without saving anything. It mutates the passed rule by dropping integrations of other types.
     */
    public List<Alert.ExternalIntegrationResult> testIntegrations(Rule rule, Consumer consumer, ExternalIntegrationType integrationType) throws Exception {
        log.debug("#testIntegrations(Rule rule, Consumer consumer, ExternalIntegrationType integrationType): {}, {}, {}", rule, consumer, integrationType);

        rule.setExternalIntegrations(
            ListUtils.select(rule.getExternalIntegrations(), integration -> integration.getIntegrationType().equals(integrationType))
        );
        // After filtering, a rule with no integration of the requested type fails here, before any
        // XML is parsed or request sent.
        Assert.notEmpty(rule.getExternalIntegrations(), String.format("Rule must have at least one %s integration", integrationType.getName()));

        List<Alert.ExternalIntegrationResult> results = new ArrayList<>();

        // Attachments come from the test XML as base64 text. The loop below decodes them into raw
        // bytes, because the multipart and email paths send getOriginalPayload().
        AlertDto alertDto = AlertDto.fromXmlDoc(rule.getTestXml());

        Set<String> attachmentNamesToSend = rule.getDeserializedAdditionalData().getAttachmentNames();
        List<AlertDto.Attachment> attachmentsToSend = new ArrayList<>();
        for (AlertDto.Attachment alertDtoAttachment : alertDto.getAttachments()) {
            // An empty or missing name set keeps every attachment; a non-empty set keeps only
            // matching names, mirroring the filter applied to live alerts.
            if (CollectionUtils.isNotEmpty(attachmentNamesToSend) && !attachmentNamesToSend.contains(alertDtoAttachment.getName())) {
                continue;
            }
            // Blank payloads are kept but not decoded, so such attachments go out with whatever
            // original payload the DTO already had.
            if (StringUtils.isNotBlank(alertDtoAttachment.getPayload())) {
                alertDtoAttachment.setOriginalPayload(Base64.getDecoder().decode(alertDtoAttachment.getPayload()));
            }
            attachmentsToSend.add(alertDtoAttachment);
        }
        alertDto.setAttachments(attachmentsToSend);

        for (ExternalIntegration externalIntegration : rule.getExternalIntegrations()) {
            // Switches on the requested type rather than each integration's own type; this is safe
            // only because the filter above left integrations of that type alone.
            switch (integrationType) {
                case HTTP:
                    results.add(
                        processHttpsIntegration(externalIntegration, alertDto, rule, consumer.getAgentId())
                    );
                    break;
                case EMAIL:
                    results.add(
                        processEmailIntegration(externalIntegration, alertDto, rule, consumer.getAgentId())
                    );
                    break;
                default:
                    throw new IllegalArgumentException("Unexpected integration type: " + integrationType);
            }
        }
        return results;
    }

    private Alert.ExternalIntegrationResult processEmailIntegration(
        ExternalIntegration externalIntegration, AlertDto alertDto, Rule rule, String agentId
    ) throws XPathEvalException, JsonProcessingException, CpiAttachmentParsingException {
        // Email always renders the XML with the flag true, unlike HTTP where it follows the rule's
        // webhook attachment type; the same bytes are later attached as alert-metadata.xml.
        String alertXml = alertDto.toXmlDoc(true);

        XPathEvaluator xPathEvaluator = new XPathEvaluator(alertXml.getBytes(StandardCharsets.UTF_8));
        // Subject and message building sits outside the try below, so XPath or attachment-parsing
        // errors propagate to the caller instead of becoming an ERROR result.
        XPathEvaluator.ConversionResult conversionResult = xPathEvaluator.buildSubjectAndMessage(rule, alertXml, serverUrl, agentId);

        MailProperties mailProperties = mailPropertiesService.getMailProperties();
        // sendEmail already turns send failures into ERROR results. This catch covers failures in
        // the surrounding steps, such as reading the integration's address, and builds an
        // equivalent ERROR result with the raw exception message.
        try {
            mailProperties.setEmailTo(externalIntegration.getDeserializedAdditionalData().getEmail());
            return sendEmail(
                externalIntegration,
                mailProperties,
                conversionResult.getSubject(),
                conversionResult.getMessage(),
                alertXml.getBytes(StandardCharsets.UTF_8),
                rule,
                alertDto.getAttachments()
            );
        } catch (Exception ex) {
            log.error("It's not possible to process Email Integration: ", ex);
            Alert.ExternalIntegrationResult externalIntegrationResult = new Alert.ExternalIntegrationResult();
            externalIntegrationResult.setExternalIntegrationId(externalIntegration.getId());
            externalIntegrationResult.setIntegrationType(ExternalIntegrationType.EMAIL);
            externalIntegrationResult.setEmail(externalIntegration.getDeserializedAdditionalData().getEmail());
            externalIntegrationResult.setCreationDate(new Date());
            externalIntegrationResult.setStatus(Alert.ExternalIntegrationResult.ExternalIntegrationResultStatus.ERROR);
            externalIntegrationResult.setErrorMessage(ex.getMessage());
            return externalIntegrationResult;
        }
    }

    private Alert.ExternalIntegrationResult processHttpsIntegration(
        ExternalIntegration externalIntegration, AlertDto alertDto, Rule rule, String agentId
    ) throws JsonProcessingException, XPathEvalException, CpiAttachmentParsingException {
        // The rule's attachment type drives three choices: the XML flag, the JSON flag and the
        // request body format in sendPostRequestToExternalSystem.
        WebHookAttachmentType webHookAttachmentType = rule.getDeserializedAdditionalData().getWebHookAttachmentType();
        // The flag is true only for BASE64_STRING; multipart and null types render with false.
        String alertXml = alertDto.toXmlDoc(WebHookAttachmentType.BASE64_STRING.equals(webHookAttachmentType));

        XPathEvaluator xPathEvaluator = new XPathEvaluator(alertXml.getBytes(StandardCharsets.UTF_8));
        XPathEvaluator.ConversionResult conversionResult = xPathEvaluator.buildSubjectAndMessage(rule, alertXml, serverUrl, agentId);

        // The built message is placed on the DTO so that it is carried in the JSON document
        // serialized next; the subject is not used on this path.
        alertDto.setNotificationMessage(conversionResult.getMessage());

        String jsonDoc = alertDto.toJsonDoc(WebHookAttachmentType.BASE64_STRING.equals(webHookAttachmentType), true);
        return sendPostRequestToExternalSystem(externalIntegration, jsonDoc, webHookAttachmentType, alertDto.getAttachments());
    }

    /**
     * Never throws for send problems: the result is created first with id, type, URL and time,
     * then any exception is caught and recorded as ERROR, so the caller always gets a result.
     */
    private Alert.ExternalIntegrationResult sendPostRequestToExternalSystem(ExternalIntegration externalIntegration, String jsonDoc, WebHookAttachmentType webHookAttachmentType, List<AlertDto.Attachment> alertAttachments) {
        String urlString = externalIntegration.getDeserializedAdditionalData().getUrl();

        Alert.ExternalIntegrationResult externalIntegrationResult = new Alert.ExternalIntegrationResult();
        externalIntegrationResult.setExternalIntegrationId(externalIntegration.getId());
        externalIntegrationResult.setIntegrationType(ExternalIntegrationType.HTTP);
        externalIntegrationResult.setUrl(urlString);
        externalIntegrationResult.setCreationDate(new Date());

        // URI parsing, client creation and a null attachment type (which makes the enum switch
        // throw) all fail inside this try and end up as ERROR results.
        try {
            URI url = new URI(urlString);
            HttpClient client = httpClientsFactory.createHttpClient();
            HttpPost request = new HttpPost(url);

            switch (webHookAttachmentType) {
                // Multipart form: one binary part per attachment, named by the attachment name and
                // carrying its raw bytes and file name, plus one JSON part for the metadata.
                case MULTIPART_FORM_DATA:
                    MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
                    // Browser-compatible mode is set on the multipart builder for all attachments
                    // in this body.
                    entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                    for (AlertDto.Attachment alertAttachment : alertAttachments) {
                        entityBuilder.addBinaryBody(
                            alertAttachment.getName(), alertAttachment.getOriginalPayload(), ContentType.DEFAULT_BINARY,
                            alertAttachment.getFileNameWithExtension()
                        );
                    }
                    // The metadata part is added after the file parts, so it is always the last
                    // part of the body.
                    entityBuilder.addTextBody("alert-metadata", jsonDoc, ContentType.APPLICATION_JSON);
                    request.setEntity(entityBuilder.build());
                    break;
                case BASE64_STRING:
                    // Plain JSON body with attachments already embedded by toJsonDoc; the explicit
                    // Content-type header overrides the entity's own.
                    request.setEntity(new StringEntity(jsonDoc, ContentType.APPLICATION_JSON));
                    request.setHeader("Content-type", "application/json");
                    request.setHeader("Accept", "application/json");
                    break;
                default:
                    throw new IllegalArgumentException("Unexpected WebHookAttachmentType " + webHookAttachmentType);
            }

            // Credentials are stored encrypted and decrypted only here, per request. For example,
            // username "u" and password "p" give "u:p", which Base64 encodes to "dTpw", so the
            // header value becomes "Basic dTpw".
            if (externalIntegration.getDeserializedAdditionalData().isBasicAuth()) {
                Header authHeader = new BasicHeader(
                    "Authorization",
                    String.format(
                        "Basic %s",
                        Base64Utils.encodeToString(
                            String.format(
                                "%s:%s",
                                externalIntegration.getDeserializedAdditionalData().getUsername(),
                                IrtCipher.decrypt(externalIntegration.getDeserializedAdditionalData().getPassword())
                            ).getBytes(StandardCharsets.UTF_8)
                        )
                    )
                );

                request.setHeader(authHeader);
            }

            // Held outside the inner try so the finally block can close whatever response was
            // obtained; closeQuietly accepts null when execute itself threw.
            HttpResponse response = null;
            try {
                log.debug("trying to send POST request to {}. Body: {}", urlString, request.getEntity());
                response = client.execute(request);
                int statusCode = response.getStatusLine().getStatusCode();
                externalIntegrationResult.setStatusCode(statusCode);

                // Any 2xx code counts as delivered; for example, 204 is SUCCESS, while 302 is
                // ERROR with the message "Status code: 302. Found".
                if (statusCode >= 200 && statusCode <= 299) {
                    log.debug("POST request to {} was sent. Status code: {}", urlString, statusCode);
                    externalIntegrationResult.setStatus(Alert.ExternalIntegrationResult.ExternalIntegrationResultStatus.SUCCESS);
                } else {
                    log.debug("POST request to {} failed with status code: {}", urlString, statusCode);
                    externalIntegrationResult.setStatus(Alert.ExternalIntegrationResult.ExternalIntegrationResultStatus.ERROR);
                    externalIntegrationResult.setErrorMessage(
                        String.format(
                            "Status code: %d. %s",
                            statusCode, response.getStatusLine().getReasonPhrase()
                        )
                    );
                }
            } finally {
                HttpClientUtils.closeQuietly(response);
            }
        } catch (Exception ex) {
            // ExceptionUtils.getMessage records the exception's short class name with its message,
            // so even exceptions without a message leave a readable error.
            log.error(String.format("POST request to %s failed with error", urlString), ex);
            externalIntegrationResult.setStatus(Alert.ExternalIntegrationResult.ExternalIntegrationResultStatus.ERROR);
            externalIntegrationResult.setErrorMessage(ExceptionUtils.getMessage(ex));
        }
        return externalIntegrationResult;
    }

    /**
     * Builds the EMAIL result before sending so the address and time are present whether or not
     * the send succeeds; any exception from building or sending becomes an ERROR result.
     */
    private Alert.ExternalIntegrationResult sendEmail(
        ExternalIntegration externalIntegration, MailProperties mailProperties,
        String subject, String emailBody, byte[] alertMetadataXml, Rule rule,
        List<AlertDto.Attachment> alertAttachments
    ) {
        String toEmail = externalIntegration.getDeserializedAdditionalData().getEmail();

        Alert.ExternalIntegrationResult externalIntegrationResult = new Alert.ExternalIntegrationResult();
        externalIntegrationResult.setExternalIntegrationId(externalIntegration.getId());
        externalIntegrationResult.setIntegrationType(ExternalIntegrationType.EMAIL);
        externalIntegrationResult.setEmail(toEmail);
        externalIntegrationResult.setCreationDate(new Date());

        try {
            MailSendRequest mailSendRequest = prepareMailSendRequest(toEmail, mailProperties, subject, emailBody, alertMetadataXml, rule, alertAttachments);
            emailSender.sendEmail(mailSendRequest);
            externalIntegrationResult.setStatus(Alert.ExternalIntegrationResult.ExternalIntegrationResultStatus.SUCCESS);
            log.debug(String.format("Email to %s was sent", toEmail));
        } catch (Exception e) {
            log.error(String.format("Can't send email to %s", toEmail), e);
            externalIntegrationResult.setStatus(Alert.ExternalIntegrationResult.ExternalIntegrationResultStatus.ERROR);
            externalIntegrationResult.setErrorMessage(ExceptionUtils.getMessage(e));
        }
        return externalIntegrationResult;
    }

    /**
     * Maps the alert's attachments to mail attachments, appends the metadata XML as a final
     * attachment, and adds subject and priority headers.
     */
    private MailSendRequest prepareMailSendRequest(String toEmail, MailProperties mailProperties, String subject, String emailBody, byte[] alertMetadataXml, Rule rule, List<AlertDto.Attachment> alertAttachments) {
        MailSendRequest mailSendRequest = new MailSendRequest();
        mailSendRequest.setMailProperties(mailProperties);
        mailSendRequest.setEmailBody(emailBody);
        mailSendRequest.setEmailTo(toEmail);
        // Recipient checking is requested from the mail sender for this address.
        mailSendRequest.setCheckEmailTo(true);
        mailSendRequest.setTypeOfContent("text/plain;charset=UTF-8");
        // The recipient is fixed into the URL builder now, while the mail properties are supplied
        // later by whoever applies the function.
        mailSendRequest.setSmtpUrlCreator(defineSmtpUrlCreator(mailSendRequest.getEmailTo()));

        List<Attachment> attachments = alertAttachments.stream()
            .map(alertAttachment -> {
                Attachment attachment = new Attachment();
                // The match is exact and case-sensitive: "xml" gives application/xml, but "XML" or
                // any other extension gives application/octet-stream. A null extension throws,
                // which sendEmail records as ERROR.
                String type = alertAttachment.getExtension().equals("xml") ? "application/xml" : "application/octet-stream";
                attachment.setType(type);
                attachment.setFileNameWithExtension(alertAttachment.getFileNameWithExtension());
                attachment.setOriginalPayload(alertAttachment.getOriginalPayload());
                return attachment;
            })
            .collect(Collectors.toList());
        mailSendRequest.setAttachments(attachments);

        // Appended after the alert attachments, so when present the metadata file is always the
        // last attachment; null or empty bytes add nothing.
        if (alertMetadataXml != null && alertMetadataXml.length > 0) {
            Attachment attachment = new Attachment();
            attachment.setFileNameWithExtension("alert-metadata.xml");
            attachment.setOriginalPayload(alertMetadataXml);
            attachment.setType("application/xml");
            attachments.add(attachment);
        }

        Map<String, String> headers = new HashMap<>();
        // For example, criticality 3 adds X-Priority 1, while criticality 2 or lower adds no
        // priority header.
        if (rule.getCriticality() > 2) { // high criticality - high priority
            headers.put("X-Priority", "1");
        }
        // A null or blank subject is sent as an empty string, so the subject header is always
        // present.
        headers.put("subject", StringUtils.isBlank(subject) ? "" : subject);
        mailSendRequest.setHeaders(headers);
        return mailSendRequest;
    }

    private Function<MailProperties, String> defineSmtpUrlCreator(String emailTo) {
        return mailPropertiesForSmtpUrlCreation -> String.format(
            "%s://%s:%d?username=RAW(%s)&password=RAW(%s)&from=RAW(%s)&to=RAW(%s)&contentType=text/html&mail.smtp.starttls.enable=%s",
            mailPropertiesForSmtpUrlCreation.getMailProtocol().name(), mailPropertiesForSmtpUrlCreation.getSmtpHost(),
            mailPropertiesForSmtpUrlCreation.getSmtpPort(), mailPropertiesForSmtpUrlCreation.getSmtpUsername(),
            mailPropertiesForSmtpUrlCreation.getSmtpPassword(), mailPropertiesForSmtpUrlCreation.getEmailFrom(),
            emailTo, mailPropertiesForSmtpUrlCreation.isEnableStartTLS()
        );
    }
}
