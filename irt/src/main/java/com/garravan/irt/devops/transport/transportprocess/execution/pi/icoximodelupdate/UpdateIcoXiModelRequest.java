/*
 * Carries the parsed web-service errors, grouped by integrated configuration message header,
 * together with the context for updating the XI model. An update is needed only when at least one
 * header has errors.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.pi.icoximodelupdate;

import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.devops.transport.transportprocess.execution.pi.icoximodelupdate.errorinfo.WsErrorInfo;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Getter
@Setter
@Builder
@AllArgsConstructor
@ToString
public class UpdateIcoXiModelRequest {

    private Map<MessageHeaderID, List<WsErrorInfo>> icoHeaderToWsErrorsInfo;
    private IcoXiModelUpdateContext icoXiModelUpdateContext;

    /**
     * This reads through the lazy getter, so it returns false when the map was never set rather
     * than failing on null.
     */
    public boolean isUpdateNeeded() {
        return !getIcoHeaderToWsErrorsInfo().isEmpty();
    }

    /**
     * This replaces the Lombok getter so that a builder call without a map, or with null, gives an
     * empty mutable map, and that map is stored for later calls.
     */
    public Map<MessageHeaderID, List<WsErrorInfo>> getIcoHeaderToWsErrorsInfo() {
        if (icoHeaderToWsErrorsInfo == null) {
            icoHeaderToWsErrorsInfo = new HashMap<>();
        }
        return icoHeaderToWsErrorsInfo;
    }

    public List<WsErrorInfo> getIcoWsErrorsInfo(MessageHeaderID icoMessageHeaderId) {
        // When a header has no errors, a fresh empty list is returned without being stored, so
        // adding to it does not change the map.
        return getIcoHeaderToWsErrorsInfo().getOrDefault(icoMessageHeaderId, new ArrayList<>());
    }
}
