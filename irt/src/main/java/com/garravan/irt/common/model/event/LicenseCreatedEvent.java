/*
 * Declares an empty event type with no fields and no AbstractEvent base.
 */
package com.garravan.irt.common.model.event;

public class LicenseCreatedEvent {
}
