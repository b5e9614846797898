/*
 * Abstract entity whose subclasses must report a data type string and a title.
 */
package com.garravan.irt.common.model;

public abstract class IntegrationObjectData extends AbstractEntity {

    public abstract String getIntegrationObjectDataType();

    public abstract String getTitle();

}
