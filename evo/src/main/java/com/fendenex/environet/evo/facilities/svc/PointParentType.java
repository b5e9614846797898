package com.fendenex.environet.evo.facilities.svc;

/**
 * Types of resource that can contain points.
 */
public enum PointParentType
{
    /**
     * DEVICE through TENANT are the kinds of parent a point can belong to.
     */
    DEVICE,
    RACK,
    CIRCUIT,
    GROUP,
    TENANT
}
