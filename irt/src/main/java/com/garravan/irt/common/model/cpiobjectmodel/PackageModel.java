/*
 * Keeps a package description as plain UTF-8 XML bytes. getModelXml serves them under /<technical
 * name>.xml, and the rename step edits the text directly instead of treating it as an archive.
 */
package com.garravan.irt.common.model.cpiobjectmodel;

import com.garravan.commons.Assert;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.MutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackageModel extends CpiObjectModel {

    private static final Logger log = LoggerFactory.getLogger(PackageModel.class);

    /**
     * Group 1 captures the value after the first > that follows TechnicalName, up to </; for
     * <d:TechnicalName>Old</d:TechnicalName> it captures Old.
     */
    private static final Pattern TECHNICAL_NAME_PATTERN = Pattern.compile("TechnicalName[^>]*>([^>]*)</");

    private static final Pattern DISPLAY_NAME_PATTERN = Pattern.compile("DisplayName[^>]*>([^>]*)</");

    public static PackageModel create(String packageTechnicalName, byte[] bundledModel) {
        PackageModel model = new PackageModel();
        model.technicalName = packageTechnicalName;
        model.bundledModel = bundledModel;
        return model;
    }

    private PackageModel() {
    }

    @Override
    public String getPayloadExtension() {
        return "xml";
    }

    @Override
    public MutablePair<String, byte[]> getModelXml() {
        Assert.notNull(bundledModel, BUNDLED_MODEL_IS_NULL_ERROR_MESSAGE);
        return new MutablePair<>(String.format("/%s.xml", technicalName), bundledModel);
    }

    /**
     * Replaces every ContentPackages('<technicalName>') reference, then only the first
     * TechnicalName value and the first DisplayName value. The technicalName field itself is not
     * updated; only bundledModel changes.
     */
    public PackageModel replacePartsOfPackageIfNeeds(String newTechnicalName, String newDisplayedName) {
        String packageXml = new String(bundledModel, StandardCharsets.UTF_8);
        packageXml = packageXml.replace(String.format("ContentPackages('%s')", technicalName), String.format("ContentPackages('%s')", newTechnicalName));
        packageXml = replaceValueByRegex(TECHNICAL_NAME_PATTERN, packageXml, newTechnicalName);
        packageXml = replaceValueByRegex(DISPLAY_NAME_PATTERN, packageXml, newDisplayedName);
        bundledModel = packageXml.getBytes(StandardCharsets.UTF_8);
        return this;
    }

    /**
     * Without a match, appendTail copies the whole text, so it comes back unchanged.
     */
    private String replaceValueByRegex(Pattern pattern, String packageXml, String newValue) {
        StringBuffer stringBuffer = new StringBuffer();
        Matcher matcher = pattern.matcher(packageXml);
        if (matcher.find()) {
            String oldValue = matcher.group(1);
            // Within the matched text, only the captured value is replaced.
            // Quoting keeps '$' and '\' characters in the names literal.
            int valueStart = matcher.start(1) - matcher.start();
            matcher.appendReplacement(stringBuffer, Matcher.quoteReplacement(matcher.group(0).substring(0, valueStart) + newValue + matcher.group(0).substring(valueStart + oldValue.length())));
        }
        matcher.appendTail(stringBuffer);
        return stringBuffer.toString();
    }

}
