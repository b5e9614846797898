package com.fendenex.environet.evo.views.svc;

/** How a view component's label is drawn. */
public enum LabelStyle {
    NONE, NAME, VALUE, NAME_AND_VALUE
}
