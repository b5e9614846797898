/*
 * Wraps a single file document as a CPI object model. create stores the technical name, the raw
 * bytes and the file name, and derives the extension from the file name. getModelXml hands the
 * bytes back unchanged under the path "/" plus the file name, and getPayloadExtension returns the
 * derived extension.
 */
package com.garravan.irt.common.model.cpiobjectmodel;

import com.garravan.commons.Assert;

import lombok.Getter;
import org.apache.commons.lang3.tuple.MutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
public class CpiFileDocumentModel extends CpiObjectModel {

    private static final Logger log = LoggerFactory.getLogger(CpiFileDocumentModel.class);

    /**
     * Group 1 is greedy, so group 2 holds the word characters after the last dot: "report.tar.gz"
     * gives "gz", while "name." or "README" do not match.
     */
    private static final String fileWithExtensionPattern = "^(.*)\\.([\\w]+)$";

    private String fileName;
    private String extension;

    public static CpiFileDocumentModel create(String documentTechnicalName, byte[] bundledModel, String fileName) {
        CpiFileDocumentModel cpiFileDocumentModel = new CpiFileDocumentModel();
        cpiFileDocumentModel.technicalName = documentTechnicalName;
        cpiFileDocumentModel.bundledModel = bundledModel;
        cpiFileDocumentModel.fileName = fileName;
        String localFileName = fileName;
        // fileName must not be null, since matches is called on it directly.
        if (localFileName.matches(fileWithExtensionPattern)) {
            cpiFileDocumentModel.extension = localFileName.replaceAll(fileWithExtensionPattern, "$2");
        } else {
            // Names without a matching extension get an empty string, never null.
            cpiFileDocumentModel.extension = "";
        }
        return cpiFileDocumentModel;
    }

    private CpiFileDocumentModel() {
    }

    @Override
    public String getPayloadExtension() {
        return extension;
    }

    @Override
    public MutablePair<String, byte[]> getModelXml() {
        Assert.notNull(bundledModel, "Bundled model must be not null!");
        // The bytes are returned as stored, without unzipping, and the path keeps the full file
        // name with its extension.
        return new MutablePair<>(
                String.format("/%s", fileName),
                bundledModel
        );
    }
}
