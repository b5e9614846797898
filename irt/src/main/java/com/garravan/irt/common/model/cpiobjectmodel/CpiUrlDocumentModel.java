/*
 * Holds a URL document as plain bytes, not an archive; getModelXml hands them back unchanged under
 * a path built from the technical name.
 */
package com.garravan.irt.common.model.cpiobjectmodel;

import com.garravan.commons.Assert;

import org.apache.commons.lang3.tuple.MutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CpiUrlDocumentModel extends CpiObjectModel {

    private static final Logger log = LoggerFactory.getLogger(CpiUrlDocumentModel.class);

    public static CpiUrlDocumentModel create(String documentTechnicalName, byte[] bundledModel) {
        CpiUrlDocumentModel model = new CpiUrlDocumentModel();
        model.technicalName = documentTechnicalName;
        model.bundledModel = bundledModel;
        return model;
    }

    private CpiUrlDocumentModel() {
    }

    @Override
    public String getPayloadExtension() {
        return "txt";
    }

    @Override
    public MutablePair<String, byte[]> getModelXml() {
        Assert.notNull(bundledModel, BUNDLED_MODEL_IS_NULL_ERROR_MESSAGE);
        // For technical name Doc1 the path is /url-Doc1.txt.
        return new MutablePair<>(String.format("/url-%s.txt", technicalName), bundledModel);
    }

}
