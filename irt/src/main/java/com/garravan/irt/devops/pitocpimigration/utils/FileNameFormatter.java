/*
 * Turns an arbitrary string, such as a namespace URL, into a token safe for file names.
 */
package com.garravan.irt.devops.pitocpimigration.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class FileNameFormatter {

    private static final Logger log = LoggerFactory.getLogger(FileNameFormatter.class);

    private FileNameFormatter() {
    }

    public static String formatStringForFileName(String string) {
        if (StringUtils.isEmpty(string)) {
            return "";
        }
        String fileName = string.replaceAll("https?:[/]*", "");
        fileName = fileName.replaceAll("[^a-zA-Z0-9-]", "_");
        return fileName;
    }
}
