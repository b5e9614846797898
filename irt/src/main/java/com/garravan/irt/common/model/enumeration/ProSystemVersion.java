/*
 * Known PRO system releases, each with a display title and an identifier string; a lookup tells
 * whether a given identifier belongs to a listed release.
 */
package com.garravan.irt.common.model.enumeration;

public enum ProSystemVersion {
    PRO_7_1("SAP PI 7.1", "1879eed0-7b4e-11d9-87c6-c81c0a114c15"),
    PRO_7_31("SAP PI 7.31", "7e9a3ca7-82ab-11df-b3ad-f6750a424100"),
    PRO_7_4("SAP PI 7.4", "c90d3621-a40a-11e1-8645-d49f0a4290b1"),
    PRO_7_5("SAP PI 7.5", "0050568f-0aac-1ed4-a6e5-6926325e2eb3");

    private String title;
    private String scvi;

    ProSystemVersion(String title, String scvi) {
        this.title = title;
        this.scvi = scvi;
    }

    /**
     * Exact, case-sensitive comparison against all four identifiers; null or an unlisted
     * identifier returns false.
     */
    public static boolean isStandardScvId(String scvId) {
        for (ProSystemVersion proSystemVersion : ProSystemVersion.values()) {
            if (proSystemVersion.getScvi().equals(scvId)) {
                return true;
            }
        }
        return false;
    }

    public String getTitle() {
        return title;
    }

    public String getScvi() {
        return scvi;
    }
}
