package com.garravan.irt.util;

/**
 * Defaults of PRO transports that depend on the environment IRT runs in.
 */
public enum ProTransportsEnvironmentConfig {
    ;

    /**
     * Whether new transport configurations of non-binary landscapes use scenario mapping. Set with
     * the system property irt.pro-transports.use-scenario-mapping-by-default; off by default.
     */
    public static final boolean USE_SCENARIO_MAPPING_BY_DEFAULT =
        Boolean.parseBoolean(System.getProperty("irt.pro-transports.use-scenario-mapping-by-default", "false"));
}
