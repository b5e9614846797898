/*
 * Carries the result of parsing an integration flow: sender and receiver metadata, the ids of the
 * model steps that finish it, and a map from step id to step name. The class is Serializable, and
 * Lombok bases equality on all five fields.
 */
package com.garravan.irt.common.model;

import com.garravan.irt.common.model.cpiobjectmodel.ReceiverMetadata;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

@Getter
@Setter
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class ParsedIFlowData implements Serializable {

    private List<SenderMetadata> senderMetadataList;
    private List<ReceiverMetadata> receiverMetadataList;
    private List<String> finishingModelStepIds;
    private Map<String, String> modelStepIdToName;
    private boolean hasParallelMulticastAndNotUpdatedManuallyYet;

}
