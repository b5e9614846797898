/*
 * The two sort directions a reportlet can be given.
 */
package com.fendenex.environet.evo.analytics.svc;

public enum ReportletSortMethod {
    ASCENDING,
    DESCENDING;
}
