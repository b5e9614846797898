/*
 * Reads package name prefixes from the property irt.config.exclude-package-prefixes and tells
 * callers whether a package technical name begins with any of them.
 */
package com.garravan.irt.service;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * <pre>
 *     Allows to skip packages whose technical name starts with one of the configured prefixes.
 * </pre>
 */
@Component
public class CpiPackagesFilterService {

    private final List<String> excludePackagePrefixes = new ArrayList<>();

    /**
     * The property defaults to empty; blank entries are dropped and the rest are trimmed, so " abc
     * " is stored as "abc".
     */
    public CpiPackagesFilterService(@Value("${irt.config.exclude-package-prefixes:}") List<String> excludePackagePrefixes) {
        if (excludePackagePrefixes != null) {
            for (String excludePackagePrefix : excludePackagePrefixes) {
                if (StringUtils.isNotBlank(excludePackagePrefix)) {
                    this.excludePackagePrefixes.add(excludePackagePrefix.trim());
                }
            }
        }
    }

    public List<String> getExcludePackagePrefixes() {
        return excludePackagePrefixes;
    }

    /**
     * Returns true on the first prefix that matches, e.g. prefix "Test" skips "TestOrders" but not
     * "MyTest"; with no prefixes configured it returns false for any name, even null.
     */
    public boolean checkIfPackageShouldBeSkipped(String packageTechnicalName) {
        if (CollectionUtils.isEmpty(excludePackagePrefixes)) {
            return false;
        }

        boolean shouldBeSkipped = false;
        for (String excludePackagePrefix : excludePackagePrefixes) {
            if (packageTechnicalName.startsWith(excludePackagePrefix)) {
                shouldBeSkipped = true;
                break;
            }
        }

        return shouldBeSkipped;
    }

}
