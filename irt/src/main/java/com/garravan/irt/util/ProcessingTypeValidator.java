package com.garravan.irt.util;

import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.enumeration.ProcessingType;

/**
 * Checks that the processing type (quality of service) of a PRO scenario is known before its
 * messages are recorded, polled or sent.
 */
public final class ProcessingTypeValidator {

    private ProcessingTypeValidator() {
    }

    /**
     * True when the type is missing or UNDEFINED and it is needed: an ICO whose messages come from
     * the ICO logging (the PI message log) is read whatever its processing type, every other
     * combination needs the type.
     */
    public static boolean checkIfUndefined(
        ProcessingType processingType,
        IntegrationObjectType integrationObjectType,
        ProMessagesRetrievingWay proMessagesRetrievingWay
    ) {
        if (processingType != null && !ProcessingType.UNDEFINED.equals(processingType)) {
            return false;
        }
        return !(IntegrationObjectType.ICO.equals(integrationObjectType)
            && proMessagesRetrievingWay != null
            && proMessagesRetrievingWay.isPiMessageLog());
    }
}
