/*
 * Key-value map variant of an API management object model, built only through create, which sets
 * the name and the bundled bytes.
 */
package com.garravan.irt.common.model;

import com.garravan.commons.Assert;

import org.apache.commons.lang3.tuple.MutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyValueMapModel extends ApiManagementObjectModel {

    private static final Logger log = LoggerFactory.getLogger(KeyValueMapModel.class);

    public static KeyValueMapModel create(String keyValueMapName, byte[] bundledModel) {
        KeyValueMapModel model = new KeyValueMapModel();
        model.apiManagementObjectName = keyValueMapName;
        model.bundledModel = bundledModel;
        return model;
    }

    private KeyValueMapModel() {
    }

    /**
     * Pairs the name plus a ".json" suffix with the bundled bytes, so "limits" gives
     * "limits.json". The assertion fails if no bytes were set.
     */
    @Override
    public MutablePair<String, byte[]> getApiManagementObjectModel() {
        Assert.notNull(bundledModel, "Bundled model must be not null!");
        return new MutablePair<>(apiManagementObjectName + ".json", bundledModel);
    }
}
