/*
 * Models an integration flow whose bundled model is a zip archive. It is built either from a name
 * and bytes, or from existing integration object data, whose archive bytes are cloned and whose
 * initial sender metadata lists are merged. getModelXml returns the first .iflw entry, and
 * getIFlowModelFiles gathers the .iflw bytes and the metainfo.prop text into an IFlowModelFiles.
 * Lombok supplies the accessors and a toString that adds these fields to the parent's but leaves
 * out both metadata lists.
 */
package com.garravan.irt.common.model.cpiobjectmodel;

import com.garravan.commons.Assert;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.exception.ApplicationModelException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@Setter
@ToString(callSuper = true)
public class IFlowModel extends CpiObjectModel {

    private static final Logger log = LoggerFactory.getLogger(IFlowModel.class);

    public static final String CLIENT_CERTIFICATE_AUTH_TYPE = "ClientCertificate";

    private String cloudConnectorUrl;
    private String locationId;
    private boolean onPremise = true;

    @ToString.Exclude
    private List<SenderMetadata> senderMetadataList = new ArrayList<>();
    /**
     * Has no setter, so it is filled only through its getter, as the data-based create does; the
     * list starts empty.
     */
    @Setter(AccessLevel.NONE)
    @ToString.Exclude
    private List<SenderMetadata> initialSenderMetadataList = new ArrayList<>();

    public static IFlowModel create(
        CpiIntegrationObjectData iFlowData,
        List<SenderMetadata> standardComponentTypeInitialSenderMetadataList,
        List<SenderMetadata> notStandardComponentTypeInitialSenderMetadataList
    ) {
        // Cloning means this model never shares an array with the source artifact model; a null
        // array stays null.
        IFlowModel iFlowModel = IFlowModel.create(
            iFlowData.getTechnicalName(),
            ArrayUtils.clone(iFlowData.getArtifactModel().getBundledModel())
        );
        // Standard component types are added before the others, and a null list is skipped rather
        // than failing.
        if (standardComponentTypeInitialSenderMetadataList != null) {
            iFlowModel.getInitialSenderMetadataList().addAll(standardComponentTypeInitialSenderMetadataList);
        }
        if (notStandardComponentTypeInitialSenderMetadataList != null) {
            iFlowModel.getInitialSenderMetadataList().addAll(notStandardComponentTypeInitialSenderMetadataList);
        }
        return iFlowModel;
    }

    public static IFlowModel create(String iFlowTechnicalName, byte[] bundledModel) {
        IFlowModel model = new IFlowModel();
        model.technicalName = iFlowTechnicalName;
        model.bundledModel = bundledModel;
        return model;
    }

    private IFlowModel() {
    }

    public void setBundledModel(byte[] bundledModel) {
        this.bundledModel = bundledModel;
    }

    @Override
    public String getPayloadExtension() {
        return "iflw";
    }

    @Override
    public MutablePair<String, byte[]> getModelXml() {
        // Returns the full entry path and bytes of the first entry ending in .iflw and ignores any
        // later ones. The not-found exception thrown inside is caught below and rewrapped, so its
        // message gains the fetching prefix.
        Assert.notNull(bundledModel, BUNDLED_MODEL_IS_NULL_ERROR_MESSAGE);
        try (ByteArrayInputStream bais = new ByteArrayInputStream(bundledModel)) {
            try (ZipInputStream zipIn = new ZipInputStream(bais)) {
                ZipEntry sourceEntry = zipIn.getNextEntry();
                while (sourceEntry != null) {
                    String sourceFileName = sourceEntry.getName();
                    if (sourceFileName.endsWith(".iflw")) {
                        byte[] file = IOUtils.toByteArray(zipIn);
                        zipIn.closeEntry();
                        return new MutablePair<>(sourceFileName, file);
                    }
                    zipIn.closeEntry();
                    sourceEntry = zipIn.getNextEntry();
                }
                throw new ApplicationModelException("Couldn't find iflow model file in the archive.");
            }
        } catch (Exception ex) {
            log.error("Error occurred while fetching iFlow Bpmn Model: " + ex.getMessage(), ex);
            throw new ApplicationModelException("Error occurred while fetching iFlow Bpmn Model: " + ex.getMessage(), ex);
        }
    }

    /**
     * Unlike getModelXml it reads the whole archive, so when there are several .iflw entries the
     * last one wins. The metainfo content stays empty when no metainfo.prop entry exists, and a
     * missing .iflw entry is rethrown with the fetching prefix.
     */
    public IFlowModelFiles getIFlowModelFiles() {
        IFlowModelFiles iFlowModelFiles = new IFlowModelFiles();
        try (ByteArrayInputStream bais = new ByteArrayInputStream(bundledModel)) {
            try (ZipInputStream zipIn = new ZipInputStream(bais)) {
                ZipEntry sourceEntry = zipIn.getNextEntry();
                while (sourceEntry != null) {
                    String sourceFileName = sourceEntry.getName();
                    if (sourceFileName.endsWith(".iflw")) {
                        byte[] file = IOUtils.toByteArray(zipIn);
                        iFlowModelFiles.setBpmnModel(file);
                    } else if (sourceFileName.endsWith("metainfo.prop")) {
                        String metainfoFileContent = IOUtils.toString(zipIn, StandardCharsets.UTF_8);
                        iFlowModelFiles.setMetainfoContent(metainfoFileContent);
                    }
                    zipIn.closeEntry();
                    sourceEntry = zipIn.getNextEntry();
                }
                if (iFlowModelFiles.getBpmnModel() == null) {
                    throw new ApplicationModelException("Couldn't find iflow model file in the archive.");
                }
            }
        } catch (Exception ex) {
            log.error("Error occurred while fetching iFlow Bpmn Model and metainfo: " + ex.getMessage(), ex);
            throw new ApplicationModelException("Error occurred while fetching iFlow Bpmn Model and metainfo: " + ex.getMessage(), ex);
        }
        return iFlowModelFiles;
    }

}
