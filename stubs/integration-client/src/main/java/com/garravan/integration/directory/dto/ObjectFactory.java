// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.directory.dto;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Element declarations of the Integration Directory services (namespace http://sap.com/xi/BASIS):
 * the request and response roots of each operation, and the unqualified object and key elements
 * they carry.
 */
@XmlRegistry
public class ObjectFactory {

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "BusinessComponentReadResponse")
    public JAXBElement<BusinessComponentReadOut> createBusinessComponentReadResponse(BusinessComponentReadOut value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "BusinessComponentReadResponse"), BusinessComponentReadOut.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "BusinessComponentQueryResponse")
    public JAXBElement<DirectoryResponse> createBusinessComponentQueryResponse(DirectoryResponse value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "BusinessComponentQueryResponse"), DirectoryResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "BusinessComponentCreateResponse")
    public JAXBElement<ConfigurationObjectModifyOut> createBusinessComponentCreateResponse(ConfigurationObjectModifyOut value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "BusinessComponentCreateResponse"), ConfigurationObjectModifyOut.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "BusinessComponentChangeResponse")
    public JAXBElement<ConfigurationObjectModifyOut> createBusinessComponentChangeResponse(ConfigurationObjectModifyOut value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "BusinessComponentChangeResponse"), ConfigurationObjectModifyOut.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "BusinessComponentDeleteResponse")
    public JAXBElement<ConfigurationObjectModifyOut> createBusinessComponentDeleteResponse(ConfigurationObjectModifyOut value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "BusinessComponentDeleteResponse"), ConfigurationObjectModifyOut.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "BusinessComponentReadRequest")
    public JAXBElement<DirectoryRequest> createBusinessComponentReadRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "BusinessComponentReadRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "BusinessComponentQueryRequest")
    public JAXBElement<DirectoryRequest> createBusinessComponentQueryRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "BusinessComponentQueryRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "BusinessComponentCreateRequest")
    public JAXBElement<DirectoryRequest> createBusinessComponentCreateRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "BusinessComponentCreateRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "BusinessComponentChangeRequest")
    public JAXBElement<DirectoryRequest> createBusinessComponentChangeRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "BusinessComponentChangeRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "BusinessComponentDeleteRequest")
    public JAXBElement<DirectoryRequest> createBusinessComponentDeleteRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "BusinessComponentDeleteRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "BusinessSystemReadResponse")
    public JAXBElement<DirectoryResponse> createBusinessSystemReadResponse(DirectoryResponse value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "BusinessSystemReadResponse"), DirectoryResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "BusinessSystemQueryResponse")
    public JAXBElement<DirectoryResponse> createBusinessSystemQueryResponse(DirectoryResponse value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "BusinessSystemQueryResponse"), DirectoryResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "BusinessSystemCreateResponse")
    public JAXBElement<ConfigurationObjectModifyOut> createBusinessSystemCreateResponse(ConfigurationObjectModifyOut value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "BusinessSystemCreateResponse"), ConfigurationObjectModifyOut.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "BusinessSystemChangeResponse")
    public JAXBElement<ConfigurationObjectModifyOut> createBusinessSystemChangeResponse(ConfigurationObjectModifyOut value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "BusinessSystemChangeResponse"), ConfigurationObjectModifyOut.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "BusinessSystemDeleteResponse")
    public JAXBElement<ConfigurationObjectModifyOut> createBusinessSystemDeleteResponse(ConfigurationObjectModifyOut value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "BusinessSystemDeleteResponse"), ConfigurationObjectModifyOut.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "BusinessSystemReadRequest")
    public JAXBElement<DirectoryRequest> createBusinessSystemReadRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "BusinessSystemReadRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "BusinessSystemQueryRequest")
    public JAXBElement<DirectoryRequest> createBusinessSystemQueryRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "BusinessSystemQueryRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "BusinessSystemCreateRequest")
    public JAXBElement<DirectoryRequest> createBusinessSystemCreateRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "BusinessSystemCreateRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "BusinessSystemChangeRequest")
    public JAXBElement<DirectoryRequest> createBusinessSystemChangeRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "BusinessSystemChangeRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "BusinessSystemDeleteRequest")
    public JAXBElement<DirectoryRequest> createBusinessSystemDeleteRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "BusinessSystemDeleteRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "CommunicationChannelReadResponse")
    public JAXBElement<CommunicationChannelReadOut> createCommunicationChannelReadResponse(CommunicationChannelReadOut value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "CommunicationChannelReadResponse"), CommunicationChannelReadOut.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "CommunicationChannelQueryResponse")
    public JAXBElement<DirectoryResponse> createCommunicationChannelQueryResponse(DirectoryResponse value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "CommunicationChannelQueryResponse"), DirectoryResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "CommunicationChannelCreateResponse")
    public JAXBElement<ConfigurationObjectModifyOut> createCommunicationChannelCreateResponse(ConfigurationObjectModifyOut value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "CommunicationChannelCreateResponse"), ConfigurationObjectModifyOut.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "CommunicationChannelChangeResponse")
    public JAXBElement<ConfigurationObjectModifyOut> createCommunicationChannelChangeResponse(ConfigurationObjectModifyOut value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "CommunicationChannelChangeResponse"), ConfigurationObjectModifyOut.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "CommunicationChannelDeleteResponse")
    public JAXBElement<ConfigurationObjectModifyOut> createCommunicationChannelDeleteResponse(ConfigurationObjectModifyOut value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "CommunicationChannelDeleteResponse"), ConfigurationObjectModifyOut.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "CommunicationChannelReadRequest")
    public JAXBElement<DirectoryRequest> createCommunicationChannelReadRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "CommunicationChannelReadRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "CommunicationChannelQueryRequest")
    public JAXBElement<DirectoryRequest> createCommunicationChannelQueryRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "CommunicationChannelQueryRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "CommunicationChannelCreateRequest")
    public JAXBElement<DirectoryRequest> createCommunicationChannelCreateRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "CommunicationChannelCreateRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "CommunicationChannelChangeRequest")
    public JAXBElement<DirectoryRequest> createCommunicationChannelChangeRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "CommunicationChannelChangeRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "CommunicationChannelDeleteRequest")
    public JAXBElement<DirectoryRequest> createCommunicationChannelDeleteRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "CommunicationChannelDeleteRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "CommunicationPartyReadResponse")
    public JAXBElement<DirectoryResponse> createCommunicationPartyReadResponse(DirectoryResponse value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "CommunicationPartyReadResponse"), DirectoryResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "CommunicationPartyQueryResponse")
    public JAXBElement<DirectoryResponse> createCommunicationPartyQueryResponse(DirectoryResponse value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "CommunicationPartyQueryResponse"), DirectoryResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "CommunicationPartyCreateResponse")
    public JAXBElement<ConfigurationObjectModifyOut> createCommunicationPartyCreateResponse(ConfigurationObjectModifyOut value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "CommunicationPartyCreateResponse"), ConfigurationObjectModifyOut.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "CommunicationPartyChangeResponse")
    public JAXBElement<ConfigurationObjectModifyOut> createCommunicationPartyChangeResponse(ConfigurationObjectModifyOut value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "CommunicationPartyChangeResponse"), ConfigurationObjectModifyOut.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "CommunicationPartyDeleteResponse")
    public JAXBElement<ConfigurationObjectModifyOut> createCommunicationPartyDeleteResponse(ConfigurationObjectModifyOut value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "CommunicationPartyDeleteResponse"), ConfigurationObjectModifyOut.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "CommunicationPartyReadRequest")
    public JAXBElement<DirectoryRequest> createCommunicationPartyReadRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "CommunicationPartyReadRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "CommunicationPartyQueryRequest")
    public JAXBElement<DirectoryRequest> createCommunicationPartyQueryRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "CommunicationPartyQueryRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "CommunicationPartyCreateRequest")
    public JAXBElement<DirectoryRequest> createCommunicationPartyCreateRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "CommunicationPartyCreateRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "CommunicationPartyChangeRequest")
    public JAXBElement<DirectoryRequest> createCommunicationPartyChangeRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "CommunicationPartyChangeRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "CommunicationPartyDeleteRequest")
    public JAXBElement<DirectoryRequest> createCommunicationPartyDeleteRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "CommunicationPartyDeleteRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ConfigurationScenarioReadResponse")
    public JAXBElement<DirectoryResponse> createConfigurationScenarioReadResponse(DirectoryResponse value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "ConfigurationScenarioReadResponse"), DirectoryResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ConfigurationScenarioQueryResponse")
    public JAXBElement<DirectoryResponse> createConfigurationScenarioQueryResponse(DirectoryResponse value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "ConfigurationScenarioQueryResponse"), DirectoryResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ConfigurationScenarioCreateResponse")
    public JAXBElement<ConfigurationObjectModifyOut> createConfigurationScenarioCreateResponse(ConfigurationObjectModifyOut value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "ConfigurationScenarioCreateResponse"), ConfigurationObjectModifyOut.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ConfigurationScenarioChangeResponse")
    public JAXBElement<ConfigurationObjectModifyOut> createConfigurationScenarioChangeResponse(ConfigurationObjectModifyOut value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "ConfigurationScenarioChangeResponse"), ConfigurationObjectModifyOut.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ConfigurationScenarioDeleteResponse")
    public JAXBElement<ConfigurationObjectModifyOut> createConfigurationScenarioDeleteResponse(ConfigurationObjectModifyOut value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "ConfigurationScenarioDeleteResponse"), ConfigurationObjectModifyOut.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ConfigurationScenarioReadRequest")
    public JAXBElement<DirectoryRequest> createConfigurationScenarioReadRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "ConfigurationScenarioReadRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ConfigurationScenarioQueryRequest")
    public JAXBElement<DirectoryRequest> createConfigurationScenarioQueryRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "ConfigurationScenarioQueryRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ConfigurationScenarioCreateRequest")
    public JAXBElement<DirectoryRequest> createConfigurationScenarioCreateRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "ConfigurationScenarioCreateRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ConfigurationScenarioChangeRequest")
    public JAXBElement<DirectoryRequest> createConfigurationScenarioChangeRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "ConfigurationScenarioChangeRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ConfigurationScenarioDeleteRequest")
    public JAXBElement<DirectoryRequest> createConfigurationScenarioDeleteRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "ConfigurationScenarioDeleteRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "IntegratedConfigurationReadResponse")
    public JAXBElement<IntegratedConfigurationReadOut> createIntegratedConfigurationReadResponse(IntegratedConfigurationReadOut value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "IntegratedConfigurationReadResponse"), IntegratedConfigurationReadOut.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "IntegratedConfigurationQueryResponse")
    public JAXBElement<DirectoryResponse> createIntegratedConfigurationQueryResponse(DirectoryResponse value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "IntegratedConfigurationQueryResponse"), DirectoryResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "IntegratedConfigurationCreateResponse")
    public JAXBElement<ConfigurationObjectModifyOut> createIntegratedConfigurationCreateResponse(ConfigurationObjectModifyOut value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "IntegratedConfigurationCreateResponse"), ConfigurationObjectModifyOut.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "IntegratedConfigurationChangeResponse")
    public JAXBElement<ConfigurationObjectModifyOut> createIntegratedConfigurationChangeResponse(ConfigurationObjectModifyOut value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "IntegratedConfigurationChangeResponse"), ConfigurationObjectModifyOut.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "IntegratedConfigurationDeleteResponse")
    public JAXBElement<ConfigurationObjectModifyOut> createIntegratedConfigurationDeleteResponse(ConfigurationObjectModifyOut value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "IntegratedConfigurationDeleteResponse"), ConfigurationObjectModifyOut.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "IntegratedConfigurationReadRequest")
    public JAXBElement<DirectoryRequest> createIntegratedConfigurationReadRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "IntegratedConfigurationReadRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "IntegratedConfigurationQueryRequest")
    public JAXBElement<DirectoryRequest> createIntegratedConfigurationQueryRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "IntegratedConfigurationQueryRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "IntegratedConfigurationCreateRequest")
    public JAXBElement<DirectoryRequest> createIntegratedConfigurationCreateRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "IntegratedConfigurationCreateRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "IntegratedConfigurationChangeRequest")
    public JAXBElement<DirectoryRequest> createIntegratedConfigurationChangeRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "IntegratedConfigurationChangeRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "IntegratedConfigurationDeleteRequest")
    public JAXBElement<DirectoryRequest> createIntegratedConfigurationDeleteRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "IntegratedConfigurationDeleteRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "IntegratedConfiguration750ReadResponse")
    public JAXBElement<DirectoryResponse> createIntegratedConfiguration750ReadResponse(DirectoryResponse value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "IntegratedConfiguration750ReadResponse"), DirectoryResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "IntegratedConfiguration750QueryResponse")
    public JAXBElement<DirectoryResponse> createIntegratedConfiguration750QueryResponse(DirectoryResponse value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "IntegratedConfiguration750QueryResponse"), DirectoryResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "IntegratedConfiguration750CreateResponse")
    public JAXBElement<ConfigurationObjectModifyOut> createIntegratedConfiguration750CreateResponse(ConfigurationObjectModifyOut value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "IntegratedConfiguration750CreateResponse"), ConfigurationObjectModifyOut.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "IntegratedConfiguration750ChangeResponse")
    public JAXBElement<ConfigurationObjectModifyOut> createIntegratedConfiguration750ChangeResponse(ConfigurationObjectModifyOut value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "IntegratedConfiguration750ChangeResponse"), ConfigurationObjectModifyOut.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "IntegratedConfiguration750DeleteResponse")
    public JAXBElement<ConfigurationObjectModifyOut> createIntegratedConfiguration750DeleteResponse(ConfigurationObjectModifyOut value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "IntegratedConfiguration750DeleteResponse"), ConfigurationObjectModifyOut.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "IntegratedConfiguration750ReadRequest")
    public JAXBElement<DirectoryRequest> createIntegratedConfiguration750ReadRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "IntegratedConfiguration750ReadRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "IntegratedConfiguration750QueryRequest")
    public JAXBElement<DirectoryRequest> createIntegratedConfiguration750QueryRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "IntegratedConfiguration750QueryRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "IntegratedConfiguration750CreateRequest")
    public JAXBElement<DirectoryRequest> createIntegratedConfiguration750CreateRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "IntegratedConfiguration750CreateRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "IntegratedConfiguration750ChangeRequest")
    public JAXBElement<DirectoryRequest> createIntegratedConfiguration750ChangeRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "IntegratedConfiguration750ChangeRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "IntegratedConfiguration750DeleteRequest")
    public JAXBElement<DirectoryRequest> createIntegratedConfiguration750DeleteRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "IntegratedConfiguration750DeleteRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "InterfaceDeterminationReadResponse")
    public JAXBElement<DirectoryResponse> createInterfaceDeterminationReadResponse(DirectoryResponse value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "InterfaceDeterminationReadResponse"), DirectoryResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "InterfaceDeterminationQueryResponse")
    public JAXBElement<DirectoryResponse> createInterfaceDeterminationQueryResponse(DirectoryResponse value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "InterfaceDeterminationQueryResponse"), DirectoryResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "InterfaceDeterminationCreateResponse")
    public JAXBElement<ConfigurationObjectModifyOut> createInterfaceDeterminationCreateResponse(ConfigurationObjectModifyOut value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "InterfaceDeterminationCreateResponse"), ConfigurationObjectModifyOut.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "InterfaceDeterminationChangeResponse")
    public JAXBElement<ConfigurationObjectModifyOut> createInterfaceDeterminationChangeResponse(ConfigurationObjectModifyOut value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "InterfaceDeterminationChangeResponse"), ConfigurationObjectModifyOut.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "InterfaceDeterminationDeleteResponse")
    public JAXBElement<ConfigurationObjectModifyOut> createInterfaceDeterminationDeleteResponse(ConfigurationObjectModifyOut value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "InterfaceDeterminationDeleteResponse"), ConfigurationObjectModifyOut.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "InterfaceDeterminationReadRequest")
    public JAXBElement<DirectoryRequest> createInterfaceDeterminationReadRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "InterfaceDeterminationReadRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "InterfaceDeterminationQueryRequest")
    public JAXBElement<DirectoryRequest> createInterfaceDeterminationQueryRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "InterfaceDeterminationQueryRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "InterfaceDeterminationCreateRequest")
    public JAXBElement<DirectoryRequest> createInterfaceDeterminationCreateRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "InterfaceDeterminationCreateRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "InterfaceDeterminationChangeRequest")
    public JAXBElement<DirectoryRequest> createInterfaceDeterminationChangeRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "InterfaceDeterminationChangeRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "InterfaceDeterminationDeleteRequest")
    public JAXBElement<DirectoryRequest> createInterfaceDeterminationDeleteRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "InterfaceDeterminationDeleteRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ReceiverDeterminationReadResponse")
    public JAXBElement<DirectoryResponse> createReceiverDeterminationReadResponse(DirectoryResponse value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "ReceiverDeterminationReadResponse"), DirectoryResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ReceiverDeterminationQueryResponse")
    public JAXBElement<DirectoryResponse> createReceiverDeterminationQueryResponse(DirectoryResponse value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "ReceiverDeterminationQueryResponse"), DirectoryResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ReceiverDeterminationCreateResponse")
    public JAXBElement<ConfigurationObjectModifyOut> createReceiverDeterminationCreateResponse(ConfigurationObjectModifyOut value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "ReceiverDeterminationCreateResponse"), ConfigurationObjectModifyOut.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ReceiverDeterminationChangeResponse")
    public JAXBElement<ConfigurationObjectModifyOut> createReceiverDeterminationChangeResponse(ConfigurationObjectModifyOut value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "ReceiverDeterminationChangeResponse"), ConfigurationObjectModifyOut.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ReceiverDeterminationDeleteResponse")
    public JAXBElement<ConfigurationObjectModifyOut> createReceiverDeterminationDeleteResponse(ConfigurationObjectModifyOut value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "ReceiverDeterminationDeleteResponse"), ConfigurationObjectModifyOut.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ReceiverDeterminationReadRequest")
    public JAXBElement<DirectoryRequest> createReceiverDeterminationReadRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "ReceiverDeterminationReadRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ReceiverDeterminationQueryRequest")
    public JAXBElement<DirectoryRequest> createReceiverDeterminationQueryRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "ReceiverDeterminationQueryRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ReceiverDeterminationCreateRequest")
    public JAXBElement<DirectoryRequest> createReceiverDeterminationCreateRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "ReceiverDeterminationCreateRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ReceiverDeterminationChangeRequest")
    public JAXBElement<DirectoryRequest> createReceiverDeterminationChangeRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "ReceiverDeterminationChangeRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ReceiverDeterminationDeleteRequest")
    public JAXBElement<DirectoryRequest> createReceiverDeterminationDeleteRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "ReceiverDeterminationDeleteRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ReceiverAgreementReadResponse")
    public JAXBElement<DirectoryResponse> createReceiverAgreementReadResponse(DirectoryResponse value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "ReceiverAgreementReadResponse"), DirectoryResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ReceiverAgreementQueryResponse")
    public JAXBElement<DirectoryResponse> createReceiverAgreementQueryResponse(DirectoryResponse value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "ReceiverAgreementQueryResponse"), DirectoryResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ReceiverAgreementCreateResponse")
    public JAXBElement<ConfigurationObjectModifyOut> createReceiverAgreementCreateResponse(ConfigurationObjectModifyOut value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "ReceiverAgreementCreateResponse"), ConfigurationObjectModifyOut.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ReceiverAgreementChangeResponse")
    public JAXBElement<ConfigurationObjectModifyOut> createReceiverAgreementChangeResponse(ConfigurationObjectModifyOut value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "ReceiverAgreementChangeResponse"), ConfigurationObjectModifyOut.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ReceiverAgreementDeleteResponse")
    public JAXBElement<ConfigurationObjectModifyOut> createReceiverAgreementDeleteResponse(ConfigurationObjectModifyOut value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "ReceiverAgreementDeleteResponse"), ConfigurationObjectModifyOut.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ReceiverAgreementReadRequest")
    public JAXBElement<DirectoryRequest> createReceiverAgreementReadRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "ReceiverAgreementReadRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ReceiverAgreementQueryRequest")
    public JAXBElement<DirectoryRequest> createReceiverAgreementQueryRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "ReceiverAgreementQueryRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ReceiverAgreementCreateRequest")
    public JAXBElement<DirectoryRequest> createReceiverAgreementCreateRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "ReceiverAgreementCreateRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ReceiverAgreementChangeRequest")
    public JAXBElement<DirectoryRequest> createReceiverAgreementChangeRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "ReceiverAgreementChangeRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ReceiverAgreementDeleteRequest")
    public JAXBElement<DirectoryRequest> createReceiverAgreementDeleteRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "ReceiverAgreementDeleteRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "SenderAgreementReadResponse")
    public JAXBElement<DirectoryResponse> createSenderAgreementReadResponse(DirectoryResponse value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "SenderAgreementReadResponse"), DirectoryResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "SenderAgreementQueryResponse")
    public JAXBElement<DirectoryResponse> createSenderAgreementQueryResponse(DirectoryResponse value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "SenderAgreementQueryResponse"), DirectoryResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "SenderAgreementCreateResponse")
    public JAXBElement<ConfigurationObjectModifyOut> createSenderAgreementCreateResponse(ConfigurationObjectModifyOut value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "SenderAgreementCreateResponse"), ConfigurationObjectModifyOut.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "SenderAgreementChangeResponse")
    public JAXBElement<ConfigurationObjectModifyOut> createSenderAgreementChangeResponse(ConfigurationObjectModifyOut value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "SenderAgreementChangeResponse"), ConfigurationObjectModifyOut.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "SenderAgreementDeleteResponse")
    public JAXBElement<ConfigurationObjectModifyOut> createSenderAgreementDeleteResponse(ConfigurationObjectModifyOut value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "SenderAgreementDeleteResponse"), ConfigurationObjectModifyOut.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "SenderAgreementReadRequest")
    public JAXBElement<DirectoryRequest> createSenderAgreementReadRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "SenderAgreementReadRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "SenderAgreementQueryRequest")
    public JAXBElement<DirectoryRequest> createSenderAgreementQueryRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "SenderAgreementQueryRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "SenderAgreementCreateRequest")
    public JAXBElement<DirectoryRequest> createSenderAgreementCreateRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "SenderAgreementCreateRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "SenderAgreementChangeRequest")
    public JAXBElement<DirectoryRequest> createSenderAgreementChangeRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "SenderAgreementChangeRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "SenderAgreementDeleteRequest")
    public JAXBElement<DirectoryRequest> createSenderAgreementDeleteRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "SenderAgreementDeleteRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ChangeListCreateRequest")
    public JAXBElement<DirectoryRequest> createChangeListCreateRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "ChangeListCreateRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ChangeListCreateResponse")
    public JAXBElement<DirectoryResponse> createChangeListCreateResponse(DirectoryResponse value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "ChangeListCreateResponse"), DirectoryResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ChangeListActivateRequest")
    public JAXBElement<DirectoryRequest> createChangeListActivateRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "ChangeListActivateRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ChangeListActivateResponse")
    public JAXBElement<DirectoryResponse> createChangeListActivateResponse(DirectoryResponse value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "ChangeListActivateResponse"), DirectoryResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ChangeListRevertRequest")
    public JAXBElement<DirectoryRequest> createChangeListRevertRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "ChangeListRevertRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ChangeListRevertResponse")
    public JAXBElement<DirectoryResponse> createChangeListRevertResponse(DirectoryResponse value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "ChangeListRevertResponse"), DirectoryResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ChangeListCheckRequest")
    public JAXBElement<DirectoryRequest> createChangeListCheckRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "ChangeListCheckRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ChangeListCheckResponse")
    public JAXBElement<DirectoryResponse> createChangeListCheckResponse(DirectoryResponse value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "ChangeListCheckResponse"), DirectoryResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ChangeListGetObjectIdentifiersRequest")
    public JAXBElement<DirectoryRequest> createChangeListGetObjectIdentifiersRequest(DirectoryRequest value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "ChangeListGetObjectIdentifiersRequest"), DirectoryRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ChangeListGetObjectIdentifiersResponse")
    public JAXBElement<ChangeListGetObjectIdentifiersOut> createChangeListGetObjectIdentifiersResponse(ChangeListGetObjectIdentifiersOut value) {
        return new JAXBElement<>(new QName("http://sap.com/xi/BASIS", "ChangeListGetObjectIdentifiersResponse"), ChangeListGetObjectIdentifiersOut.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "IntegratedConfiguration")
    public JAXBElement<IntegratedConfiguration> createIntegratedConfiguration(IntegratedConfiguration value) {
        return new JAXBElement<>(new QName("", "IntegratedConfiguration"), IntegratedConfiguration.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "IntegratedConfiguration750")
    public JAXBElement<IntegratedConfiguration750> createIntegratedConfiguration750(IntegratedConfiguration750 value) {
        return new JAXBElement<>(new QName("", "IntegratedConfiguration750"), IntegratedConfiguration750.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "BusinessComponent")
    public JAXBElement<BusinessComponent> createBusinessComponent(BusinessComponent value) {
        return new JAXBElement<>(new QName("", "BusinessComponent"), BusinessComponent.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "BusinessSystem")
    public JAXBElement<BusinessSystem> createBusinessSystem(BusinessSystem value) {
        return new JAXBElement<>(new QName("", "BusinessSystem"), BusinessSystem.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "CommunicationChannel")
    public JAXBElement<CommunicationChannel> createCommunicationChannel(CommunicationChannel value) {
        return new JAXBElement<>(new QName("", "CommunicationChannel"), CommunicationChannel.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "CommunicationParty")
    public JAXBElement<CommunicationParty> createCommunicationParty(CommunicationParty value) {
        return new JAXBElement<>(new QName("", "CommunicationParty"), CommunicationParty.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "ConfigurationScenario")
    public JAXBElement<ConfigurationScenario> createConfigurationScenario(ConfigurationScenario value) {
        return new JAXBElement<>(new QName("", "ConfigurationScenario"), ConfigurationScenario.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "InterfaceDetermination")
    public JAXBElement<InterfaceDetermination> createInterfaceDetermination(InterfaceDetermination value) {
        return new JAXBElement<>(new QName("", "InterfaceDetermination"), InterfaceDetermination.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "ReceiverDetermination")
    public JAXBElement<ReceiverDetermination> createReceiverDetermination(ReceiverDetermination value) {
        return new JAXBElement<>(new QName("", "ReceiverDetermination"), ReceiverDetermination.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "ReceiverAgreement")
    public JAXBElement<ReceiverAgreement> createReceiverAgreement(ReceiverAgreement value) {
        return new JAXBElement<>(new QName("", "ReceiverAgreement"), ReceiverAgreement.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "SenderAgreement")
    public JAXBElement<SenderAgreement> createSenderAgreement(SenderAgreement value) {
        return new JAXBElement<>(new QName("", "SenderAgreement"), SenderAgreement.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "IntegratedConfigurationID")
    public JAXBElement<MessageHeaderID> createIntegratedConfigurationID(MessageHeaderID value) {
        return new JAXBElement<>(new QName("", "IntegratedConfigurationID"), MessageHeaderID.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "InterfaceDeterminationID")
    public JAXBElement<MessageHeaderID> createInterfaceDeterminationID(MessageHeaderID value) {
        return new JAXBElement<>(new QName("", "InterfaceDeterminationID"), MessageHeaderID.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "ReceiverDeterminationID")
    public JAXBElement<MessageHeaderID> createReceiverDeterminationID(MessageHeaderID value) {
        return new JAXBElement<>(new QName("", "ReceiverDeterminationID"), MessageHeaderID.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "ReceiverAgreementID")
    public JAXBElement<MessageHeaderID> createReceiverAgreementID(MessageHeaderID value) {
        return new JAXBElement<>(new QName("", "ReceiverAgreementID"), MessageHeaderID.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "SenderAgreementID")
    public JAXBElement<MessageHeaderID> createSenderAgreementID(MessageHeaderID value) {
        return new JAXBElement<>(new QName("", "SenderAgreementID"), MessageHeaderID.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "CommunicationChannelID")
    public JAXBElement<CommunicationChannelID> createCommunicationChannelID(CommunicationChannelID value) {
        return new JAXBElement<>(new QName("", "CommunicationChannelID"), CommunicationChannelID.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "BusinessComponentID")
    public JAXBElement<CommunicationComponentID> createBusinessComponentID(CommunicationComponentID value) {
        return new JAXBElement<>(new QName("", "BusinessComponentID"), CommunicationComponentID.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "BusinessSystemID")
    public JAXBElement<CommunicationComponentID> createBusinessSystemID(CommunicationComponentID value) {
        return new JAXBElement<>(new QName("", "BusinessSystemID"), CommunicationComponentID.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "PartyID")
    public JAXBElement<String> createPartyID(String value) {
        return new JAXBElement<>(new QName("", "PartyID"), String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "ConfigurationScenarioID")
    public JAXBElement<String> createConfigurationScenarioID(String value) {
        return new JAXBElement<>(new QName("", "ConfigurationScenarioID"), String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "ChangeListID")
    public JAXBElement<ChangeListID> createChangeListID(ChangeListID value) {
        return new JAXBElement<>(new QName("", "ChangeListID"), ChangeListID.class, null, value);
    }
}
