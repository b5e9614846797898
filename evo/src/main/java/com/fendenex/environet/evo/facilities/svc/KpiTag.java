/*
 * Three plain enum tags, KPI1 to KPI3, carrying no fields or methods.
 */
package com.fendenex.environet.evo.facilities.svc;

public enum KpiTag {
    KPI1,
    KPI2,
    KPI3;
}
