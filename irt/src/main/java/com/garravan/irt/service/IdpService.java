/*
 * Lets agents log on through this server as a SAML identity provider. generateEntityDescriptor
 * loads the agent within its organization, gets or creates its key pair and certificate, and
 * writes metadata that names the certificate and this server's sign endpoint. generateSamlResponse
 * reads back the certificate and the decrypted key, builds a response carrying one assertion for
 * the agent's user, and signs that assertion. The blob entry ids kept in the agent's additional
 * data link the two calls, so the descriptor has to be generated before any response can be
 * signed.
 */
package com.garravan.irt.service;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.util.IrtCipher;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import javax.xml.XMLConstants;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * IRT as SAML identity provider of a CPI agent that logs on through a custom IdP. Each agent gets
 * its own RSA key and self-signed certificate (kept in the blob store, the private key encrypted);
 * the entity descriptor publishes the certificate to the tenant, and SAML responses to the
 * tenant's authentication requests are signed with the key. The identity provider's entity id is
 * the agent's IdP name, the authenticated user is the agent's user.
 */
@Slf4j
@Service
public class IdpService {

    private static final String SAML_PROTOCOL_NS = "urn:oasis:names:tc:SAML:2.0:protocol";
    private static final String SAML_ASSERTION_NS = "urn:oasis:names:tc:SAML:2.0:assertion";
    private static final String SAML_METADATA_NS = "urn:oasis:names:tc:SAML:2.0:metadata";
    private static final String XML_DSIG_NS = "http://www.w3.org/2000/09/xmldsig#";
    private static final String NAME_ID_FORMAT_UNSPECIFIED = "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified";
    private static final String HTTP_POST_BINDING = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";
    private static final String STATUS_SUCCESS = "urn:oasis:names:tc:SAML:2.0:status:Success";
    private static final String BEARER_CONFIRMATION = "urn:oasis:names:tc:SAML:2.0:cm:bearer";
    private static final String AUTHN_CONTEXT_PASSWORD_PROTECTED_TRANSPORT = "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport";
    /**
     * Appended to report.url to form the SingleSignOnService location in the metadata.
     */
    private static final String SIGN_SAML_RESPONSE_PATH = "/api/idp/sign-saml-response";

    private static final int KEY_SIZE = 2048;
    /**
     * Applied as 10 × 365 = 3650 days, so leap days are not counted and validity ends a few days
     * short of ten calendar years.
     */
    private static final int CERTIFICATE_VALIDITY_YEARS = 10;
    /**
     * NotOnOrAfter lies five minutes after issue and NotBefore one minute before it, so a receiver
     * whose clock lags by up to a minute still accepts the assertion.
     */
    private static final long ASSERTION_VALIDITY_MINUTES = 5;

    private final AgentDao agentDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final String serverUrl;

    public IdpService(AgentDao agentDao, BlobStoreEntryDao blobStoreEntryDao, @Value("${report.url}") String serverUrl) {
        this.agentDao = agentDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.serverUrl = serverUrl;
    }

    /**
     * The IdP metadata of the agent, to be uploaded to the tenant as trusted identity provider. The
     * agent's key and certificate are created on the first call.
     */
    @Transactional
    public byte[] generateEntityDescriptor(String agentId, String organizationId, String currentUserName) throws Exception {
        // The organization is part of the lookup, so an agent of another organization is reported
        // as not found.
        Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId, false);
        if (agent == null) {
            throw new ApplicationException(String.format("Cannot find Agent by id %s", agentId));
        }
        // On the first call this inserts two blob entries and updates the agent; these writes
        // happen inside this method's @Transactional boundary.
        X509Certificate certificate = getOrCreateCertificate(agent, currentUserName);

        Document document = newDocument();
        Element entityDescriptor = document.createElementNS(SAML_METADATA_NS, "md:EntityDescriptor");
        // The IdP name is both the entityID here and the Issuer of every response, so the two must
        // stay the same name for the tenant to match them.
        entityDescriptor.setAttribute("entityID", agent.getIdpName());
        document.appendChild(entityDescriptor);

        Element idpSsoDescriptor = appendElement(entityDescriptor, SAML_METADATA_NS, "md:IDPSSODescriptor");
        idpSsoDescriptor.setAttribute("protocolSupportEnumeration", SAML_PROTOCOL_NS);
        // Tells the tenant that its authentication requests need not be signed; nothing in this
        // class checks request signatures.
        idpSsoDescriptor.setAttribute("WantAuthnRequestsSigned", "false");

