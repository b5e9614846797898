/*
 * Wraps a named payload as a CPI object model exposed as JSON: create stores the name and bytes,
 * and getModelXml pairs a path built from the name with those same bytes.
 */
package com.garravan.irt.common.model.cpiobjectmodel;

import com.garravan.commons.Assert;

import org.apache.commons.lang3.tuple.MutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityContentObjectModel extends CpiObjectModel{

    private static final Logger log = LoggerFactory.getLogger(SecurityContentObjectModel.class);

    /**
     * Nothing is checked here, so a null payload is only rejected when getModelXml is called.
     */
    public static SecurityContentObjectModel create(String technicalName, byte[] payload) {
        SecurityContentObjectModel securityContentObjectModel = new SecurityContentObjectModel();
        securityContentObjectModel.technicalName = technicalName;
        securityContentObjectModel.bundledModel = payload;
        return securityContentObjectModel;
    }

    @Override
    public MutablePair<String, byte[]> getModelXml() {
        Assert.notNull(bundledModel, "Payload must be not null!");
        // A technicalName of "Keys" gives the path "/Keys.json".
        return new MutablePair<>(String.format("/%s.json", technicalName), bundledModel);
    }

    @Override
    public String getPayloadExtension() {
        return "json";
    }

}
