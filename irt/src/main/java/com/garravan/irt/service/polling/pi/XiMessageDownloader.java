/*
 * Downloads the logged bytes of a message from the adapter message monitor through a client bound
 * to fixed connection properties and wraps them in an XiMessage. An absent response or absent
 * bytes give an empty Optional rather than an error. Every exception raised in the try block,
 * including those from the client and from building the XiMessage, is rethrown as
 * WsPollingGettingPayloadException with the original as its cause.
 */
package com.garravan.irt.service.polling.pi;

import com.garravan.commons.xi.XiMessage;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.WsPollingGettingPayloadException;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.GetLoggedMessageBytesResponse;
import com.garravan.irt.pro.integration.jms.ProReceivedMessage;

import java.util.Optional;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class XiMessageDownloader {

    private final AdapterMessageMonitorClient adapterMessageMonitorClient;
    private final ConnectionProperties connectionProperties;

    /**
     * Takes the message key and caption from the received message and delegates to the
     * two-argument overload.
     */
    public Optional<XiMessage> downloadXiMessage(ProReceivedMessage proReceivedMessage) {
        return downloadXiMessage(proReceivedMessage.getMessageKey(), proReceivedMessage.getCaption());
    }

    public Optional<XiMessage> downloadXiMessage(String messageKey, String caption) {
        try {
            GetLoggedMessageBytesResponse response = adapterMessageMonitorClient.getLoggedMessageBytes(connectionProperties, messageKey, caption);

            if (response == null || response.getResponse() == null) {
                return Optional.empty();
            }

            byte[] messageBytes = response.getResponse();
            if (messageBytes == null) {
                throw new ApplicationException(String.format("Cannot find message bytes for message with key = %s", messageKey));
            }

            return Optional.of(new XiMessage(messageBytes));
        } catch (Exception ex) {
            var errorMessage = new StringBuilder("Can't get decoded payload");
            // Only the root cause's message is searched, so an authorization failure wrapped in
            // other exceptions still gets the extra hint text.
            if (ExceptionUtils.getRootCauseMessage(ex).contains("AuthorizationFailedException")) {
                errorMessage.append(". Authorization error occurred during accessing payload download API. Try to add XiMdt.ExtendedMonitor role to the user that is configured on Agent. Original error: ");
            } else {
                errorMessage.append(": ");
            }
            // The original exception is kept as the cause while the message carries either the
            // authorization hint or a plain colon separator.
            throw new WsPollingGettingPayloadException(errorMessage.toString(), ex);
        }
    }

    public XiMessageDownloader(final AdapterMessageMonitorClient adapterMessageMonitorClient,
                               final ConnectionProperties connectionProperties) {
        this.adapterMessageMonitorClient = adapterMessageMonitorClient;
        this.connectionProperties = connectionProperties;
    }

}
