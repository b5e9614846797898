package com.garravan.irt.license;

/**
 * Version of the license data model a license was issued with; it travels with the license JSON.
 */
public enum LicenseModelVersion {
    V1,
    V2
}
