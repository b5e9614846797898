/*
 * Wraps either of two integration directory configuration objects, the plain form or the 750 form,
 * behind one set of read methods, so callers need not branch on the model. Each constructor sets
 * one field and leaves the other null. Every delegating accessor reads the plain object when it is
 * set and otherwise reads the 750 one. The two static factories turn lists of either form into
 * lists of wrappers. Receivers come back as a CommonReceivers wrapper built the same way. Values
 * that only the 750 form carries come back as false or null for the plain form.
 */
package com.garravan.irt.pro.integration.util;

import com.garravan.integration.directory.dto.AdvancedSettings;
import com.garravan.integration.directory.dto.InboundProcessing;
import com.garravan.integration.directory.dto.IntegratedConfiguration;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.IntegrationDirectoryObject;
import com.garravan.integration.directory.dto.IntegrationDirectoryObjectId;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.ObjectAdministrativeData;
import com.garravan.integration.directory.dto.OutboundProcessing;
import com.garravan.integration.directory.dto.ReceiverInterfaces;
import com.garravan.integration.directory.dto.global.LONGDescription;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonIntegratedConfiguration implements IntegrationDirectoryObject {

    private static final Logger log = LoggerFactory.getLogger(CommonIntegratedConfiguration.class);

    /**
     * Only one of these two is set in a wrapper built from a non-null argument, and every accessor
     * branches on which one it is.
     */
    private final IntegratedConfiguration integratedConfiguration;
    private final IntegratedConfiguration750 integratedConfiguration750;

    /**
     * Builds one wrapper per element into a new list, in input order. An empty input gives an
     * empty list, and the input list is not modified. The 750 factory below does the same.
     */
    public static List<CommonIntegratedConfiguration> createFromListOfIntegratedConfiguration(List<IntegratedConfiguration> integratedConfigurations) {
        List<CommonIntegratedConfiguration> result = new ArrayList<>();
        for (IntegratedConfiguration integratedConfiguration : integratedConfigurations) {
            result.add(new CommonIntegratedConfiguration(integratedConfiguration));
        }
        return result;
    }

    public static List<CommonIntegratedConfiguration> createFromListOfIntegratedConfiguration750(List<IntegratedConfiguration750> integratedConfiguration750s) {
        List<CommonIntegratedConfiguration> result = new ArrayList<>();
        for (IntegratedConfiguration750 integratedConfiguration750 : integratedConfiguration750s) {
            result.add(new CommonIntegratedConfiguration(integratedConfiguration750));
        }
        return result;
    }

    /**
     * Leaves the 750 field null, so for this wrapper is750 returns false and getLogging and
     * getStaging return null.
     */
    public CommonIntegratedConfiguration(IntegratedConfiguration integratedConfiguration) {
        this.integratedConfiguration = integratedConfiguration;
        this.integratedConfiguration750 = null;
    }

    public CommonIntegratedConfiguration(IntegratedConfiguration750 integratedConfiguration750) {
        this.integratedConfiguration750 = integratedConfiguration750;
        this.integratedConfiguration = null;
    }

    @Override
    public IntegrationDirectoryObjectId getId() {
        // The plain form is tested first, and a wrapper whose plain field is null falls through to
        // the 750 object. Every delegating getter below follows the same pattern.
        if (this.integratedConfiguration != null) {
            return this.integratedConfiguration.getId();
        } else {
            return this.integratedConfiguration750.getId();
        }
    }

    public IntegratedConfiguration getIntegratedConfiguration() {
        return integratedConfiguration;
    }

    public IntegratedConfiguration750 getIntegratedConfiguration750() {
        return integratedConfiguration750;
    }

    public MessageHeaderID getIntegratedConfigurationID() {
        if (this.integratedConfiguration != null) {
            return this.integratedConfiguration.getIntegratedConfigurationID();
        } else {
            return this.integratedConfiguration750.getIntegratedConfigurationID();
        }
    }

    public String getMasterLanguage() {
        if (this.integratedConfiguration != null) {
            return this.integratedConfiguration.getMasterLanguage();
        } else {
            return this.integratedConfiguration750.getMasterLanguage();
        }
    }

    public List<LONGDescription> getDescription() {
        if (this.integratedConfiguration != null) {
            return this.integratedConfiguration.getDescription();
        } else {
            return this.integratedConfiguration750.getDescription();
        }
    }

    /**
     * Returns false for the plain form, which is not asked for a wildcard flag here. For the 750
     * form the flag is read from its receivers object.
     */
    public boolean isReceiverWildcardIndicator() {
        if (this.integratedConfiguration != null) {
            return false;
        } else {
            return this.integratedConfiguration750.getReceivers().isReceiverWildcardIndicator();
        }
    }

    public List<OutboundProcessing> getOutboundProcessing() {
        if (this.integratedConfiguration != null) {
            return this.integratedConfiguration.getOutboundProcessing();
        } else {
            return this.integratedConfiguration750.getOutboundProcessing();
        }
    }

    public InboundProcessing getInboundProcessing() {
        if (this.integratedConfiguration != null) {
            return this.integratedConfiguration.getInboundProcessing();
        } else {
            return this.integratedConfiguration750.getInboundProcessing();
        }
    }

    public ObjectAdministrativeData getAdministrativeData() {
        if (this.integratedConfiguration != null) {
            return this.integratedConfiguration.getAdministrativeData();
        } else {
            return this.integratedConfiguration750.getAdministrativeData();
        }
    }

    public List<ReceiverInterfaces> getReceiverInterfaces() {
        if (this.integratedConfiguration != null) {
            return this.integratedConfiguration.getReceiverInterfaces();
        } else {
            return this.integratedConfiguration750.getReceiverInterfaces();
        }
    }

    /**
     * Returns a fresh CommonReceivers around the receivers object on each call. CommonReceivers
     * throws IllegalArgumentException for a null receivers object, so a configuration without
     * receivers fails here rather than returning null.
     */
    public CommonReceivers getReceivers() {
        if (this.integratedConfiguration != null) {
            return new CommonReceivers(this.integratedConfiguration.getReceivers());
        } else {
            return new CommonReceivers(this.integratedConfiguration750.getReceivers());
        }
    }

    /**
     * Logging and staging settings are read only from the 750 form. A plain-form wrapper yields
     * null here and in getStaging, so callers must check for null.
     */
    public AdvancedSettings getLogging() {
        return integratedConfiguration750 != null ? integratedConfiguration750.getLogging() : null;
    }

    public AdvancedSettings getStaging() {
        return integratedConfiguration750 != null ? integratedConfiguration750.getStaging() : null;
    }

    /**
     * True only for wrappers built from the 750 form. Callers can use it to decide whether
     * getLogging, getStaging and the wildcard flag carry real values.
     */
    public boolean is750() {
        return integratedConfiguration750 != null;
    }

    /**
     * Uses the configuration ID as the text form, so it relies on getIntegratedConfigurationID
     * returning a non-null value.
     */
    @Override
    public String toString() {
        return getIntegratedConfigurationID().toString();
    }
}
