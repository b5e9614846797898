/*
 * Declares two named file formats, PDF and XLSX, as enum constants.
 */
package com.fendenex.environet.evo.analytics.svc;

public enum FileType {
    PDF,
    XLSX
}
