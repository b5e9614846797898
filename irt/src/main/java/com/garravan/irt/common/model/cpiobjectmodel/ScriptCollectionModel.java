/*
 * Models a script collection whose bundled model is an archive, renamed through the base class's
 * shared archive rewrite.
 */
package com.garravan.irt.common.model.cpiobjectmodel;

import com.garravan.commons.Assert;

import org.apache.commons.lang3.tuple.MutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptCollectionModel extends CpiObjectModel {

    private static final Logger log = LoggerFactory.getLogger(ScriptCollectionModel.class);

    public static ScriptCollectionModel create(String scriptCollectionTechnicalName, byte[] bundledModel) {
        ScriptCollectionModel model = new ScriptCollectionModel();
        model.technicalName = scriptCollectionTechnicalName;
        model.bundledModel = bundledModel;
        return model;
    }

    private ScriptCollectionModel() {
    }

    @Override
    public String getPayloadExtension() {
        return "txt";
    }

    @Override
    public MutablePair<String, byte[]> getModelXml() {
        Assert.notNull(bundledModel, BUNDLED_MODEL_IS_NULL_ERROR_MESSAGE);
        // Only the path carries information: the content is always an empty array, though a null
        // bundled model still fails the assertion.
        return new MutablePair<>(String.format("/%s.txt", technicalName), new byte[]{});
    }

    public ScriptCollectionModel replacePartsOfScriptCollectionIfNeeds(
        final String oldTechnicalName,
        final String newTechnicalName,
        final String newDisplayedName
    ) {
        // The cast holds because the base method returns this.
        return (ScriptCollectionModel) replacePartsOfCpiObjectModelIfNeeds(
            oldTechnicalName,
            newTechnicalName,
            newDisplayedName
        );
    }
}
