/*
 * Supplies a web application ID for a partner, honouring a force-update flag.
 */
package com.garravan.irt.common.model.util;

@FunctionalInterface
public interface WebApplicationIdSupplier {
    String getWebApplicationId(String partnerId, boolean useForceUpdate);
}
