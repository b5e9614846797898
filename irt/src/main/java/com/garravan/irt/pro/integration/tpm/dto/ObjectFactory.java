package com.garravan.irt.pro.integration.tpm.dto;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface
 * in this package.
 * <p>An ObjectFactory allows you to programatically
 * construct new instances of the Java representation
 * for XML content. The Java representation of XML
 * content can consist of schema derived interfaces
 * and classes representing the binding of schema
 * type definitions, element declarations and model
 * groups.  Factory methods for each of these are
 * provided in this class.
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _GetAllAgreementsResponse_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "GetAllAgreementsResponse");
    /**
     * The QName constants are static and final, so all factory instances and all threads share one
     * set of immutable names.
     */
    private final static QName _DeleteAgreementResponse_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "DeleteAgreementResponse");
    private final static QName _DeleteAgreement_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "DeleteAgreement");
    private final static QName _AgreementCreateRequest_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "AgreementCreateRequest");
    private final static QName _GetEDIParameters_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "GetEDIParameters");
    private final static QName _GetAgreements_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "GetAgreements");
    private final static QName _AgreementUpdateRequest_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "AgreementUpdateRequest");
    private final static QName _GetAgreementsResponse_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "GetAgreementsResponse");
    private final static QName _GetAllAgreements_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "GetAllAgreements");
    private final static QName _AgreementUpdateRequestResponse_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "AgreementUpdateRequestResponse");
    /**
     * Exception payloads are registered as global elements like requests and responses, so the
     * same context reads and writes them by name.
     */
    private final static QName _AgreementException_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "AgreementException");
    private final static QName _AgreementCreateRequestResponse_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "AgreementCreateRequestResponse");
    private final static QName _GetEDIParametersResponse_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "GetEDIParametersResponse");
    private final static QName _CertificateProfileUpdateRequest_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "CertificateProfileUpdateRequest");
    private final static QName _DeleteCertificateProfileResponse_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "DeleteCertificateProfileResponse");
    private final static QName _GetAllCertificateProfilesResponse_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "GetAllCertificateProfilesResponse");
    private final static QName _GetAllCertificateProfiles_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "GetAllCertificateProfiles");
    private final static QName _CertificateProfileUpdateRequestResponse_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "CertificateProfileUpdateRequestResponse");
    private final static QName _DeleteCertificateProfile_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "DeleteCertificateProfile");
    private final static QName _GetCertificateProfile_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "GetCertificateProfile");
    private final static QName _GetCertificateProfileResponse_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "GetCertificateProfileResponse");
    private final static QName _CertificateProfileCreateRequest_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "CertificateProfileCreateRequest");
    /**
     * The same naming rule holds for the certificate profile group: the local part is the element
     * name, not the Java class name, even where the two agree.
     */
    private final static QName _CertificateProfileException_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "CertificateProfileException");
    private final static QName _CertificateProfileCreateRequestResponse_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "CertificateProfileCreateRequestResponse");
    private final static QName _CodelistCreateRequest_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "CodelistCreateRequest");
    private final static QName _CodelistUpdateRequest_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "CodelistUpdateRequest");
    private final static QName _CodelistCreateRequestResponse_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "CodelistCreateRequestResponse");
    private final static QName _CodelistUpdateRequestResponse_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "CodelistUpdateRequestResponse");
    private final static QName _GetCodelistResponse_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "GetCodelistResponse");
    private final static QName _GetAllCodelists_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "GetAllCodelists");
    private final static QName _GetCodelist_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "GetCodelist");
    private final static QName _DeleteCodelist_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "DeleteCodelist");
    /**
     * The code list exception element keeps the same namespace as the other groups, and both are
     * needed to tell it apart from the other exception elements.
     */
    private final static QName _CodelistException_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "CodelistException");
    private final static QName _DeleteCodelistResponse_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "DeleteCodelistResponse");
    private final static QName _GetAllCodelistsResponse_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "GetAllCodelistsResponse");
    private final static QName _FunctionalProfileUpdateRequest_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "FunctionalProfileUpdateRequest");
    private final static QName _DeleteFunctionalProfile_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "DeleteFunctionalProfile");
    private final static QName _GetFunctionalProfileResponse_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "GetFunctionalProfileResponse");
    private final static QName _FunctionalProfileUpdateRequestResponse_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "FunctionalProfileUpdateRequestResponse");
    private final static QName _FunctionalProfileCreateRequestResponse_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "FunctionalProfileCreateRequestResponse");
    /**
     * The functional profile elements follow the same pattern of request, response and exception
     * names under the shared namespace.
     */
    private final static QName _FunctionalProfileException_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "FunctionalProfileException");
    private final static QName _GetFunctionalProfile_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "GetFunctionalProfile");
    private final static QName _DeleteFunctionalProfileResponse_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "DeleteFunctionalProfileResponse");
    private final static QName _FunctionalProfileCreateRequest_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "FunctionalProfileCreateRequest");
    private final static QName _GetAllFunctionalProfiles_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "GetAllFunctionalProfiles");
    private final static QName _GetAllFunctionalProfilesResponse_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "GetAllFunctionalProfilesResponse");
    private final static QName _DeletePartner_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "DeletePartner");
    private final static QName _PartnerCreateRequestResponse_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "PartnerCreateRequestResponse");
    private final static QName _GetPartner_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "GetPartner");
    private final static QName _PartnerUpdateRequest_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "PartnerUpdateRequest");
    private final static QName _GetAllPartners_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "GetAllPartners");
    private final static QName _GetPartnerResponse_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "GetPartnerResponse");
    private final static QName _GetAllPartnersResponse_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "GetAllPartnersResponse");
    private final static QName _PartnerCreateRequest_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "PartnerCreateRequest");
    /**
     * The partner exception element also depends on its constant staying equal to the name in its
     * declaration below.
     */
    private final static QName _PartnerException_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "PartnerException");
    private final static QName _PartnerUpdateRequestResponse_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "PartnerUpdateRequestResponse");
    private final static QName _DeletePartnerResponse_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "DeletePartnerResponse");
    private final static QName _DeleteTemplateResponse_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "DeleteTemplateResponse");
    private final static QName _TemplateUpdateRequest_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "TemplateUpdateRequest");
    private final static QName _GetAllTemplatesResponse_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "GetAllTemplatesResponse");
    private final static QName _TemplateUpdateRequestResponse_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "TemplateUpdateRequestResponse");
    private final static QName _GetTemplateResponse_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "GetTemplateResponse");
    private final static QName _GetTemplate_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "GetTemplate");
    private final static QName _TemplateCreateRequestResponse_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "TemplateCreateRequestResponse");
    private final static QName _GetAllTemplates_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "GetAllTemplates");
    private final static QName _TemplateCreateRequest_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "TemplateCreateRequest");
    private final static QName _DeleteTemplate_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "DeleteTemplate");
    /**
     * This is the last name constant, and every JAXBElement factory method below refers to exactly
     * one constant in this block.
     */
    private final static QName _TemplateException_QNAME = new QName("http://sap.com/aii/b2b/tpm/api/", "TemplateException");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes
     *
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link DeleteAgreement }
     *
     */
    public DeleteAgreement createDeleteAgreement() {
        // Each no-argument factory returns a new instance on every call and keeps no state, so one
        // factory object can be reused or shared freely.
        return new DeleteAgreement();
    }

    /**
     * Create an instance of {@link DeleteAgreementResponse }
     *
     */
    public DeleteAgreementResponse createDeleteAgreementResponse() {
        // This returns a bare object with no element name attached; marshalling it as a document
        // root needs the wrapping overload of the same method name.
        return new DeleteAgreementResponse();
    }

    /**
     * Create an instance of {@link GetAllAgreementsResponse }
     *
     */
    public GetAllAgreementsResponse createGetAllAgreementsResponse() {
        // The no-argument form and the one-argument form of each method share a name, so which one
        // a call picks depends only on whether a value is passed.
        return new GetAllAgreementsResponse();
    }

    /**
     * Create an instance of {@link AgreementCreateRequestResponse }
     *
     */
    public AgreementCreateRequestResponse createAgreementCreateRequestResponse() {
        return new AgreementCreateRequestResponse();
    }

    /**
     * Create an instance of {@link GetEDIParametersResponse }
     *
     */
    public GetEDIParametersResponse createGetEDIParametersResponse() {
        return new GetEDIParametersResponse();
    }

    /**
     * Create an instance of {@link AgreementException }
     *
     */
    public AgreementException createAgreementException() {
        // This is the package's own AgreementException type, not a Java exception thrown here, and
        // the factory creates it only as data to be filled in and serialised.
        return new AgreementException();
    }

    /**
     * Create an instance of {@link AgreementUpdateRequestResponse }
     *
     */
    public AgreementUpdateRequestResponse createAgreementUpdateRequestResponse() {
        return new AgreementUpdateRequestResponse();
    }

    /**
     * Create an instance of {@link GetEDIParameters }
     *
     */
    public GetEDIParameters createGetEDIParameters() {
        return new GetEDIParameters();
    }

    /**
     * Create an instance of {@link AgreementCreateRequest }
     *
     */
    public AgreementCreateRequest createAgreementCreateRequest() {
        return new AgreementCreateRequest();
    }

    /**
     * Create an instance of {@link GetAllAgreements }
     *
     */
    public GetAllAgreements createGetAllAgreements() {
        return new GetAllAgreements();
    }

    /**
     * Create an instance of {@link AgreementUpdateRequest }
     *
     */
    public AgreementUpdateRequest createAgreementUpdateRequest() {
        return new AgreementUpdateRequest();
    }

    /**
     * Create an instance of {@link GetAgreementsResponse }
     *
     */
    public GetAgreementsResponse createGetAgreementsResponse() {
        return new GetAgreementsResponse();
    }

    /**
     * Create an instance of {@link GetAgreements }
     *
     */
    public GetAgreements createGetAgreements() {
        return new GetAgreements();
    }

    /**
     * Create an instance of {@link TPMAgreementSearchParams }
     *
     */
    public TPMAgreementSearchParams createTPMAgreementSearchParams() {
        // Search parameters are plain content objects with no element declaration of their own in
        // this factory, so they appear only nested inside a request element.
        return new TPMAgreementSearchParams();
    }

    /**
     * Create an instance of {@link Throwable }
     *
     */
    public Throwable createThrowable() {
        // This Throwable belongs to this package, since it resolves before java.lang and is built
        // with a plain no-argument call. It carries exception details as XML data, and nothing
        // here throws it.
        return new Throwable();
    }

    /**
     * Create an instance of {@link TPMAgreement }
     *
     */
    public TPMAgreement createTPMAgreement() {
        return new TPMAgreement();
    }

    /**
     * Create an instance of {@link StackTraceElement }
     *
     */
    public StackTraceElement createStackTraceElement() {
        // This StackTraceElement also belongs to this package, because java.lang.StackTraceElement
        // has no public no-argument constructor and this call would not compile against it.
        return new StackTraceElement();
    }

    /**
     * Create an instance of {@link AdaptedMap }
     *
     */
    public AdaptedMap createAdaptedMap() {
        // AdaptedMap is created like any other content class, and nothing in this factory fills
        // it.
        return new AdaptedMap();
    }

    /**
     * Create an instance of {@link DirectoryMessageContext }
     *
     */
    public DirectoryMessageContext createDirectoryMessageContext() {
        return new DirectoryMessageContext();
    }

    /**
     * Create an instance of {@link Parameter }
     *
     */
    public Parameter createParameter() {
        // Parameter and EDIParameter are separate types, each with its own factory method, so a
        // call needs the one matching the schema type it expects.
        return new Parameter();
    }

    /**
     * Create an instance of {@link EDIParameter }
     *
     */
    public EDIParameter createEDIParameter() {
        return new EDIParameter();
    }

    /**
     * Create an instance of {@link EDIMessageContext }
     *
     */
    public EDIMessageContext createEDIMessageContext() {
        return new EDIMessageContext();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetAllAgreementsResponse }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "GetAllAgreementsResponse")
    public JAXBElement<GetAllAgreementsResponse> createGetAllAgreementsResponse(GetAllAgreementsResponse value) {
        // Scope is null, which marks a global element rather than one local to an enclosing type.
        // The class argument is needed because the generic type is erased at run time.
        return new JAXBElement<GetAllAgreementsResponse>(_GetAllAgreementsResponse_QNAME, GetAllAgreementsResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DeleteAgreementResponse }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "DeleteAgreementResponse")
    public JAXBElement<DeleteAgreementResponse> createDeleteAgreementResponse(DeleteAgreementResponse value) {
        // The name and declared type must not be null, while the value is passed through
        // unchanged, so a null value gives an element with no content.
        return new JAXBElement<DeleteAgreementResponse>(_DeleteAgreementResponse_QNAME, DeleteAgreementResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DeleteAgreement }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "DeleteAgreement")
    public JAXBElement<DeleteAgreement> createDeleteAgreement(DeleteAgreement value) {
        // The wrapper keeps a reference to the given value rather than a copy, so later changes to
        // that object show up when the element is marshalled.
        return new JAXBElement<DeleteAgreement>(_DeleteAgreement_QNAME, DeleteAgreement.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AgreementCreateRequest }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "AgreementCreateRequest")
    public JAXBElement<AgreementCreateRequest> createAgreementCreateRequest(AgreementCreateRequest value) {
        // Wrap the create request in its element here before sending it, because the bare request
        // object from the no-argument method carries no element name.
        return new JAXBElement<AgreementCreateRequest>(_AgreementCreateRequest_QNAME, AgreementCreateRequest.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetEDIParameters }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "GetEDIParameters")
    public JAXBElement<GetEDIParameters> createGetEDIParameters(GetEDIParameters value) {
        // The declared type passed here must be the value's own class; another class would change
        // the type recorded for the element.
        return new JAXBElement<GetEDIParameters>(_GetEDIParameters_QNAME, GetEDIParameters.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetAgreements }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "GetAgreements")
    public JAXBElement<GetAgreements> createGetAgreements(GetAgreements value) {
        return new JAXBElement<GetAgreements>(_GetAgreements_QNAME, GetAgreements.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AgreementUpdateRequest }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "AgreementUpdateRequest")
    public JAXBElement<AgreementUpdateRequest> createAgreementUpdateRequest(AgreementUpdateRequest value) {
        return new JAXBElement<AgreementUpdateRequest>(_AgreementUpdateRequest_QNAME, AgreementUpdateRequest.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetAgreementsResponse }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "GetAgreementsResponse")
    public JAXBElement<GetAgreementsResponse> createGetAgreementsResponse(GetAgreementsResponse value) {
        return new JAXBElement<GetAgreementsResponse>(_GetAgreementsResponse_QNAME, GetAgreementsResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetAllAgreements }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "GetAllAgreements")
    public JAXBElement<GetAllAgreements> createGetAllAgreements(GetAllAgreements value) {
        // A request for all agreements is wrapped the same way, and the value may be an empty
        // request object from the no-argument method.
        return new JAXBElement<GetAllAgreements>(_GetAllAgreements_QNAME, GetAllAgreements.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AgreementUpdateRequestResponse }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "AgreementUpdateRequestResponse")
    public JAXBElement<AgreementUpdateRequestResponse> createAgreementUpdateRequestResponse(AgreementUpdateRequestResponse value) {
        return new JAXBElement<AgreementUpdateRequestResponse>(_AgreementUpdateRequestResponse_QNAME, AgreementUpdateRequestResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AgreementException }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "AgreementException")
    public JAXBElement<AgreementException> createAgreementException(AgreementException value) {
        // The exception element is built the same way as the other elements, so callers wrap and
        // unwrap it just like a response.
        return new JAXBElement<AgreementException>(_AgreementException_QNAME, AgreementException.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AgreementCreateRequestResponse }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "AgreementCreateRequestResponse")
    public JAXBElement<AgreementCreateRequestResponse> createAgreementCreateRequestResponse(AgreementCreateRequestResponse value) {
        return new JAXBElement<AgreementCreateRequestResponse>(_AgreementCreateRequestResponse_QNAME, AgreementCreateRequestResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetEDIParametersResponse }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "GetEDIParametersResponse")
    public JAXBElement<GetEDIParametersResponse> createGetEDIParametersResponse(GetEDIParametersResponse value) {
        // The last agreement group element; when adding one, add a constant, a declaration and a
        // wrapper together, or the name will not be known.
        return new JAXBElement<GetEDIParametersResponse>(_GetEDIParametersResponse_QNAME, GetEDIParametersResponse.class, null, value);
    }

    /**
     * Create an instance of {@link CertificateProfileCreateRequest }
     *
     */
    public CertificateProfileCreateRequest createCertificateProfileCreateRequest() {
        // The certificate profile group starts here and repeats the agreement pattern: bare
        // constructors first, then element wrappers.
        return new CertificateProfileCreateRequest();
    }

    /**
     * Create an instance of {@link GetCertificateProfileResponse }
     *
     */
    public GetCertificateProfileResponse createGetCertificateProfileResponse() {
        return new GetCertificateProfileResponse();
    }

    /**
     * Create an instance of {@link DeleteCertificateProfile }
     *
     */
    public DeleteCertificateProfile createDeleteCertificateProfile() {
        return new DeleteCertificateProfile();
    }

    /**
     * Create an instance of {@link GetCertificateProfile }
     *
     */
    public GetCertificateProfile createGetCertificateProfile() {
        return new GetCertificateProfile();
    }

    /**
     * Create an instance of {@link CertificateProfileCreateRequestResponse }
     *
     */
    public CertificateProfileCreateRequestResponse createCertificateProfileCreateRequestResponse() {
        return new CertificateProfileCreateRequestResponse();
    }

    /**
     * Create an instance of {@link CertificateProfileException }
     *
     */
    public CertificateProfileException createCertificateProfileException() {
        // This is an exception payload object again and is not thrown by this factory.
        return new CertificateProfileException();
    }

    /**
     * Create an instance of {@link CertificateProfileUpdateRequest }
     *
     */
    public CertificateProfileUpdateRequest createCertificateProfileUpdateRequest() {
        return new CertificateProfileUpdateRequest();
    }

    /**
     * Create an instance of {@link DeleteCertificateProfileResponse }
     *
     */
    public DeleteCertificateProfileResponse createDeleteCertificateProfileResponse() {
        return new DeleteCertificateProfileResponse();
    }

    /**
     * Create an instance of {@link GetAllCertificateProfilesResponse }
     *
     */
    public GetAllCertificateProfilesResponse createGetAllCertificateProfilesResponse() {
        return new GetAllCertificateProfilesResponse();
    }

    /**
     * Create an instance of {@link CertificateProfileUpdateRequestResponse }
     *
     */
    public CertificateProfileUpdateRequestResponse createCertificateProfileUpdateRequestResponse() {
        return new CertificateProfileUpdateRequestResponse();
    }

    /**
     * Create an instance of {@link GetAllCertificateProfiles }
     *
     */
    public GetAllCertificateProfiles createGetAllCertificateProfiles() {
        return new GetAllCertificateProfiles();
    }

    /**
     * Create an instance of {@link TPMCertificateProfile }
     *
     */
    public TPMCertificateProfile createTPMCertificateProfile() {
        // The profile type itself has no element declaration here, so it is only written inside a
        // request or response element.
        return new TPMCertificateProfile();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CertificateProfileUpdateRequest }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "CertificateProfileUpdateRequest")
    public JAXBElement<CertificateProfileUpdateRequest> createCertificateProfileUpdateRequest(CertificateProfileUpdateRequest value) {
        // The constant used must be the one for this same element name, or the element would be
        // written under another element's name.
        return new JAXBElement<CertificateProfileUpdateRequest>(_CertificateProfileUpdateRequest_QNAME, CertificateProfileUpdateRequest.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DeleteCertificateProfileResponse }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "DeleteCertificateProfileResponse")
    public JAXBElement<DeleteCertificateProfileResponse> createDeleteCertificateProfileResponse(DeleteCertificateProfileResponse value) {
        return new JAXBElement<DeleteCertificateProfileResponse>(_DeleteCertificateProfileResponse_QNAME, DeleteCertificateProfileResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetAllCertificateProfilesResponse }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "GetAllCertificateProfilesResponse")
    public JAXBElement<GetAllCertificateProfilesResponse> createGetAllCertificateProfilesResponse(GetAllCertificateProfilesResponse value) {
        return new JAXBElement<GetAllCertificateProfilesResponse>(_GetAllCertificateProfilesResponse_QNAME, GetAllCertificateProfilesResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetAllCertificateProfiles }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "GetAllCertificateProfiles")
    public JAXBElement<GetAllCertificateProfiles> createGetAllCertificateProfiles(GetAllCertificateProfiles value) {
        return new JAXBElement<GetAllCertificateProfiles>(_GetAllCertificateProfiles_QNAME, GetAllCertificateProfiles.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CertificateProfileUpdateRequestResponse }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "CertificateProfileUpdateRequestResponse")
    public JAXBElement<CertificateProfileUpdateRequestResponse> createCertificateProfileUpdateRequestResponse(CertificateProfileUpdateRequestResponse value) {
        return new JAXBElement<CertificateProfileUpdateRequestResponse>(_CertificateProfileUpdateRequestResponse_QNAME, CertificateProfileUpdateRequestResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DeleteCertificateProfile }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "DeleteCertificateProfile")
    public JAXBElement<DeleteCertificateProfile> createDeleteCertificateProfile(DeleteCertificateProfile value) {
        return new JAXBElement<DeleteCertificateProfile>(_DeleteCertificateProfile_QNAME, DeleteCertificateProfile.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetCertificateProfile }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "GetCertificateProfile")
    public JAXBElement<GetCertificateProfile> createGetCertificateProfile(GetCertificateProfile value) {
        return new JAXBElement<GetCertificateProfile>(_GetCertificateProfile_QNAME, GetCertificateProfile.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetCertificateProfileResponse }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "GetCertificateProfileResponse")
    public JAXBElement<GetCertificateProfileResponse> createGetCertificateProfileResponse(GetCertificateProfileResponse value) {
        return new JAXBElement<GetCertificateProfileResponse>(_GetCertificateProfileResponse_QNAME, GetCertificateProfileResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CertificateProfileCreateRequest }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "CertificateProfileCreateRequest")
    public JAXBElement<CertificateProfileCreateRequest> createCertificateProfileCreateRequest(CertificateProfileCreateRequest value) {
        return new JAXBElement<CertificateProfileCreateRequest>(_CertificateProfileCreateRequest_QNAME, CertificateProfileCreateRequest.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CertificateProfileException }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "CertificateProfileException")
    public JAXBElement<CertificateProfileException> createCertificateProfileException(CertificateProfileException value) {
        // The exception element uses the same namespace and the same null scope as the ordinary
        // responses.
        return new JAXBElement<CertificateProfileException>(_CertificateProfileException_QNAME, CertificateProfileException.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CertificateProfileCreateRequestResponse }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "CertificateProfileCreateRequestResponse")
    public JAXBElement<CertificateProfileCreateRequestResponse> createCertificateProfileCreateRequestResponse(CertificateProfileCreateRequestResponse value) {
        // The last certificate profile element, which follows the rule that each declaration maps
        // to exactly one constant.
        return new JAXBElement<CertificateProfileCreateRequestResponse>(_CertificateProfileCreateRequestResponse_QNAME, CertificateProfileCreateRequestResponse.class, null, value);
    }

    /**
     * Create an instance of {@link DeleteCodelist }
     *
     */
    public DeleteCodelist createDeleteCodelist() {
        // The code list group starts here, with a fresh instance on every call.
        return new DeleteCodelist();
    }

    /**
     * Create an instance of {@link GetCodelist }
     *
     */
    public GetCodelist createGetCodelist() {
        return new GetCodelist();
    }

    /**
     * Create an instance of {@link DeleteCodelistResponse }
     *
     */
    public DeleteCodelistResponse createDeleteCodelistResponse() {
        return new DeleteCodelistResponse();
    }

    /**
     * Create an instance of {@link GetAllCodelistsResponse }
     *
     */
    public GetAllCodelistsResponse createGetAllCodelistsResponse() {
        return new GetAllCodelistsResponse();
    }

    /**
     * Create an instance of {@link CodelistException }
     *
     */
    public CodelistException createCodelistException() {
        return new CodelistException();
    }

    /**
     * Create an instance of {@link CodelistCreateRequestResponse }
     *
     */
    public CodelistCreateRequestResponse createCodelistCreateRequestResponse() {
        return new CodelistCreateRequestResponse();
    }

    /**
     * Create an instance of {@link CodelistUpdateRequestResponse }
     *
     */
    public CodelistUpdateRequestResponse createCodelistUpdateRequestResponse() {
        return new CodelistUpdateRequestResponse();
    }

    /**
     * Create an instance of {@link CodelistUpdateRequest }
     *
     */
    public CodelistUpdateRequest createCodelistUpdateRequest() {
        return new CodelistUpdateRequest();
    }

    /**
     * Create an instance of {@link CodelistCreateRequest }
     *
     */
    public CodelistCreateRequest createCodelistCreateRequest() {
        return new CodelistCreateRequest();
    }

    /**
     * Create an instance of {@link GetAllCodelists }
     *
     */
    public GetAllCodelists createGetAllCodelists() {
        return new GetAllCodelists();
    }

    /**
     * Create an instance of {@link GetCodelistResponse }
     *
     */
    public GetCodelistResponse createGetCodelistResponse() {
        return new GetCodelistResponse();
    }

    /**
     * Create an instance of {@link TPMCodelist }
     *
     */
    public TPMCodelist createTPMCodelist() {
        return new TPMCodelist();
    }

    /**
     * Create an instance of {@link TPMCodeListProperty }
     *
     */
    public TPMCodeListProperty createTPMCodeListProperty() {
        // TPMCodeListProperty is spelled with a capital L in List, unlike TPMCodelist above, and
        // callers must use the exact class names.
        return new TPMCodeListProperty();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CodelistCreateRequest }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "CodelistCreateRequest")
    public JAXBElement<CodelistCreateRequest> createCodelistCreateRequest(CodelistCreateRequest value) {
        // The create request wrapper for code lists; the value is not checked, so a null request
        // yields an empty element.
        return new JAXBElement<CodelistCreateRequest>(_CodelistCreateRequest_QNAME, CodelistCreateRequest.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CodelistUpdateRequest }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "CodelistUpdateRequest")
    public JAXBElement<CodelistUpdateRequest> createCodelistUpdateRequest(CodelistUpdateRequest value) {
        return new JAXBElement<CodelistUpdateRequest>(_CodelistUpdateRequest_QNAME, CodelistUpdateRequest.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CodelistCreateRequestResponse }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "CodelistCreateRequestResponse")
    public JAXBElement<CodelistCreateRequestResponse> createCodelistCreateRequestResponse(CodelistCreateRequestResponse value) {
        return new JAXBElement<CodelistCreateRequestResponse>(_CodelistCreateRequestResponse_QNAME, CodelistCreateRequestResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CodelistUpdateRequestResponse }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "CodelistUpdateRequestResponse")
    public JAXBElement<CodelistUpdateRequestResponse> createCodelistUpdateRequestResponse(CodelistUpdateRequestResponse value) {
        return new JAXBElement<CodelistUpdateRequestResponse>(_CodelistUpdateRequestResponse_QNAME, CodelistUpdateRequestResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetCodelistResponse }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "GetCodelistResponse")
    public JAXBElement<GetCodelistResponse> createGetCodelistResponse(GetCodelistResponse value) {
        return new JAXBElement<GetCodelistResponse>(_GetCodelistResponse_QNAME, GetCodelistResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetAllCodelists }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "GetAllCodelists")
    public JAXBElement<GetAllCodelists> createGetAllCodelists(GetAllCodelists value) {
        return new JAXBElement<GetAllCodelists>(_GetAllCodelists_QNAME, GetAllCodelists.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetCodelist }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "GetCodelist")
    public JAXBElement<GetCodelist> createGetCodelist(GetCodelist value) {
        return new JAXBElement<GetCodelist>(_GetCodelist_QNAME, GetCodelist.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DeleteCodelist }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "DeleteCodelist")
    public JAXBElement<DeleteCodelist> createDeleteCodelist(DeleteCodelist value) {
        return new JAXBElement<DeleteCodelist>(_DeleteCodelist_QNAME, DeleteCodelist.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CodelistException }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "CodelistException")
    public JAXBElement<CodelistException> createCodelistException(CodelistException value) {
        // The code list exception element is wrapped like the rest, so it reads back through the
        // same context.
        return new JAXBElement<CodelistException>(_CodelistException_QNAME, CodelistException.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DeleteCodelistResponse }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "DeleteCodelistResponse")
    public JAXBElement<DeleteCodelistResponse> createDeleteCodelistResponse(DeleteCodelistResponse value) {
        return new JAXBElement<DeleteCodelistResponse>(_DeleteCodelistResponse_QNAME, DeleteCodelistResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetAllCodelistsResponse }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "GetAllCodelistsResponse")
    public JAXBElement<GetAllCodelistsResponse> createGetAllCodelistsResponse(GetAllCodelistsResponse value) {
        // The last code list element declaration in this group.
        return new JAXBElement<GetAllCodelistsResponse>(_GetAllCodelistsResponse_QNAME, GetAllCodelistsResponse.class, null, value);
    }

    /**
     * Create an instance of {@link FunctionalProfileCreateRequestResponse }
     *
     */
    public FunctionalProfileCreateRequestResponse createFunctionalProfileCreateRequestResponse() {
        // The functional profile group starts here, following the same bare-then-wrapped order as
        // the groups before it.
        return new FunctionalProfileCreateRequestResponse();
    }

    /**
     * Create an instance of {@link GetAllFunctionalProfiles }
     *
     */
    public GetAllFunctionalProfiles createGetAllFunctionalProfiles() {
        return new GetAllFunctionalProfiles();
    }

    /**
     * Create an instance of {@link GetAllFunctionalProfilesResponse }
     *
     */
    public GetAllFunctionalProfilesResponse createGetAllFunctionalProfilesResponse() {
        return new GetAllFunctionalProfilesResponse();
    }

    /**
     * Create an instance of {@link DeleteFunctionalProfileResponse }
     *
     */
    public DeleteFunctionalProfileResponse createDeleteFunctionalProfileResponse() {
        return new DeleteFunctionalProfileResponse();
    }

    /**
     * Create an instance of {@link FunctionalProfileCreateRequest }
     *
     */
    public FunctionalProfileCreateRequest createFunctionalProfileCreateRequest() {
        return new FunctionalProfileCreateRequest();
    }

    /**
     * Create an instance of {@link FunctionalProfileException }
     *
     */
    public FunctionalProfileException createFunctionalProfileException() {
        return new FunctionalProfileException();
    }

    /**
     * Create an instance of {@link GetFunctionalProfile }
     *
     */
    public GetFunctionalProfile createGetFunctionalProfile() {
        return new GetFunctionalProfile();
    }

    /**
     * Create an instance of {@link FunctionalProfileUpdateRequest }
     *
     */
    public FunctionalProfileUpdateRequest createFunctionalProfileUpdateRequest() {
        return new FunctionalProfileUpdateRequest();
    }

    /**
     * Create an instance of {@link FunctionalProfileUpdateRequestResponse }
     *
     */
    public FunctionalProfileUpdateRequestResponse createFunctionalProfileUpdateRequestResponse() {
        return new FunctionalProfileUpdateRequestResponse();
    }

    /**
     * Create an instance of {@link DeleteFunctionalProfile }
     *
     */
    public DeleteFunctionalProfile createDeleteFunctionalProfile() {
        return new DeleteFunctionalProfile();
    }

    /**
     * Create an instance of {@link GetFunctionalProfileResponse }
     *
     */
    public GetFunctionalProfileResponse createGetFunctionalProfileResponse() {
        return new GetFunctionalProfileResponse();
    }

    /**
     * Create an instance of {@link FpFieldValue }
     *
     */
    public FpFieldValue createFpFieldValue() {
        // FpFieldValue and FunctionaProfileFieldValues are separate content types, each with its
        // own factory method, and their names must be used as they are spelled.
        return new FpFieldValue();
    }

    /**
     * Create an instance of {@link FunctionaProfileFieldValues }
     *
     */
    public FunctionaProfileFieldValues createFunctionaProfileFieldValues() {
        // The class name is spelled FunctionaProfileFieldValues, and any reference to it has to
        // use that exact spelling.
        return new FunctionaProfileFieldValues();
    }

    /**
     * Create an instance of {@link TPMFunctionalProfile }
     *
     */
    public TPMFunctionalProfile createTPMFunctionalProfile() {
        return new TPMFunctionalProfile();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link FunctionalProfileUpdateRequest }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "FunctionalProfileUpdateRequest")
    public JAXBElement<FunctionalProfileUpdateRequest> createFunctionalProfileUpdateRequest(FunctionalProfileUpdateRequest value) {
        // The update request wrapper for functional profiles, with global scope and the value
        // passed through by reference.
        return new JAXBElement<FunctionalProfileUpdateRequest>(_FunctionalProfileUpdateRequest_QNAME, FunctionalProfileUpdateRequest.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DeleteFunctionalProfile }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "DeleteFunctionalProfile")
    public JAXBElement<DeleteFunctionalProfile> createDeleteFunctionalProfile(DeleteFunctionalProfile value) {
        return new JAXBElement<DeleteFunctionalProfile>(_DeleteFunctionalProfile_QNAME, DeleteFunctionalProfile.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetFunctionalProfileResponse }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "GetFunctionalProfileResponse")
    public JAXBElement<GetFunctionalProfileResponse> createGetFunctionalProfileResponse(GetFunctionalProfileResponse value) {
        return new JAXBElement<GetFunctionalProfileResponse>(_GetFunctionalProfileResponse_QNAME, GetFunctionalProfileResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link FunctionalProfileUpdateRequestResponse }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "FunctionalProfileUpdateRequestResponse")
    public JAXBElement<FunctionalProfileUpdateRequestResponse> createFunctionalProfileUpdateRequestResponse(FunctionalProfileUpdateRequestResponse value) {
        return new JAXBElement<FunctionalProfileUpdateRequestResponse>(_FunctionalProfileUpdateRequestResponse_QNAME, FunctionalProfileUpdateRequestResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link FunctionalProfileCreateRequestResponse }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "FunctionalProfileCreateRequestResponse")
    public JAXBElement<FunctionalProfileCreateRequestResponse> createFunctionalProfileCreateRequestResponse(FunctionalProfileCreateRequestResponse value) {
        return new JAXBElement<FunctionalProfileCreateRequestResponse>(_FunctionalProfileCreateRequestResponse_QNAME, FunctionalProfileCreateRequestResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link FunctionalProfileException }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "FunctionalProfileException")
    public JAXBElement<FunctionalProfileException> createFunctionalProfileException(FunctionalProfileException value) {
        // The functional profile exception element, declared like the others so it can be read
        // back by name.
        return new JAXBElement<FunctionalProfileException>(_FunctionalProfileException_QNAME, FunctionalProfileException.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetFunctionalProfile }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "GetFunctionalProfile")
    public JAXBElement<GetFunctionalProfile> createGetFunctionalProfile(GetFunctionalProfile value) {
        return new JAXBElement<GetFunctionalProfile>(_GetFunctionalProfile_QNAME, GetFunctionalProfile.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DeleteFunctionalProfileResponse }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "DeleteFunctionalProfileResponse")
    public JAXBElement<DeleteFunctionalProfileResponse> createDeleteFunctionalProfileResponse(DeleteFunctionalProfileResponse value) {
        return new JAXBElement<DeleteFunctionalProfileResponse>(_DeleteFunctionalProfileResponse_QNAME, DeleteFunctionalProfileResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link FunctionalProfileCreateRequest }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "FunctionalProfileCreateRequest")
    public JAXBElement<FunctionalProfileCreateRequest> createFunctionalProfileCreateRequest(FunctionalProfileCreateRequest value) {
        return new JAXBElement<FunctionalProfileCreateRequest>(_FunctionalProfileCreateRequest_QNAME, FunctionalProfileCreateRequest.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetAllFunctionalProfiles }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "GetAllFunctionalProfiles")
    public JAXBElement<GetAllFunctionalProfiles> createGetAllFunctionalProfiles(GetAllFunctionalProfiles value) {
        return new JAXBElement<GetAllFunctionalProfiles>(_GetAllFunctionalProfiles_QNAME, GetAllFunctionalProfiles.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetAllFunctionalProfilesResponse }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "GetAllFunctionalProfilesResponse")
    public JAXBElement<GetAllFunctionalProfilesResponse> createGetAllFunctionalProfilesResponse(GetAllFunctionalProfilesResponse value) {
        // The last functional profile element declaration.
        return new JAXBElement<GetAllFunctionalProfilesResponse>(_GetAllFunctionalProfilesResponse_QNAME, GetAllFunctionalProfilesResponse.class, null, value);
    }

    /**
     * Create an instance of {@link PartnerCreateRequest }
     *
     */
    public PartnerCreateRequest createPartnerCreateRequest() {
        // The partner group starts here, with each call returning a new, empty request.
        return new PartnerCreateRequest();
    }

    /**
     * Create an instance of {@link DeletePartnerResponse }
     *
     */
    public DeletePartnerResponse createDeletePartnerResponse() {
        return new DeletePartnerResponse();
    }

    /**
     * Create an instance of {@link PartnerException }
     *
     */
    public PartnerException createPartnerException() {
        return new PartnerException();
    }

    /**
     * Create an instance of {@link PartnerUpdateRequestResponse }
     *
     */
    public PartnerUpdateRequestResponse createPartnerUpdateRequestResponse() {
        return new PartnerUpdateRequestResponse();
    }

    /**
     * Create an instance of {@link GetPartner }
     *
     */
    public GetPartner createGetPartner() {
        return new GetPartner();
    }

    /**
     * Create an instance of {@link PartnerUpdateRequest }
     *
     */
    public PartnerUpdateRequest createPartnerUpdateRequest() {
        return new PartnerUpdateRequest();
    }

    /**
     * Create an instance of {@link DeletePartner }
     *
     */
    public DeletePartner createDeletePartner() {
        return new DeletePartner();
    }

    /**
     * Create an instance of {@link PartnerCreateRequestResponse }
     *
     */
    public PartnerCreateRequestResponse createPartnerCreateRequestResponse() {
        return new PartnerCreateRequestResponse();
    }

    /**
     * Create an instance of {@link GetAllPartnersResponse }
     *
     */
    public GetAllPartnersResponse createGetAllPartnersResponse() {
        return new GetAllPartnersResponse();
    }

    /**
     * Create an instance of {@link GetPartnerResponse }
     *
     */
    public GetPartnerResponse createGetPartnerResponse() {
        return new GetPartnerResponse();
    }

    /**
     * Create an instance of {@link GetAllPartners }
     *
     */
    public GetAllPartners createGetAllPartners() {
        return new GetAllPartners();
    }

    /**
     * Create an instance of {@link TPMDocument }
     *
     */
    public TPMDocument createTPMDocument() {
        // TPMDocument, TPMPartnerContact, TPMMessage and TPMIdentity have no element declarations
        // here, so they appear only nested inside partner data.
        return new TPMDocument();
    }

    /**
     * Create an instance of {@link TPMPartnerContact }
     *
     */
    public TPMPartnerContact createTPMPartnerContact() {
        return new TPMPartnerContact();
    }

    /**
     * Create an instance of {@link TPMMessage }
     *
     */
    public TPMMessage createTPMMessage() {
        return new TPMMessage();
    }

    /**
     * Create an instance of {@link TPMIdentity }
     *
     */
    public TPMIdentity createTPMIdentity() {
        return new TPMIdentity();
    }

    /**
     * Create an instance of {@link TPMPartner }
     *
     */
    public TPMPartner createTPMPartner() {
        // The partner type itself is likewise content only, with no wrapper in this factory.
        return new TPMPartner();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DeletePartner }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "DeletePartner")
    public JAXBElement<DeletePartner> createDeletePartner(DeletePartner value) {
        // The delete partner wrapper; its name comes from the matching constant, not from the
        // class.
        return new JAXBElement<DeletePartner>(_DeletePartner_QNAME, DeletePartner.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link PartnerCreateRequestResponse }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "PartnerCreateRequestResponse")
    public JAXBElement<PartnerCreateRequestResponse> createPartnerCreateRequestResponse(PartnerCreateRequestResponse value) {
        return new JAXBElement<PartnerCreateRequestResponse>(_PartnerCreateRequestResponse_QNAME, PartnerCreateRequestResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetPartner }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "GetPartner")
    public JAXBElement<GetPartner> createGetPartner(GetPartner value) {
        return new JAXBElement<GetPartner>(_GetPartner_QNAME, GetPartner.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link PartnerUpdateRequest }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "PartnerUpdateRequest")
    public JAXBElement<PartnerUpdateRequest> createPartnerUpdateRequest(PartnerUpdateRequest value) {
        return new JAXBElement<PartnerUpdateRequest>(_PartnerUpdateRequest_QNAME, PartnerUpdateRequest.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetAllPartners }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "GetAllPartners")
    public JAXBElement<GetAllPartners> createGetAllPartners(GetAllPartners value) {
        return new JAXBElement<GetAllPartners>(_GetAllPartners_QNAME, GetAllPartners.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetPartnerResponse }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "GetPartnerResponse")
    public JAXBElement<GetPartnerResponse> createGetPartnerResponse(GetPartnerResponse value) {
        return new JAXBElement<GetPartnerResponse>(_GetPartnerResponse_QNAME, GetPartnerResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetAllPartnersResponse }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "GetAllPartnersResponse")
    public JAXBElement<GetAllPartnersResponse> createGetAllPartnersResponse(GetAllPartnersResponse value) {
        return new JAXBElement<GetAllPartnersResponse>(_GetAllPartnersResponse_QNAME, GetAllPartnersResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link PartnerCreateRequest }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "PartnerCreateRequest")
    public JAXBElement<PartnerCreateRequest> createPartnerCreateRequest(PartnerCreateRequest value) {
        return new JAXBElement<PartnerCreateRequest>(_PartnerCreateRequest_QNAME, PartnerCreateRequest.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link PartnerException }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "PartnerException")
    public JAXBElement<PartnerException> createPartnerException(PartnerException value) {
        // The partner exception element, wrapped the same way as the responses.
        return new JAXBElement<PartnerException>(_PartnerException_QNAME, PartnerException.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link PartnerUpdateRequestResponse }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "PartnerUpdateRequestResponse")
    public JAXBElement<PartnerUpdateRequestResponse> createPartnerUpdateRequestResponse(PartnerUpdateRequestResponse value) {
        return new JAXBElement<PartnerUpdateRequestResponse>(_PartnerUpdateRequestResponse_QNAME, PartnerUpdateRequestResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DeletePartnerResponse }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "DeletePartnerResponse")
    public JAXBElement<DeletePartnerResponse> createDeletePartnerResponse(DeletePartnerResponse value) {
        // The last partner element declaration.
        return new JAXBElement<DeletePartnerResponse>(_DeletePartnerResponse_QNAME, DeletePartnerResponse.class, null, value);
    }

    /**
     * Create an instance of {@link TemplateCreateRequest }
     *
     */
    public TemplateCreateRequest createTemplateCreateRequest() {
        // The template group starts here, following the same pattern as the groups before it.
        return new TemplateCreateRequest();
    }

    /**
     * Create an instance of {@link GetAllTemplates }
     *
     */
    public GetAllTemplates createGetAllTemplates() {
        return new GetAllTemplates();
    }

    /**
     * Create an instance of {@link TemplateException }
     *
     */
    public TemplateException createTemplateException() {
        return new TemplateException();
    }

    /**
     * Create an instance of {@link DeleteTemplate }
     *
     */
    public DeleteTemplate createDeleteTemplate() {
        return new DeleteTemplate();
    }

    /**
     * Create an instance of {@link GetTemplateResponse }
     *
     */
    public GetTemplateResponse createGetTemplateResponse() {
        return new GetTemplateResponse();
    }

    /**
     * Create an instance of {@link GetAllTemplatesResponse }
     *
     */
    public GetAllTemplatesResponse createGetAllTemplatesResponse() {
        return new GetAllTemplatesResponse();
    }

    /**
     * Create an instance of {@link TemplateUpdateRequestResponse }
     *
     */
    public TemplateUpdateRequestResponse createTemplateUpdateRequestResponse() {
        return new TemplateUpdateRequestResponse();
    }

    /**
     * Create an instance of {@link DeleteTemplateResponse }
     *
     */
    public DeleteTemplateResponse createDeleteTemplateResponse() {
        return new DeleteTemplateResponse();
    }

    /**
     * Create an instance of {@link TemplateUpdateRequest }
     *
     */
    public TemplateUpdateRequest createTemplateUpdateRequest() {
        return new TemplateUpdateRequest();
    }

    /**
     * Create an instance of {@link GetTemplate }
     *
     */
    public GetTemplate createGetTemplate() {
        return new GetTemplate();
    }

    /**
     * Create an instance of {@link TemplateCreateRequestResponse }
     *
     */
    public TemplateCreateRequestResponse createTemplateCreateRequestResponse() {
        return new TemplateCreateRequestResponse();
    }

    /**
     * Create an instance of {@link TPMTemplate }
     *
     */
    public TPMTemplate createTPMTemplate() {
        return new TPMTemplate();
    }

    /**
     * Create an instance of {@link TPMTemplateProperty }
     *
     */
    public TPMTemplateProperty createTPMTemplateProperty() {
        // TPMTemplateProperty is content only and has no element declaration of its own.
        return new TPMTemplateProperty();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DeleteTemplateResponse }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "DeleteTemplateResponse")
    public JAXBElement<DeleteTemplateResponse> createDeleteTemplateResponse(DeleteTemplateResponse value) {
        // The delete template response wrapper, with global scope and no copy of the value.
        return new JAXBElement<DeleteTemplateResponse>(_DeleteTemplateResponse_QNAME, DeleteTemplateResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link TemplateUpdateRequest }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "TemplateUpdateRequest")
    public JAXBElement<TemplateUpdateRequest> createTemplateUpdateRequest(TemplateUpdateRequest value) {
        return new JAXBElement<TemplateUpdateRequest>(_TemplateUpdateRequest_QNAME, TemplateUpdateRequest.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetAllTemplatesResponse }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "GetAllTemplatesResponse")
    public JAXBElement<GetAllTemplatesResponse> createGetAllTemplatesResponse(GetAllTemplatesResponse value) {
        return new JAXBElement<GetAllTemplatesResponse>(_GetAllTemplatesResponse_QNAME, GetAllTemplatesResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link TemplateUpdateRequestResponse }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "TemplateUpdateRequestResponse")
    public JAXBElement<TemplateUpdateRequestResponse> createTemplateUpdateRequestResponse(TemplateUpdateRequestResponse value) {
        return new JAXBElement<TemplateUpdateRequestResponse>(_TemplateUpdateRequestResponse_QNAME, TemplateUpdateRequestResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetTemplateResponse }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "GetTemplateResponse")
    public JAXBElement<GetTemplateResponse> createGetTemplateResponse(GetTemplateResponse value) {
        return new JAXBElement<GetTemplateResponse>(_GetTemplateResponse_QNAME, GetTemplateResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetTemplate }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "GetTemplate")
    public JAXBElement<GetTemplate> createGetTemplate(GetTemplate value) {
        return new JAXBElement<GetTemplate>(_GetTemplate_QNAME, GetTemplate.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link TemplateCreateRequestResponse }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "TemplateCreateRequestResponse")
    public JAXBElement<TemplateCreateRequestResponse> createTemplateCreateRequestResponse(TemplateCreateRequestResponse value) {
        return new JAXBElement<TemplateCreateRequestResponse>(_TemplateCreateRequestResponse_QNAME, TemplateCreateRequestResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetAllTemplates }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "GetAllTemplates")
    public JAXBElement<GetAllTemplates> createGetAllTemplates(GetAllTemplates value) {
        return new JAXBElement<GetAllTemplates>(_GetAllTemplates_QNAME, GetAllTemplates.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link TemplateCreateRequest }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "TemplateCreateRequest")
    public JAXBElement<TemplateCreateRequest> createTemplateCreateRequest(TemplateCreateRequest value) {
        return new JAXBElement<TemplateCreateRequest>(_TemplateCreateRequest_QNAME, TemplateCreateRequest.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DeleteTemplate }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "DeleteTemplate")
    public JAXBElement<DeleteTemplate> createDeleteTemplate(DeleteTemplate value) {
        return new JAXBElement<DeleteTemplate>(_DeleteTemplate_QNAME, DeleteTemplate.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link TemplateException }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://sap.com/aii/b2b/tpm/api/", name = "TemplateException")
    public JAXBElement<TemplateException> createTemplateException(TemplateException value) {
        // The last element declaration. Each name constant above is used by exactly one wrapper
        // method, and that pairing must stay one to one.
        return new JAXBElement<TemplateException>(_TemplateException_QNAME, TemplateException.class, null, value);
    }

}
