package com.fendenex.environet.evo.scheduling.data.entity;

/**
 * An entity that carries a schedule, such as a scheduled report.
 */
public interface Schedulable {

    String getId();
}
