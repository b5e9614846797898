/*
 * Provides the content-converter jar as bytes for a migration. It prefers the asset named
 * content-converter.jar from the latest release of a public GitHub repository, and otherwise falls
 * back to a copy bundled on the classpath. Any failure to download, including a release that lacks
 * the asset, is written to the migration log as a warning for the given integration object, and
 * the bundled jar is returned. The only error that reaches the caller is a failure to read that
 * bundled copy.
 */
package com.garravan.irt.devops.pitocpimigration;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

import static java.lang.String.format;

@Service
public class ContentConverterLoader {

    private static final Logger log = LoggerFactory.getLogger(ContentConverterLoader.class);

    /**
     * Bundled fallback jar, injected from the classpath by Spring.
     */
    private final Resource contentConverterJarResource;

    public ContentConverterLoader(
            @Value("classpath:pitocpimigration/content-converter.jar") Resource contentConverterJarResource) {
        this.contentConverterJarResource = contentConverterJarResource;
    }

    /**
     * Always returns jar bytes unless the bundled resource cannot be read. The GitHub download is
     * attempted again on every call, with no caching of either source.
     */
    public byte[] loadContentConverterJar(MigrationLogData migrationLogData, String integrationObjectName) {
        log.debug("#loadContentConverterJar(MigrationLogData migrationLogData, String integrationObjectName): {}", integrationObjectName);
        try {
            // A fresh RestTemplate with default settings is built for each call.
            RestTemplate restTemplate = new RestTemplate();
            String responseBody = restTemplate.getForObject("https://api.github.com/repos/example-org/content-converter/releases/latest", String.class);
            JSONObject jsonObject = new JSONObject(responseBody);
            JSONArray assetsArray = jsonObject.getJSONArray("assets");
            String downloadUrl = null;

            // Scans the release assets in order and stops at the first one whose name is exactly
            // content-converter.jar.
            for (int i = 0; i < assetsArray.length(); i++) {
                JSONObject assetObject = assetsArray.getJSONObject(i);
                String assetName = assetObject.getString("name");
                if ("content-converter.jar".equals(assetName)) {
                    downloadUrl = assetObject.getString("browser_download_url");
                    break;
                }
            }
            if (downloadUrl != null) {
                // If this download throws, the catch below logs a warning and the bundled jar is
                // used.
                return restTemplate.getForObject(downloadUrl, byte[].class);
            } else {
                MigrationLogger.addMessage(
                        migrationLogData,
                        MigrationLogType.WARNING,
                        MigrationLogStage.CONTENT_CONVERTER_DOWNLOADING,
                        "Can't download content-converter.jar from GitHub. Can't find a 'content-converter.jar' or its download link. " +
                                "A local version of the jar will be used instead.",
                        integrationObjectName
                );
            }
        } catch (Exception ex) {
            MigrationLogger.addMessage(
                    migrationLogData,
                    MigrationLogType.WARNING,
                    MigrationLogStage.CONTENT_CONVERTER_DOWNLOADING,
                    format(
                            "Can't download content-converter.jar from GitHub. A local version of the jar will be used instead. Error message: %s.",
                            ExceptionUtils.getMessage(ex)
                    ),
                    integrationObjectName
            );
        }
        // Reached both when no matching asset exists and after any exception in the download path.
        return getContentConverterJarResource();
    }

    /**
     * Reads the whole bundled jar into memory and wraps an IOException in an unchecked
     * ApplicationException.
     */
    private byte[] getContentConverterJarResource() {
        try (InputStream inputStream = contentConverterJarResource.getInputStream()) {
            return IOUtils.toByteArray(inputStream);
        } catch (IOException ex) {
            throw new ApplicationException("Can't read pitocpimigration/content-converter.jar", ex);
        }
    }
}
