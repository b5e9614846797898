/*
 * Client for an adapter message monitoring SOAP service: it searches messages by id, time window,
 * party, interface, scenario and status, and reads, cancels, fails or resends individual messages.
 * Most operations build a JAXB request with the generated object factories and wrap it in a
 * WebServiceRequest with the connection properties and DEFAULT_SERVICE. SpringWebServiceExtractor
 * then sends it through webServiceTemplateFactory, and the method unwraps the typed response.
 * getMessageBytes and resendMessages instead post a hand-written SOAP envelope through a
 * RestTemplate with basic authentication. Message-list searches share one path: initAdapterFilter
 * sets the time bounds, prepareMessageListRequestWithInterfaceNameAndNamespace adds the interface
 * and status filters, and the public overloads add party, component and scenario filters. The
 * results are appended to a list the caller supplies, and the method returns the date carried in
 * the response.
 */
package com.garravan.irt.pro.adaptermessagemonitor;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.directory.util.WebServiceRequest;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.pro.adaptermessagemonitor.dto.GetMessagesByScenarioIdsResult;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFilter;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdminActionResult;
import com.garravan.irt.pro.adaptermessagemonitor.ws.IntegrationFlow;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.CancelMessages;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.CancelMessagesResponse;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.FailEoioMessage;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.FailEoioMessageResponse;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.GetIntegrationFlows;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.GetIntegrationFlowsResponse;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.GetLogEntries;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.GetLogEntriesResponse;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.GetLoggedMessageBytes;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.GetLoggedMessageBytesResponse;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.GetMessageList;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.GetMessageListResponse;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.GetMessagesByIDs;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.GetMessagesByIDsResponse;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.GetMessagesWithSuccessors;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.GetMessagesWithSuccessorsResponse;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.ObjectFactory;
import com.garravan.irt.pro.adaptermessagemonitor.ws.data.MessageInterface;
import com.garravan.irt.pro.adaptermessagemonitor.ws.data.MessageParty;
import com.garravan.irt.pro.adaptermessagemonitor.ws.defaultnamespace.AdminActionResultMap;
import com.garravan.irt.pro.adaptermessagemonitor.ws.defaultnamespace.MessageSearchReturnValue;
import com.garravan.irt.pro.adaptermessagemonitor.ws.lang.ArrayOfString;
import com.garravan.irt.pro.exception.ProApiException;
import com.garravan.irt.pro.util.BasicAuthWebServiceTemplateFactory;
import com.garravan.irt.pro.util.SpringWebServiceExtractor;
import com.garravan.irt.util.ConnectionPropertiesUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBElement;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.support.BasicAuthenticationInterceptor;
import org.springframework.web.client.RestTemplate;

public class AdapterMessageMonitorClient {

    private static final Logger log = LoggerFactory.getLogger(AdapterMessageMonitorClient.class);

    /**
     * Service path shared by every operation. It is passed to each WebServiceRequest and appended
     * to the base URL from the connection properties in the two raw HTTP methods.
     */
    private static final String DEFAULT_SERVICE = "/AdapterMessageMonitoring/basic";

    /**
     * Builds the operation request objects (GetMessageList, GetMessagesByIDs, CancelMessages and
     * others), the JAXBElement wrappers some of them are sent in, and the max-messages element.
     */
    private final ObjectFactory adapterMessageMonitoringObjectFactory = new ObjectFactory();

    /**
     * Builds the ArrayOfString containers used for message-id, reference-id, correlation-id and
     * message-key lists.
     */
    private final com.garravan.irt.pro.adaptermessagemonitor.ws.lang.ObjectFactory langObjectFactory = new com.garravan.irt.pro.adaptermessagemonitor.ws.lang.ObjectFactory();

    /**
     * Builds AdapterFilter and the JAXBElement wrappers for its fields: time bounds, statuses,
     * scenario ids, and the sender, receiver and interface elements.
     */
    private final com.garravan.irt.pro.adaptermessagemonitor.ws.ObjectFactory objectFactory =
        new com.garravan.irt.pro.adaptermessagemonitor.ws.ObjectFactory();

    /**
     * Builds MessageParty and MessageInterface values and their name and namespace elements, which
     * are then wrapped by objectFactory before they go into a filter.
     */
    private final com.garravan.irt.pro.adaptermessagemonitor.ws.data.ObjectFactory dataObjectFactory =
        new com.garravan.irt.pro.adaptermessagemonitor.ws.data.ObjectFactory();

    /**
     * Used for every call sent through SpringWebServiceExtractor, that is, every operation except
     * getMessageBytes and resendMessages.
     */
    private final BasicAuthWebServiceTemplateFactory webServiceTemplateFactory;

    /**
     * Used only by getMessageBytes and resendMessages, which build a new RestTemplate from it on
     * each call.
     */
    private final HttpClientsFactory httpClientsFactory;

    /**
     * When true, correlation ids passed to the four-list getMessagesByIDs never reach the request.
     * A call whose only ids are correlation ids then takes the plain message-id path.
     */
    private final boolean disableCorrelationIdLookup;

    /**
     * The qualifier selects which HttpClientsFactory bean is injected. The flag is fixed for the
     * lifetime of the instance.
     */
    public AdapterMessageMonitorClient(
        BasicAuthWebServiceTemplateFactory webServiceTemplateFactory,
        @Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory httpClientsFactory,
        boolean disableCorrelationIdLookup
    ) {
        this.webServiceTemplateFactory = webServiceTemplateFactory;
        this.httpClientsFactory = httpClientsFactory;
        this.disableCorrelationIdLookup = disableCorrelationIdLookup;
    }

