/*
 * Wraps a named binary payload and its content type so it can be exported as a file. create fills
 * the technical name, content type and bytes; getModelXml pairs a path "/name.extension" with
 * those bytes, looking the extension up from the content type. Fingerprinting is handed to
 * FingerprintUtils.
 */
package com.garravan.irt.common.model.cpiobjectmodel;

import com.garravan.commons.Assert;
import com.garravan.irt.util.FingerprintUtils;
import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.MutablePair;

/**
 * The private constructor leaves create as the only way to build an instance.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@Slf4j
public class BinaryParameterModel extends CpiObjectModel {

    /**
     * Maps content type keys to file extensions; only "text" differs, becoming "txt".
     */
    public static final Map<String, String> FORMAT_EXTENSIONS = new HashMap<>();

    static {
        FORMAT_EXTENSIONS.put("xml", "xml");
        FORMAT_EXTENSIONS.put("xsd", "xsd");
        FORMAT_EXTENSIONS.put("json", "json");
        FORMAT_EXTENSIONS.put("text", "txt");
        FORMAT_EXTENSIONS.put("zip", "zip");
        FORMAT_EXTENSIONS.put("gz", "gz");
        FORMAT_EXTENSIONS.put("zlib", "zlib");
        FORMAT_EXTENSIONS.put("crt", "crt");
    }

    public static BinaryParameterModel create(final String documentTechnicalName,
                                              final String contentType,
                                              final byte[] bundledModel) {
        BinaryParameterModel binaryParameterModel = new BinaryParameterModel();
        binaryParameterModel.technicalName = documentTechnicalName;
        // Stores the caller's array itself, so later changes to it show in the model.
        binaryParameterModel.bundledModel = bundledModel;
        binaryParameterModel.contentType = contentType;
        return binaryParameterModel;
    }

    @Override
    public String getPayloadExtension() {
        // Returns null for any content type missing from the table.
        return FORMAT_EXTENSIONS.get(contentType);
    }

    @Override
    public MutablePair<String, byte[]> getModelXml() {
        Assert.notNull(bundledModel, "Bundled model must be not null!");
        // For technicalName "Orders" and contentType "text" the path is "/Orders.txt".
        return new MutablePair<>(
            String.format("/%s.%s", technicalName, getPayloadExtension()),
            bundledModel
        );
    }

    @Override
    public String calculateFingerprint() {
        return FingerprintUtils.calculateFingerprintForPlainBundleModel(this);
    }
}
