/*
 * Lists the three view component kinds: GROUP, HEATMAP and HEATMAP_AREA.
 */
package com.fendenex.environet.evo.views.svc;

public enum ViewComponentType {
    GROUP,
    HEATMAP,
    HEATMAP_AREA;
}