    /**
     * Sends the given ids as message ids only and returns the unwrapped search result, which may
     * be null. A null list fails at addAll, since Collection.addAll rejects a null argument. The
     * four-list overload replaces null with an empty list before it delegates here.
     */
    public MessageSearchReturnValue getMessagesByIDs(ConnectionProperties properties, List<String> messageIds) {
        log.debug("#getMessagesByIDs(ConnectionProperties properties, List<String> messageIds): {}", messageIds);

        ArrayOfString ids = langObjectFactory.createArrayOfString();
        ids.getString().addAll(messageIds);

        GetMessagesByIDs request = adapterMessageMonitoringObjectFactory.createGetMessagesByIDs();
        request.setMessageIds(ids);

        // The request is wrapped in a JAXBElement from the factory so that it carries its element
        // name. The GetMessageList requests elsewhere are passed unwrapped.
        WebServiceRequest<JAXBElement<GetMessagesByIDs>, GetMessagesByIDsResponse> requestBean = new WebServiceRequest<>(
            adapterMessageMonitoringObjectFactory.createGetMessagesByIDs(request),
            GetMessagesByIDsResponse.class, properties, DEFAULT_SERVICE
        );

        SpringWebServiceExtractor<JAXBElement<GetMessagesByIDs>, GetMessagesByIDsResponse> springWebServiceExtractor = new SpringWebServiceExtractor<>();
        GetMessagesByIDsResponse response = springWebServiceExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);

