/*
 * Five recurrence periods, from hourly up to yearly.
 */
package com.garravan.irt.common.model.enumeration;

public enum TimeUnit {
    HOURLY, DAILY, WEEKLY, MONTHLY, YEARLY
}
