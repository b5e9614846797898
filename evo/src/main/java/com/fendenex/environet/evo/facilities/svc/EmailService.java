/*
 * Packs the given addresses, subject, body and optional file into a NiagaraSendEmailDto and hands
 * it to StationService for sending.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.jaxrs.dto.NiagaraSendEmailDto;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Sends e-mail through the Niagara station's mail service.
 */
@Service
public class EmailService {

    private final StationService stationService;

    /**
     * Spring injects a lazy proxy, so the StationService bean is resolved on the first call rather
     * than at construction.
     */
    public EmailService(@Lazy StationService stationService) {
        this.stationService = stationService;
    }

    /** Sends the mail; the file at attachmentPath, when given, goes with it. */
    public void sendMail(String toAddresses, String replyTo, String subject, String body, String attachmentPath) throws IOException {
        NiagaraSendEmailDto email = new NiagaraSendEmailDto();
        email.setToAddresses(toAddresses);
        email.setReplyTo(replyTo);
        email.setSubject(subject);
        email.setBody(body);
        if (attachmentPath != null) {
            // The attachment is named after its last path element, so /tmp/report.pdf is sent as
            // report.pdf. The file is read whole into memory and Base64-encoded, and a read
            // failure propagates as IOException before anything is sent.
            Path attachment = Paths.get(attachmentPath);
            email.setAttachmentName(attachment.getFileName().toString());
            email.setAttachmentBase64(Base64.getEncoder().encodeToString(Files.readAllBytes(attachment)));
        }
        stationService.sendEmail(email);
    }
}
