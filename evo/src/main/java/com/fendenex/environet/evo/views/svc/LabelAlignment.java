package com.fendenex.environet.evo.views.svc;

/** Where a view component's label sits. */
public enum LabelAlignment {
    TOP, BOTTOM, LEFT, RIGHT, CENTER
}