        Element keyDescriptor = appendElement(idpSsoDescriptor, SAML_METADATA_NS, "md:KeyDescriptor");
        keyDescriptor.setAttribute("use", "signing");
        Element keyInfo = appendElement(keyDescriptor, XML_DSIG_NS, "ds:KeyInfo");
        Element x509Data = appendElement(keyInfo, XML_DSIG_NS, "ds:X509Data");
        // The certificate's DER form in Base64, the same certificate that generateSamlResponse
        // places in each signature's key info.
        appendElement(x509Data, XML_DSIG_NS, "ds:X509Certificate").setTextContent(Base64.getEncoder().encodeToString(certificate.getEncoded()));

        appendElement(idpSsoDescriptor, SAML_METADATA_NS, "md:NameIDFormat").setTextContent(NAME_ID_FORMAT_UNSPECIFIED);
        Element singleSignOnService = appendElement(idpSsoDescriptor, SAML_METADATA_NS, "md:SingleSignOnService");
        singleSignOnService.setAttribute("Binding", HTTP_POST_BINDING);
        // removeEnd drops one trailing slash from report.url, so a base ending in "/" does not
        // produce a double slash before the path.
        singleSignOnService.setAttribute("Location", StringUtils.removeEnd(serverUrl, "/") + SIGN_SAML_RESPONSE_PATH);

