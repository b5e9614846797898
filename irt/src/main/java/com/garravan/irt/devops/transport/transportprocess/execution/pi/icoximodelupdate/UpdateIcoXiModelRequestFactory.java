/*
 * Builds an UpdateIcoXiModelRequest from the results of the integrated configuration web-service
 * calls and the configuration state captured before the transport ran. The receiver interfaces of
 * each pre-transport configuration are keyed by its ID and placed, with the change list and target
 * agent, into the update context. The execution log messages are parsed into WsErrorInfo entries
 * and grouped by message header ID. The request then reports an update as needed only if at least
 * one log message produced an error entry.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.pi.icoximodelupdate;

import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.integration.directory.dto.ConfigurationObjectModifyOut;
import com.garravan.integration.directory.dto.LogMessageMessageHeader;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.ReceiverInterfaces;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.devops.transport.transportprocess.execution.pi.icoximodelupdate.errorinfo.WsErrorInfo;
import com.garravan.irt.pro.integration.util.CommonIntegratedConfiguration;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public class UpdateIcoXiModelRequestFactory {

    public static UpdateIcoXiModelRequest prepareXiModelUpdateRequest(
        List<ConfigurationObjectModifyOut> icoWsExecutionResults,
        List<CommonIntegratedConfiguration> icosStateBeforeTransportExecution,
        ChangeListID changeListID,
        Agent targetAgent
    ) {

        // Collectors.toMap throws IllegalStateException if two configurations share an ID, and
        // NullPointerException if any receiver-interface list is null. The input must therefore
        // hold each configuration at most once.
        Map<MessageHeaderID, List<ReceiverInterfaces>> icoReceiverInterfaces = icosStateBeforeTransportExecution
            .stream()
            .collect(Collectors.toMap(
                CommonIntegratedConfiguration::getIntegratedConfigurationID,
                CommonIntegratedConfiguration::getReceiverInterfaces
            ));

        List<LogMessageMessageHeader> icoWsExecutionLogs =
            icoWsExecutionResults.stream()
                .filter(icoWsExecutionResult -> icoWsExecutionResult.getLogMessageCollection() != null)
                .flatMap(icoWsExecutionResult -> icoWsExecutionResult.getLogMessageCollection().getLogMessageIntegratedConfiguration().stream())
                .collect(Collectors.toList());

        IcoXiModelUpdateContext icoXiModelUpdateContext = new IcoXiModelUpdateContext(changeListID, targetAgent, icoReceiverInterfaces);

        // Only log messages for which parseAndCreateIfNeeds returns a value are kept. A header
        // with no such messages gets no map key at all, so an empty map means no update. For
        // example, three error entries for one header and none for another give a map with a
        // single key and a list of three.
        Map<MessageHeaderID, List<WsErrorInfo>> icoHeaderToWsErrorsInfo = icoWsExecutionLogs.stream()
            .map(WsErrorInfo::parseAndCreateIfNeeds)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .collect(Collectors.groupingBy(WsErrorInfo::getIcoMessageHeaderId, Collectors.mapping(Function.identity(), Collectors.toList())));

        return UpdateIcoXiModelRequest.builder()
            .icoHeaderToWsErrorsInfo(icoHeaderToWsErrorsInfo)
            .icoXiModelUpdateContext(icoXiModelUpdateContext)
            .build();
    }
}
