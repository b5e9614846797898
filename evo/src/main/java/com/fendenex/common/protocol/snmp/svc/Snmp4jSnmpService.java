/*
 * Runs SNMP get, get-next, set, table walk, trap and inform operations against one agent through
 * the SNMP4J library. The constructor builds a Target from the SnmpConfig (a community target for
 * v1/v2c, a user target for v3) and then an Snmp session on a UDP, TCP or TLS transport; every
 * public request first checks that both still exist. Requests build a PDU with createPDU, send it
 * through sendRequest and pass the reply to checkResponse, which turns timeouts, report PDUs and
 * error statuses into SnmpRequestException subtypes. Gets go out as one PDU and fall back to
 * chunks when the reply is missing or tooBig, while v1 always uses chunks. Table retrieval walks
 * the subtree with TreeUtils and blocks until a listener signals completion; closeConnection or
 * close releases the session, after which requests fail.
 */
package com.fendenex.common.protocol.snmp.svc;

import com.fendenex.common.protocol.snmp.SnmpV3Authentication;
import com.fendenex.common.protocol.snmp.SnmpV3Privacy;
import com.fendenex.common.protocol.snmp.SnmpV3SecurityLevel;
import com.fendenex.common.protocol.snmp.SnmpVersion;
import com.fendenex.common.protocol.snmp.exception.SnmpGetException;
import com.fendenex.common.protocol.snmp.exception.SnmpGetTimeoutException;
import com.fendenex.common.protocol.snmp.exception.SnmpRequestException;
import com.fendenex.common.protocol.snmp.exception.SnmpSetException;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.collections.CollectionUtils;
import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageDispatcher;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.SNMP4JSettings;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.TransportMapping;
import org.snmp4j.UserTarget;
import org.snmp4j.asn1.BER;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.CounterSupport;
import org.snmp4j.mp.DefaultCounterListener;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.MessageProcessingModel;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TcpAddress;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.TlsAddress;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultTcpTransportMapping;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.transport.TLSTM;
import org.snmp4j.util.PDUFactory;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeListener;
import org.snmp4j.util.TreeUtils;

public class Snmp4jSnmpService implements SnmpService, AutoCloseable{

    /**
     * USM statistics OIDs, compared by getReportMessage against the normalized first OID of a
     * report PDU to choose a readable error text.
     */
    private static final String usmStatsUnsupportedSecLevels = "1.3.6.1.6.3.15.1.1.1";
    private static final String usmStatsNotInTimeWindows = "1.3.6.1.6.3.15.1.1.2";
    private static final String usmStatsUnknownUserNames = "1.3.6.1.6.3.15.1.1.3";
    private static final String usmStatsUnknownEngineIDs = "1.3.6.1.6.3.15.1.1.4";
    private static final String usmStatsWrongDigests = "1.3.6.1.6.3.15.1.1.5";
    private static final String usmStatsDecryptionErrors = "1.3.6.1.6.3.15.1.1.6";
    /**
     * Sent as the snmpTrapOID value in every trap and inform built through setTrapInformParams.
     */
    private static final String notificationOid = "1.3.6.1.4.1.21239.1.2";
    /**
     * Host part of the agent address; setTargetAddress and getAddressUrl combine it with the
     * configured transport and port.
     */
    private final String ipAddress;
    private final SnmpConfig params;
    /**
     * Session and target are both nulled by closeConnection, and checkSessionConnection rejects
     * any request while either is null. For v3, resetSession replaces the session between request
     * chunks.
     */
    private Snmp snmpSession;
    private Target target;

    static {
        // Turn off BER sequence header length errors
        BER.setCheckSequenceLength(false);

    // Add the counters for the snmp message data.
    CounterSupport.getInstance().addCounterListener(new DefaultCounterListener());

    // Add the default security protocols.
    SecurityProtocols.getInstance().addDefaultProtocols();
    // Add 3DES privacy.
    SecurityProtocols.getInstance().addPrivacyProtocol(new Priv3DES());

      // Accept SNMPv2 syntax in SNMPv1 messages
    SNMP4JSettings.setAllowSNMPv2InV1(true);
    }

    /**
     * The timeout must be copied before createTarget runs, because createTarget reads this field.
     * The session is created last because it needs the target's parsed address to pick the
     * transport. An IOException while opening the transport propagates out of the constructor.
     */
    Snmp4jSnmpService(String ipAddress, SnmpConfig params) throws IOException {
        this.ipAddress = ipAddress;
        this.params = params;
        timeout = params.getTimeout();
        target = createTarget(params);
        snmpSession = createSnmpSession(target.getAddress(), params);
    }

    /**
     * Updates the stored timeout and applies it to the current target; after closeConnection the
     * target is null, so only the field changes.
     */
    public void setSocketTimeout(int socketTimeout) {
        timeout = socketTimeout;
        if (target != null) {
            target.setTimeout(timeout);
        }
    }

    /**
     * Only acts when a session exists, so a second call does nothing. For v3, the user registered
     * by addUsmUser is removed from the session's USM before the transport is closed. Afterwards
     * both session and target are null.
     */
    public void closeConnection() throws IOException {
        if (snmpSession != null) {
            if (userName != null) {
                snmpSession.getUSM().removeAllUsers(userName);
            }
            snmpSession.close();
            snmpSession = null;
            target = null;
        }
    }

    /**
     * Single-OID get, routed through processRequest so it shares the chunking and v1 retry logic.
     */
    public SnmpVarBindList getMIBEntry(final String itemID) throws IOException, SnmpGetException {
        return processRequest("getMIBEntry", new String[]{itemID}, PDU.GET);
    }