        return serialize(document).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A signed SAML response (Base64 of its XML, as the HTTP-POST binding sends it) to the
     * authentication request with the given id, for the agent's SAML URL (the tenant's assertion
     * consumer service). The agent must have its key, i.e. its entity descriptor must have been
     * generated.
     */
    public String generateSamlResponse(String agentId, String samlRequestId) throws Exception {
        // This lookup has no organization id; the agent's own organization is used afterwards to
        // read its blob entries.
        Agent agent = agentDao.getById(agentId, false);
        if (agent == null) {
            throw new ApplicationException(String.format("Cannot find Agent by id %s", agentId));
        }
        Agent.AdditionalData additionalData = agent.getDeserializedAdditionalData();
        // Both ids are needed. If either is missing the call fails instead of creating a key,
        // because only generateEntityDescriptor creates them.
        if (additionalData.getCertificateEntryId() == null || additionalData.getPrivateKeyEntryId() == null) {
            throw new ApplicationException(String.format(
                "Agent %s has no certificate and private key yet, generate its entity descriptor first", agent.getSystemId()
            ));
        }
        String samlUrl = additionalData.getSamlUrl();
        if (StringUtils.isBlank(samlUrl)) {
            throw new ApplicationException(String.format("SAML URL of agent %s is not set", agent.getSystemId()));
        }
        X509Certificate certificate = readCertificate(additionalData.getCertificateEntryId(), agent.getOrganizationId());
        PrivateKey privateKey = readPrivateKey(additionalData.getPrivateKeyEntryId(), agent.getOrganizationId());

        Instant now = Instant.now();
        // Truncation drops the fraction of a second, so a now of 10:00:30.7 gives IssueInstant
        // 10:00:30, NotBefore 09:59:30 and NotOnOrAfter 10:05:30, each in UTC ending in Z.
        String issueInstant = now.truncatedTo(ChronoUnit.SECONDS).toString();
        String notBefore = now.minus(1, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS).toString();
        String notOnOrAfter = now.plus(ASSERTION_VALIDITY_MINUTES, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS).toString();

        Document document = newDocument();
        Element response = document.createElementNS(SAML_PROTOCOL_NS, "samlp:Response");
        response.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:saml", SAML_ASSERTION_NS);
        // The underscore keeps the id a valid XML ID, since a random UUID may begin with a digit.
        response.setAttribute("ID", "_" + UUID.randomUUID());
        response.setAttribute("Version", "2.0");
        response.setAttribute("IssueInstant", issueInstant);
        response.setAttribute("Destination", samlUrl);
        // The request id is repeated here and in SubjectConfirmationData, tying both the response
        // and its bearer confirmation to that authentication request.
        response.setAttribute("InResponseTo", samlRequestId);
        document.appendChild(response);
        appendElement(response, SAML_ASSERTION_NS, "saml:Issuer").setTextContent(agent.getIdpName());
        Element status = appendElement(response, SAML_PROTOCOL_NS, "samlp:Status");
        appendElement(status, SAML_PROTOCOL_NS, "samlp:StatusCode").setAttribute("Value", STATUS_SUCCESS);

        // Issuer, Subject, Conditions and AuthnStatement are appended in the order the SAML
        // assertion schema's sequence requires.
        Element assertion = appendElement(response, SAML_ASSERTION_NS, "saml:Assertion");
        String assertionId = "_" + UUID.randomUUID();
        assertion.setAttribute("ID", assertionId);
        assertion.setAttribute("Version", "2.0");
        assertion.setAttribute("IssueInstant", issueInstant);
        appendElement(assertion, SAML_ASSERTION_NS, "saml:Issuer").setTextContent(agent.getIdpName());

        Element subject = appendElement(assertion, SAML_ASSERTION_NS, "saml:Subject");
        Element nameId = appendElement(subject, SAML_ASSERTION_NS, "saml:NameID");
        nameId.setAttribute("Format", NAME_ID_FORMAT_UNSPECIFIED);
        // The subject is the agent's configured user, not the user calling this method.
        nameId.setTextContent(agent.getUsername());
        Element subjectConfirmation = appendElement(subject, SAML_ASSERTION_NS, "saml:SubjectConfirmation");
        subjectConfirmation.setAttribute("Method", BEARER_CONFIRMATION);
        Element subjectConfirmationData = appendElement(subjectConfirmation, SAML_ASSERTION_NS, "saml:SubjectConfirmationData");
        subjectConfirmationData.setAttribute("InResponseTo", samlRequestId);
        subjectConfirmationData.setAttribute("NotOnOrAfter", notOnOrAfter);
        subjectConfirmationData.setAttribute("Recipient", samlUrl);

        Element conditions = appendElement(assertion, SAML_ASSERTION_NS, "saml:Conditions");
        conditions.setAttribute("NotBefore", notBefore);
        conditions.setAttribute("NotOnOrAfter", notOnOrAfter);
        Element audienceRestriction = appendElement(conditions, SAML_ASSERTION_NS, "saml:AudienceRestriction");
        appendElement(audienceRestriction, SAML_ASSERTION_NS, "saml:Audience").setTextContent(determineAudience(samlUrl));

        Element authnStatement = appendElement(assertion, SAML_ASSERTION_NS, "saml:AuthnStatement");
        authnStatement.setAttribute("AuthnInstant", issueInstant);
        // The assertion id doubles as the session index, so each response carries a distinct one.
        authnStatement.setAttribute("SessionIndex", assertionId);
        Element authnContext = appendElement(authnStatement, SAML_ASSERTION_NS, "saml:AuthnContext");
        appendElement(authnContext, SAML_ASSERTION_NS, "saml:AuthnContextClassRef").setTextContent(AUTHN_CONTEXT_PASSWORD_PROTECTED_TRANSPORT);

        // The document is parsed again before signing, so that its namespace declarations are
        // attributes that canonicalization sees as a verifier will.
        Document parsedDocument = parse(serialize(document));
        // The built document holds exactly one Assertion, so item(0) is that element.
        Element parsedAssertion = (Element) parsedDocument.getElementsByTagNameNS(SAML_ASSERTION_NS, "Assertion").item(0);
        // Declaring ID as an XML ID lets the signer resolve the reference "#" + assertionId;
        // without it the reference cannot be dereferenced and signing fails.
        parsedAssertion.setIdAttribute("ID", true);
        // serialize adds no indentation, so after reparsing the Issuer's next sibling is the
        // Subject element, not a whitespace text node.
        Element parsedAssertionIssuer = (Element) parsedAssertion.getElementsByTagNameNS(SAML_ASSERTION_NS, "Issuer").item(0);
        // the signature of the assertion follows its issuer, as the SAML schema requires
        sign(parsedAssertion, parsedAssertionIssuer.getNextSibling(), assertionId, privateKey, certificate);

        log.debug("SAML response for request {} of agent {} is signed", samlRequestId, agent.getSystemId());
        // The signed document is serialized once more and Base64-encoded from UTF-8; any change to
        // the assertion after signing would invalidate its digest.
        return Base64.getEncoder().encodeToString(serialize(parsedDocument).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The service provider's entity id: the alias that an assertion consumer URL of the form
     * ".../saml/SSO/alias/{alias}" ends with, otherwise the URL's scheme and host.
     */
    private static String determineAudience(String samlUrl) {
        // For ".../saml/SSO/alias/tenant1/x" the text after the last "/alias/" is "tenant1/x", and
        // the part before its next slash, "tenant1", becomes the audience.
        String alias = StringUtils.substringAfterLast(samlUrl, "/alias/");
        if (StringUtils.isNotBlank(alias)) {
            return StringUtils.substringBefore(alias, "/");
        }
        // Otherwise the URL is parsed and cut to scheme, "://" and host, dropping port and path.
        // URI.create throws IllegalArgumentException for a malformed URL.
        java.net.URI uri = java.net.URI.create(samlUrl);
        return uri.getScheme() + "://" + uri.getHost();
    }

    private X509Certificate getOrCreateCertificate(Agent agent, String currentUserName) throws Exception {
        Agent.AdditionalData additionalData = agent.getDeserializedAdditionalData();
        // An existing pair is reused only when both entry ids are set. If just one is set, a new
        // pair is generated and both ids are replaced.
        if (additionalData.getCertificateEntryId() != null && additionalData.getPrivateKeyEntryId() != null) {
            return readCertificate(additionalData.getCertificateEntryId(), agent.getOrganizationId());
        }
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
        keyPairGenerator.initialize(KEY_SIZE, new SecureRandom());
        KeyPair keyPair = keyPairGenerator.generateKeyPair();

        Instant now = Instant.now();
        X500Name subject = new X500Name("CN=" + agent.getIdpName());
        // Issuer and subject are the same name, which makes the certificate self-signed. The
        // serial is a random non-negative value of up to 64 bits, and validity starts one day
        // before now.
        X509v3CertificateBuilder certificateBuilder = new JcaX509v3CertificateBuilder(
            subject,
            new BigInteger(64, new SecureRandom()).abs(),
            Date.from(now.minus(1, ChronoUnit.DAYS)),
            Date.from(now.plus(CERTIFICATE_VALIDITY_YEARS * 365L, ChronoUnit.DAYS)),
            subject,
            keyPair.getPublic()
        );
        // The certificate is signed with the new private key itself.
        ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate());
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(certificateBuilder.build(contentSigner));

        // getEncoded yields the PKCS#8 form of the RSA key. readPrivateKey decrypts it and decodes
        // it with PKCS8EncodedKeySpec, so these encodings must stay in step.
        String privateKeyBase64 = Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded());
        BlobStoreEntry certificateEntry = createBlobStoreEntry(
            agent, BlobStoreEntryType.X509_CERTIFICATE, certificate.getEncoded(), "cer", currentUserName
        );
        BlobStoreEntry privateKeyEntry = createBlobStoreEntry(
            agent, BlobStoreEntryType.PRIVATE_KEY, IrtCipher.encrypt(privateKeyBase64).getBytes(StandardCharsets.UTF_8), "key", currentUserName
        );
        // The entries are inserted before the agent is updated, so the ids saved in its additional
        // data refer to rows that already exist.
        blobStoreEntryDao.insert(certificateEntry, false);
        blobStoreEntryDao.insert(privateKeyEntry, false);

        additionalData.setCertificateEntryId(certificateEntry.getId());
        additionalData.setPrivateKeyEntryId(privateKeyEntry.getId());
        // The new ids go into the agent's serialized additional data, where later calls of this
        // method and generateSamlResponse look them up.
        agent.setAdditionalData(Agent.serializeAdditionalData(additionalData));
        agentDao.update(agent, false);
        log.info("Certificate and private key of the identity provider of agent {} were created", agent.getSystemId());
        return certificate;
    }

    private BlobStoreEntry createBlobStoreEntry(Agent agent, BlobStoreEntryType entryType, byte[] payload, String extension, String createdBy) {
        BlobStoreEntry entry = new BlobStoreEntry();
        entry.setId(UUID.randomUUID().toString());
        entry.setOrganizationId(agent.getOrganizationId());
        entry.setEntryType(entryType);
        entry.setPayload(payload);
        entry.setCreationDate(new Date());
        entry.setCreatedBy(createdBy);
        // The entry is named after the IdP, and the extension tells the file type, "cer" or "key".
        // serializeAdditionalData runs after these setters so both values reach the serialized
        // form.
        entry.getDeserializedAdditionalData().setName(agent.getIdpName());
        entry.getDeserializedAdditionalData().setExtension(extension);
        entry.serializeAdditionalData();
        return entry;
    }

    private X509Certificate readCertificate(String certificateEntryId, String organizationId) throws Exception {
        // Scoped to the organization, so an entry id from another organization is reported as not
        // found.
        BlobStoreEntry certificateEntry = blobStoreEntryDao.getByIdAndOrganizationId(certificateEntryId, organizationId, false);
        if (certificateEntry == null) {
            throw new ApplicationException(String.format("Certificate %s wasn't found", certificateEntryId));
        }
        return (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(certificateEntry.getDecompressedPayload()));
    }

    private PrivateKey readPrivateKey(String privateKeyEntryId, String organizationId) throws Exception {
        BlobStoreEntry privateKeyEntry = blobStoreEntryDao.getByIdAndOrganizationId(privateKeyEntryId, organizationId, false);
        if (privateKeyEntry == null) {
            throw new ApplicationException(String.format("Private key %s wasn't found", privateKeyEntryId));
        }
        // Reverses the write in getOrCreateCertificate: payload bytes to UTF-8 text, decryption,
        // Base64 decoding, then PKCS#8.
        String privateKeyBase64 = IrtCipher.decrypt(new String(privateKeyEntry.getDecompressedPayload(), StandardCharsets.UTF_8));
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKeyBase64)));
    }

    /**
     * Enveloped RSA-SHA256 signature with exclusive canonicalization over the element with the id,
     * inserted before nextSibling; the key info carries the certificate.
     */
    private static void sign(Element element, org.w3c.dom.Node nextSibling, String id, PrivateKey privateKey, X509Certificate certificate) throws Exception {
        XMLSignatureFactory signatureFactory = XMLSignatureFactory.getInstance("DOM");
        // The reference names the assertion by its id. The enveloped transform leaves the
        // signature element out of the digest, and exclusive canonicalization normalizes the
        // element before hashing.
        Reference reference = signatureFactory.newReference(
            "#" + id,
            signatureFactory.newDigestMethod(DigestMethod.SHA256, null),
            java.util.Arrays.asList(
                signatureFactory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                signatureFactory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)
            ),
            null,
            null
        );
        SignedInfo signedInfo = signatureFactory.newSignedInfo(
            signatureFactory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
            signatureFactory.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
            Collections.singletonList(reference)
        );
        KeyInfoFactory keyInfoFactory = signatureFactory.getKeyInfoFactory();
        javax.xml.crypto.dsig.keyinfo.KeyInfo keyInfo = keyInfoFactory.newKeyInfo(
            Collections.singletonList(keyInfoFactory.newX509Data(Collections.singletonList(certificate)))
        );
        // The signature is inserted as a child of element, directly before nextSibling.
        DOMSignContext signContext = new DOMSignContext(privateKey, element, nextSibling);
        // Makes the signature elements come out with the ds prefix, the same prefix the metadata
        // uses for key info.
        signContext.setDefaultNamespacePrefix("ds");
        signatureFactory.newXMLSignature(signedInfo, keyInfo).sign(signContext);
    }

    private static Document newDocument() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().newDocument();
    }

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        // Namespace awareness lets getElementsByTagNameNS find the Assertion and Issuer in the
        // reparsed document.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static Element appendElement(Element parent, String namespace, String qualifiedName) {
        Element element = parent.getOwnerDocument().createElementNS(namespace, qualifiedName);
        parent.appendChild(element);
        return element;
    }

    private static String serialize(Document document) throws Exception {
        // keeps standalone="no" out of the declaration
        document.setXmlStandalone(true);
        // No indent property is set, so no whitespace is added between elements;
        // generateSamlResponse relies on this when it takes the Issuer's next sibling.
        Transformer transformer = TransformerFactory.newDefaultInstance().newTransformer();
        // Declares UTF-8, the same charset that callers use when they turn the returned string
        // into bytes.
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(writer));
        return writer.toString();
    }
}
