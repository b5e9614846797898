/*
 * Both senders are injected as beans up front, so each must be buildable even when it is never
 * chosen. The choice is fixed when this component is constructed.
 */
package com.garravan.irt.email.factory;

import com.garravan.irt.email.CloudConnectorEmailSender;
import com.garravan.irt.email.DirectEmailSender;
import com.garravan.irt.email.EmailSender;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Gives the email sender to use: through the Cloud Connector when
 * irt.cloud-connector.use-for-smtp-integration is true, directly from the server otherwise.
 */
@Component
public class EmailSenderFactory {

    private final DirectEmailSender directEmailSender;
    private final CloudConnectorEmailSender cloudConnectorEmailSender;
    private final boolean useCloudConnectorForSmtpIntegration;

    public EmailSenderFactory(
        DirectEmailSender directEmailSender,
        CloudConnectorEmailSender cloudConnectorEmailSender,
        @Value("${irt.cloud-connector.use-for-smtp-integration:false}") boolean useCloudConnectorForSmtpIntegration
    ) {
        this.directEmailSender = directEmailSender;
        this.cloudConnectorEmailSender = cloudConnectorEmailSender;
        this.useCloudConnectorForSmtpIntegration = useCloudConnectorForSmtpIntegration;
    }

    public EmailSender createEmailSender() {
        // Each call returns the same injected instance rather than a new sender.
        return useCloudConnectorForSmtpIntegration ? cloudConnectorEmailSender : directEmailSender;
    }
}
