/*
 * Maps each Platform to a function that builds a description string from a SourceOfData and an
 * Agent.
 */
package com.garravan.irt.service;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.SourceOfData;
import com.garravan.irt.common.model.enumeration.Platform;

import java.util.EnumMap;
import java.util.function.BiFunction;

public class SourceOfDataDescriptionCreatorPerPlatform extends EnumMap<Platform, BiFunction<SourceOfData, Agent, String>> {

    public SourceOfDataDescriptionCreatorPerPlatform(Class<Platform> keyType) {
        super(keyType);
    }

    /**
     * Registers a creator for the platform, replacing any earlier one; EnumMap rejects a null
     * platform.
     */
    public void insert(Platform platform, BiFunction<SourceOfData, Agent, String> sourceOfDataDescriptionCreator) {
        put(platform, sourceOfDataDescriptionCreator);
    }
}
