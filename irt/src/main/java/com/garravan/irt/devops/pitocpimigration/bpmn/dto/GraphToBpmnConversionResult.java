/*
 * Holds the result of turning a graph into BPMN: the iFlow XML text and a map from PI receiver
 * info strings to iFlow element ids. Outside code creates instances only through the static
 * factory, since the constructor is private.
 */
package com.garravan.irt.devops.pitocpimigration.bpmn.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Map;

import static lombok.AccessLevel.PRIVATE;

@AllArgsConstructor(access = PRIVATE)
@ToString
@Getter
@Setter
public class GraphToBpmnConversionResult {

    private String bpmnXmlCpiIflow;
    private Map<String, String> piReceiverInfoToIFlowElementId;

    public static GraphToBpmnConversionResult of(final String bpmnXmlCpiIflow,
                                                 final Map<String, String> piReceiverInfoToIFlowElementId) {
        return new GraphToBpmnConversionResult(bpmnXmlCpiIflow, piReceiverInfoToIFlowElementId);
    }
}
