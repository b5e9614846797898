/*
 * Wraps a named plain-text document as a model whose bundle is the raw bytes themselves rather
 * than an archive. The static factory fills the inherited name and bundle, getModelXml pairs those
 * bytes with a text path, and the fingerprint is an MD5 hash taken straight over the bytes.
 */
package com.garravan.irt.common.model.cpiobjectmodel;

import com.garravan.commons.Assert;
import com.garravan.irt.util.FingerprintUtils;

import org.apache.commons.lang3.tuple.MutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.lang.String.format;

public class StringParameterModel extends CpiObjectModel {

    private static final Logger log = LoggerFactory.getLogger(StringParameterModel.class);

    public static StringParameterModel create(String documentTechnicalName, byte[] bundledModel) {

        StringParameterModel model = new StringParameterModel();
        model.technicalName = documentTechnicalName;
        model.bundledModel = bundledModel;

        return model;
    }

    /**
     * Private, so instances come only from create.
     */
    private StringParameterModel() {

    }

    @Override
    public String getPayloadExtension() {
        return "txt";
    }

    @Override
    public MutablePair<String, byte[]> getModelXml() {
        Assert.notNull(bundledModel, "Bundled model must be not null!");
        // The path is "/" + name + ".txt", so the name "Greeting" gives "/Greeting.txt", paired
        // with the bytes as stored.
        return new MutablePair<>(
                format("/%s.txt", technicalName),
                bundledModel
        );
    }

    @Override
    public String calculateFingerprint() {
        return FingerprintUtils.calculateFingerprintForPlainBundleModel(this);
    }
}