    public SnmpVarBindList getMIBEntry(final String [] itemID) throws IOException, SnmpGetException {
        return processRequest("getMIBEntry", itemID, PDU.GET);
    }

    /**
     * A null OID becomes an empty array through makeStrArray.
     */
    public SnmpVarBindList getNextMIBEntry(final String itemID) throws IOException, SnmpGetException {
        String [] itemIDArray = makeStrArray(itemID);
        return processRequest("getNextMIBEntry", itemIDArray, PDU.GETNEXT);
    }

    public SnmpVarBindList setMIBEntry(String itemID, SnmpObject newValue) throws IOException, SnmpSetException {
        String [] itemIDArray = makeStrArray(itemID);
        SnmpObject[] newValueArray = new SnmpObject[]{newValue};
        return processSetRequest("setMIBEntry", itemIDArray, newValueArray);
    }

    /**
     * itemID and newValue are paired by index, and processSetRequest iterates over itemID's
     * length, so newValue needs at least as many entries.
     */
    public SnmpVarBindList setMIBEntry(String [] itemID, SnmpObject[] newValue) throws IOException, SnmpSetException {
        return processSetRequest("setMIBEntry", itemID, newValue);
    }

    /**
     * Only a target whose SNMP4J version value is 3 (v3) walks with GETBULK; v1 and v2c walk with
     * GETNEXT. Results are collected in a map keyed by OID string and then ordered by a TreeMap on
     * those strings, which is text order: for example "1.3.6.1.10" sorts before "1.3.6.1.2".
     */
    public SnmpVarBindList retrieveMIBTable(String baseID) throws IOException, SnmpGetException {
        checkSessionConnection("retrieveMIBTable");
        final int pduType = 3 == target.getVersion() ? PDU.GETBULK : PDU.GETNEXT;
        PDU pdu = createPDU(target, pduType);
        OID oid = new OID(baseID);
        pdu.add(new VariableBinding(oid));
        HashMap<String,VariableBinding> walkResult = new HashMap<>();
        walk(snmpSession, pdu, target, walkResult);
        return new SnmpVarBindList(new TreeMap(walkResult).values());
    }

    /**
     * Sends a v1 trap without waiting for a reply: the null listener means no response is awaited
     * or checked. createPDU returns a PDUv1 for V1TRAP only on v1/v2c targets, which the cast
     * depends on.
     */
    public void sendV1Trap(SnmpV1TrapParameters trapParams, SnmpVarBindList oidList) throws IOException {
        final String func = "sendV1Trap";
        checkSessionConnection(func);

        final int pduType = PDU.V1TRAP;
        PDU pdu = createPDU(target, pduType);
        PDUv1 trapPdu = (PDUv1) pdu;
        setV1TrapParams(trapPdu, trapParams);

        for (VariableBinding vb : oidList.getBindings()) {
            trapPdu.add(vb);
        }
        snmpSession.send(pdu, target, null, null);
    }

    /**
     * A notification with no acknowledgement. sysUpTime and snmpTrapOID are added before the
     * caller's bindings so they come first in the PDU.
     */
    public void sendTrap(SnmpVarBindList oidList, long upTime) throws IOException {
        final String func = "sendTrap";
        checkSessionConnection(func);

        final int pduType = PDU.TRAP;
        PDU pdu = createPDU(target, pduType);
        setTrapInformParams(pdu, upTime);

        for (VariableBinding vb : oidList.getBindings()) {
            pdu.add(vb);
        }
        snmpSession.send(pdu, target, null, null);
    }

    /**
     * Unlike a trap, an inform is acknowledged, so the reply goes through checkResponse and its
     * bindings are returned. The first caller OID, or a placeholder when the list is empty, only
     * labels error messages.
     */
    public SnmpVarBindList sendInform(SnmpVarBindList oidList, long upTime) throws IOException, IllegalArgumentException, SnmpRequestException {
        final String func = "sendInform";
        checkSessionConnection(func);

        if (params.getSnmpVersion() == SnmpVersion.V1) {
            throw new IllegalArgumentException("SNMP Inform message is not supported in version 1");
        }
        final int pduType = PDU.INFORM;
        PDU pdu = createPDU(target, pduType);
        setTrapInformParams(pdu, upTime);

        for (VariableBinding vb : oidList.getBindings()) {
            pdu.add(vb);
        }

        String oid = "[None sent]";
        if (oidList.size() > 0) {
            oid = oidList.getOidAt(0);
        }
        final ResponseEvent response = sendRequest(pdu, target);
        PDU responsePDU = checkResponse(func, response, oid);
        return new SnmpVarBindList(responsePDU.getVariableBindings());
    }

    // Allows use in try-with-resources
    public void close() throws Exception {
        // On failure the references are dropped anyway, so the object counts as closed, and then
        // the original exception is rethrown.
        try {
            closeConnection();
        } catch (IOException e) {
            System.err.println(String.format("Error closing snmp connection to %s (port %d): %s", ipAddress, params.getPort(), e.getMessage()));
            snmpSession = null;
            target = null;
            throw e;
        }
    }

    /**
     * Builds the USM user from the v3 settings. A null auth or privacy password stays null rather
     * than becoming an empty OctetString. Protocol OIDs come from get4jAuthentication and
     * get4jPrivacy, and either can be null.
     */
    public static UsmUser makeUsmUser(SnmpV3Config params) {
        OctetString authPass = null;
        if (params.getAuthPassword() != null) {
            authPass = new OctetString(params.getAuthPassword());
        }
        OctetString privPass = null;
        if (params.getPrivacyPassword() != null) {
            privPass = new OctetString(params.getPrivacyPassword());
        }
        OctetString userName = new OctetString(params.getUserName());
        return new UsmUser(userName, 
                get4jAuthentication(params),
                authPass,
                get4jPrivacy(params),
                privPass);
    }

