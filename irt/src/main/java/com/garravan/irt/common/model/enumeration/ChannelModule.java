/*
 * Enumerates channel modules: four staged IRT modules, four staged SAP log modules and five bean
 * modules. Static helpers test a collection of modules against modules given as varargs or as a
 * set, checking whether all, at least one, or none of them are present, and each set overload
 * behaves like its varargs twin.
 */
package com.garravan.irt.common.model.enumeration;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public enum ChannelModule {
    IRT_MODULE_STAGE_1,
    IRT_MODULE_STAGE_2,
    IRT_MODULE_STAGE_3,
    IRT_MODULE_STAGE_4,

    SAP_LOG_MODULE_STAGE_1,
    SAP_LOG_MODULE_STAGE_2,
    SAP_LOG_MODULE_STAGE_3,
    SAP_LOG_MODULE_STAGE_4,

    REQUEST_RESPONSE_BEAN_MODULE,
    RESPONSE_ONE_WAY_BEAN_MODULE,
    REQUEST_ONE_WAY_BEAN_MODULE,
    WAIT_RESPONSE_BEAN_MODULE,
    NOTIFY_RESPONSE_BEAN_MODULE;

    /**
     * Returns a new array of the eight staged IRT and SAP log modules, leaving out the five bean
     * modules, so a caller can change it without affecting later calls.
     */
    public static ChannelModule[] getIrtModules() {
        return new ChannelModule[] {IRT_MODULE_STAGE_1, IRT_MODULE_STAGE_2, IRT_MODULE_STAGE_3, IRT_MODULE_STAGE_4,
                                    SAP_LOG_MODULE_STAGE_1, SAP_LOG_MODULE_STAGE_2, SAP_LOG_MODULE_STAGE_3, SAP_LOG_MODULE_STAGE_4};
    }

    /**
     * True when every module to check is in the collection; repeats in the check list need only
     * one match, and an empty check list gives true.
     */
    public static boolean containsAllModules(Collection<ChannelModule> actualModules, ChannelModule... modulesToCheck) {
        return CollectionUtils.containsAll(actualModules, Arrays.asList(modulesToCheck));
    }

    public static boolean containsAllModules(Collection<ChannelModule> actualModules, Set<ChannelModule> modulesToCheck) {
        return CollectionUtils.containsAll(actualModules, modulesToCheck);
    }

    /**
     * Tests whether the intersection is non-empty, so it is true when at least one module to check
     * is present; an empty check list or empty collection gives false.
     */
    public static boolean containsModules(Collection<ChannelModule> actualModules, ChannelModule... modulesToCheck) {
        return !CollectionUtils.intersection(actualModules, Arrays.asList(modulesToCheck)).isEmpty();
    }

    public static boolean containsModules(Collection<ChannelModule> actualModules, Set<ChannelModule> modulesToCheck) {
        return !CollectionUtils.intersection(actualModules, modulesToCheck).isEmpty();
    }

    /**
     * True when none of the modules to check is present, which includes the case of an empty check
     * list.
     */
    public static boolean notContainsAnyModules(Collection<ChannelModule> actualModules, ChannelModule... modulesToCheck) {
        return !containsModules(actualModules, modulesToCheck);
    }

    public static boolean notContainsAnyModules(Collection<ChannelModule> actualModules, Set<ChannelModule> modulesToCheck) {
        return !containsModules(actualModules, modulesToCheck);
    }
}
