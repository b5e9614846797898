/*
 * Abstract base for the Pro transport services in this package. It holds the clients, the
 * change-list helper, the XML marshaller, two Pro transport services and eight source-object state
 * processors that subclasses use. The constructor passes the persistence mappers, DAOs, landscape
 * service, JSON mapper and facades up to AbstractTransportService and stores the rest in protected
 * final fields. It has no methods of its own, so subclasses do all the calling. Every field is
 * assigned once and never changes, which leaves no shared mutable state at this level.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.pi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.directory.BusinessComponentClient;
import com.garravan.integration.directory.BusinessSystemClient;
import com.garravan.integration.directory.ChangeListClient;
import com.garravan.integration.directory.CommunicationChannelClient;
import com.garravan.integration.directory.CommunicationPartyClient;
import com.garravan.integration.directory.ConfigurationScenarioClient;
import com.garravan.integration.directory.IntegratedConfiguration750Client;
import com.garravan.integration.directory.IntegratedConfigurationClient;
import com.garravan.integration.directory.ReceiverAgreementClient;
import com.garravan.integration.directory.SenderAgreementClient;
import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.TicketMapper;
import com.garravan.irt.dao.TrackedObjectsMapper;
import com.garravan.irt.dao.TransportConfigurationMapper;
import com.garravan.irt.dao.TransportMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.landscape.LandscapeService;
import com.garravan.irt.devops.transport.AbstractTransportService;
import com.garravan.irt.devops.transport.pro.ConfigurationScenarioTransportService;
import com.garravan.irt.devops.transport.pro.ReceiversAndInterfacesProjectionService;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProChannelSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProComponentSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProIcoSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProPartySourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProReceiverAgreementSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProScenarioSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProSenderAgreementSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProSystemSourceObjectStateProcessor;
import com.garravan.irt.pro.ejbclient.ChangeListMgmtBeanClient;
import com.garravan.irt.pro.simplequery.ProSimpleQueryClient;

import lombok.extern.slf4j.Slf4j;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;

/**
 * The class is package-private and abstract, so only concrete services declared in this same
 * package can extend it. The slf4j log field that Lombok generates is private to this class, so
 * subclasses do not inherit it and need their own.
 */
@Slf4j
abstract class AbstractProTransportService extends AbstractTransportService {

    /**
     * The client fields from here down are only stored for subclasses. This class makes no calls
     * on any of them.
     */
    protected final CommunicationPartyClient communicationPartyClient;

    protected final CommunicationChannelClient communicationChannelClient;

    protected final BusinessComponentClient businessComponentClient;

    protected final BusinessSystemClient businessSystemClient;

    /**
     * integratedConfigurationClient and integratedConfiguration750Client are two separately
     * injected beans of different types. Nothing here picks between them; each subclass uses
     * whichever one it needs.
     */
    protected final IntegratedConfigurationClient integratedConfigurationClient;

    protected final IntegratedConfiguration750Client integratedConfiguration750Client;

    protected final ConfigurationScenarioClient configurationScenarioClient;

    protected final SenderAgreementClient senderAgreementClient;

    protected final ReceiverAgreementClient receiverAgreementClient;

    /**
     * changeListClient and changeListMgmtBeanClient are also used inside ChangeListManager.
     * Subclasses can therefore reach change lists both directly and through changeListManager.
     */
    protected final ChangeListClient changeListClient;

    protected final ChangeListMgmtBeanClient changeListMgmtBeanClient;

    protected final ProSimpleQueryClient proSimpleQueryClient;

    /**
     * ChangeListManager is only registered as a bean when TransportServiceBeanClient and
     * ChangeListMgmtBeanClient beans both exist. Any Spring-managed subclass that needs it can
     * therefore only be created when both are present.
     */
    protected final ChangeListManager changeListManager;

    /**
     * Spring's Jaxb2Marshaller converts between XML and JAXB-bound objects. Subclasses get this
     * single shared marshaller instance rather than creating their own.
     */
    protected final Jaxb2Marshaller integrationDirectoryMarshaller;

    protected final ReceiversAndInterfacesProjectionService receiversAndInterfacesProjectionService;

    protected final ConfigurationScenarioTransportService configurationScenarioTransportService;

    /**
     * There are eight state processors, one each for party, component, system, channel, Ico,
     * sender agreement, receiver agreement and scenario. This mirrors the per-type client fields
     * above; all are stored unchanged for subclasses.
     */
    protected final ProPartySourceObjectStateProcessor proPartySourceObjectStateProcessor;
    protected final ProComponentSourceObjectStateProcessor proComponentSourceObjectStateProcessor;
    protected final ProSystemSourceObjectStateProcessor proSystemSourceObjectStateProcessor;
    protected final ProChannelSourceObjectStateProcessor proChannelSourceObjectStateProcessor;
    protected final ProIcoSourceObjectStateProcessor proIcoSourceObjectStateProcessor;
    protected final ProSenderAgreementSourceObjectStateProcessor proSenderAgreementSourceObjectStateProcessor;
    protected final ProReceiverAgreementSourceObjectStateProcessor proReceiverAgreementSourceObjectStateProcessor;
    protected final ProScenarioSourceObjectStateProcessor proScenarioSourceObjectStateProcessor;