    /**
     * Maps the configured level to SNMP4J's constants. A null level, and any value other than
     * AUTH_NO_PRIV or AUTH_PRIV, falls back to NOAUTH_NOPRIV.
     */
    public static int get4jSecurityLevel (SnmpV3Config params) {
        int level = SecurityLevel.NOAUTH_NOPRIV;
        SnmpV3SecurityLevel snmpV3SecurityLevel = params.getSecurityLevel();
        if (snmpV3SecurityLevel != null) {
            switch (snmpV3SecurityLevel) {
                case AUTH_NO_PRIV : level = SecurityLevel.AUTH_NOPRIV;
                    break;
                case AUTH_PRIV : level = SecurityLevel.AUTH_PRIV;
                    break;
            }
        }
        return level;
    }

    /**
     * Returns null when no protocol is configured or the value is neither MD5 nor SHA1.
     */
    private static OID get4jAuthentication(SnmpV3Config params) {
        OID auth = null;
        SnmpV3Authentication snmpV3Auth = params.getAuthProtocol();
        if (snmpV3Auth != null) {
            switch(snmpV3Auth) {
                case MD5 : auth = AuthMD5.ID;
                    break;
                case SHA1 : auth = AuthSHA.ID;
                    break;
            }
        }
        return auth;
    }

    /**
     * Returns null when no privacy protocol is configured. TRIPLE_DES works because the static
     * initializer registers Priv3DES alongside the default protocols.
     */
    private static OID get4jPrivacy(SnmpV3Config params) {
        OID priv = null;
        SnmpV3Privacy snmpV3Privacy = params.getPrivacyProtocol();
        if (snmpV3Privacy != null) {
            switch(snmpV3Privacy) {
                case AES128 : priv = PrivAES128.ID;
                    break;
                case AES192 : priv = PrivAES192.ID;
                    break;
                case AES256 : priv = PrivAES256.ID;
                    break;
                case DES :    priv = PrivDES.ID;
                    break;
                case TRIPLE_DES : priv = Priv3DES.ID;
                    break;
            }
        }
        return priv;
    }


    /**
     * SNMPv3 context engine ID and context name applied to scoped PDUs.
    */
    private OctetString contextEngineID = null;
    /**
     * Empty by default, so createPDU always sets a context name on scoped PDUs, while the engine
     * ID above stays null and is left unset.
     */
    private OctetString contextName = new OctetString();


    /**
     * Security name of the user last added by addUsmUser, which closeConnection uses to remove
     * that user. It stays null for v1/v2c.
     */
    private OctetString userName = null;

    /**
     * Request timeout applied to the target; set in the constructor and by setSocketTimeout.
     */
    private long timeout;

    /**
     * v3 targets get a ScopedPDU carrying the context fields. Otherwise a PDUv1 is built only for
     * V1TRAP, and a plain PDU for everything else. GETBULK PDUs ask for up to 100 repetitions with
     * no non-repeaters, so every binding is treated as repeating.
     */
    private PDU createPDU(final Target target, final int pduType) {
        PDU result;
        if (target.getVersion() == SnmpConstants.version3) {
            result = new ScopedPDU();
            ScopedPDU scopedPDU = (ScopedPDU) result;
            if (contextEngineID != null) {
                scopedPDU.setContextEngineID(contextEngineID);
            }
            if (contextName != null) {
                scopedPDU.setContextName(contextName);
            }
        } else {
            result = pduType == PDU.V1TRAP ? new PDUv1() : new PDU();
        }

        result.setType(pduType);

        if (pduType == PDU.GETBULK) {
            result.setMaxRepetitions(100);
            result.setNonRepeaters(0);
        }
        return result;
    }

    /**
     * The transport follows the class of the target address parsed in setTargetAddress, with UDP
     * as the default. The UDP transport accepts inbound messages up to 16 * 1024 = 16384 bytes. v1
     * and v2c processing models are always registered. For v3, a USM with a freshly generated
     * local engine ID is created, added to the process-wide SecurityModels instance and handed to
     * MPv3.
     */
    private Snmp createSnmpSession(Address address, SnmpConfig params) throws IOException {
        TransportMapping<? extends Address> transportMapping;

        if (address instanceof TlsAddress) {
            transportMapping = new TLSTM();
        } else if (address instanceof TcpAddress) {
            transportMapping = new DefaultTcpTransportMapping();
        } else {
            DefaultUdpTransportMapping udpTransport = new DefaultUdpTransportMapping();
            udpTransport.setMaxInboundMessageSize(16 * 1024);
            transportMapping = udpTransport;
        }
        final boolean isSnmpV3 = params.getSnmpVersion() == SnmpVersion.V3;
        MessageDispatcher disp = new MessageDispatcherImpl();
        disp.addMessageProcessingModel(new MPv1());
        disp.addMessageProcessingModel(new MPv2c());
        if (isSnmpV3) {
          USM usm = new USM(SecurityProtocols.getInstance(),
                            new OctetString(MPv3.createLocalEngineID()), 0);
          SecurityModels.getInstance().addSecurityModel(usm);
          disp.addMessageProcessingModel(new MPv3(usm));
        }

        // If we have to add credentials for authPriv (v3), do it (before
        // listen()).

        Snmp snmp = new Snmp(disp, transportMapping);

        if (isSnmpV3) {
          addUsmUser(snmp);
        }
        // Starts listening on the transport so that responses can be received.
        snmp.listen();
        return snmp;
    }

