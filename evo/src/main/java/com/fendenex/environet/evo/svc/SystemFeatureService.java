package com.fendenex.environet.evo.svc;

import org.springframework.stereotype.Service;

/**
 * Which optional features this installation offers. Features are switched on by the setting
 * evo/features (JNDI environment or system property evo.features), a comma-separated list; a
 * null feature means one that is always available.
 */
@Service
public class SystemFeatureService {

    public boolean isFeatureEnabled(String feature) {
        if (feature == null) {
            return true;
        }
        String features = JndiService.lookup("evo/features", "evo.features");
        if (features == null) {
            return false;
        }
        for (String enabled : features.split(",")) {
            if (enabled.trim().equalsIgnoreCase(feature)) {
                return true;
            }
        }
        return false;
    }
}
