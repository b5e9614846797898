/*
 * Base for services that talk to an integration directory, holding seven directory clients for
 * subclasses. Its two helpers pick between IntegratedConfiguration750Client and
 * IntegratedConfigurationClient, asking the 750 client on each call whether its service is
 * available for the given connection. readIntegratedConfigurations reads configurations for given
 * header IDs and normalizes either result type into CommonIntegratedConfiguration, so callers need
 * not know which client answered. getIntegratedConfigurationList queries header IDs with the same
 * choice but turns directory errors into unchecked exceptions.
 */
package com.garravan.irt.service;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.BusinessComponentClient;
import com.garravan.integration.directory.ChangeListClient;
import com.garravan.integration.directory.CommunicationChannelClient;
import com.garravan.integration.directory.IntegratedConfiguration750Client;
import com.garravan.integration.directory.IntegratedConfigurationClient;
import com.garravan.integration.directory.ReceiverAgreementClient;
import com.garravan.integration.directory.SenderAgreementClient;
import com.garravan.integration.directory.dto.IntegratedConfiguration;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.irt.pro.integration.util.CommonIntegratedConfiguration;
import com.garravan.irt.pro.integration.util.ExceptionHandler;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses get the clients through the constructor and use them directly through the protected
 * fields.
 */
public abstract class ProService {

    private static final Logger log = LoggerFactory.getLogger(ProService.class);

    protected final IntegratedConfigurationClient integratedConfigurationClient;
    protected final IntegratedConfiguration750Client integratedConfiguration750Client;
    protected final SenderAgreementClient senderAgreementClient;
    protected final ReceiverAgreementClient receiverAgreementClient;
    protected final CommunicationChannelClient communicationChannelClient;
    protected final BusinessComponentClient businessComponentClient;
    protected final ChangeListClient changeListClient;

    /**
     * DirectoryOperationException from either client or the availability check propagates as a
     * checked exception, unlike getIntegratedConfigurationList, which wraps it.
     */
    protected List<CommonIntegratedConfiguration> readIntegratedConfigurations(ConnectionProperties connectionProperties, List<MessageHeaderID> messageHeaderIDs) throws DirectoryOperationException {
        List<CommonIntegratedConfiguration> commonIntegratedConfigurations;
        // Availability is asked on every call and not cached, so the chosen client can differ
        // between calls for the same connection.
        if (integratedConfiguration750Client.isServiceAvailable(connectionProperties)) {
            List<IntegratedConfiguration750> integratedConfiguration750List = integratedConfiguration750Client.read(connectionProperties, messageHeaderIDs);
            // Both branches end in the same common list type, so the branch taken is invisible to
            // the caller.
            commonIntegratedConfigurations = CommonIntegratedConfiguration.createFromListOfIntegratedConfiguration750(integratedConfiguration750List);
        } else {
            List<IntegratedConfiguration> integratedConfigurationList = integratedConfigurationClient.read(connectionProperties, messageHeaderIDs);
            commonIntegratedConfigurations = CommonIntegratedConfiguration.createFromListOfIntegratedConfiguration(integratedConfigurationList);
        }
        return commonIntegratedConfigurations;
    }

    protected List<MessageHeaderID> getIntegratedConfigurationList(ConnectionProperties connectionProperties) {
        List<MessageHeaderID> integratedConfigurationList;
        try {
            if (integratedConfiguration750Client.isServiceAvailable(connectionProperties)) {
                // Both clients are queried with null as the second argument, and the result is
                // returned as given.
                integratedConfigurationList = integratedConfiguration750Client.query(connectionProperties, null);
            } else {
                integratedConfigurationList = integratedConfigurationClient.query(connectionProperties, null);
            }
        } catch (DirectoryOperationException ex) {
            // The message is built by ExceptionHandler from the directory exception with this
            // prefix, and the original exception is kept as the cause.
            throw new RuntimeException(
                ExceptionHandler.handleDirectoryOperationException(ex, "Error occurred while querying integrated configurations:"), ex
            );
        }
        return integratedConfigurationList;
    }

    public ProService(
        final IntegratedConfigurationClient integratedConfigurationClient,
        final IntegratedConfiguration750Client integratedConfiguration750Client,
        final SenderAgreementClient senderAgreementClient,
        final ReceiverAgreementClient receiverAgreementClient,
        final CommunicationChannelClient communicationChannelClient,
        final BusinessComponentClient businessComponentClient,
        final ChangeListClient changeListClient) {
        this.integratedConfigurationClient = integratedConfigurationClient;
        this.integratedConfiguration750Client = integratedConfiguration750Client;
        this.senderAgreementClient = senderAgreementClient;
        this.receiverAgreementClient = receiverAgreementClient;
        this.communicationChannelClient = communicationChannelClient;
        this.businessComponentClient = businessComponentClient;
        this.changeListClient = changeListClient;
    }
}