    /**
     * Records the user's security name so closeConnection can remove it later.
     */
    private void addUsmUser(Snmp snmp) {
      UsmUser user = makeUsmUser(this.params.getSnmpV3Parameters());
      userName = user.getSecurityName();
      snmp.getUSM().addUser(user);
    }

    /**
     * Parses "transport:host/port". It defaults to UDP when no colon appears after the first
     * character and to port 161 when there is no slash. For example "tcp:host/1161" gives a
     * TcpAddress for "host/1161", and "host" gives a UdpAddress for "host/161". Because
     * setTargetAddress always prefixes the transport, the first colon found is the one after it.
     */
    private Address getAddress(String transportAddress) {
        String transport = "udp";
        int colon = transportAddress.indexOf(':');
        if (colon > 0) {
            transport =  transportAddress.substring(0, colon);
            transportAddress = transportAddress.substring(colon + 1);
        }
        if (transportAddress.indexOf('/') < 0) {
            transportAddress += "/161";
        }
        if (transport.equalsIgnoreCase("udp")) {
            return new UdpAddress(transportAddress);
        } else if (transport.equalsIgnoreCase("tcp")) {
            return new TcpAddress(transportAddress);
        } else if (transport.equalsIgnoreCase("tls")) {
            return new TlsAddress(transportAddress);
        } else {
            // Any transport name other than udp, tcp or tls is rejected.
            throw new IllegalArgumentException("Unknown transport " + transport);
        }
    }

    private String getAddressUrl() {
        String trans = params.getTransport().name().toLowerCase();
        int port = params.getPort();
        return String.format("%s://%s:%d", trans, ipAddress, port);
    }

    /**
     * Prefers the write community over the read community. Returns an empty string when neither is
     * set or both are empty.
     */
    private String getCommunityStr(SnmpConfig params) {
        String communityStr = "";
        if (params.getWriteCommunity() != null && !params.getWriteCommunity().isEmpty()) {
            communityStr = params.getWriteCommunity();
        } else if (params.getReadCommunity() != null && !params.getReadCommunity().isEmpty()) {
            communityStr = params.getReadCommunity();
        }
        return communityStr;
    }

    /**
     * TLS combined with v3 switches the target to the transport security model instead of USM.
     */
    private void setTargetAddress(Target target, SnmpConfig params) {
        String addrStr = params.getTransport().name().toLowerCase() + ":" + ipAddress +
                "/" + params.getPort();
        Address addr = getAddress(addrStr);
        if (addr instanceof TlsAddress &&
                params.getSnmpVersion() == com.fendenex.common.protocol.snmp.SnmpVersion.V3) {
            target.setSecurityModel(SecurityModel.SECURITY_MODEL_TSM);
        }
        target.setAddress(addr);
    }

    /**
     * Any version other than V2C or V3, including null, maps to v1.
     */
    private int getSnmp4jVersion (SnmpConfig params) {
        if (params.getSnmpVersion() == com.fendenex.common.protocol.snmp.SnmpVersion.V2C) {
            return SnmpConstants.version2c;
        }
        if (params.getSnmpVersion() == com.fendenex.common.protocol.snmp.SnmpVersion.V3) {
            return SnmpConstants.version3;
        }
        return SnmpConstants.version1;
    }

    /**
     * Maps back to this package's version numbers, used when formatting send errors.
     */
    private int getSnmpParametersVersion  (int snmp4jSnmpVersion) {
        if (snmp4jSnmpVersion == SnmpConstants.version2c) {
            return com.fendenex.common.protocol.snmp.SnmpVersion.V2C.getVersion();
        }
        if (snmp4jSnmpVersion == SnmpConstants.version3) {
            return com.fendenex.common.protocol.snmp.SnmpVersion.V3.getVersion();
        }
        return com.fendenex.common.protocol.snmp.SnmpVersion.V1.getVersion();
    }

    /**
     * Copies the v1-specific header fields. The agent address string is parsed by IpAddress and
     * the enterprise by OID.
     */
    private void setV1TrapParams(PDUv1 pdu, SnmpV1TrapParameters trapParams) {
        pdu.setAgentAddress( new IpAddress(trapParams.getAgentAddress()));
        pdu.setEnterprise(new OID(trapParams.getEnterpriseOID()));
        pdu.setGenericTrap(trapParams.getGenericTrapId());
        pdu.setSpecificTrap(trapParams.getSpecificTrapId());
        pdu.setTimestamp(trapParams.getTimestamp());
    }

