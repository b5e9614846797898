/*
 * Holds two mutable scenario settings for a conversion: the processing type and a flag for
 * receiver interface rules that share an interface but differ in operation mapping.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

import com.garravan.irt.common.model.enumeration.ProcessingType;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter
public class ICOParameters {

    @Setter
    private ProcessingType scenarioProcessingType;

    @Setter
    private boolean hasReceiverInterfaceRulesWithTheSameInterfaceButDifferentOperationMappings;

    /**
     * Leaves the processing type null and the flag false; ConversionInputData.getIcoParameters
     * builds its default this way.
     */
    public ICOParameters() {
        //nothing
    }

    public ICOParameters(
        ProcessingType scenarioProcessingType,
        boolean hasReceiverInterfaceRulesWithTheSameInterfaceButDifferentOperationMappings
    ) {
        this.scenarioProcessingType = scenarioProcessingType;
        this.hasReceiverInterfaceRulesWithTheSameInterfaceButDifferentOperationMappings = hasReceiverInterfaceRulesWithTheSameInterfaceButDifferentOperationMappings;
    }

}
