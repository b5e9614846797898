/*
 * Compares version strings of the form "major.minor.patch[-prerelease]". isNewVersionLower orders
 * two versions by numeric segments, then by pre-release suffix. isDirectNextVersion checks whether
 * the new version is an immediate successor, using extractVersionParts for the numbers and
 * isNextPreRelease for same-number pre-releases. All methods are static and keep no state.
 */
package com.garravan.irt.common.model.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNumeric;

public class VersionComparator {

    private static final Logger log = LoggerFactory.getLogger(VersionComparator.class);

    /**
         * This method determines if new version is lower than old
         *
         * @param newVersion the new version
         * @param oldVersion the old version
         * @return true if the new version is lower than old
         */
        public static boolean isNewVersionLower(String newVersion, String oldVersion) {
            log.debug("#isNewVersionLower: newVersion={}, oldVersion={}", newVersion, oldVersion);

            // A blank version on either side is treated as not lower rather than as an error.
            if (isBlank(newVersion) || isBlank(oldVersion)) {
                log.debug("cannot proceed to version comparison ,found empty version");
                return false;
            }

            // The limit of 2 splits only at the first hyphen, so "1.2.0-rc-1" gives numbers
            // "1.2.0" and pre-release "rc-1".
            String[] newVersionParts = newVersion.split("-", 2);
            String[] oldVersionParts = oldVersion.split("-", 2);

            String[] newNumericParts = newVersionParts[0].split("\\.");
            String[] oldNumericParts = oldVersionParts[0].split("\\.");

            int newLength = newNumericParts.length;
            int oldLength = oldNumericParts.length;
            int maxLength = Math.max(newLength, oldLength);

            for (int i = 0; i < maxLength; i++) {
                // A missing or non-numeric segment counts as 0, so "1.2" equals "1.2.0". Example:
                // "1.2.3" against "1.10.0" ties at 1, then 2 < 10 returns true. A digit run too
                // large for an int throws NumberFormatException.
                int newPart = 0;
                int oldPart = 0;

                if (i < newLength && !newNumericParts[i].isEmpty() && isNumeric(newNumericParts[i])) {
                    newPart = Integer.parseInt(newNumericParts[i]);
                }
                if (i < oldLength && !oldNumericParts[i].isEmpty() && isNumeric(oldNumericParts[i])) {
                    oldPart = Integer.parseInt(oldNumericParts[i]);
                }

                if (newPart != oldPart) {
                    return newPart < oldPart;
                }
            }

            // Reached only when all numeric segments tie. A pre-release ranks below its release,
            // so "1.0.0-rc" is lower than "1.0.0". Two suffixes compare as plain strings, so
            // "alpha" is lower than "beta".
            if (newVersionParts.length > 1 || oldVersionParts.length > 1) {
                String newPreRelease = newVersionParts.length > 1 ? newVersionParts[1] : "";
                String oldPreRelease = oldVersionParts.length > 1 ? oldVersionParts[1] : "";

                if (!newPreRelease.isEmpty() && oldPreRelease.isEmpty()) {
                    return true;
                } else if (newPreRelease.isEmpty() && !oldPreRelease.isEmpty()) {
                    return false;
                } else {
                    return newPreRelease.compareTo(oldPreRelease) < 0;
                }
            }

            // Equal versions without any suffix are not lower.
            return false;
        }

        /**
         * Examples: from 1.2.3, the versions 1.2.4, 1.3.0 and 2.0.0 are direct successors, while
         * 1.3.1 and 2.1.0 are not. With equal numbers, the pre-release rule decides. There is no
         * blank check: a null version throws NullPointerException, and a non-numeric first segment
         * throws NumberFormatException.
         */
        public static boolean isDirectNextVersion(String newVersion, String oldVersion) {
            int[] newParts = extractVersionParts(newVersion);
            int[] oldParts = extractVersionParts(oldVersion);

            int majorNew = newParts[0];
            int minorNew = newParts[1];
            int patchNew = newParts[2];

            int majorOld = oldParts[0];
            int minorOld = oldParts[1];
            int patchOld = oldParts[2];

            if (majorNew == majorOld) {
                if (minorNew == minorOld) {
                    return patchNew == patchOld + 1 || (patchNew == patchOld && isNextPreRelease(newVersion, oldVersion));
                } else {
                    return minorNew == minorOld + 1 && patchNew == 0;
                }
            } else {
                return majorNew == majorOld + 1 && minorNew == 0 && patchNew == 0;
            }
        }

        /**
         * Splits on both dots and hyphens. A minor or patch segment that is missing or non-numeric
         * becomes 0, so "2-rc1" gives {2, 0, 0}.
         */
        private static int[] extractVersionParts(String version) {
            String[] parts = version.split("[.-]");
            int major = Integer.parseInt(parts[0]);
            int minor = parts.length > 1 && isNumeric(parts[1]) ? Integer.parseInt(parts[1]) : 0;
            int patch = parts.length > 2 && isNumeric(parts[2]) ? Integer.parseInt(parts[2]) : 0;
            return new int[] {major, minor, patch};
        }

        /**
         * Compares the fourth token as text, and only when both versions split into the same
         * number of tokens, more than three. Example: "1.0.0-rc2" against "1.0.0-rc1" is true, but
         * "1.0.0-rc1" against "1.0.0" is false.
         */
        private static boolean isNextPreRelease(String newVersion, String oldVersion) {
            String[] newParts = newVersion.split("[.-]");
            String[] oldParts = oldVersion.split("[.-]");

            if (newParts.length == oldParts.length && newParts.length > 3) {
                return newParts[3].compareTo(oldParts[3]) > 0;
            }
            return false;
        }
    }