    /**
     * The constructor takes 40 positional parameters. transportMapper and batchTransportMapper
     * share the TransportMapper type, so swapping them in a subclass's super call still compiles
     * but wires the wrong mapper.
     */
    protected AbstractProTransportService(
        TrackedObjectsMapper trackedObjectsMapper,
        TransportConfigurationMapper transportConfigurationMapper,
        LandscapeService landscapeService,
        BlobStoreEntryMapper blobStoreEntryMapper,
        AgentMapper agentMapper,
        TicketMapper ticketMapper,
        TransportMapper transportMapper,
        TransportMapper batchTransportMapper,
        TrackedObjectDao trackedObjectDao,
        TransportDao transportDao,
        TicketDao ticketDao,
        BlobStoreEntryDao blobStoreEntryDao,
        AgentDao agentDao,
        ChangeListMgmtBeanClient changeListMgmtBeanClient,
        CommunicationChannelClient communicationChannelClient,
        CommunicationPartyClient communicationPartyClient,
        BusinessComponentClient businessComponentClient,
        BusinessSystemClient businessSystemClient,
        ProSimpleQueryClient proSimpleQueryClient,
        ChangeListManager changeListManager,
        IntegratedConfiguration750Client integratedConfiguration750Client,
        IntegratedConfigurationClient integratedConfigurationClient,
        ConfigurationScenarioClient configurationScenarioClient,
        SenderAgreementClient senderAgreementClient,
        ReceiverAgreementClient receiverAgreementClient,
        ChangeListClient changeListClient,
        ObjectMapper jsonObjectMapper,
        TransportConfigurationSimpleService transportConfigurationSimpleService,
        TrackedObjectsServiceFacade trackedObjectsServiceFacade,
        Jaxb2Marshaller integrationDirectoryMarshaller,
        ReceiversAndInterfacesProjectionService receiversAndInterfacesProjectionService,
        ConfigurationScenarioTransportService configurationScenarioTransportService,
        ProPartySourceObjectStateProcessor proPartySourceObjectStateProcessor,
        ProComponentSourceObjectStateProcessor proComponentSourceObjectStateProcessor,
        ProSystemSourceObjectStateProcessor proSystemSourceObjectStateProcessor,
        ProChannelSourceObjectStateProcessor proChannelSourceObjectStateProcessor,
        ProIcoSourceObjectStateProcessor proIcoSourceObjectStateProcessor,
        ProSenderAgreementSourceObjectStateProcessor proSenderAgreementSourceObjectStateProcessor,
        ProReceiverAgreementSourceObjectStateProcessor proReceiverAgreementSourceObjectStateProcessor,
        ProScenarioSourceObjectStateProcessor proScenarioSourceObjectStateProcessor) {
        // Sixteen parameters go to the base class, in the base constructor's order, which differs
        // from the order declared above. The other 24 become the fields of this class.
        super(
            ticketMapper,
            transportMapper,
            batchTransportMapper,
            trackedObjectsMapper,
            blobStoreEntryMapper,
            transportConfigurationMapper,
            agentMapper,
            landscapeService,
            jsonObjectMapper,
            trackedObjectDao,
            transportDao,
            ticketDao,
            blobStoreEntryDao,
            transportConfigurationSimpleService,
            trackedObjectsServiceFacade,
            agentDao
        );
        // Each of the 24 fields is assigned exactly once with no null check. A missing dependency
        // therefore only shows up as a NullPointerException when a subclass first uses that field.
        this.changeListMgmtBeanClient = changeListMgmtBeanClient;
        this.communicationChannelClient = communicationChannelClient;
        this.communicationPartyClient = communicationPartyClient;
        this.businessComponentClient = businessComponentClient;
        this.businessSystemClient = businessSystemClient;
        this.integratedConfiguration750Client = integratedConfiguration750Client;
        this.integratedConfigurationClient = integratedConfigurationClient;
        this.configurationScenarioClient = configurationScenarioClient;
        this.proSimpleQueryClient = proSimpleQueryClient;
        this.senderAgreementClient = senderAgreementClient;
        this.receiverAgreementClient = receiverAgreementClient;
        this.changeListClient = changeListClient;
        this.changeListManager = changeListManager;
        this.integrationDirectoryMarshaller = integrationDirectoryMarshaller;
        this.receiversAndInterfacesProjectionService = receiversAndInterfacesProjectionService;
        this.configurationScenarioTransportService = configurationScenarioTransportService;
        // The processor fields are assigned in the same order in which they are declared.
        this.proPartySourceObjectStateProcessor = proPartySourceObjectStateProcessor;
        this.proComponentSourceObjectStateProcessor = proComponentSourceObjectStateProcessor;
        this.proSystemSourceObjectStateProcessor = proSystemSourceObjectStateProcessor;
        this.proChannelSourceObjectStateProcessor = proChannelSourceObjectStateProcessor;
        this.proIcoSourceObjectStateProcessor = proIcoSourceObjectStateProcessor;
        this.proSenderAgreementSourceObjectStateProcessor = proSenderAgreementSourceObjectStateProcessor;
        this.proReceiverAgreementSourceObjectStateProcessor = proReceiverAgreementSourceObjectStateProcessor;
        this.proScenarioSourceObjectStateProcessor = proScenarioSourceObjectStateProcessor;
    }

}
