/*
 * Wraps a function library as a CPI object model built from a technical name and bundled bytes.
 * Its payload extension is fixed to "txt". getModelXml yields the path "/<technicalName>.txt" with
 * an empty byte array rather than the bundled bytes. Renaming goes through the inherited
 * replacePartsOfCpiObjectModelIfNeeds, whose result is cast back to this type.
 */
package com.garravan.irt.common.model.cpiobjectmodel;

import com.garravan.commons.Assert;

import org.apache.commons.lang3.tuple.MutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CpiFunctionLibrariesModel extends CpiObjectModel {

    private static final Logger log = LoggerFactory.getLogger(CpiFunctionLibrariesModel.class);

    public static CpiFunctionLibrariesModel create(String cpiFunctionLibrariesTechnicalName, byte[] bundledModel) {
        CpiFunctionLibrariesModel cpiFunctionLibrariesModel = new CpiFunctionLibrariesModel();
        cpiFunctionLibrariesModel.technicalName = cpiFunctionLibrariesTechnicalName;
        cpiFunctionLibrariesModel.bundledModel = bundledModel;
        return cpiFunctionLibrariesModel;
    }

    private CpiFunctionLibrariesModel() {
    }

    @Override
    public String getPayloadExtension() {
        return "txt";
    }

    @Override
    public MutablePair<String, byte[]> getModelXml() {
        // bundledModel is checked even though its bytes are not part of the result.
        Assert.notNull(bundledModel, "Bundled model must be not null!");
        return new MutablePair<>(
                String.format("/%s.txt", technicalName),
                new byte[0]
        );
    }

    public CpiFunctionLibrariesModel replacePartsOfFunctionLibrariesIfNeeds(
            String oldTechnicalName, String newTechnicalName, String newDisplayedName
    ) {
        // The cast succeeds only if the inherited method returns a CpiFunctionLibrariesModel, such
        // as this same instance.
        return (CpiFunctionLibrariesModel) replacePartsOfCpiObjectModelIfNeeds(oldTechnicalName, newTechnicalName, newDisplayedName);
    }
}
