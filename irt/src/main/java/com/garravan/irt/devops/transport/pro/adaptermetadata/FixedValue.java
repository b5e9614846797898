package com.garravan.irt.devops.transport.pro.adaptermetadata;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * One allowed value of an adapter attribute: the value itself and its English GUI label.
 */
@Getter
@ToString
@AllArgsConstructor
public class FixedValue {

    private final String key;

    private final String description;
}
