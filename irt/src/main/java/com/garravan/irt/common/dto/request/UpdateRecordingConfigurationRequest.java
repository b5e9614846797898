/*
 * Holds the settings a client supplies to change a recording configuration, as a mutable bean
 * whose getters, setters and toString come from Lombok. The field initializers supply defaults
 * when a setter is never called: three messages and the EXCLUDE_RUN_STEPS strategy.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.model.enumeration.ProcessingSide;
import com.garravan.irt.common.model.enumeration.RunStepsSelectionStrategy;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Set;

@Getter
@Setter
@ToString
public class UpdateRecordingConfigurationRequest {

    private int messageCount = 3;
    private boolean enablePerMessageAndPartnerCombinationStrategy = false;
    private int recordingPeriod;
    private String messageExpression;
    private String partnerExpression;
    /**
     * Both filter sets, like runStepsFilter and the string fields, start as null rather than
     * empty, so code reading them has to allow for null.
     */
    private Set<String> messageFilter;
    private Set<String> partnerFilter;

    private String orderExpressions;
    private boolean useAlphaNumericOrderNumber;
    private boolean dontCalculateOrderNumberForSingleEntry = false;

    private boolean splitterModeEnabled = false;
    private String splitterId;
    private ProcessingSide splitterModeSide;

    private boolean record3rdStageMessage = false;
    private boolean recordAdapterPayloadsIfPossible = false;
    private boolean downloadMplAttachments = false;

    private RunStepsSelectionStrategy runStepsSelectionStrategy = RunStepsSelectionStrategy.EXCLUDE_RUN_STEPS;
    private Set<String> runStepsFilter;
    private boolean useOnlyFinishingRunSteps = false;
    private boolean recordIFlowChain = false;
}
