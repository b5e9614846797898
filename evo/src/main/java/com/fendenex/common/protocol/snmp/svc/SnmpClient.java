/*
 * Static helpers that query an SNMP agent at an address, using an SnmpConfig. Each single-OID read
 * goes through getOid, which checks the config, opens an SnmpService from SnmpServiceManager in a
 * try-with-resources block, issues a get or a get-next, and rejects replies with more than one
 * binding. The probes build on it: reachability, value reads, a MAC lookup that steps through the
 * interface table, and vendor detection that checks whether a get-next from an enterprise OID
 * stays inside that subtree. getOidMap opens its own service to fetch many OIDs, or a full walk,
 * into a map.
 */
package com.fendenex.common.protocol.snmp.svc;

import com.fendenex.common.protocol.snmp.SnmpVersion;
import com.fendenex.common.protocol.snmp.exception.SnmpException;
import com.fendenex.common.protocol.snmp.exception.SnmpGetException;
import com.fendenex.common.protocol.snmp.exception.SnmpGetTimeoutException;
import com.fendenex.common.util.CommonUtils;
import com.fendenex.common.util.NetworkUtils;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public class SnmpClient {

    public static final String sysDescrOid = "1.3.6.1.2.1.1.1.0";

    public static final String sysObjectIdOid = "1.3.6.1.2.1.1.2.0";

    public static final String sysNameOid = "1.3.6.1.2.1.1.5.0";

    public static final String ifPhysAddressOid = "1.3.6.1.2.1.2.2.1.6";

    public static final String noSuchObject = "noSuchObject";

    public static final String ENTERPRISE_OID_PREFIX = "1.3.6.1.4.1";

    public static final String GEIST_OID = "1.3.6.1.4.1.21239";

    public static final String ITW_OID = "1.3.6.1.4.1.17373";

    public static final String OPENGATE_OID = "1.3.6.1.4.1.29414";

    /**
     * getEnvironetGeistTierOid tries these in this order, so the first subtree the device answers
     * for wins.
     */
    public static final String[] ENVIRONET_GEIST_TIER_OIDS = { GEIST_OID, ITW_OID, OPENGATE_OID };

    /**
     * A get-next from this very short prefix returns the agent's first object, so it serves as a
     * generic probe and as the root of a full walk.
     */
    private static final String BASE_OID = "1.3";

    /**
     * Any failure, including a bad config or a timeout, is swallowed and gives false, so callers
     * only learn yes or no.
     */
    public static boolean isSnmpReachable(String ipAddress, SnmpConfig snmpConfig, int timeout) {

        boolean isSnmpResponding = false;

        try {
            SnmpVarBindList response = getOid(ipAddress, snmpConfig, BASE_OID, true, timeout);

            // Any binding with an OID counts as a live agent; its value is not looked at.
            if (response.size() > 0 && response.getOidAt(0) != null) {
                isSnmpResponding = true;
            }
        } catch (Exception e) {
        }

        return isSnmpResponding;
    }

    public static String getOidValue(String ipAddress, SnmpConfig snmpConfig, String oid) throws IOException, SnmpGetException {

        return getValue(ipAddress, snmpConfig, oid, false);
    }

    public static String getNextOidValue(String ipAddress, SnmpConfig snmpConfig, String oid) throws IOException, SnmpGetException {

        return getValue(ipAddress, snmpConfig, oid, true);
    }

    /**
     * A timeout of 0 is passed on, so the service keeps its default socket timeout.
     */
    private static String getValue(String ipAddress, SnmpConfig snmpConfig, String oid, boolean next) throws IOException, SnmpGetException {

        String responseDataStr = null;

        SnmpVarBindList response = getOid(ipAddress, snmpConfig, oid, next, 0);

        if (response.size() > 0) {
            responseDataStr = response.getStringValueAt(0);
        }

        // When the list reports all its entries as exceptions, the method returns null instead of
        // that entry's text.
        if (response.isAllException()) {
            responseDataStr = null;
        }

        return responseDataStr;
    }

    /**
     * Checks the config and version before opening a connection, so a missing one throws
     * InvalidParameterException without any network traffic.
     */
    private static SnmpVarBindList getOid(String ipAddress, SnmpConfig snmpConfig, String oid, boolean next, int timeout) throws IOException, SnmpGetException {

        if (snmpConfig == null) {
            throw new InvalidParameterException(MessageKeys.SNMP_MISSING_CONFIG);
        }

        SnmpVersion snmpVersion = snmpConfig.getSnmpVersion();

        if (snmpVersion == null) {
            throw new InvalidParameterException(MessageKeys.SNMP_MISSING_VERSION);
        }

        int port = snmpConfig.getPort();

        SnmpVarBindList response = null;

        // Failures inside the request are passed on to the caller, so response is set afterwards.
        try (SnmpService comInterface = SnmpServiceManager.make(ipAddress, snmpConfig);) {
            // A timeout of zero or less leaves the service's own timeout unchanged.
            if (timeout > 0) {
                comInterface.setSocketTimeout(timeout);
            }

            if (next) {
                response = comInterface.getNextMIBEntry(oid);
            } else {
                response = comInterface.getMIBEntry(oid);
            }

        } catch (IOException | SnmpGetException e) {
            // IOException and SnmpGetException pass through unchanged, and any other exception,
            // including one thrown while closing the service, is printed and wrapped in an
            // IOException.
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e);
        }

        if (response.size() > 1) {
            String host = String.format("%s:%d", ipAddress, port);

            String mess = String.format("More than one value received for Snmp read of '%s' on %s", oid, host);

            throw new IOException(mess);
        }

        return response;
    }

    public static boolean isGeistHardware(String ipAddress, SnmpConfig snmpConfig, int timeout) throws IOException, SnmpGetException {

        return hasEnterpriseOid(GEIST_OID, ipAddress, snmpConfig, timeout);
    }

    /**
     * Steps with get-next through the interface physical-address column, starting at its root, for
     * at most five entries. It returns the first value that is at least 12 characters long, so
     * short or empty addresses are skipped. If no such value turns up, it returns null.
     */
    public static String getMacAddress(String ipAddress, SnmpConfig snmpConfig, int timeout) throws IOException, SnmpGetException {

        int maxAttempts = 5;
        String macAddress = null;

        // Only ask for IF ports up to maxAttempts.

        String startingOid = ifPhysAddressOid;

        for (int i = 0; i < maxAttempts; i++) {

            SnmpVarBindList response = getOid(ipAddress, snmpConfig, startingOid, true, timeout);

            // Stops when there is no reply, when all entries are exceptions, or when get-next has
            // left the ifPhysAddress column and moved into another table.
            if (response.size() <= 0 || response.isAllException() || !response.getOidAt(0).startsWith(ifPhysAddressOid)) {
                // snmp did not respond, oid retrieved was outside of physical address oid or oid physical address not found.
                break;
            }

            String returnedValue = response.getStringValueAt(0);
            if (returnedValue != null && returnedValue.length() >= 12) {
                macAddress = returnedValue;
                break;
            }

            // The next request starts from the OID just returned, so each pass moves one entry
            // further along.
            startingOid = response.getOidAt(0);
        }

        return macAddress;
    }

    public static String getEnvironetGeistTierOid(String ipAddress, SnmpConfig snmpConfig, int timeout) {

        String matchingOid = null;

        // A failed probe for one vendor counts as no match, and the loop moves on to the next one.
        for (String geistTierOid : ENVIRONET_GEIST_TIER_OIDS) {

            boolean hasEnterpriseOid = false;

            try {
                hasEnterpriseOid = hasEnterpriseOid(geistTierOid, ipAddress, snmpConfig, timeout);
            } catch (Exception e) {
            }

            if (hasEnterpriseOid) {
                matchingOid = geistTierOid;
                break;
            }
        }

        return matchingOid;
    }

    /**
     * For example, a get-next on 1.3.6.1.4.1.21239 that returns an OID beginning 1.3.6.1.4.1.21239
     * means the device has that subtree. If it returns an OID from another enterprise, the device
     * does not.
     */
    private static boolean hasEnterpriseOid(String enterpriseOid, String ipAddress, SnmpConfig snmpConfig, int timeout) throws IOException, SnmpGetException {

        boolean hasEnterpriseOid = false;

        SnmpVarBindList response = getOid(ipAddress, snmpConfig, enterpriseOid, true, timeout);

        if (response.size() > 0 && !response.isAllException() && response.getOidAt(0).startsWith(enterpriseOid)) {
            hasEnterpriseOid = true;
        }

        return hasEnterpriseOid;
    }

    public static boolean isAnEnterpriseOid(String oid) {
        boolean hasEnterpise = false;

        if (oid != null) {
            // The prefix may appear anywhere in the string, not only at the start; null gives
            // false.
            hasEnterpise = oid.contains(ENTERPRISE_OID_PREFIX);
        }

        return hasEnterpise;
    }

    /**
     * Walks the cause chain from ex and returns true at the first SnmpException; null gives false.
     */
    public static boolean isSnmpCaused(Exception ex) {
        boolean isSnmp = false;

        Throwable currentException = ex;

        while (currentException != null) {

            if (currentException instanceof SnmpException) {
                isSnmp = true;
                break;
            }

            currentException = currentException.getCause();
        }

        return isSnmp;
    }

    /**
     * An invalid IP throws at once, and a null config returns null without contacting the device.
     */
    public static Map<String, String> getOidMap(String ipAddress, SnmpConfig snmpConfig, List<String> oidList) {

        if (!NetworkUtils.ipAddressIsValid(ipAddress)) {
            throw new InvalidParameterException(MessageKeys.IP_INVALID_ADDRESS, ipAddress);
        }

        if (snmpConfig == null) {
            return null;
        }

        Map<String, String> oidMap = null;

        try (SnmpService comInterface = SnmpServiceManager.make(ipAddress, snmpConfig)) {

            SnmpVarBindList snmpList = null;

            // A non-empty list is read in one multi-OID get; a null or empty list instead walks
            // the whole tree from BASE_OID.
            if (CollectionUtils.isNotEmpty(oidList)) {
                snmpList = comInterface.getMIBEntry(oidList.toArray(new String[0]));
            } else {
                snmpList = comInterface.retrieveMIBTable(BASE_OID);
            }

            if (snmpList != null) {
                oidMap = new HashMap<>();

                for (int i = 0; i < snmpList.size(); i++) {
                    // Keys are normalized, so two OIDs that normalize to the same text keep only
                    // the later value.
                    oidMap.put(CommonUtils.normalizeOid(snmpList.getOidAt(i)), snmpList.getStringValueAt(i));
                }
            }
        } catch (SnmpGetTimeoutException e) {
            // A timeout gets its own message key, apart from other walk and read failures.
            throw new InvalidParameterException(MessageKeys.SNMP_TIMED_OUT, e);
        } catch (IOException e) {
            throw new InvalidParameterException(MessageKeys.SNMP_FAILED_WALK, e, new Object[] { ipAddress });
        } catch (SnmpGetException e) {
            throw new InvalidParameterException(MessageKeys.SNMP_MISSING_IDENTIFIERS, ipAddress);
        } catch (Exception e) {
            // Any other exception is printed, and whatever oidMap holds is returned: null if the
            // failure came before the reply, otherwise the entries added so far.
            e.printStackTrace();
        }

        return oidMap;
    }

}
