/*
 * Brings the stored database schema version up to the product version. It reads the stored version
 * through SchemaVersionService; the value "0" means a fresh install, so only the product version
 * is recorded. Otherwise it finds the UpdateScript subtypes in the update-scripts package, gets
 * each as a Spring bean and sorts them by numeric version. It runs every script newer than the
 * stored version and not beyond the product version, recording each version as it goes, and then
 * records the product version itself.
 */
package com.fendenex.environet.evo.svc;

import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.updateScripts.UpdateScript;

import java.util.Map;
import java.util.TreeMap;

import org.reflections.Reflections;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service
public class UpdateService
{
    private final ApplicationContext applicationContext;

    private final SchemaVersionService schemaVersionService;

    /**
     * A stored version equal to this marks a fresh install, for which no scripts are run.
     */
    static final String INSTALL_SCHEMA_VERSION = "0";

    /**
     * Applies all update scripts that have a version higher than the current database version based on the order (ascending)
     * of the script versions.
     *
     * @param currentVersion the product version that the schema should be brought up to
     */
    public void performUpdates (final String currentVersion) {

        // With no product version there is nothing to compare against, so the schema is left as
        // is.
        if (currentVersion == null) {
            return;
        }

        EvoLogger.info("Product version: " + currentVersion);

        // Read the stored schema version
        String schemaVersion = getSchemaVersion();

        // A fresh install only records the current version
        if (schemaVersion.equals(INSTALL_SCHEMA_VERSION)) {
            updateSchemaVersion(currentVersion);
            EvoLogger.info("Schema version: " + currentVersion);
            return;
        }

        EvoLogger.info("Schema version: " + schemaVersion);
        // This is a plain string comparison; "1.2" against "1.2.0" goes on to the loop, which runs
        // nothing, and then the schema version is rewritten as "1.2.0".
        if (schemaVersion.equals(currentVersion)) {
            EvoLogger.info("System is up to date !");
            return;
        }

        int count = 0;
        // Starting from the stored version keeps the final log correct when no script runs.
        String lastVersionApplied = schemaVersion; // Set the last-applied version to the current schema version
        try {
            Map<String, UpdateScript> updateScripts = loadUpdateScripts("com.fendenex.environet.evo.updateScripts");
            for (Map.Entry<String, UpdateScript> updateScriptEntry : updateScripts.entrySet()) {
                String version = updateScriptEntry.getKey();
                UpdateScript updateScript = updateScriptEntry.getValue();

                // Only run update if newer than schema version and not beyond the product version
                if (compareVersionStrings(version, schemaVersion) <= 0 || compareVersionStrings(version, currentVersion) > 0) {
                    // For example, with a stored version of 2.1 and a product version of 2.3,
                    // scripts 2.2 and 2.3 run, while 2.1 and 2.4 are skipped.
                    continue;
                }

                EvoLogger.info("Performing version " + version + " update.");
                updateScript.runUpdate();
                // The version is recorded after each script, so if a later one fails the schema
                // stays at the last one that succeeded, and the next run resumes after it.
                updateSchemaVersion(version);
                lastVersionApplied = version;
                count++;
            }

            // Update database version to match the system version.
            if (!lastVersionApplied.equals(currentVersion)) {
                // This also covers the case where no script carries exactly the product version.
                updateSchemaVersion(currentVersion);
                lastVersionApplied = currentVersion;
            }

        } catch (Exception e) {
            // Failures are logged and not rethrown. A failure while loading scripts stops every
            // script, because loading finishes before any script runs.
            EvoLogger.severe("Error performing dynamic updates.", e);
        } finally {
            // These logs run in finally, so they report progress even after a failure.
            EvoLogger.info(count + " dynamic update(s) applied.");
            EvoLogger.info("Schema version is now: " + lastVersionApplied);
        }
    }

    Map<String, UpdateScript> loadUpdateScripts (String packageName) {
        // The comparator makes iteration ascending by number, so "1.10" comes after "1.9". Keys it
        // treats as equal, such as "1" and "1.0", count as duplicates.
        Map<String, UpdateScript> updateScripts = new TreeMap<>(this::compareVersionStrings);

        Reflections reflections = new Reflections(packageName);
        reflections.getSubTypesOf(UpdateScript.class).forEach((clazz) -> {
            try {
                // Each subtype found by the scan must resolve to a single Spring bean; otherwise
                // getBean throws and the error is wrapped below.
                UpdateScript updateScript = applicationContext.getBean(clazz);
                if (updateScript.getVersion() == null) {
                    throw new Exception("Script version is not set.");
                }
                if (updateScripts.containsKey(updateScript.getVersion())) {
                    throw new Exception("Script version is already loaded.");
                }
                updateScripts.put(updateScript.getVersion(), updateScript);
            } catch (Exception e) {
                throw new RuntimeException("Error loading update script " + clazz.getName() + ".", e);
            }
        });
        return updateScripts;
    }

    /**
     * performUpdates calls equals on this value, so it must not be null.
     */
    String getSchemaVersion () {
        return schemaVersionService.getSchemaVersion();
    }

    void updateSchemaVersion (String version) {
        schemaVersionService.updateSchemaVersion(version);
    }

    /**
     * Compares dot-separated parts as integers, treating missing parts as 0 and a null string as
     * "0". For example, "2" equals "2.0.0", and "1.10" against "1.9" is positive. A non-numeric
     * part throws NumberFormatException.
     */
    private int compareVersionStrings (String a, String b) {
        String[] aParts = a != null ? a.split("\\.") : new String[] {};
        String[] bParts = b != null ? b.split("\\.") : new String[] {};

        int length = Math.max(aParts.length, bParts.length);
        for (int i = 0; i < length; i++) {
            String as = aParts.length > i ? aParts[i] : "0";
            String bs = bParts.length > i ? bParts[i] : "0";
            int result = Integer.compare(Integer.parseInt(as), Integer.parseInt(bs));

            if (result != 0) {
                return result;
            }
        }

        return 0;
    }

    public UpdateService (ApplicationContext applicationContext, SchemaVersionService schemaVersionService) {
        super();
        this.applicationContext = applicationContext;
        this.schemaVersionService = schemaVersionService;
    }
}
