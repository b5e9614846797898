package com.garravan.irt.common.model;

import org.apache.commons.lang3.tuple.MutablePair;

/**
 * The downloaded model of an API Management object (an API proxy or a key value map): its name
 * and its bundled payload.
 */
public abstract class ApiManagementObjectModel {

    protected String apiManagementObjectName;

    protected byte[] bundledModel;

    protected ApiManagementObjectModel() {
    }

    /**
     * The entry that describes the object: its file name in the bundle and its content.
     */
    public abstract MutablePair<String, byte[]> getApiManagementObjectModel();

    public String getApiManagementObjectName() {
        return apiManagementObjectName;
    }

    public byte[] getBundledModel() {
        return bundledModel;
    }
}