    /**
     * SNMPv2 notifications carry sysUpTime followed by snmpTrapOID as their first two bindings, so
     * this must run before any caller bindings are added. upTime is wrapped as TimeTicks, which
     * count hundredths of a second.
     */
    private void setTrapInformParams(PDU pdu, long upTime) {
        pdu.add(new VariableBinding(SnmpConstants.sysUpTime,  new TimeTicks(upTime)));
        pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID(notificationOid)));
    }

    /**
     * Relies on the timeout field already being set. v3 builds a UserTarget with the configured
     * security level and user name; other versions use a CommunityTarget holding getCommunityStr's
     * value. Address, version, timeout and retry count are applied to either kind.
     */
    private Target createTarget(SnmpConfig params) {
        Target created;
        if (params.getSnmpVersion() == com.fendenex.common.protocol.snmp.SnmpVersion.V3) {
            UserTarget userTarget = new UserTarget();
            userTarget.setSecurityLevel(get4jSecurityLevel(params.getSnmpV3Parameters()));
            userTarget.setSecurityName(new OctetString(params.getSnmpV3Parameters().getUserName()));
            created = userTarget;
        } else {
            CommunityTarget communityTarget = new CommunityTarget();
            communityTarget.setCommunity(new OctetString(getCommunityStr(params)));
            created = communityTarget;
        }
        setTargetAddress(created, params);
        created.setVersion(getSnmp4jVersion(params));
        created.setTimeout(timeout);
        created.setRetries(params.getRetryCount());
        return created;
    }

    /**
     * Raises the target's maximum request size to 65535 before each synchronous send. An
     * IOException is rethrown with the transport URL, protocol version and PDU type added, and the
     * original kept as its cause.
     */
    private ResponseEvent sendRequest(final PDU pdu, final Target target) throws IOException{
        target.setMaxSizeRequestPDU(65535);
        try {
            return snmpSession.send(pdu, target);
        } catch (IOException ex) {
            final String addr = getAddressUrl();
            final int version = getSnmpParametersVersion(target.getVersion());
            final String eName = ex.getClass().getSimpleName();
            final String mess = String.format("  %s sending version %d %s request to %s: %s", eName, version, PDU.getTypeString(pdu.getType()), addr, ex.getMessage());
            throw new IOException(mess ,ex);
        }
    }

    /**
     * Guard run at the start of every public operation; func names the caller in the message.
     */
    private void checkSessionConnection(String func) throws IOException {
        if (snmpSession == null) {
            throw new IOException(String.format("%s: No snmp Connection", func));
        }
        if (target == null) {
            throw new IOException(String.format("%s: Snmp Target is null", func));
        }
    }

    /**
     * For v1, a noSuchName status means the OID does not exist, so the response PDU is cleared and
     * returned with no bindings instead of raising an error. Any other outcome goes through
     * checkResponse, and the exception is converted to SnmpGetException with the same index and
     * status.
     */
    private PDU checkGetResponseForV1(final String func, final ResponseEvent response,  final String itemID) throws SnmpGetException {
        if (response != null) {
            PDU responsePDU = response.getResponse();
            if (responsePDU != null) {
                if (responsePDU.getErrorStatus() == PDU.noSuchName) {
                    responsePDU.clear();
                    return responsePDU;
                }
            }
        }
        try {
            return checkResponse(func, response, itemID);
        } catch (SnmpRequestException ex) {
            throw new SnmpGetException(ex.getMessage(), ex.errorIndex, ex.errorStatus);
        }
    }

    /**
     * The checks run in a fixed order: a null event (reported as a timeout), a transport error in
     * the event, a missing response PDU, a report PDU, then a non-zero error status. The first
     * four cases carry no agent status; the missing-PDU case takes its error index from the
     * request. itemID only labels the message.
     */
    private PDU checkResponse(final String func, final ResponseEvent response,  final String itemID) throws SnmpRequestException {
        String address = getAddressUrl();
        if (response == null) {
            throw new SnmpRequestException(String.format("%s: timeout from %s getting oid: %s ",func,address,itemID), 0/*errIndex*/, SnmpRequestException.SNMP_ERROR_NO_RESPONSE);
        }
        if (response.getError() != null) {
            String name = response.getError().getClass().getName();
            String errStr = response.getError().getMessage();
            throw new SnmpRequestException(String.format("%s: got exception %s ('%s') from %s getting oid: %s ",func, name, errStr, address, itemID), 0/*errIndex*/, 0);
        }
        PDU responsePDU = response.getResponse();
        if (responsePDU == null) {
            throw new SnmpRequestException(String.format("%s: null response pdu from %s for oid: %s ",func, address, itemID), response.getRequest().getErrorIndex(), SnmpRequestException.SNMP_ERROR_NO_RESPONSE);
        }
        // Report PDUs signal v3 security failures; getReportMessage turns their first OID into
        // text.
        if (responsePDU.getType() == PDU.REPORT) {
            final String reportMess = getReportMessage(responsePDU.getVariableBindings());
            throw new SnmpRequestException(String.format("%s: %s from %s for oid: %s ",func, reportMess, address, itemID), 0/*errIndex*/, 0);
        }
        int errorStatus = responsePDU.getErrorStatus();
        String errorStatusText = responsePDU.getErrorStatusText();
        if (errorStatus != PDU.noError) {
            throw new SnmpRequestException(String.format("%s: error response %d ('%s') from %s for oid: %s or Index[%s] ",func, errorStatus, errorStatusText, address, itemID, responsePDU.getErrorIndex()), responsePDU.getErrorIndex(), errorStatus);
        }
        return responsePDU;
    }

    /**
     * Same checks as checkResponse, with the exception recast for get callers.
     */
    private PDU checkGetResponse(final String func, final ResponseEvent response,  final String itemID) throws SnmpGetException {
        try {
            return checkResponse(func, response, itemID);
        } catch (SnmpRequestException ex) {
            throw new SnmpGetException(ex.getMessage(), ex.errorIndex, ex.errorStatus);
        }
    }

    /**
     * Same checks as checkResponse, with the exception recast for set callers.
     */
    private PDU checkSetResponse(final String func, final ResponseEvent response,  final String itemID) throws SnmpSetException {
        try {
            return checkResponse(func, response, itemID);
        } catch (SnmpRequestException ex) {
            throw new SnmpSetException(ex.getMessage(), ex.errorIndex, ex.errorStatus);
        }
    }

    /**
     * For v2c and v3 the whole OID list is first sent in one PDU. v1 skips that attempt, so its
     * response starts as null and it always takes the chunked route. Chunking also starts when the
     * reply is missing or its status is tooBig. When the single request succeeds, subList still
     * equals itemIDs and the final append below handles that one reply.
     */
    private SnmpVarBindList processRequest(final String func, final String[] itemIDs, final int pduType) throws IOException, SnmpGetException {
        checkSessionConnection(func);
        String [] subList = itemIDs;
        SnmpVarBindList result = new SnmpVarBindList();
        boolean isSnmpV1;
        boolean isSnmpV3;
        // Only V1 and V3 set a flag; any other version, such as V2C, counts as neither.
        switch (params.getSnmpVersion()) {
            case V1 : isSnmpV1 = true;
                isSnmpV3 = false;
                break;
            case V3 : isSnmpV1 = false;
                isSnmpV3 = true;
                break;
            default: isSnmpV1 = false;
                isSnmpV3 = false;
        }
        PDU pdu = createPDU(target, pduType);
        ResponseEvent response = isSnmpV1 ? null : getResponse(itemIDs, pdu);
        if (response == null || response.getResponse() == null || response.getResponse().getErrorStatus() == PDU.tooBig) {
            final int itemsLength = itemIDs.length;
            // Starting chunk size: 55 OIDs per request on v3, 10 otherwise.
            int bunchSize = (isSnmpV3 ? 55 : 10);
            int offset = 0;
            // Full chunks are sent here, and the rest goes out after the loop. For example, 25
            // OIDs on v2c send [0,10) and [10,20), then the loop stops because 20+10 >= 25, and
            // [20,25) is sent below. With no more OIDs than one chunk, the loop is skipped and the
            // whole list is sent again as the final chunk.
            while (offset + bunchSize < itemsLength) {
                if (isSnmpV3) {
                    // Each v3 chunk is sent on a freshly built session, with a new engine ID and
                    // the user added again.
                    resetSession();
                }
                subList = Arrays.copyOfRange(itemIDs, offset, offset + bunchSize);

                response = getResponse(subList, pdu);
                if (isSnmpV3 
                        && bunchSize > 1
                        && response != null 
                        && response.getResponse() != null 
                        && response.getResponse().getErrorStatus() == PDU.tooBig
                   ) {
                    // The agent's error index is 1-based, so subtracting one gives the count of
                    // bindings before the one that did not fit. The new size is the smaller of
                    // that count (10 if it is not positive) and half the old size. For example, 55
                    // with error index 31 becomes min(30, 27) = 27. The offset is not advanced, so
                    // the same start is retried with the new size.
                    final int errorIndex = response.getResponse().getErrorIndex()-1;
                    // reduce bunch size to get index-1 or last bunch size / 2
                    bunchSize =  Math.min(errorIndex <= 0  ? 10 : errorIndex, bunchSize / 2);
                    continue; // try again with smaller chunk 
                }
                // Only v3 shrinks the chunk; on v2c a tooBig reply here reaches the response
                // checks and raises SnmpGetException.
                result.append(getVariableBindingsFromResponse(response, pdu, subList, isSnmpV1, func));
                offset += bunchSize;
            }
            if (isSnmpV3) {
                resetSession();
            }
            // Remainder from offset to the end. With a list no longer than one chunk, this is the
            // full list.
            subList = Arrays.copyOfRange(itemIDs, offset, itemsLength);
            response = getResponse(subList, pdu);
        }
        result.append(getVariableBindingsFromResponse(response, pdu, subList, isSnmpV1, func));
        return result;
    }

    /**
     * On v1, a noSuchName reply to a multi-OID request is retried one OID at a time with the same
     * PDU, so each OID is answered on its own and a missing one yields no bindings. Every other
     * case is checked once, using the first OID to label errors.
     */
    private SnmpVarBindList getVariableBindingsFromResponse(final ResponseEvent response, final PDU pdu, final String[] itemIDs, final boolean isSnmpV1, final String func) throws IOException, SnmpGetException{
        if (isSnmpV1 && response != null) {
            PDU responsePDU = response.getResponse(); 
            if (responsePDU != null) {
                if(responsePDU.getErrorStatus() == PDU.noSuchName) {
                    SnmpVarBindList results = new SnmpVarBindList();
                    for (String itemId : itemIDs) {
                        // getResponse(String, PDU) adds to the PDU without clearing it, so
                        // clearing here keeps each retry to exactly one binding.
                        pdu.clear();
                        ResponseEvent responseEvent = getResponse(itemId, pdu);
                        results.append(getVariableBindingsFromResponseV1(func, responseEvent, itemId));
                    }
                    return results;
                }
            }
        }
        return getVariableBindingsFromResponse(func, response, itemIDs[0]);
    }

    /**
     * Bindings whose value is an exception marker (noSuchObject, noSuchInstance or endOfMibView)
     * are dropped, so the result can be shorter than the request.
     */
    private SnmpVarBindList getVariableBindingsFromResponse(final String func, final ResponseEvent response, final String itemId) throws SnmpGetException{
        PDU responsePDU = checkGetResponse(func, response, itemId);
        responsePDU.getVariableBindings().removeIf(vb -> vb.getVariable().isException());
        return new SnmpVarBindList(responsePDU.getVariableBindings());
    }

    /**
     * No bindings are filtered here; an empty result means checkGetResponseForV1 cleared a
     * noSuchName reply.
     */
    private SnmpVarBindList getVariableBindingsFromResponseV1(final String func, final ResponseEvent response, final String itemId) throws SnmpGetException{
        PDU responsePDU = checkGetResponseForV1(func, response, itemId); // V1 only here
        return new SnmpVarBindList(responsePDU.getVariableBindings());
    }

    /**
     * Closes and rebuilds the session on the existing target address; for v3 this creates a new
     * USM engine ID and adds the user again. The target and its settings are kept.
     */
    private void resetSession() throws IOException {
        snmpSession.close();
        snmpSession = null;
        snmpSession = createSnmpSession(target.getAddress(), params);
    }

    /**
     * Clears the reused PDU and fills it with one value-less binding per OID before sending.
     */
    private ResponseEvent getResponse(final String[] itemIDs, final PDU pdu) throws IOException{
        pdu.clear();
        for (String oidStr : itemIDs) {
            OID oid = new OID(oidStr);
            pdu.add(new VariableBinding(oid));
        }
        return sendRequest(pdu, target);
    }

    /**
     * Precondition: the caller clears pdu first, as getVariableBindingsFromResponse does.
     */
    private ResponseEvent getResponse(final String itemId, final PDU pdu) throws IOException{
        OID oid = new OID(itemId);
        pdu.add(new VariableBinding(oid));
        return sendRequest(pdu, target);
    }

    /**
     * Null becomes an empty array, so callers always get an array back.
     */
    private String [] makeStrArray (String str) {
        final String [] arr;
        if (str == null) {
            arr = new String[0];
        } else {
            arr = new String [] {str};
        }
        return arr;
    }
    /**
     * Builds one SET PDU with a binding for each OID and its paired value, sends it synchronously
     * and checks the reply. The first OID labels any error, and the agent's returned bindings are
     * passed back.
     */
    private SnmpVarBindList processSetRequest(final String func, final String[] itemID, SnmpObject [] newValue) throws IOException, SnmpSetException {
        checkSessionConnection(func);
        PDU pdu = createPDU(target, PDU.SET);
        for (int i = 0; i < itemID.length; i++) {
            OID oid = new OID(itemID[i]);
            Variable variable = newValue[i].getVar();
            pdu.add(new VariableBinding(oid, variable));
        }
        final ResponseEvent response = sendRequest(pdu, target);
        final PDU responsePDU = checkSetResponse(func, response,  itemID[0]);
        return new SnmpVarBindList(responsePDU.getVariableBindings());
    }

    /**
     * Forces non-repeaters to zero on the GETBULK or GETNEXT request built by retrieveMIBTable,
     * then reads its first binding as the subtree root. Each retrieved binding is stored in
     * snapshot under its OID string.
     */
    private void walk(Snmp snmp, PDU request, Target target, HashMap<String, VariableBinding>snapshot) throws IOException, SnmpGetException {
        if (request.getType() != PDU.V1TRAP) {
          // No non-repeaters are used for the walk
          request.setNonRepeaters(0);
        }

        OID rootOID = request.get(0).getOid();
    
        TreeUtils treeUtils = new TreeUtils(snmp, new WalkPDUFactory(rootOID, request.getType()));
    
        // Allows up to 50 repetitions per GETBULK. Ignoring lexicographic order keeps the walk
        // going when an agent returns OIDs out of order, instead of ending it with an error.
        treeUtils.setMaxRepetitions(50);
        treeUtils.setIgnoreLexicographicOrder(true);
        WalkTreeListener treeListener = new WalkTreeListener(snapshot);
    
        // The listener monitor is taken before getSubtree starts. finished() sets its flag and
        // calls notifyAll under the same monitor, so waiting stops only once the walk has finished.
        synchronized (treeListener) {
          // getSubtree with a listener returns without waiting; results and the end signal arrive
          // on SNMP4J's threads through the listener.
          treeUtils.getSubtree(target, rootOID, null, treeListener);
          try {
            while (!treeListener.isFinished()) {
              treeListener.wait();
            }
          } catch (InterruptedException ex) {
            // An interrupt ends the wait early and is reported as a walk error; the thread's
            // interrupt flag is then restored.
            treeListener.setError(true);
            treeListener.setErrorMess("Snmp walk: Tree retrieval interrupted: " + ex.getMessage());
            Thread.currentThread().interrupt();
          }
        }
        // A status of -1 from the listener is reported as a timeout. Any other recorded error,
        // including an interrupt, becomes an IOException.
        if (treeListener.getErrorStatus() == -1) {
          final String mess = String.format("Snmp walk timeout: '%s', PDU '%s', Message:  %s", getAddressUrl(), target.toString(), treeListener.getErrorMess());
          throw new SnmpGetTimeoutException(mess, treeListener.getErrorStatus(), treeListener.getErrorIndex());
        }
        if (treeListener.getError()) {
          final String mess = String.format("Error encountered during Snmp walk of '%s', PDU '%s', Message:  %s", getAddressUrl(), target.toString(), treeListener.getErrorMess());
          throw new IOException(mess);
        }
    }
    /**
     * Builds a readable reason from the first binding of a report PDU. The OID is trimmed, a
     * trailing dot followed by zeros is removed and a leading dot is dropped, so
     * ".1.3.6.1.6.3.15.1.1.4.0" becomes "1.3.6.1.6.3.15.1.1.4" and matches the unknown engine ID
     * entry. An unmatched OID keeps the "Report PDU received with oid" text, and an empty list or
     * null OID keeps the default.
     */
    private String getReportMessage(final List<? extends VariableBinding> reportBindings) {
        String mess = "Report PDU received, but contained no object identifier.";
        if (CollectionUtils.isNotEmpty(reportBindings)) {
          VariableBinding variableBinding = reportBindings.get(0);
          if (variableBinding.getOid() != null) {
            final String oid = variableBinding.getOid().toString();
            mess = String.format("Report PDU received with oid %s", oid);
            // Pick out some common problems
            String oidNormalized = oid.trim().replaceAll("\\.0+$", "");
            // Remove any leading "." - unless the rest is empty (i.e. leave "." alone)
            if (oidNormalized.startsWith(".") && oidNormalized.length() > 1) {
                oidNormalized = oidNormalized.substring(1);
            }
            if (usmStatsDecryptionErrors.equals(oidNormalized)) {
              mess = "Decryption errors reported.";
            }
            else if (usmStatsNotInTimeWindows.equals(oidNormalized)) {
              mess = "Packet reported received outside of the SNMP engine's time window.";
            }
            else if (usmStatsUnknownEngineIDs.equals(oidNormalized)) {
              // The engine ID shown is the local one of the current session.
              mess = String.format("Snmp Engine ID '%s' was reported as unknown.", snmpSession.getLocalEngineID());
            }
            else if (usmStatsUnknownUserNames.equals(oidNormalized)) {
              mess = String.format("Snmp v3 user '%s' was reported as unknown.", params.getSnmpV3Parameters().getUserName());
            }
            else if (usmStatsUnsupportedSecLevels.equals(oidNormalized)) {
              mess = String.format("Wrong Snmp V3 Security Level '%s' specified.", params.getSnmpV3Parameters().getSecurityLevel());
            }
            else if (usmStatsWrongDigests.equals(oidNormalized)) {
              mess = String.format("Wrong Snmp V3 auth password '%s'.", params.getSnmpV3Parameters().getSecurityLevel());
            }
          }
        }
        return mess;
    }

    /**
     * Supplies a PDU to TreeUtils for each step of the walk. Both factory methods ignore their
     * argument and build from the outer class's current target, adding the root OID when one was
     * given.
     */
    private class WalkPDUFactory implements PDUFactory {
    
      private int pduType;
      private OID oid;
    
      public WalkPDUFactory(OID oid, int pduType) {
        this.oid = oid;
        this.pduType = pduType;
      }
    
      private void addOid(PDU pdu) {
        if (oid != null) {
          pdu.add(new VariableBinding(oid));
        }
      }
    
      public PDU createPDU(Target target) {
        PDU pdu = Snmp4jSnmpService.this.createPDU(Snmp4jSnmpService.this.target, pduType);
        addOid(pdu);
        return pdu;
      }
    
      public PDU createPDU(MessageProcessingModel mpm) {
        PDU pdu = Snmp4jSnmpService.this.createPDU(Snmp4jSnmpService.this.target, pduType);
        addOid(pdu);
        return pdu;
      }
    
    }

    /**
     * Collects walk results into a map shared with walk and records any error reported at
     * completion; finished() also wakes the thread waiting in walk.
     */
    private static class WalkTreeListener implements TreeListener{
        private Map<String, VariableBinding> snapshot;
        private boolean finished;
        private boolean error = false;
        private int errorStatus = 0;
        private int errorIndex = 0;
        private String errMess = "";
    
        public WalkTreeListener(Map<String,VariableBinding> snapshot) {
          this.snapshot = snapshot;
        }
        public boolean getError() {
          return this.error;
        }
        public void setError(boolean error) {
          this.error = error;
        }
        public String getErrorMess() {
          return this.errMess;
        }
        public void setErrorMess(String err) {
          this.errMess = err;
        }
        public int getErrorStatus() {
          return this.errorStatus;
        }
        public void setErrorStatus(int errorStatus) {
          this.errorStatus = errorStatus;
        }
        public int getErrorIndex() {
          return this.errorIndex;
        }
        public void setErrorIndex(int errorIndex) {
          this.errorIndex = errorIndex;
        }
    
        /**
         * Bindings are keyed by OID string, so a repeated OID overwrites the earlier entry.
         * Returning true tells TreeUtils to keep walking.
         */
        public boolean next(TreeEvent e) {
          if (snapshot != null  && e.getVariableBindings() != null) {
            VariableBinding[] vbs = e.getVariableBindings();
            for (VariableBinding vb : vbs) {
              snapshot.put(vb.getOid().toString(),vb);
            }
          }
          return true;
        }
    
        /**
         * The final event can still carry bindings, so they are merged before the error is
         * examined.
         */
        public void finished(TreeEvent e) {
    
          if (e.getVariableBindings() != null && e.getVariableBindings().length > 0) {
            next(e);
          }
          if (e.isError()) {
            // SNMP_ERROR_NO_SUCH_NAME is ignored as it is returned when the end of the tree is reached
            if (e.getStatus() == SnmpConstants.SNMP_ERROR_NO_SUCH_NAME) {
              //This status means we reached the end of the OID tree so this error is simply ignored. 
            } else {
              // The error index is only available when the event carries a report PDU; otherwise
              // it stays 0.
              this.setError(true);
              this.setErrorMess(e.getErrorMessage());
              this.setErrorStatus(e.getStatus());
              if (e.getReportPDU() != null) {
                this.setErrorIndex(e.getReportPDU().getErrorIndex());
              }
            }
          }
    
          // Setting the flag and notifying under this monitor pairs with the loop in walk, which
          // waits on the same object.
          synchronized (this) {
            finished = true;
            this.notifyAll();
          }
        }
    
        /**
         * walk reads this only while holding this object's monitor, which makes the write in
         * finished visible.
         */
        public boolean isFinished() {
          return finished;
        }
    
      }
}
