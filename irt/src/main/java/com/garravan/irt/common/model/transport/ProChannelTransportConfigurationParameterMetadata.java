/*
 * Classifies communication-channel configuration parameters as passwords or as values that must
 * not be transported, and carries those flags on per-parameter metadata objects. Two static tables
 * keyed by adapter type hold exact parameter names and are filled once, when the class is
 * initialized. Static predicates combine a table lookup with a name-pattern test, and each
 * non-transportable predicate also applies the matching password test. The constructor takes a
 * password flag and derives the non-transportable and inherit-from-target flags from it, and
 * overridden accessors expose those flags to Jackson. Subclasses supply only the displayed
 * parameter name.
 */
package com.garravan.irt.common.model.transport;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.enumeration.AdapterType;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import static java.util.Arrays.asList;

/**
 * Lombok generates accessors for the three instance fields, except where an accessor is written
 * out below. Equality covers those fields plus the superclass's equality, and the static tables
 * take no part in it. The generated no-argument constructor runs the superclass's no-argument
 * constructor and leaves every flag false, so none of the coupling done by the three-argument
 * constructor applies to instances built that way.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public abstract class ProChannelTransportConfigurationParameterMetadata extends AbstractTransportConfigurationParameterMetadata {

    /**
     * Starts equal to the password flag in the three-argument constructor. It can later be changed
     * on its own through the explicit setter further down.
     */
    protected boolean inheritFromTarget;

    /**
     * Reported to callers as isCredentials. Lombok's generated isPassword accessor also returns
     * it.
     */
    protected boolean password;

    /**
     * The three-argument constructor forces this flag to true whenever password is true. The
     * Lombok setter can change the flag afterwards without regard to password.
     */
    protected boolean nonTransportable;

    /**
     * Maps each adapter type to exact, case-sensitive parameter names that count as passwords.
     * Iteration follows the insertion order of the static block. An adapter type that was never
     * put returns null from get.
     */
    public static final Map<AdapterType, List<String>> passwordChannelAdapterSpecificAttributes = new LinkedHashMap<>();

    /**
     * Maps each adapter type to exact parameter names that must not be transported. Password names
     * need not appear here, because the non-transportable predicate also runs the password test;
     * many lists repeat them anyway, and the result is the same either way.
     */
    public static final Map<AdapterType, List<String>> nonTransportableChannelAdapterSpecificAttributes = new LinkedHashMap<>();

    /**
     * Flags a parameter as a password either by its name pattern or by membership in the adapter's
     * password table. The parameter name must be non-null, because toLowerCase is called on it
     * directly. The adapter type must have an entry in the table, because the result of get is
     * used without a check.
     */
    public static boolean isParameterPasswordForAdapterSpecificAttribute(AdapterType adapterType, String parameterName) {
        // A null adapter returns false before the name is looked at, so (null, "logonPassword")
        // gives false even though the name contains "password".
        if (adapterType == null) {
            return false;
        }
        // The first test ignores case: "ProxyPassword" lower-cases to "proxypassword" and matches
        // without any table lookup. Names without that word, such as OFTP's "isdn.router.pw",
        // match only through the exact table entry. Because of short-circuiting, the table is
        // consulted only when the substring test fails.
        return parameterName.toLowerCase().contains("password")
            || passwordChannelAdapterSpecificAttributes.get(adapterType).contains(parameterName);
    }

    /**
     * Treats a parameter as non-transportable if it is a password for this adapter or is listed in
     * the adapter's non-transportable table. The same non-null preconditions as the password check
     * apply.
     */
    public static boolean isNonTransportableForAdapterSpecificAttribute(AdapterType adapterType, String parameterName) {
        if (adapterType == null) {
            return false;
        }
        // The password check runs first, so a name found only in the password table still counts.
        // For example, OFTP "con.selfrcv.pw" is absent from the OFTP non-transportable list but is
        // in the password list, so this method returns true for it.
        return isParameterPasswordForAdapterSpecificAttribute(adapterType, parameterName)
            || nonTransportableChannelAdapterSpecificAttributes.get(adapterType).contains(parameterName);
    }

    /**
     * Password test for module properties, which ignores both tables. The adapter type only gates
     * the check: any non-null value gives the same result for the same name.
     */
    public static boolean isParameterPasswordForModuleProperty(AdapterType adapterType, String parameterName) {
        if (adapterType == null) {
            return false;
        }
        // StringUtils.contains returns false for a null name and matches case-sensitively.
        // "ftp.pwd" gives true, while "ftp.PWD" and "password" give false, because neither
        // contains the lower-case sequence "pwd".
        return StringUtils.contains(parameterName, "pwd");
    }

    /**
     * For module properties, non-transportable means exactly password-like. No table lists extra
     * names for them.
     */
    public static boolean isNonTransportableForModuleProperty(AdapterType adapterType, String parameterName) {
        if (adapterType == null) {
            return false;
        }
        // The null check above is repeated inside the delegate, so both paths give false for a
        // null adapter.
        return isParameterPasswordForModuleProperty(adapterType, parameterName);
    }

    /**
     * Builds metadata whose flags follow from the password flag. For example, (name, true, false)
     * gives password, nonTransportable and inheritFromTarget all true. (name, false, true) gives
     * only nonTransportable true.
     */
    public ProChannelTransportConfigurationParameterMetadata(
        String parameterName,
        boolean password,
        boolean nonTransportable
    ) {
        // The superclass receives the negation of the password flag as its second argument: false
        // for a password parameter, true otherwise.
        super(parameterName, !password);
        this.password = password;
        // Keeps the rule that every password is non-transportable, whatever the caller passes as
        // the third argument.
        this.nonTransportable = password || nonTransportable;
        // Password parameters start out inheriting from the target. Others start out not
        // inheriting until the setter changes it.
        this.inheritFromTarget = password;
    }

    @Override
    @JsonIgnore(false)
    public boolean isNonTransportable() {
        return nonTransportable;
    }

    /**
     * Jackson ignores this accessor, so no "credentials" property comes from it. The same flag is
     * still reachable through the generated isPassword accessor.
     */
    @Override
    @JsonIgnore
    public boolean isCredentials() {
        return password;
    }

    /**
     * Each concrete subclass decides how the parameter name is shown. Jackson leaves this value
     * out of the JSON.
     */
    @JsonIgnore
    public abstract String getDisplayedParameterName();

    @Override
    @JsonIgnore(false)
    public boolean isInheritFromTarget() {
        return inheritFromTarget;
    }

    /**
     * Written explicitly, so Lombok does not generate this setter. It changes only
     * inheritFromTarget and leaves password and nonTransportable as they were.
     */
    @Override
    @JsonIgnore(false)
    public void setInheritFromTarget(boolean inheritFromTarget) {
        this.inheritFromTarget = inheritFromTarget;
    }

    static {
        // Static initializers run in textual order, so the two maps declared above already exist
        // when this block, placed at the end of the class, fills them. Each adapter gets one put
        // into each map. Lists from asList are fixed-size: contains works on them, but adding to
        // one in place would throw.
        passwordChannelAdapterSpecificAttributes.put(AdapterType.AS2, asList(
            "mdn.async.recipient.httpBasicAuthentication.password",
            "mdn.async.recipient.proxy.auth.password",
            "receipient.httpBasicAuthentication.password",
            "receipient.proxy.auth.password"
        ));

        // AS2 keeps its four password names here as well. Names such as "receipient.url" are
        // non-transportable without being passwords, so the password check gives false for them
        // while the non-transportable check gives true.
        nonTransportableChannelAdapterSpecificAttributes.put(AdapterType.AS2, asList(
            "client.auth.alias",
            "client.auth.keystore",
            "encryption.secReceipientCertificate",
            "encryption.secReceipientCertificateView",
            "mdn.async.newAsyncURL",
            "mdn.async.recipient.httpBasicAuthentication.password",
            "mdn.async.recipient.httpBasicAuthentication.user",
            "mdn.async.recipient.proxy.auth.password",
            "mdn.async.recipient.proxy.auth.user",
            "mdn.async.recipient.proxy.host",
            "mdn.async.recipient.proxy.port",
            "mdn.client.auth.alias",
            "mdn.client.auth.keystore",
            "mdn.sign.secSignerCertificate",
            "mdn.sign.secSignerCertificateView",
            "receipient.httpBasicAuthentication.password",
            "receipient.httpBasicAuthentication.user",
            "receipient.proxy",
            "receipient.proxy.auth.password",
            "receipient.proxy.auth.user",
            "receipient.proxy.host",
            "receipient.proxy.port",
            "receipient.url",
            "sender.encryption.secKey",
            "sender.encryption.secKeyView",
            "sender.serverPath",
            "sender.sign.secSenderCertificate",
            "sender.sign.secSenderCertificateView",
            "sign.secSenderCertificate",
            "sign.secSenderCertificateView",
            "sign.secSenderKey",
            "sign.secSenderKeyView"
        ));

        // The lower-case substring test already matches "LogonPassword", so this entry changes no
        // result for BC.
        passwordChannelAdapterSpecificAttributes.put(AdapterType.BC, asList("LogonPassword"));

        // "LogonUser" and "URL" are non-transportable but not passwords for BC. The table match is
        // exact, so "logonUser" with a lower-case first letter would not match here.
        nonTransportableChannelAdapterSpecificAttributes.put(AdapterType.BC, asList(
            "AuthenticationMode",
            "CertificateAlias",
            "KeystoreView",
            "LogonPassword",
            "LogonUser",
            "URL",
            "applySignatureAlias",
            "applySignatureKeyStore",
            "verifySignatureIssuerDN",
            "verifySignatureKeyStore",
            "verifySignatureSubjectDN"
        ));

        // CIDX spells the name with a lower-case first letter, unlike BC's "LogonPassword". The
        // substring test catches both spellings regardless.
        passwordChannelAdapterSpecificAttributes.put(AdapterType.CIDX, asList("logonPassword"));

        nonTransportableChannelAdapterSpecificAttributes.put(AdapterType.CIDX, asList(
            "SSLCertificateAlias",
            "SSLKeystoreView",
            "applySignatureAlias",
            "applySignatureKeyStore",
            "httpDestination",
            "logonPassword",
            "logonUser",
            "verifySignatureCAKeyStore",
            "verifySignatureIssuerDN",
            "verifySignatureKeyAlias",
            "verifySignatureKeyStore",
            "verifySignatureSubjectDN"
        ));

        // An empty list makes the table lookup false for every name, so only the "password"
        // substring test can flag an EDI separator parameter. The entry is still needed, because
        // get must not return null here.
        passwordChannelAdapterSpecificAttributes.put(AdapterType.EDI_SEPARATOR, asList());

        // Entries prefixed "rcv." and "snd." are matched as whole strings. None contains
        // "password", so every one of them is non-transportable but not a password.
        nonTransportableChannelAdapterSpecificAttributes.put(AdapterType.EDI_SEPARATOR, asList(
            "rcv.eancom.test.payload.rejection",
            "rcv.edifact.test.payload.rejection",

            "snd.edifactInterchangeRecipientIdentification",
            "snd.edifactInterchangeSenderIdentification",
            "snd.interchangeApplicationReceiverID",
            "snd.interchangeApplicationSenderID",
            "snd.interchangeReceiverId",
            "snd.interchangeReceiverIdCode",
            "snd.interchangeSenderId",
            "snd.interchangeSenderIdCode",
            "snd.tradacomreccode",
            "snd.tradacomrecname",
            "snd.tradacomsendercode",
            "snd.tradacomsendername",
            "snd.vdaKundenNummer",
            "snd.vdaLieferantenNummer"
        ));

        // "ftp.password" does not appear in the FILE non-transportable list below. The password
        // check inside the non-transportable predicate still makes it non-transportable.
        passwordChannelAdapterSpecificAttributes.put(AdapterType.FILE, asList("ftp.password"));

        // Directory, file name, counter and FTP connection settings listed here stay local to each
        // system. "ftp.user" is non-transportable, while "ftp.anonymous" is not a password either.
        nonTransportableChannelAdapterSpecificAttributes.put(AdapterType.FILE, asList(
            "advancedSourceDir",
            "advancedSourceExclusionMask",
            "advancedSourceFileMask",
            "errorArchiveDir",
            "file.archiveDir",
            "file.counterFormat",
            "file.counterMode",
            "file.counterSeparator",
            "file.counterStep",
            "file.sourceDir",
            "file.sourceFileName",
            "file.targetDir",
            "file.targetFileName",
            "ftp.anonymous",
            "ftp.host",
            "ftp.port",
            "ftp.security.clientCertificate",
            "ftp.security.keyStore",
            "ftp.sourceDir",
            "ftp.targetDir",
            "ftp.user"
        ));

        // Both names already contain "password" in lower case, so for HTTP the substring test
        // gives the same answer as these entries.
        passwordChannelAdapterSpecificAttributes.put(AdapterType.HTTP, asList(
            "logonPassword",
            "proxyPassword"
        ));

        // Connection settings such as "host", "port" and "path" make the non-transportable check
        // true. The password check stays false for them.
        nonTransportableChannelAdapterSpecificAttributes.put(AdapterType.HTTP, asList(
            "host",
            "httpDestination",
            "logonClient",
            "logonLanguage",
            "logonPassword",
            "logonUser",
            "path",
            "port",
            "proxyHost",
            "proxyPassword",
            "proxyPort",
            "proxyUser"
        ));

        // Same password names as plain HTTP; they are kept under a separate adapter key.
        passwordChannelAdapterSpecificAttributes.put(AdapterType.HTTP_AAE, asList(
            "logonPassword",
            "proxyPassword"
        ));

        nonTransportableChannelAdapterSpecificAttributes.put(AdapterType.HTTP_AAE, asList(
            "host",
            "keystoreView",
            "keystoreViewEntry",
            "logonClient",
            "logonLanguage",
            "logonPassword",
            "logonUser",
            "path",
            "port",
            "proxyHost",
            "proxyPassword",
            "proxyPort",
            "proxyUser"
        ));

        // IDOC has no listed passwords. Only a name containing "password" in any case is flagged.
        passwordChannelAdapterSpecificAttributes.put(AdapterType.IDOC, asList());

        // Only these two exact names are non-transportable for IDOC, apart from any name that
        // contains "password".
        nonTransportableChannelAdapterSpecificAttributes.put(AdapterType.IDOC, asList("port", "rfcDestination"));

        // "MetadataPassword" and "Password" both also satisfy the substring test once lower-cased.
        passwordChannelAdapterSpecificAttributes.put(AdapterType.IDOC_AAE, asList(
            "MetadataPassword",
            "Password"
        ));

        nonTransportableChannelAdapterSpecificAttributes.put(AdapterType.IDOC_AAE, asList(
            "InAckDestination",
            "Language",
            "MetaDestination",
            "MetadataLanguage",
            "MetadataPortNumber",
            "MetadataSAPClient",
            "MetadataServerName",
            "MetadataUserName",
            "OptionalProgramID",
            "OutDestination",
            "PortNumber",
            "ProgramID",
            "SAPClient",
            "SNCName",
            "SNCPartner",
            "SNCPath",
            "ServerName",
            "UserName"
        ));

        // "dbpassword" also matches the substring test, and it is non-transportable through the
        // password check even though the JDBC list below omits it.
        passwordChannelAdapterSpecificAttributes.put(AdapterType.JDBC, asList("dbpassword"));

        nonTransportableChannelAdapterSpecificAttributes.put(AdapterType.JDBC, asList(
            "apostropheEsc",
            "columnNameDelimiter",
            "connectionURL",
            "dbuser",
            "jdbcDriver",
            "table",
            "tableEOColumnNameId",
            "tableEOColumnNameTs",
            "tableForExactlyOnceHandling"
        ));

        // "JNDISecurityCredentials" contains no "password", so this entry is the only way the
        // password check flags it.
        passwordChannelAdapterSpecificAttributes.put(AdapterType.JMS, asList(
            "JMSQueueFactoryPassword",
            "JNDISecurityCredentials"
        ));

        // "JMSQueueFactoryPassword" is absent here, yet
        // isNonTransportableForAdapterSpecificAttribute still returns true for it through the
        // password check.
        nonTransportableChannelAdapterSpecificAttributes.put(AdapterType.JMS, asList(
            "JNDILookupNameQueue",
            "JNDIProviderURL",
            "JNDISecurityCredentials",
            "JNDISecurityPrincipal",
            "SSLClientCertificate",
            "SSLKeyStore",
            "SonicPort",
            "SonicQueue",
            "SonicServer",
            "SystemClusterServer",
            "WASBusName",
            "WASDestination",
            "WASHome",
            "WASProviderEndPoints",
            "WASServer",
            "WSMQChannel",
            "WSMQPort",
            "WSMQQueue",
            "WSMQQueueManager",
            "WSMQServer"
        ));

        // The numbered AuthPassword entries and the two Mail passwords all contain "password", so
        // the substring test alone would flag them. The list states them explicitly.
        passwordChannelAdapterSpecificAttributes.put(AdapterType.MAIL, asList(
            "AuthPassword1",
            "AuthPassword10",
            "AuthPassword2",
            "AuthPassword3",
            "AuthPassword4",
            "AuthPassword5",
            "AuthPassword6",
            "AuthPassword7",
            "AuthPassword8",
            "AuthPassword9",
            "IMail.Password",
            "OMail.Password"
        ));

        // The AuthKey entries contain no "password", so they are non-transportable without being
        // passwords: for MAIL, "AuthKey3" gives false from the password check and true from the
        // non-transportable check.
        nonTransportableChannelAdapterSpecificAttributes.put(AdapterType.MAIL, asList(
            "AuthKey1",
            "AuthKey10",
            "AuthKey2",
            "AuthKey3",
            "AuthKey4",
            "AuthKey5",
            "AuthKey6",
            "AuthKey7",
            "AuthKey8",
            "AuthKey9",
            "AuthPassword1",
            "AuthPassword10",
            "AuthPassword2",
            "AuthPassword3",
            "AuthPassword4",
            "AuthPassword5",
            "AuthPassword6",
            "AuthPassword7",
            "AuthPassword8",
            "AuthPassword9",
            "IMail.Authentication",
            "IMail.DefaultDuplicateThreshold",
            "IMail.DeletedFolder",
            "IMail.Password",
            "IMail.TargetURL",
            "IMail.User",
            "OMail.Authentication",
            "OMail.Password",
            "OMail.TargetURL",
            "OMail.User",
            "applyEncryptionAlias",
            "applyEncryptionEncryptionSignatureAlias",
            "applyEncryptionEncryptionSignatureKeyStore",
            "applyEncryptionKeyStore",
            "applyEncryptionSignatureEncryptionAlias",
            "applyEncryptionSignatureEncryptionKeyStore",
            "applySignatureAlias",
            "applySignatureEncryptionSignatureAlias",
            "applySignatureEncryptionSignatureKeyStore",
            "applySignatureKeyStore",
            "applySignatureSignatureEncryptionAlias",
            "applySignatureSignatureEncryptionKeyStore",
            "verifyEncryptionAlias",
            "verifyEncryptionEncryptionSignatureAlias",
            "verifyEncryptionEncryptionSignatureKeyStore",
            "verifyEncryptionKeyStore",
            "verifyEncryptionSignatureEncryptionAlias",
            "verifyEncryptionSignatureEncryptionKeyStore",
            "verifySignatureAlias",
            "verifySignatureEncryptionSignatureAlias",
            "verifySignatureEncryptionSignatureKeyStore",
            "verifySignatureKeyStore",
            "verifySignatureSignatureEncryptionAlias",
            "verifySignatureSignatureEncryptionKeyStore"
        ));

        // Same single password name as BC.
        passwordChannelAdapterSpecificAttributes.put(AdapterType.MARKETPLACE, asList("LogonPassword"));

        nonTransportableChannelAdapterSpecificAttributes.put(AdapterType.MARKETPLACE, asList(
            "CertificateAlias",
            "JMSInboundQueue",
            "JMSOutboundQueue",
            "KeystoreView",
            "LogonPassword",
            "LogonUser",
            "URL"
        ));

        // These names end in ".pw" rather than containing "password", so each one is flagged only
        // through this exact list.
        passwordChannelAdapterSpecificAttributes.put(AdapterType.OFTP, asList(
            "channel.proxy.pw",
            "con.partnerrcv.pw",
            "con.partnersnd.pw",
            "con.selfrcv.pw",
            "con.selfsnd.pw",
            "isdn.router.aux.pw",
            "isdn.router.pw"
        ));

        // "con.selfrcv.pw" does not appear here, but it is in the password list above, so it is
        // still non-transportable. "channel.proxy.password" appears only here, yet the substring
        // test makes it a password as well.
        nonTransportableChannelAdapterSpecificAttributes.put(AdapterType.OFTP, asList(
            "asyncERP.partner.host",
            "asyncERP.partner.port",
            "channel.proxy.host",
            "channel.proxy.password",
            "channel.proxy.port",
            "channel.proxy.pw",
            "channel.proxy.user",
            "cms.ownkeystore",
            "cms.partnerkeystore",
            "con.partnerrcv.pass",
            "con.partnerrcv.pw",
            "con.partnersnd.pass",
            "con.partnersnd.pw",
            "con.selfrcv.pass",
            "con.selfsnd.pass",
            "con.selfsnd.pw",
            "isdn.aux.ctrl",
            "isdn.aux.multiple.ctrl",
            "isdn.ctrl",
            "isdn.multiple.ctrl",
            "isdn.rcv.localNumber",
            "isdn.router.aux.enable",
            "isdn.router.aux.ip",
            "isdn.router.aux.port",
            "isdn.router.aux.pw",
            "isdn.router.aux.user",
            "isdn.router.ip",
            "isdn.router.port",
            "isdn.router.pw",
            "isdn.router.user",
            "receiver.ssl.aux.port",
            "receiver.ssl.port",
            "receiver.tcp.aux.ip",
            "receiver.tcp.aux.port",
            "receiver.tcp.ip",
            "receiver.tcp.localhost",
            "receiver.tcp.port",
            "sender.ssl.port",
            "sender.tcp.ip",
            "sender.tcp.port",
            "tcp.ssl.secKeyPairView",
            "tcp.ssl.secTrustedKeysView",
            "tech.isdn.x25.calledNumber",
            "tech.isdn.x25.callingNumber"
        ));

        // Names such as "hmac.Secret" and "out.oauth.clientSecret_CCG" contain no "password" and
        // rely on these entries. "out.oauth.nativeFlowUrlPasssword" has three s, so the substring
        // test does not match it and only the exact entry does.
        passwordChannelAdapterSpecificAttributes.put(AdapterType.REST, asList(
            "HttpPassword",
            "ProxyPassword",
            "hmac.Secret",
            "out.oauth.clientSecret_CCG",
            "out.oauth.clientSecret_ROPCG",
            "out.oauth.clientSecret_SFCCG",
            "out.oauth.nativeFlowUrlPasssword",
            "out.oauth.password_ROPCG",
            "out.oauth.ro_password_ROPCG",
            "poll.oauth.clientSecret_CCG",
            "poll.oauth.clientSecret_ROPCG",
            "poll.oauth.clientSecret_SFCCG",
            "poll.oauth.nativeFlowUrlPasssword",
            "poll.oauth.password_ROPCG",
            "poll.oauth.ro_password_ROPCG"
        ));

        // Most REST passwords, for example the clientSecret names, are missing here but are still
        // non-transportable through the password check. "URLPattern" is the only entry that is not
        // a password.
        nonTransportableChannelAdapterSpecificAttributes.put(AdapterType.REST, asList(
            "HttpPassword",
            "ProxyPassword",
            "URLPattern",
            "hmac.Secret",
            "out.oauth.nativeFlowUrlPasssword",
            "poll.oauth.nativeFlowUrlPasssword"
        ));

        // Both names contain "password", so the substring test already catches them. The
        // "repository." prefix makes the second a separate exact name.
        passwordChannelAdapterSpecificAttributes.put(AdapterType.RFC, asList(
            "logonPassword",
            "repository.logonPassword"
        ));

        nonTransportableChannelAdapterSpecificAttributes.put(AdapterType.RFC, asList(
            "QoP",
            "SNCLib",
            "SNCMyName",
            "SNCPartnerName",
            "applicationServer",
            "authenticationModeBasicSNC",
            "logonClient",
            "logonGroup",
            "logonLanguage",
            "logonPassword",
            "logonUser",
            "maxPoolSize",
            "messageServer",
            "messageServerService",
            "minPoolSize",
            "repository.QoP",
            "repository.SNCLib",
            "repository.SNCMyName",
            "repository.SNCPartnerName",
            "repository.additionalRepository",
            "repository.applicationServer",
            "repository.authenticationModeBasicSNC",
            "repository.loadBalancing",
            "repository.logonClient",
            "repository.logonGroup",
            "repository.logonLanguage",
            "repository.logonPassword",
            "repository.logonUser",
            "repository.messageServer",
            "repository.messageServerService",
            "repository.serverSNCLib",
            "repository.systemID",
            "repository.systemNumber",
            "serverGatewayHost",
            "serverGatewayService",
            "serverProgramID",
            "serverSNC",
            "serverSNCACLName",
            "serverSNCLib",
            "serverSNCMyName",
            "serverUnicode",
            "supportNonUnicodeClient",
            "supportNonUnicodeServer",
            "syncTimeout",
            "systemID",
            "systemNumber"
        ));

        // Single password name for RNIF; the substring test catches it anyway.
        passwordChannelAdapterSpecificAttributes.put(AdapterType.RNIF, asList(
            "logonPassword"
        ));

        nonTransportableChannelAdapterSpecificAttributes.put(AdapterType.RNIF, asList(
            "SSLCertificateAlias",
            "SSLKeystoreView",
            "applySignatureAlias",
            "applySignatureKeyStore",
            "decryptKeyAlias",
            "decryptKeyStore",
            "encryptCAStore",
            "encryptKeyAlias",
            "encryptKeyStore",
            "httpDestination",
            "logonPassword",
            "logonUser",
            "verifySignatureCAKeyStore",
            "verifySignatureIssuerDN",
            "verifySignatureKeyAlias",
            "verifySignatureKeyStore",
            "verifySignatureSubjectDN"
        ));

        // RNIF11 uses the same password name as RNIF, with a shorter non-transportable list that
        // leaves out the decrypt and encrypt key entries.
        passwordChannelAdapterSpecificAttributes.put(AdapterType.RNIF11, asList("logonPassword"));

        nonTransportableChannelAdapterSpecificAttributes.put(AdapterType.RNIF11, asList(
            "SSLCertificateAlias",
            "SSLKeystoreView",
            "applySignatureAlias",
            "applySignatureKeyStore",
            "httpDestination",
            "logonPassword",
            "logonUser",
            "verifySignatureCAKeyStore",
            "verifySignatureIssuerDN",
            "verifySignatureKeyAlias",
            "verifySignatureKeyStore",
            "verifySignatureSubjectDN"
        ));

        // A name equal to "password" or "proxy.password" matches both the substring test and this
        // list.
        passwordChannelAdapterSpecificAttributes.put(AdapterType.SFTP, asList(
            "password",
            "proxy.password"
        ));

        nonTransportableChannelAdapterSpecificAttributes.put(AdapterType.SFTP, asList(
            "advancedSourceDir",
            "advancedSourceExclusionMask",
            "advancedSourceFileMask",
            "authMethod",
            "fileDirectory",
            "fileName",
            "filePath",
            "fingerprint",
            "password",
            "privateKeyEntry",
            "privateKeyView",
            "proxy",
            "proxy.host",
            "proxy.password",
            "proxy.port",
            "proxy.user",
            "regFileName",
            "serverhost",
            "serverport",
            "userName"
        ));

        // Besides the AuthPassword entries, the plain names "password" and "logonPassword" are
        // listed. All of them contain "password" once lower-cased.
        passwordChannelAdapterSpecificAttributes.put(AdapterType.SOAP, asList(
            "AuthPassword1",
            "AuthPassword10",
            "AuthPassword2",
            "AuthPassword3",
            "AuthPassword4",
            "AuthPassword5",
            "AuthPassword6",
            "AuthPassword7",
            "AuthPassword8",
            "AuthPassword9",
            "XMBWS.Password",
            "XMBWS.ProxyPassword",
            "logonPassword",
            "password"
        ));

        // A name such as "XMBWS.User" or "transport.url" gives false from the password check and
        // true from the non-transportable check. The long suffixed names must match character for
        // character, including case.
        nonTransportableChannelAdapterSpecificAttributes.put(AdapterType.SOAP, asList(
            "AuthKey1",
            "AuthKey10",
            "AuthKey2",
            "AuthKey3",
            "AuthKey4",
            "AuthKey5",
            "AuthKey6",
            "AuthKey7",
            "AuthKey8",
            "AuthKey9",
            "AuthPassword1",
            "AuthPassword10",
            "AuthPassword2",
            "AuthPassword3",
            "AuthPassword4",
            "AuthPassword5",
            "AuthPassword6",
            "AuthPassword7",
            "AuthPassword8",
            "AuthPassword9",
            "Mail.Authentication",
            "XIPackaging.number",
            "XIPackaging.packageSize",
            "XIPackaging.waitTime",
            "XMBWS.Password",
            "XMBWS.ProxyHost",
            "XMBWS.ProxyPassword",
            "XMBWS.ProxyPort",
            "XMBWS.ProxyUser",
            "XMBWS.TargetURL",
            "XMBWS.User",
            "applyEncryptionAlgorithmAlias_SecurityProfileWSSEApplyEncryptionBody",
            "applyEncryptionAlgorithm_SecurityProfileWSSEApplySignatureBodyThenEncryptionBody",
            "applyEncryptionAlias",
            "applyEncryptionEncryptionSignatureAlias",
            "applyEncryptionEncryptionSignatureKeyStore",
            "applyEncryptionKeyStore",
            "applyEncryptionKeyStoreAlias_SecurityProfileWSSEApplyEncryptionBody",
            "applyEncryptionKeyStoreAlias_SecurityProfileWSSEApplyEncryptionBodyResponse",
            "applyEncryptionKeyStoreAlias_SecurityProfileWSSEApplySignatureBodyThenEncryptionBody",
            "applyEncryptionKeyStoreAlias_SecurityProfileWSSEApplySignatureBodyThenEncryptionBodyResponse",
            "applyEncryptionKeyStoreView_SecurityProfileWSSEApplyEncryptionBody",
            "applyEncryptionKeyStoreView_SecurityProfileWSSEApplyEncryptionBodyResponse",
            "applyEncryptionKeyStoreView_SecurityProfileWSSEApplySignatureBodyThenEncryptionBody",
            "applyEncryptionKeyStoreView_SecurityProfileWSSEApplySignatureBodyThenEncryptionBodyResponse",
            "applyEncryptionSignatureAlias",
            "applyEncryptionSignatureEncryptionAlias",
            "applyEncryptionSignatureEncryptionKeyStore",
            "applyEncryptionSignatureKeyStore",
            "applySMIMESignatureAlias",
            "applySMIMESignatureKeyStore",
            "applySignatureAlias",
            "applySignatureEncryptionAlias",
            "applySignatureEncryptionKeyStore",
            "applySignatureEncryptionSignatureAlias",
            "applySignatureEncryptionSignatureKeyStore",
            "applySignatureKeyStore",
            "applySignatureKeyStoreAlias_SecurityProfileWSSEApplySignatureBodyResponse",
            "applySignatureKeyStoreAlias_SecurityProfileWSSEApplySignatureBodyThenEncryptionBody",
            "applySignatureKeyStoreAlias_SecurityProfileWSSEApplySignatureBodyThenEncryptionBodyResponse",
            "applySignatureKeyStoreView_SecurityProfileWSSEApplySignatureBodyResponse",
            "applySignatureKeyStoreView_SecurityProfileWSSEApplySignatureBodyThenEncryptionBody",
            "applySignatureKeyStoreView_SecurityProfileWSSEApplySignatureBodyThenEncryptionBodyResponse",
            "applySignatureSignatureEncryptionAlias",
            "applySignatureSignatureEncryptionKeyStore",
            "applyWsuTimestampExpiresTime",
            "applyWsuTimestampExpiresTime_SecurityProfileWSSEApplySignatureBodyResponse",
            "applyWsuTimestampExpiresTime_SecurityProfileWSSEApplySignatureBodyThenEncryptionBody",
            "applyWsuTimestampExpiresTime_SecurityProfileWSSEApplySignatureBodyThenEncryptionBodyResponse",
            "certificateAlias",
            "httpDestination",
            "httpDestinationXI",
            "keystoreView",
            "logonClient",
            "logonLanguage",
            "logonPassword",
            "logonUser",
            "password",
            "transport.url",
            "user",
            "verifyEncryptionAlias",
            "verifyEncryptionEncryptionSignatureAlias",
            "verifyEncryptionEncryptionSignatureKeyStore",
            "verifyEncryptionKeyStore",
            "verifyEncryptionKeyStoreAlias_SecurityProfileWSSEVerifyEncryptionBody",
            "verifyEncryptionKeyStoreAlias_SecurityProfileWSSEVerifyEncryptionBodyResponse",
            "verifyEncryptionKeyStoreAlias_SecurityProfileWSSEVerifyEncryptionBodyThenSignatureBody",
            "verifyEncryptionKeyStoreAlias_SecurityProfileWSSEVerifyEncryptionBodyThenSignatureBodyResponse",
            "verifyEncryptionKeyStoreView_SecurityProfileWSSEVerifyEncryptionBody",
            "verifyEncryptionKeyStoreView_SecurityProfileWSSEVerifyEncryptionBodyResponse",
            "verifyEncryptionKeyStoreView_SecurityProfileWSSEVerifyEncryptionBodyThenSignatureBody",
            "verifyEncryptionKeyStoreView_SecurityProfileWSSEVerifyEncryptionBodyThenSignatureBodyResponse",
            "verifyEncryptionSignatureAlias",
            "verifyEncryptionSignatureEncryptionAlias",
            "verifyEncryptionSignatureEncryptionKeyStore",
            "verifyEncryptionSignatureKeyStore",
            "verifySMIMESignatureKeyStore",
            "verifySignatureAlias",
            "verifySignatureEncryptionIssuerDN",
            "verifySignatureEncryptionKeyStore",
            "verifySignatureEncryptionSignatureAlias",
            "verifySignatureEncryptionSignatureKeyStore",
            "verifySignatureEncryptionSubjectDN",
            "verifySignatureIssuerDN",
            "verifySignatureIssuerDN_SecurityProfileWSSEVerifyEncryptionBodyThenSignatureBody",
            "verifySignatureIssuerDN_SecurityProfileWSSEVerifyEncryptionBodyThenSignatureBodyResponse",
            "verifySignatureIssuerDN_SecurityProfileWSSEVerifySignatureBodyResponse",
            "verifySignatureKeyStore",
            "verifySignatureKeyStoreCAView_SecurityProfileWSSEVerifyEncryptionBodyThenSignatureBody",
            "verifySignatureKeyStoreCAView_SecurityProfileWSSEVerifyEncryptionBodyThenSignatureBodyResponse",
            "verifySignatureKeyStoreCAView_SecurityProfileWSSEVerifySignatureBodyResponse",
            "verifySignatureSignatureEncryptionAlias",
            "verifySignatureSignatureEncryptionKeyStore",
            "verifySignatureSubjectDN",
            "verifySignatureSubjectDN_SecurityProfileWSSEVerifyEncryptionBodyThenSignatureBody",
            "verifySignatureSubjectDN_SecurityProfileWSSEVerifyEncryptionBodyThenSignatureBodyResponse",
            "verifySignatureSubjectDN_SecurityProfileWSSEVerifySignatureBodyResponse",
            "verifyWsuTimestampMessageAge",
            "verifyWsuTimestampMessageAge_SecurityProfileWSSEVerifyEncryptionBodyThenSignatureBody",
            "verifyWsuTimestampMessageAge_SecurityProfileWSSEVerifyEncryptionBodyThenSignatureBodyResponse",
            "verifyWsuTimestampMessageAge_SecurityProfileWSSEVerifySignatureBodyResponse"
        ));

        // All four names contain "password", so the substring test alone gives the same result for
        // WS.
        passwordChannelAdapterSpecificAttributes.put(AdapterType.WS, asList(
            "AuthenticationMethod.ABAPServiceUser.Password",
            "AuthenticationMethod.Basic.Password",
            "MetaDataAccess.Password",
            "ProxyPassword"
        ));

        // With an empty list, a WS parameter is non-transportable only if it is a password, for
        // example "ProxyPassword".
        nonTransportableChannelAdapterSpecificAttributes.put(AdapterType.WS, asList());

        // "Proxy.password" lower-cases to "proxy.password" and also matches the substring test.
        passwordChannelAdapterSpecificAttributes.put(AdapterType.WS_AAE, asList(
            "AuthenticationMethod.Basic.Password",
            "Proxy.password"
        ));

        nonTransportableChannelAdapterSpecificAttributes.put(AdapterType.WS_AAE, asList(
            "TLS.caView",
            "TLS.certificateAlias",
            "TLS.keystoreView",
            "WSS.In.Encrypt.DecryptKeyName",
            "WSS.In.Encrypt.DecryptKeyStore",
            "WSS.In.Encrypt.KeyName",
            "WSS.In.Encrypt.KeyStore",
            "WSS.In.SAML11_SSO_SIGNED.KeyStore",
            "WSS.In.Sign.KeyStore",
            "WSS.In.Sign.SignKeyName",
            "WSS.In.Sign.SignKeyStore",
            "WSS.Out.Encrypt.DecryptKeyName",
            "WSS.Out.Encrypt.DecryptKeyStore",
            "WSS.Out.Encrypt.KeyName",
            "WSS.Out.Encrypt.KeyStore",
            "WSS.Out.SAML11_SSO_SIGNED.KeyName",
            "WSS.Out.SAML11_SSO_SIGNED.KeyStore",
            "WSS.Out.Sign.KeyName",
            "WSS.Out.Sign.KeyStore",
            "WSS.Out.Sign.ValidationKeyName",
            "WSS.Out.Sign.ValidationKeyStore",
            "XMBWS.TargetURL",
            "customEndpoint",
            "customIdHTTP",
            "customIdSOAP"
        ));

        // "orig.PW" has no "password" substring and is flagged only through this entry.
        // "httplain.sap.password" matches both ways.
        passwordChannelAdapterSpecificAttributes.put(AdapterType.X400, asList(
            "httplain.sap.password",
            "orig.PW"
        ));

        nonTransportableChannelAdapterSpecificAttributes.put(AdapterType.X400, asList(
            "httplain.path",
            "httplain.port",
            "httplain.sap.client",
            "httplain.sap.password",
            "httplain.sap.user",
            "httplain.server",
            "orig.PW",
            "serverip",
            "serverport",
            "socks.host",
            "socks.port"
        ));

        // The same two password names as HTTP, which the substring test also catches.
        passwordChannelAdapterSpecificAttributes.put(AdapterType.XI, asList(
            "logonPassword",
            "proxyPassword"
        ));

        nonTransportableChannelAdapterSpecificAttributes.put(AdapterType.XI, asList(
            "ClientCertificate",
            "applyEncryptionAlias",
            "applyEncryptionKeyStore",
            "applyEncryptionSignatureAlias",
            "applyEncryptionSignatureKeyStore",
            "applySignatureAlias",
            "applySignatureEncryptionAlias",
            "applySignatureEncryptionKeyStore",
            "applySignatureKeyStore",
            "host",
            "httpDestination",
            "logonClient",
            "logonLanguage",
            "logonPassword",
            "logonUser",
            "path",
            "port",
            "proxyHost",
            "proxyPassword",
            "proxyPort",
            "proxyUser",
            "verifyEncryptionAlias",
            "verifyEncryptionKeyStore",
            "verifyEncryptionSignatureAlias",
            "verifyEncryptionSignatureKeyStore",
            "verifySignatureEncryptionIssuerDN",
            "verifySignatureEncryptionKeyStore",
            "verifySignatureEncryptionSubjectDN",
            "verifySignatureIssuerDN",
            "verifySignatureKeyStore",
            "verifySignatureSubjectDN"
        ));
    }
}
