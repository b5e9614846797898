/*
 * Marker interface, with no methods, for synchronization result types.
 */
package com.garravan.irt.common.dto.synchronization;

public interface SynchronizationResult {

}
