package com.garravan.irt.common.model.devops.parametermappingrules;

/**
 * Defines field class for which parameter mapping rule is created.
 */
public enum ParameterType {
    /**
     * The parameter types a rule can target, each paired with object types in the validation
     * patterns.
     */
    TECHNICAL_NAME,
    DISPLAYED_NAME,
    SENDER_URL,
    BASE_PATH,
    QUEUE_NAME
}