        // The response object itself is not null-checked, so a null response from the extractor
        // fails here. The inner value is returned as is, and callers test its levels.
        return response.getResponse();
    }

    /**
     * Same search as getMessagesByIDs, but it always returns a list. When the result or any level
     * of it is missing, it returns a new, mutable empty list.
     */
    public List<AdapterFrameworkData> getMessagesByIDsAndReturnAdapterFrameworkDataList(ConnectionProperties properties, List<String> messageIds) {
        MessageSearchReturnValue messageSearchReturnValue = getMessagesByIDs(properties, messageIds);

        List<AdapterFrameworkData> adapterFrameworkDataList;

        // Every level of the nested JAXB structure is tested, including the innermost list, so a
        // missing element at any depth leads to the empty-list branch.
        if (messageSearchReturnValue != null && messageSearchReturnValue.getList() != null &&
            messageSearchReturnValue.getList().getValue() != null && messageSearchReturnValue.getList().getValue().getAdapterFrameworkData() != null) {
            adapterFrameworkDataList = messageSearchReturnValue.getList().getValue().getAdapterFrameworkData();
        } else {
            adapterFrameworkDataList = new ArrayList<>();
        }

        return adapterFrameworkDataList;
    }

    /**
     * Sends GetMessageList with an empty AdapterFilter: no time bounds, statuses, scenarios or
     * max-messages. The only use made of the reply is the date it carries.
     */
    public XMLGregorianCalendar getDateUsingEmptyFilter(Agent agent) {
        log.debug("#getDateUsingEmptyFilter(Agent agent)");

        // The agent is converted to connection properties first, so the request goes to whatever
        // endpoint and credentials that conversion yields.
        ConnectionProperties connectionProperties = ConnectionPropertiesUtils.extractConnectionPropertiesFromAgent(agent);

        GetMessageList request = adapterMessageMonitoringObjectFactory.createGetMessageList();
        request.setFilter(objectFactory.createAdapterFilter());

        WebServiceRequest<GetMessageList, GetMessageListResponse> requestBean = new WebServiceRequest<>(
            request, GetMessageListResponse.class, connectionProperties, DEFAULT_SERVICE
        );

        SpringWebServiceExtractor<GetMessageList, GetMessageListResponse> springWebServiceExtractor = new SpringWebServiceExtractor<>();
        GetMessageListResponse response = springWebServiceExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);

        MessageSearchReturnValue messageSearchReturnValue = response.getResponse();

        if (messageSearchReturnValue != null && messageSearchReturnValue.getDate() != null && messageSearchReturnValue.getDate().getValue() != null) {
            return messageSearchReturnValue.getDate().getValue();
        } else {
            // A missing date at any level raises ProApiException here, whereas getPaginationDate
            // returns null in the same case.
            throw new ProApiException("Can't get date from PI system using empty filter");
        }
    }

    /**
     * Agent-based entry point; it only converts the agent to connection properties and delegates
     * to the overload below.
     */
    public List<AdapterFrameworkData> getAdapterFrameworkDataList(Agent agent, List<String> msgIds) {
        log.debug("#getAdapterFrameworkDataList(Agent agent, List<String> msgIds): {}", msgIds);
        ConnectionProperties connectionProperties = ConnectionPropertiesUtils.extractConnectionPropertiesFromAgent(agent);
        return getAdapterFrameworkDataList(connectionProperties, msgIds);
    }

    /**
     * Unlike getMessagesByIDsAndReturnAdapterFrameworkDataList, this does not test the innermost
     * list for null. When the outer levels exist, it returns whatever getAdapterFrameworkData
     * gives.
     */
    public List<AdapterFrameworkData> getAdapterFrameworkDataList(ConnectionProperties connectionProperties, List<String> msgIds) {
        log.debug("#getAdapterFrameworkDataList(ConnectionProperties connectionProperties, List<String> msgIds): {}", msgIds);
        MessageSearchReturnValue messageSearchReturnValue = getMessagesByIDs(
            connectionProperties,
            msgIds
        );
        if (messageSearchReturnValue != null && messageSearchReturnValue.getList() != null && messageSearchReturnValue.getList().getValue() != null) {
            return messageSearchReturnValue.getList().getValue().getAdapterFrameworkData();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Search by any mix of message, reference and correlation ids. Each non-empty list becomes its
     * own element in one GetMessagesByIDs request, and an empty or null list leaves that element
     * out.
     */
    public MessageSearchReturnValue getMessagesByIDs(
        ConnectionProperties properties, List<String> messageIds, List<String> referenceIds, List<String> correlationIds
    ) {
        log.debug(
            "#getMessagesByIDs(ConnectionProperties properties, List<String> messageIds, List<String> referenceIds, List<String> correlationIds): {}, {}, {}",
            messageIds, referenceIds, correlationIds
        );
        // Falls back to the message-id-only call when there are no reference ids and correlation
        // ids are absent or disabled. For example, referenceIds empty, correlationIds ["c1"] and
        // disableCorrelationIdLookup true take this path, and only messageIds are sent, with null
        // becoming an empty list.
        if (CollectionUtils.isEmpty(referenceIds) && (CollectionUtils.isEmpty(correlationIds) || disableCorrelationIdLookup)) {
            return getMessagesByIDs(properties, messageIds != null ? messageIds : Collections.emptyList());
        }

        GetMessagesByIDs request = adapterMessageMonitoringObjectFactory.createGetMessagesByIDs();

        // Reached only when reference ids or enabled correlation ids are present. Message ids are
        // optional here, and an empty list sets no messageIds element at all.
        if (CollectionUtils.isNotEmpty(messageIds)) {
            ArrayOfString messageIdsArrayOfString = langObjectFactory.createArrayOfString();
            messageIdsArrayOfString.getString().addAll(messageIds);
            request.setMessageIds(messageIdsArrayOfString);
        }

        if (CollectionUtils.isNotEmpty(referenceIds)) {
            ArrayOfString referenceIdsArrayOfString = langObjectFactory.createArrayOfString();
            referenceIdsArrayOfString.getString().addAll(referenceIds);
            request.setReferenceIds(referenceIdsArrayOfString);
        }

        // The flag is checked again because this branch is also reached when reference ids are
        // present. With lookup disabled, correlation ids are dropped even then.
        if (CollectionUtils.isNotEmpty(correlationIds) && !disableCorrelationIdLookup) {
            ArrayOfString correlationIdsArrayOfString = langObjectFactory.createArrayOfString();
            correlationIdsArrayOfString.getString().addAll(correlationIds);
            request.setCorrelationIds(correlationIdsArrayOfString);
        }

        WebServiceRequest<JAXBElement<GetMessagesByIDs>, GetMessagesByIDsResponse> requestBean = new WebServiceRequest<>(
            adapterMessageMonitoringObjectFactory.createGetMessagesByIDs(request),
            GetMessagesByIDsResponse.class, properties, DEFAULT_SERVICE
        );


        SpringWebServiceExtractor<JAXBElement<GetMessagesByIDs>, GetMessagesByIDsResponse> springWebServiceExtractor = new SpringWebServiceExtractor<>();
        GetMessagesByIDsResponse response = springWebServiceExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);

        return response.getResponse();
    }

    /**
     * Time-window search optionally limited to a set of scenario ids, with no interface, party or
     * component filter. Matches are appended to adapterFrameworkDataList, which must be mutable.
     * The return value is the response date, or null.
     */
    public Date getMessageList(
        ConnectionProperties properties,
        Date fromTime, Date toTime, List<String> scenarioIds,
        boolean lookupLogVersionEntries, boolean lookupEntriesWithDeliveringOrToBeDeliveredStatuses,
        boolean lookupEntriesWithWaitingOrSystemErrorStatuses,
        List<AdapterFrameworkData> adapterFrameworkDataList
    ) {
        log.debug(
            "#getMessageList: fromTime={}, toTime={}, scenarioIds={}, lookupLogVersionEntries={}, lookupEntriesWithDeliveringOrToBeDeliveredStatuses={}, lookupEntriesWithWaitingOrSystemErrorStatuses={}",
            fromTime, toTime, scenarioIds, lookupLogVersionEntries, lookupEntriesWithDeliveringOrToBeDeliveredStatuses, lookupEntriesWithWaitingOrSystemErrorStatuses
        );
        // Null name and namespace mean no interface filter. The request still gets the fixed
        // 500-message cap and the status list chosen by the three flags.
        GetMessageList request = prepareMessageListRequestWithInterfaceNameAndNamespace(
            fromTime, toTime, null,
            null, lookupLogVersionEntries,
            lookupEntriesWithDeliveringOrToBeDeliveredStatuses, lookupEntriesWithWaitingOrSystemErrorStatuses
        );
        // A null request means fromTime could not be converted to an XML calendar. Nothing is
        // sent, nothing is added to the list, and null is returned.
        if (request == null) {
            return null;
        }
        // A null or empty scenario list leaves the scenario filter unset, so all scenarios match.
        if (CollectionUtils.isNotEmpty(scenarioIds)) {
            ArrayOfString scenarioIdsWrapper = new ArrayOfString();
            scenarioIdsWrapper.getString().addAll(scenarioIds);
            request.getFilter().setScenarioIDs(objectFactory.createAdapterFilterScenarioIDs(scenarioIdsWrapper));
        }
        WebServiceRequest<GetMessageList, GetMessageListResponse> requestBean = new WebServiceRequest<>(
            request,
            GetMessageListResponse.class, properties, DEFAULT_SERVICE
        );
        SpringWebServiceExtractor<GetMessageList, GetMessageListResponse> springWebServiceExtractor = new SpringWebServiceExtractor<>();
        GetMessageListResponse response = springWebServiceExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);
        // Results are appended without the client-side interface filtering the detailed overload
        // applies. When the response holds no entries, an empty list is added and the caller's
        // list is unchanged.
        adapterFrameworkDataList.addAll(
            retrieveAdapterFrameworkDataListFromResponse(response)
        );

        return getPaginationDate(response);
    }

    /**
     * Same as the full overload with no scenario filter; it passes null for scenarioId and
     * forwards every other argument unchanged.
     */
    public Date getMessageList(
        ConnectionProperties properties,
        Date fromTime, Date toTime, String name, String namespace,
        String senderParty, String senderComponent, String senderInterfaceName, String senderInterfaceNamespace,
        String receiverParty, String receiverComponent, String receiverInterfaceName, String receiverInterfaceNamespace,
        boolean lookupLogVersionEntries, boolean lookupEntriesWithDeliveringOrToBeDeliveredStatuses,
        boolean lookupEntriesWithWaitingOrSystemErrorStatuses,
        List<AdapterFrameworkData> adapterFrameworkDataList
    ) {

        return getMessageList(properties, fromTime, toTime, name, namespace,
            senderParty, senderComponent, senderInterfaceName, senderInterfaceNamespace,
            receiverParty, receiverComponent, receiverInterfaceName, receiverInterfaceNamespace,
            null, lookupLogVersionEntries, lookupEntriesWithDeliveringOrToBeDeliveredStatuses,
            lookupEntriesWithWaitingOrSystemErrorStatuses, adapterFrameworkDataList
        );
    }

    /**
     * Full search. It starts from the shared request (time bounds, optional message interface,
     * statuses, 500 cap), then adds sender and receiver party, component and interface filters and
     * one scenario id, each only when given. Matches are appended to the caller's list, and the
     * response date is returned.
     */
    public Date getMessageList(
        ConnectionProperties properties,
        Date fromTime, Date toTime, String name, String namespace,
        String senderParty, String senderComponent, String senderInterfaceName, String senderInterfaceNamespace,
        String receiverParty, String receiverComponent, String receiverInterfaceName, String receiverInterfaceNamespace,
        String scenarioId, boolean lookupLogVersionEntries, boolean lookupEntriesWithDeliveringOrToBeDeliveredStatuses,
        boolean lookupEntriesWithWaitingOrSystemErrorStatuses,
        List<AdapterFrameworkData> adapterFrameworkDataList
    ) {
        log.debug(
            "#getMessageList(ConnectionProperties properties, Date fromTime, Date toTime, String name, String namespace, String senderParty, String senderComponent, String senderInterfaceName, String senderInterfaceNamespace, String receiverParty, String receiverComponent, String receiverInterfaceName, String receiverInterfaceNamespace, boolean lookupLogVersionEntries, boolean lookupEntriesWithDeliveringOrToBeDeliveredStatuses, boolean lookupEntriesWithWaitingOrSystemErrorStatuses): {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}",
            fromTime, toTime, name, namespace, senderParty, senderComponent, senderInterfaceName, senderInterfaceNamespace, receiverParty, receiverComponent, receiverInterfaceName, receiverInterfaceNamespace, lookupLogVersionEntries, lookupEntriesWithDeliveringOrToBeDeliveredStatuses, lookupEntriesWithWaitingOrSystemErrorStatuses
        );

        // Name and namespace become the general interface filter, which is set only when both are
        // non-null.
        GetMessageList request = prepareMessageListRequestWithInterfaceNameAndNamespace(
            fromTime, toTime, name, namespace, lookupLogVersionEntries,
            lookupEntriesWithDeliveringOrToBeDeliveredStatuses, lookupEntriesWithWaitingOrSystemErrorStatuses
        );
        if (request == null) {
            return null;
        }

        // Each filter is added independently, and a null argument leaves that element out. So a
        // call with every party, component and interface argument null filters by time, status and
        // optional interface only.
        if (senderParty != null) {
            MessageParty messagePartySender = dataObjectFactory.createMessageParty();

            messagePartySender.setName(dataObjectFactory.createMessagePartyName(senderParty));
            JAXBElement<MessageParty> adapterFrameworkDataSenderParty = objectFactory.createAdapterFrameworkDataSenderParty(messagePartySender);
            request.getFilter().setSenderParty(adapterFrameworkDataSenderParty);
        }

        if (senderComponent != null) {
            JAXBElement<String> adapterFrameworkDataSenderName = objectFactory.createAdapterFrameworkDataSenderName(senderComponent);
            request.getFilter().setSenderName(adapterFrameworkDataSenderName);
        }

        // Name and namespace are needed together. If only one is given, no sender interface filter
        // is sent, and the client-side predicate below also lets everything through.
        if (senderInterfaceName != null && senderInterfaceNamespace != null) {
            MessageInterface senderInterface = dataObjectFactory.createMessageInterface();

            senderInterface.setName(dataObjectFactory.createMessageInterfaceName(senderInterfaceName));
            senderInterface.setNamespace(dataObjectFactory.createMessageInterfaceNamespace(senderInterfaceNamespace));

            JAXBElement<MessageInterface> adapterFrameworkDataSenderInterface = objectFactory.createAdapterFrameworkDataSenderInterface(senderInterface);
            request.getFilter().setSenderInterface(adapterFrameworkDataSenderInterface);
        }

        if (receiverParty != null) {
            MessageParty messagePartyReceiver = dataObjectFactory.createMessageParty();

            messagePartyReceiver.setName(dataObjectFactory.createMessagePartyName(receiverParty));
            JAXBElement<MessageParty> adapterFrameworkDataReceiverParty = objectFactory.createAdapterFrameworkDataReceiverParty(
                messagePartyReceiver);
            request.getFilter().setReceiverParty(adapterFrameworkDataReceiverParty);
        }

        if (receiverComponent != null) {
            JAXBElement<String> adapterFrameworkDataReceiverName = objectFactory.createAdapterFrameworkDataReceiverName(receiverComponent);
            request.getFilter().setReceiverName(adapterFrameworkDataReceiverName);
        }

        if (receiverInterfaceName != null && receiverInterfaceNamespace != null) {
            MessageInterface receiverInterface = dataObjectFactory.createMessageInterface();

            receiverInterface.setName(dataObjectFactory.createMessageInterfaceName(receiverInterfaceName));
            receiverInterface.setNamespace(dataObjectFactory.createMessageInterfaceNamespace(receiverInterfaceNamespace));

            JAXBElement<MessageInterface> adapterFrameworkDataReceiverInterface =
                objectFactory.createAdapterFrameworkDataReceiverInterface(receiverInterface);
            request.getFilter().setReceiverInterface(adapterFrameworkDataReceiverInterface);
        }

        // A single scenario id is wrapped in a one-element list, the same element the list-based
        // overload fills with several ids.
        if (scenarioId != null) {
            ArrayOfString scenarioIdsFilter = new ArrayOfString();
            scenarioIdsFilter.getString().add(scenarioId);
            request.getFilter().setScenarioIDs(objectFactory.createAdapterFilterScenarioIDs(scenarioIdsFilter));
        }

        WebServiceRequest<GetMessageList, GetMessageListResponse> requestBean = new WebServiceRequest<>(
            request,
            GetMessageListResponse.class, properties, DEFAULT_SERVICE
        );
        SpringWebServiceExtractor<GetMessageList, GetMessageListResponse> springWebServiceExtractor = new SpringWebServiceExtractor<>();
        GetMessageListResponse response = springWebServiceExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);

        // Returns the service's list, or an immutable empty list when any level of the response is
        // missing.
        List<AdapterFrameworkData> adapterFrameworkDataListFromResponse = retrieveAdapterFrameworkDataListFromResponse(
            response
        );

        // Filters again on the client by exact name and namespace. For example, with sender
        // interface "A" in namespace "n", an entry whose sender interface is "A" in "m", or has no
        // sender interface, is dropped. With either argument null, the predicate keeps all
        // entries. toList yields an unmodifiable list, but it is only copied into the caller's
        // list.
        adapterFrameworkDataListFromResponse = adapterFrameworkDataListFromResponse.stream()
            .filter(filterBySenderInterface(senderInterfaceName, senderInterfaceNamespace))
            .filter(filterByReceiverInterface(receiverInterfaceName, receiverInterfaceNamespace))
            .toList();

        adapterFrameworkDataList.addAll(adapterFrameworkDataListFromResponse);

        // The date is read from the raw response, independent of how many entries survived the
        // client-side filters.
        return getPaginationDate(response);
    }

    /**
     * Time-window search by scenario ids that returns the entries and the response date together,
     * instead of appending to a caller's list. It returns null, with nothing sent, when fromTime
     * cannot be converted.
     */
    public GetMessagesByScenarioIdsResult getMessagesByScenarioIds(
        ConnectionProperties properties,
        Date fromTime,
        Date toTime,
        List<String> scenarioIds,
        int maxNumberOfMessages) {
        log.debug(
            "#getMessagesByScenarioIds(ConnectionProperties properties, Date fromTime, Date toTime, String scenarioIds, " +
                "List<AdapterFrameworkData> adapterFrameworkDataList): {}, {}, {}",
            fromTime, toTime, scenarioIds
        );

        GetMessageList request = adapterMessageMonitoringObjectFactory.createGetMessageList();
        // The caller chooses the message cap here, while the other list searches use the fixed 500
        // from the shared request builder.
        request.setMaxMessages(adapterMessageMonitoringObjectFactory.createGetMessageListMaxMessages(maxNumberOfMessages));

        // Same failure rule as the other searches: a failed fromTime conversion abandons the call,
        // while a failed toTime conversion only drops the upper bound.
        AdapterFilter adapterFilter = initAdapterFilter(fromTime, toTime);
        if (adapterFilter == null) {
            return null;
        }

        // scenarioIds must not be null. Unlike the list overload of getMessageList, the scenario
        // filter is set even for an empty list, which sends an empty ScenarioIDs element.
        ArrayOfString scenarioIdsFilter = new ArrayOfString();
        for (String scenarioId : scenarioIds) {
            scenarioIdsFilter.getString().add(scenarioId);
        }
        adapterFilter.setScenarioIDs(objectFactory.createAdapterFilterScenarioIDs(scenarioIdsFilter));

        // No status filter is set, unlike requests built by
        // prepareMessageListRequestWithInterfaceNameAndNamespace.
        request.setFilter(adapterFilter);

        WebServiceRequest<GetMessageList, GetMessageListResponse> requestBean = new WebServiceRequest<>(request, GetMessageListResponse.class,
            properties, DEFAULT_SERVICE);
        SpringWebServiceExtractor<GetMessageList, GetMessageListResponse> springWebServiceExtractor = new SpringWebServiceExtractor<>();
        GetMessageListResponse response = springWebServiceExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);
        // May be the immutable empty list, so the result can hold a list that rejects additions.
        List<AdapterFrameworkData> adapterFrameworkDataList = retrieveAdapterFrameworkDataListFromResponse(response);
        Date paginationDate = getPaginationDate(response);

        return GetMessagesByScenarioIdsResult.of(adapterFrameworkDataList, paginationDate);
    }

    /**
     * Lists the integration flows known to the service, or returns an immutable empty list when
     * the response, its value or the flow list is missing or empty.
     */
    public List<IntegrationFlow> getIntegrationFlows(ConnectionProperties properties) {
        log.debug("#getIntegrationFlows(ConnectionProperties properties)");
        GetIntegrationFlows getIntegrationFlowsRequest = adapterMessageMonitoringObjectFactory.createGetIntegrationFlows();
        getIntegrationFlowsRequest.setLanguage("");
        WebServiceRequest<GetIntegrationFlows, GetIntegrationFlowsResponse> requestBean = new WebServiceRequest<>(
            getIntegrationFlowsRequest, GetIntegrationFlowsResponse.class,
            properties, DEFAULT_SERVICE
        );
        SpringWebServiceExtractor<GetIntegrationFlows, GetIntegrationFlowsResponse> springWebServiceExtractor = new SpringWebServiceExtractor<>();
        GetIntegrationFlowsResponse response = springWebServiceExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);

        if (response != null && response.getResponse() != null && !CollectionUtils.isEmpty(response.getResponse().getIntegrationFlow())) {
            return response.getResponse().getIntegrationFlow();
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Walks response, value, list wrapper and list, and returns the service's own list only when
     * it has at least one entry. Otherwise it returns the shared immutable empty list, so callers
     * must not add to the result.
     */
    private List<AdapterFrameworkData> retrieveAdapterFrameworkDataListFromResponse(GetMessageListResponse response) {
        if (response != null && response.getResponse() != null && response.getResponse().getList() != null && response.getResponse().getList().getValue() != null &&
            !CollectionUtils.isEmpty(response.getResponse().getList().getValue().getAdapterFrameworkData())) {
            return response.getResponse().getList().getValue().getAdapterFrameworkData();
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Shared builder for the getMessageList overloads. It sets the 500-message cap, the time
     * bounds from initAdapterFilter, an optional interface filter and the status list, and it
     * returns null when fromTime cannot be converted.
     */
    private GetMessageList prepareMessageListRequestWithInterfaceNameAndNamespace(
        Date fromTime, Date toTime, String name, String namespace,
        boolean lookupLogVersionEntries, boolean lookupEntriesWithDeliveringOrToBeDeliveredStatuses,
        boolean lookupEntriesWithWaitingOrSystemErrorStatuses
    ) {
        GetMessageList request = adapterMessageMonitoringObjectFactory.createGetMessageList();

        // Fixed cap for every request built here; getMessagesByScenarioIds is the only search that
        // takes the cap from its caller.
        request.setMaxMessages(adapterMessageMonitoringObjectFactory.createGetMessageListMaxMessages(500));

        AdapterFilter adapterFilter = initAdapterFilter(fromTime, toTime);
        if (adapterFilter == null) {
            return null;
        }

        // Set only when both parts are non-null. With only one of them, the request has no
        // interface filter at all.
        if (name != null && namespace != null) {
            MessageInterface messageInterface = dataObjectFactory.createMessageInterface();

            messageInterface.setName(dataObjectFactory.createMessageInterfaceName(name));
            messageInterface.setNamespace(dataObjectFactory.createMessageInterfaceNamespace(namespace));
            JAXBElement<MessageInterface> adapterFrameworkDataInterface = objectFactory.createAdapterFrameworkDataInterface(messageInterface);
            adapterFilter.setInterface(adapterFrameworkDataInterface);
        }

        // success and canceled are always requested, and the flags add the rest. With all flags
        // false the list is [success, canceled]. With all true it is [success, waiting,
        // systemError, canceled, toBeDelivered, delivering, logVersion], seven entries.
        ArrayOfString statusesFilter = new ArrayOfString();
        statusesFilter.getString().add("success");
        if (lookupEntriesWithWaitingOrSystemErrorStatuses) {
            statusesFilter.getString().add("waiting");
            statusesFilter.getString().add("systemError");
        }
        statusesFilter.getString().add("canceled");
        if (lookupEntriesWithDeliveringOrToBeDeliveredStatuses) {
            statusesFilter.getString().add("toBeDelivered");
            statusesFilter.getString().add("delivering");
        }
        if (lookupLogVersionEntries) {
            statusesFilter.getString().add("logVersion");
        }
        adapterFilter.setStatuses(objectFactory.createAdapterFilterStatuses(statusesFilter));

        request.setFilter(adapterFilter);
        return request;
    }

    /**
     * Sends the ids in a GetMessagesWithSuccessors request and returns the unwrapped result, which
     * may be null. A null id list fails at addAll, and a null response fails at getResponse.
     */
    public MessageSearchReturnValue getMessagesWithSuccessors(ConnectionProperties properties, List<String> messageIds) {
        log.debug("#getMessagesWithSuccessors(ConnectionProperties properties, List<String> messageIds): {}, {}", properties, messageIds);

        GetMessagesWithSuccessors getMessagesWithSuccessors = adapterMessageMonitoringObjectFactory.createGetMessagesWithSuccessors();
        ArrayOfString ids = langObjectFactory.createArrayOfString();
        ids.getString().addAll(messageIds);

        getMessagesWithSuccessors.setMessageIds(ids);

        WebServiceRequest<GetMessagesWithSuccessors, GetMessagesWithSuccessorsResponse> requestBean = new WebServiceRequest<>(
            getMessagesWithSuccessors,
            GetMessagesWithSuccessorsResponse.class, properties, DEFAULT_SERVICE
        );

        SpringWebServiceExtractor<GetMessagesWithSuccessors, GetMessagesWithSuccessorsResponse> springWebServiceExtractor = new SpringWebServiceExtractor<>();
        GetMessagesWithSuccessorsResponse response = springWebServiceExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);

        return response.getResponse();
    }

    /**
     * Fetches one message's content by posting a hand-built SOAP envelope instead of going through
     * the JAXB types. It returns the text between the Response tags as bytes, or null when the
     * status is not OK or no such element is found.
     */
    public byte[] getMessageBytes(ConnectionProperties properties, String messageKey) {
        log.debug("#getMessageBytes(ConnectionProperties properties, String messageKey) {}", messageKey);

        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.TEXT_XML);

        // The message key is escaped before it is inserted into the element text. A null key
        // yields null from escapeXml, which String.format writes as the text null.
        String request = String.format("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
            "xmlns:urn=\"urn:AdapterMessageMonitoringVi\">\n" +
            "   <soapenv:Header/>\n" +
            "   <soapenv:Body>\n" +
            "      <urn:getMessageBytesJavaLangStringBoolean>\n" +
            "         <urn:messageKey>%s</urn:messageKey>\n" +
            "         <urn:archive>?</urn:archive>\n" +
            "      </urn:getMessageBytesJavaLangStringBoolean>\n" +
            "   </soapenv:Body>\n" +
            "</soapenv:Envelope>", escapeXml(messageKey));

        // A new RestTemplate is built for each call, with a basic authentication interceptor that
        // adds the credentials from the connection properties to the request.
        RestTemplate restTemplate = httpClientsFactory.createRestTemplate(
            new BasicAuthenticationInterceptor(properties.getUsername(), properties.getPassword())
        );
        // Plain string concatenation, so the base URL must not end with a slash if a double slash
        // is to be avoided.
        String url = properties.getURL() + DEFAULT_SERVICE;
        HttpEntity<?> httpEntity = new HttpEntity<>(request, requestHeaders);
        ResponseEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.POST, httpEntity, String.class);

        log.trace("getMessageBytes response: {}", responseEntity);

        if (HttpStatus.OK.equals(responseEntity.getStatusCode())) {
            // The greedy group takes everything from the first opening Response tag to the last
            // closing one on the same line. Without DOTALL, the dot does not cross line
            // terminators, so a payload that spans lines is not matched and the method returns
            // null.
            Pattern pattern = Pattern.compile("<Response>(.*)<\\/Response>");
            Matcher matcher = pattern.matcher(responseEntity.getBody());

            if (matcher.find()) {
                String payload = matcher.group(1);
                // Converts the matched text as is, without unescaping entities, using the platform
                // default charset.
                return payload.getBytes();
            }
        }

        return null;
    }

    /**
     * Requests the logged content of one message version, always from the non-archived store.
     * Unlike most methods here, it returns the whole response object, and callers unwrap it.
     */
    public GetLoggedMessageBytesResponse getLoggedMessageBytes(ConnectionProperties properties, String messageKey, String version) {
        log.debug("#getLoggedMessageBytes(ConnectionProperties properties, String messageKey, String version): {}, {}, {}", properties, messageKey, version);
        GetLoggedMessageBytes getLoggedMessageBytes = adapterMessageMonitoringObjectFactory.createGetLoggedMessageBytes();
        getLoggedMessageBytes.setMessageKey(messageKey);
        getLoggedMessageBytes.setVersion(version);
        getLoggedMessageBytes.setArchive(false);

        WebServiceRequest<GetLoggedMessageBytes, GetLoggedMessageBytesResponse> requestBean = new WebServiceRequest<>(
            getLoggedMessageBytes,
            GetLoggedMessageBytesResponse.class, properties, DEFAULT_SERVICE
        );

        SpringWebServiceExtractor<GetLoggedMessageBytes, GetLoggedMessageBytesResponse> springWebServiceExtractor = new SpringWebServiceExtractor<>();
        GetLoggedMessageBytesResponse response = springWebServiceExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);

        return response;
    }

    /**
     * Requests the log entries of one message, excluding archived ones, older than the current
     * moment. The full response is returned without unwrapping.
     */
    public GetLogEntriesResponse getLogEntries(ConnectionProperties properties, String messageKey) {
        log.debug("#getLogEntries(ConnectionProperties properties, String messageKey): {}", messageKey);
        GetLogEntries getLogEntries = adapterMessageMonitoringObjectFactory.createGetLogEntries();
        getLogEntries.setMessageKey(messageKey);
        getLogEntries.setArchive(false);
        // If the date conversion fails, olderThan is set to null and the request is still sent.
        getLogEntries.setOlderThan(getXmlGregorianCalendarFromDate(new Date()));

        WebServiceRequest<GetLogEntries, GetLogEntriesResponse> requestBean = new WebServiceRequest<>(
            getLogEntries,
            GetLogEntriesResponse.class, properties, DEFAULT_SERVICE
        );

        SpringWebServiceExtractor<GetLogEntries, GetLogEntriesResponse> springWebServiceExtractor = new SpringWebServiceExtractor<>();
        GetLogEntriesResponse response = springWebServiceExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);

        return response;
    }

    /**
     * Cancels all given messages in one request and returns the per-message result map from the
     * response. The key list must be non-null, and the response must be non-null.
     */
    public AdminActionResultMap cancelMessages(ConnectionProperties properties, List<String> messageKeys) {
        log.debug("#cancelMessages(ConnectionProperties properties, List<String> messageKeys): {}", messageKeys);
        ArrayOfString keys = langObjectFactory.createArrayOfString();
        keys.getString().addAll(messageKeys);
        CancelMessages request = adapterMessageMonitoringObjectFactory.createCancelMessages();
        request.setMessageKeys(keys);

        WebServiceRequest<JAXBElement<CancelMessages>, CancelMessagesResponse> requestBean = new WebServiceRequest<>(
            adapterMessageMonitoringObjectFactory.createCancelMessages(request),
            CancelMessagesResponse.class, properties, DEFAULT_SERVICE
        );

        SpringWebServiceExtractor<JAXBElement<CancelMessages>, CancelMessagesResponse> springWebServiceExtractor = new SpringWebServiceExtractor<>();
        CancelMessagesResponse response = springWebServiceExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);

        return response.getResponse();
    }

    /**
     * Marks one message in an ordered sequence as failed and returns the service's action result.
     */
    public AdminActionResult failEoioMessage(ConnectionProperties properties, String messageKey) {
        log.debug("#failEoioMessage(ConnectionProperties properties, String messageKey: {}", messageKey);

        FailEoioMessage request = adapterMessageMonitoringObjectFactory.createFailEoioMessage();
        request.setMessageKey(messageKey);
        // Always asks the service to retrigger the successor message; callers cannot turn this
        // off.
        request.setRetriggerSuccessor(true);

        WebServiceRequest<JAXBElement<FailEoioMessage>, FailEoioMessageResponse> requestBean = new WebServiceRequest<>(
            adapterMessageMonitoringObjectFactory.createFailEoioMessage(request),
            FailEoioMessageResponse.class, properties, DEFAULT_SERVICE
        );

        SpringWebServiceExtractor<JAXBElement<FailEoioMessage>, FailEoioMessageResponse> springWebServiceExtractor = new SpringWebServiceExtractor<>();
        FailEoioMessageResponse response = springWebServiceExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);

        return response.getResponse();
    }

    /**
     * Resends a single message by posting a hand-built SOAP envelope with a one-entry messageKeys
     * list. It returns normally only on an OK status and throws ProApiException for any other
     * status the RestTemplate returns.
     */
    public void resendMessages(ConnectionProperties properties, String messageKey) {
        log.debug("#resendMessages(ConnectionProperties properties, List<String> messageKeys): {}", messageKey);

        RestTemplate restTemplate = httpClientsFactory.createRestTemplate(
            new BasicAuthenticationInterceptor(properties.getUsername(), properties.getPassword())
        );
        String url = properties.getURL() + DEFAULT_SERVICE;

        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.TEXT_XML);

        // The key goes into a single lang:String entry after escaping. The lang namespace is
        // declared on the envelope for that entry.
        String request = String.format("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
            "xmlns:urn=\"urn:AdapterMessageMonitoringVi\" " +
            "xmlns:lang=\"urn:java/lang\">\n" +
            "   <soapenv:Header/>\n" +
            "   <soapenv:Body>\n" +
            "      <urn:resendMessages>\n" +
            "         <urn:messageKeys>\n" +
            "            <!--Zero or more repetitions:-->\n" +
            "            <lang:String>%s</lang:String>\n" +
            "         </urn:messageKeys>\n" +
            "      </urn:resendMessages>\n" +
            "   </soapenv:Body>\n" +
            "</soapenv:Envelope>", escapeXml(messageKey));
        HttpEntity<?> httpEntity = new HttpEntity<>(request, requestHeaders);
        ResponseEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.POST, httpEntity, String.class);

        log.debug("resendMessages response: {}", responseEntity);

        // Only the status is checked; the response body is logged above but not inspected.
        if (!HttpStatus.OK.equals(responseEntity.getStatusCode())) {
            throw new ProApiException(String.format("Cannot resend message %s: ", messageKey));
        }

    }

    /**
     * True when the result, its list wrapper or that wrapper's value is null, or the innermost
     * list is null or empty. It is the same level-by-level test the retrieval methods use before
     * returning data.
     */
    public boolean isMessageSearchReturnValueEmpty(MessageSearchReturnValue messageSearchReturnValue) {
        log.debug("#isMessageSearchReturnValueEmpty(MessageSearchReturnValue messageSearchReturnValue)");
        return messageSearchReturnValue == null ||
            messageSearchReturnValue.getList() == null ||
            messageSearchReturnValue.getList().getValue() == null ||
            CollectionUtils.isEmpty(messageSearchReturnValue.getList().getValue().getAdapterFrameworkData());
    }

    // Escapes markup characters so a value can be placed inside an XML element
    private static String escapeXml(String value) {
        // A null value passes through as null; the callers here hand the result straight to
        // String.format.
        if (value == null) {
            return null;
        }
        // The ampersand must be replaced first, otherwise the "&" inside the "&lt;" and "&gt;"
        // produced by the later replacements would be escaped a second time. Quotes are left as
        // they are, which is enough for element text but not for attribute values.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Converts a Date through a GregorianCalendar in the default time zone and locale. The
     * DatatypeFactory is created on each call, and its configuration error is logged and turned
     * into null. Callers treat a null result differently: initAdapterFilter aborts for fromTime,
     * skips toTime, and getLogEntries sends the null.
     */
    private XMLGregorianCalendar getXmlGregorianCalendarFromDate(Date date) {
        GregorianCalendar c = new GregorianCalendar();
        c.setTime(date);
        try {
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(c);
        } catch (DatatypeConfigurationException e) {
            log.error("DatatypeConfigurationException: ", e);
            return null;
        }
    }

    /**
     * Builds an empty filter with optional time bounds, and a null bound leaves that side open. A
     * failed fromTime conversion returns null, and callers abandon the whole search. A failed
     * toTime conversion only omits the upper bound, so the search runs with no end time.
     */
    private AdapterFilter initAdapterFilter(Date fromTime, Date toTime) {
        AdapterFilter adapterFilter = objectFactory.createAdapterFilter();

        if (fromTime != null) {
            XMLGregorianCalendar xmlGregorianCalendar = getXmlGregorianCalendarFromDate(fromTime);
            if (xmlGregorianCalendar == null) {
                return null;
            }
            adapterFilter.setFromTime(objectFactory.createAdapterFilterFromTime(xmlGregorianCalendar));
        }

        if (toTime != null) {
            XMLGregorianCalendar xmlGregorianCalendar = getXmlGregorianCalendarFromDate(toTime);

            if (xmlGregorianCalendar != null) {
                adapterFilter.setToTime(objectFactory.createAdapterFilterToTime(xmlGregorianCalendar));
            }
        }

        return adapterFilter;
    }

    /**
     * Converts the response date to a java.util.Date through its Gregorian calendar, or returns
     * null when the response, its value, the date element or its content is missing.
     */
    private Date getPaginationDate(GetMessageListResponse response) {
        if (response!= null && response.getResponse() != null && response.getResponse().getDate() != null &&
            response.getResponse().getDate().getValue() != null) {
            return response.getResponse().getDate().getValue().toGregorianCalendar().getTime();
        }
        return null;
    }

    /**
     * With name or namespace null, the predicate accepts every entry. Otherwise both must equal
     * the entry's values exactly, and because equals(null) is false, entries without a sender
     * interface are rejected.
     */
    private Predicate<AdapterFrameworkData> filterBySenderInterface(String senderInterfaceName, String senderInterfaceNamespace) {
        return afd -> senderInterfaceName == null || senderInterfaceNamespace == null
            || (senderInterfaceName.equals(getSenderInterfaceName(afd))
                && senderInterfaceNamespace.equals(getSenderInterfaceNamespace(afd)));
    }

    /**
     * Same rule as filterBySenderInterface, applied to the receiver interface.
     */
    private Predicate<AdapterFrameworkData> filterByReceiverInterface(String receiverInterfaceName, String receiverInterfaceNamespace) {
        return afd -> receiverInterfaceName == null || receiverInterfaceNamespace == null
            || (receiverInterfaceName.equals(getReceiverInterfaceName(afd))
                && receiverInterfaceNamespace.equals(getReceiverInterfaceNamespace(afd)));
    }

    /**
     * Each accessor returns null as soon as the interface element, its value or the requested name
     * or namespace element is missing, which the filter predicates then treat as no match.
     */
    private String getSenderInterfaceName(AdapterFrameworkData afd) {
        if (afd.getSenderInterface() != null && afd.getSenderInterface().getValue() != null &&
            afd.getSenderInterface().getValue().getName() != null) {
            return afd.getSenderInterface().getValue().getName().getValue();
        }
        return null;
    }

    private String getSenderInterfaceNamespace(AdapterFrameworkData afd) {
        if (afd.getSenderInterface() != null && afd.getSenderInterface().getValue() != null &&
            afd.getSenderInterface().getValue().getNamespace() != null) {
            return afd.getSenderInterface().getValue().getNamespace().getValue();
        }
        return null;
    }

    private String getReceiverInterfaceName(AdapterFrameworkData afd) {
        if (afd.getReceiverInterface() != null && afd.getReceiverInterface().getValue() != null &&
            afd.getReceiverInterface().getValue().getName() != null) {
            return afd.getReceiverInterface().getValue().getName().getValue();
        }
        return null;
    }

    private String getReceiverInterfaceNamespace(AdapterFrameworkData afd) {
        if (afd.getReceiverInterface() != null && afd.getReceiverInterface().getValue() != null &&
            afd.getReceiverInterface().getValue().getNamespace() != null) {
            return afd.getReceiverInterface().getValue().getNamespace().getValue();
        }
        return null;
    }

}
