/*
 * Holds test-run settings for the public v1 API as a plain Lombok bean with getters, setters and
 * toString, and no logic of its own. Unset fields keep Java defaults: resultNotificationDelay is
 * 0, the flags are false and the object fields are null.
 */
package com.garravan.irt.rest.publicapi.v1.dto.integrationobject;

import com.garravan.irt.common.model.enumeration.CompareType;
import com.garravan.irt.common.model.enumeration.RunStepsSelectionStrategy;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Set;

@Getter
@Setter
@ToString
public class TestConfigurationV1 {

    private String itemIgnoreExpressions;
    private String messagePropertiesIgnoreExpressions;
    private String orderExpressions;
    private CompareType comparisonStrategyType;
    private int resultNotificationDelay;
    private boolean runOnSenderScenario;
    private String senderScenarioId;
    private boolean useExpectedThirdStageMessage;
    private boolean testWithOrWithoutModulesAutomatically;
    private boolean testWithAgentSenderModules;
    private boolean testWithTransmissionNumberModule;
    private boolean stopMessageWhenProcessingIsFinished;
    private RunStepsSelectionStrategy runStepsSelectionStrategy;
    /**
     * There is no JsonDeserialize hint here, so Jackson binds a JSON array to its default Set
     * type, unlike the sorted filters in RecordingConfigurationV1.
     */
    private Set<String> runStepsFilter;
    private boolean useOnlyFinishingRunSteps;
}
