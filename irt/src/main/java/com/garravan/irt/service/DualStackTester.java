/*
 * Checks an SAP system over JCo, finding the destination by the agent's system id. The ping check
 * only contacts the destination. The polling check calls SXMB_GET_MESSAGE_LIST with a time window
 * built from the current time in the agent's timezone, then reads the result table. Any failure
 * reaches the caller as an exception.
 */
package com.garravan.irt.service;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoStructure;

import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.stereotype.Service;

/**
 * Created only when the JCo library is on the classpath.
 */
@Service
@ConditionalOnClass(JCo.class)
public class DualStackTester {

    private static final Logger log = LoggerFactory.getLogger(DualStackTester.class);

    public void testDualStackPing(Agent agent) throws JCoException {
        JCoDestination dest = JCoDestinationManager.getDestination(agent.getSystemId());
        dest.ping();
    }

    public void testDualStackPolling(Agent agent) throws JCoException {
        JCoDestination dest = JCoDestinationManager.getDestination(agent.getSystemId());
        JCoFunction function = dest.getRepository().getFunction("SXMB_GET_MESSAGE_LIST");
        if (function == null) {
            throw new ApplicationException(String.format(
                    "Function SXMB_GET_MESSAGE_LIST is not found on Agent %s", agent.getSystemId()));
        }

        JCoStructure searchFilter = function.getImportParameterList().getStructure("IM_FILTER");
        // The pattern has no separators, matching the layout of the FROM_TIME and TO_TIME fields
        // with a fixed fractional suffix.
        FastDateFormat dateFormat = FastDateFormat.getInstance(
                "yyyyMMddHHmmss", TimeZone.getTimeZone(agent.getDeserializedAdditionalData().getTimezone()));

        // Each bound takes its own new Date(), so the two values differ only if a second boundary
        // passes between them.
        String fromTimeString = String.format("%s.0000000", dateFormat.format(new Date()));
        String toTimeString = String.format("%s.0000000", dateFormat.format(new Date()));

        searchFilter.setValue("FROM_TIME", fromTimeString);
        searchFilter.setValue("TO_TIME", toTimeString);

        function.execute(dest);

        // The table is read and then discarded.
        function.getExportParameterList().getTable("EX_MESSAGE_DATA_LIST");
    }
}
