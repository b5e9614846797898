/*
 * Holds a fixed table that maps each adapter type to a list of parameter names, and answers
 * whether a given name is listed for a given type. The static initializer fills the table once,
 * when the class is first initialized. It uses a LinkedHashMap, so iteration follows the order of
 * the put calls. isDefault is the only query: it looks up the type's list, falls back to an empty
 * list for types without an entry, and tests membership with exact, case-sensitive string
 * equality. No method in the class writes to the table after initialization.
 */
package com.garravan.irt.devops.pitocpimigration.utils;

import com.garravan.irt.common.model.enumeration.AdapterType;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Being abstract, the class cannot be instantiated with new, and all of its members are static.
 */
public abstract class AdapterSpecificAttributesUtils {

    /**
     * Each value comes from Arrays.asList and so has a fixed size: set works, but add or remove
     * throws UnsupportedOperationException, so a new name has to be written into the static block.
     * Iterating the map yields the types in put order, from AS2 to XI.
     */
    public static final Map<AdapterType, List<String>> adapterSpecificAttributes = new LinkedHashMap<>();

    static {
        // Each put below uses a distinct adapter type, and putting the same type twice would
        // replace the earlier list rather than merge the two. Names in every list are in ascending
        // code-point order, with uppercase before lowercase, although contains scans the whole
        // list and does not rely on that order.
        adapterSpecificAttributes.put(
                AdapterType.AS2,
                Arrays.asList(
                        "client.auth.alias",
                        "client.auth.keystore",
                        "encryption.secReceipientCertificate",
                        "encryption.secReceipientCertificateView",
                        "mdn.async.newAsyncURL",
                        "mdn.client.auth.alias",
                        "mdn.client.auth.keystore",
                        "mdn.sign.secSignerCertificate",
                        "mdn.sign.secSignerCertificateView",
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
                )
        );

        // BC and MARKETPLACE spell LogonUser and KeystoreView with a capital first letter. Because
        // matching is case-sensitive, isDefault(AdapterType.BC, "logonUser") returns false, while
        // isDefault(AdapterType.HTTP, "logonUser") returns true.
        adapterSpecificAttributes.put(
                AdapterType.BC,
                Arrays.asList(
                        "AuthenticationMode",
                        "CertificateAlias",
                        "KeystoreView",
                        "LogonUser",
                        "URL"
                )
        );

        // One name can sit under several types: httpDestination appears here and under HTTP, RNIF,
        // RNIF11, SOAP and XI. Lookup is per type, so isDefault(AdapterType.JDBC,
        // "httpDestination") is still false.
        adapterSpecificAttributes.put(
                AdapterType.CIDX,
                Arrays.asList(
                        "SSLCertificateAlias",
                        "SSLKeystoreView",
                        "httpDestination",
                        "logonUser"
                )
        );

        // These names carry a snd. prefix, and isDefault compares the whole string, so the caller
        // must pass the prefixed form; isDefault(AdapterType.EDI_SEPARATOR, "interchangeSenderId")
        // returns false.
        adapterSpecificAttributes.put(
                AdapterType.EDI_SEPARATOR,
                Arrays.asList(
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
                )
        );

        // file.sourceDir and ftp.sourceDir are separate entries, and a lookup of plain "sourceDir"
        // matches neither because contains tests equality, not suffixes.
        adapterSpecificAttributes.put(
                AdapterType.FILE,
                Arrays.asList(
                        "file.sourceDir",
                        "file.sourceFileName",
                        "file.targetDir",
                        "file.targetFileName",
                        "ftp.anonymous",
                        "ftp.host",
                        "ftp.security.clientCertificate",
                        "ftp.security.keyStore",
                        "ftp.sourceDir",
                        "ftp.targetDir",
                        "ftp.user"
                )
        );

        // XI's list is this one minus logonLanguage, so isDefault(AdapterType.HTTP,
        // "logonLanguage") is true but the same call for XI is false.
        adapterSpecificAttributes.put(
                AdapterType.HTTP,
                Arrays.asList(
                        "host",
                        "httpDestination",
                        "logonClient",
                        "logonLanguage",
                        "logonUser",
                        "path"
                )
        );

        adapterSpecificAttributes.put(
                AdapterType.HTTP_AAE,
                Arrays.asList(
                        "host",
                        "keystoreView",
                        "keystoreViewEntry",
                        "logonClient",
                        "logonUser",
                        "path",
                        "port"
                )
        );

        // isDefault(AdapterType.IDOC, "port") is true, as it is for HTTP_AAE. IDOC_AAE lists
        // PortNumber instead and returns false for "port".
        adapterSpecificAttributes.put(
                AdapterType.IDOC,
                Arrays.asList(
                        "port",
                        "rfcDestination"
                )
        );

        adapterSpecificAttributes.put(
                AdapterType.IDOC_AAE,
                Arrays.asList(
                        "MetaDestination",
                        "MetadataSAPClient",
                        "MetadataServerName",
                        "MetadataUserName",
                        "OptionalProgramID",
                        "OutDestination",
                        "PortNumber",
                        "ProgramID",
                        "SAPClient",
                        "UserName"
                )
        );

        adapterSpecificAttributes.put(
                AdapterType.JDBC,
                Arrays.asList(
                        "connectionURL",
                        "dbuser",
                        "jdbcDriver",
                        "table"
                )
        );

        adapterSpecificAttributes.put(
                AdapterType.JMS,
                Arrays.asList(
                        "JNDILookupNameQueue",
                        "JNDIProviderURL",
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
                )
        );

        adapterSpecificAttributes.put(
                AdapterType.MAIL,
                Arrays.asList(
                        "IMail.TargetURL",
                        "IMail.User",
                        "OMail.TargetURL",
                        "OMail.User"
                )
        );

        adapterSpecificAttributes.put(
                AdapterType.MARKETPLACE,
                Arrays.asList(
                        "CertificateAlias",
                        "JMSInboundQueue",
                        "JMSOutboundQueue",
                        "KeystoreView",
                        "LogonUser",
                        "URL"
                )
        );

        // This is the longest list, with 31 names, and contains walks it element by element on
        // each call for OFTP.
        adapterSpecificAttributes.put(
                AdapterType.OFTP,
                Arrays.asList(
                        "asyncERP.partner.host",
                        "asyncERP.partner.port",
                        "cms.ownkeystore",
                        "cms.partnerkeystore",
                        "con.partnerrcv.pass",
                        "con.partnersnd.pass",
                        "con.selfrcv.pass",
                        "con.selfsnd.pass",
                        "isdn.aux.ctrl",
                        "isdn.aux.multiple.ctrl",
                        "isdn.ctrl",
                        "isdn.multiple.ctrl",
                        "isdn.rcv.localNumber",
                        "isdn.router.aux.enable",
                        "isdn.router.aux.ip",
                        "isdn.router.aux.port",
                        "isdn.router.aux.user",
                        "isdn.router.ip",
                        "isdn.router.port",
                        "isdn.router.user",
                        "receiver.ssl.aux.port",
                        "receiver.ssl.port",
                        "receiver.tcp.aux.ip",
                        "receiver.tcp.aux.port",
                        "receiver.tcp.ip",
                        "receiver.tcp.localhost",
                        "sender.tcp.ip",
                        "tcp.ssl.secKeyPairView",
                        "tcp.ssl.secTrustedKeysView",
                        "tech.isdn.x25.calledNumber",
                        "tech.isdn.x25.callingNumber"
                )
        );

        // A single-name list, so REST matches only the exact string URLPattern.
        adapterSpecificAttributes.put(
                AdapterType.REST,
                Arrays.asList(
                        "URLPattern"
                )
        );

        // serverSNC, serverSNCACLName and serverSNCMyName are separate entries, and a shorter name
        // never matches a longer one that starts with it.
        adapterSpecificAttributes.put(
                AdapterType.RFC,
                Arrays.asList(
                        "SNCMyName",
                        "SNCPartnerName",
                        "applicationServer",
                        "logonClient",
                        "logonGroup",
                        "logonUser",
                        "messageServer",
                        "messageServerService",
                        "serverGatewayHost",
                        "serverGatewayService",
                        "serverProgramID",
                        "serverSNC",
                        "serverSNCACLName",
                        "serverSNCLib",
                        "serverSNCMyName",
                        "systemID",
                        "systemNumber"
                )
        );

        // RNIF and RNIF11 share SSLCertificateAlias, SSLKeystoreView, httpDestination and
        // logonUser but differ in their key names, so isDefault(AdapterType.RNIF11,
        // "encryptKeyStore") is false.
        adapterSpecificAttributes.put(
                AdapterType.RNIF,
                Arrays.asList(
                        "SSLCertificateAlias",
                        "SSLKeystoreView",
                        "decryptKeyAlias",
                        "decryptKeyStore",
                        "encryptCAStore",
                        "encryptKeyAlias",
                        "encryptKeyStore",
                        "httpDestination",
                        "logonUser"
                )
        );

        adapterSpecificAttributes.put(
                AdapterType.RNIF11,
                Arrays.asList(
                        "SSLCertificateAlias",
                        "SSLKeystoreView",
                        "applySignatureAlias",
                        "applySignatureKeyStore",
                        "httpDestination",
                        "logonUser"
                )
        );

        // userName here is camel-case while IDOC_AAE lists UserName, and each type answers only
        // for its own spelling.
        adapterSpecificAttributes.put(
                AdapterType.SFTP,
                Arrays.asList(
                        "advancedSourceDir",
                        "fileDirectory",
                        "fileName",
                        "filePath",
                        "privateKeyEntry",
                        "privateKeyView",
                        "regFileName",
                        "serverhost",
                        "userName"
                )
        );

        // httpDestination and httpDestinationXI are both listed, because a name is matched only in
        // full and neither entry covers the other.
        adapterSpecificAttributes.put(
                AdapterType.SOAP,
                Arrays.asList(
                        "Mail.Authentication",
                        "XIPackaging.number",
                        "XMBWS.ProxyHost",
                        "XMBWS.TargetURL",
                        "XMBWS.User",
                        "certificateAlias",
                        "httpDestination",
                        "httpDestinationXI",
                        "keystoreView",
                        "logonClient",
                        "logonUser",
                        "transport.url",
                        "user"
                )
        );

        // Arrays.asList with no arguments gives an empty list. WS therefore has an entry, yet
        // isDefault returns false for every name, the same result as for a type absent from the
        // map.
        adapterSpecificAttributes.put(
                AdapterType.WS,
                Arrays.asList(

                )
        );

        // XMBWS.TargetURL also appears under SOAP. The two lists are independent, so removing it
        // from one leaves the other type's answer unchanged.
        adapterSpecificAttributes.put(
                AdapterType.WS_AAE,
                Arrays.asList(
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
                )
        );

        adapterSpecificAttributes.put(
                AdapterType.X400,
                Arrays.asList(
                        "httplain.path",
                        "httplain.port",
                        "httplain.sap.client",
                        "httplain.sap.user",
                        "httplain.server",
                        "serverport"
                )
        );

        adapterSpecificAttributes.put(
                AdapterType.XI,
                Arrays.asList(
                        "host",
                        "httpDestination",
                        "logonClient",
                        "logonUser",
                        "path"
                )
        );

    }

    /**
     * Returns true only when parameterName equals an element of the list registered for
     * adapterType. A type with no put falls back to an empty list and yields false. A null
     * parameterName also yields false, since no list holds null. For example,
     * isDefault(AdapterType.SFTP, "serverhost") is true, but "serverHost" gives false.
     */
    public static boolean isDefault(AdapterType adapterType, String parameterName) {
        // A null type returns false before the map is consulted.
        if (adapterType == null) {
            return false;
        }
        // The empty-list default keeps a type without a put from producing a null list, so
        // contains can always be called.
        return adapterSpecificAttributes.getOrDefault(adapterType, Collections.emptyList()).contains(parameterName);
    }
}
