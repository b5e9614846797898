/*
 * Chooses a row validator for an object type by looking it up in three fixed lists, grouped by how
 * many parameters the type's naming rule takes. The creator calls it both when detecting the
 * delimiter and when mapping each record.
 */
package com.garravan.irt.devops.namingvalidation.domain;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.namingvalidation.domain.validators.NamingConventionRuleCsvRowValidator;
import com.garravan.irt.devops.namingvalidation.exception.NamingConventionRulesException;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Supporting lists of object types for validation
 *
 */
public class NamingConventionRuleCsvRowValidatorFactory {
    public static final ImmutableList<TrackedObjectType> typesWithOneParameterInTheName = ImmutableList.of(
            TrackedObjectType.CPI_IFLOW,
            TrackedObjectType.VALUE_MAPPING,
            TrackedObjectType.SCRIPT_COLLECTION,
            TrackedObjectType.CPI_MESSAGE_MAPPING,
            TrackedObjectType.CPI_FUNCTION_LIBRARIES,
            TrackedObjectType.API_PROXY,
            TrackedObjectType.KEY_VALUE_MAP,
            TrackedObjectType.ENCRYPTED_KEY_VALUE_MAP
    );
    public static final ImmutableList<TrackedObjectType> typesWithSixParametersInTheName = ImmutableList.of(
            TrackedObjectType.ICO
    );
    public static final ImmutableList<TrackedObjectType> typesWithThreeParametersInTheName = ImmutableList.of(
            TrackedObjectType.CHANNEL
    );

    /**
     * The first list containing the type wins. The validator gets the parameter count and a
     * position list: empty for one-parameter types, positions 0, 4 and 5 for six-parameter types,
     * and position 0 for three-parameter types.
     */
    public NamingConventionRuleCsvRowValidator instantiateRowValidatorPerObjectType(TrackedObjectType trackedObjectType) {
        if (typesWithOneParameterInTheName.contains(trackedObjectType)) {
            return new NamingConventionRuleCsvRowValidator(1, new ArrayList<>());
        } else if (typesWithSixParametersInTheName.contains(trackedObjectType)) {
            return new NamingConventionRuleCsvRowValidator(6, Arrays.asList(0, 4, 5));
        } else if (typesWithThreeParametersInTheName.contains(trackedObjectType)) {
            return new NamingConventionRuleCsvRowValidator(3, Collections.singletonList(0));
        } else {
            // Types in none of the three lists, including null, end here with a
            // NamingConventionRulesException.
            throw new NamingConventionRulesException("Unsupported object type :");
        }
    }
}
