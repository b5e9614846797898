/*
 * Kinds of mig update process; ALL is the only one defined.
 */
package com.garravan.irt.changetracking.migupdateprocess.domain;

public enum MigUpdateProcessType {

    ALL
}
