package com.fendenex.environet.evo.dashboards.svc;

/** Kinds of item on a dashboard. */
public enum DashboardItemType {
    REPORTLET, VIEW
}
