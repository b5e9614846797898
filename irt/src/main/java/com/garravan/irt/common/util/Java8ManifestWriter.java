package com.garravan.irt.common.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Writes a manifest the way Java 8 did: "Manifest-Version" first, then the other main attributes,
 * then the named sections; lines end with CRLF and are continued after 72 characters of the UTF-8
 * encoded line (a continuation starts with a space). Later JDKs wrap lines differently, which
 * changes the bundles of CPI artifacts even when no attribute changed. The stream is not closed.
 */
public final class Java8ManifestWriter {

    private static final String LINE_END = "\r\n";

    private Java8ManifestWriter() {
    }

    public static void write(Manifest manifest, OutputStream outputStream) throws IOException {
        StringBuilder content = new StringBuilder();
        Attributes mainAttributes = manifest.getMainAttributes();
        String version = mainAttributes.getValue(Attributes.Name.MANIFEST_VERSION);
        if (version != null) {
            content.append(line(Attributes.Name.MANIFEST_VERSION.toString(), version));
            String signatureVersion = mainAttributes.getValue(Attributes.Name.SIGNATURE_VERSION);
            if (signatureVersion != null) {
                content.append(line(Attributes.Name.SIGNATURE_VERSION.toString(), signatureVersion));
            }
        }
        for (Map.Entry<Object, Object> attribute : mainAttributes.entrySet()) {
            String name = attribute.getKey().toString();
            if (version != null && (Attributes.Name.MANIFEST_VERSION.toString().equalsIgnoreCase(name)
                || Attributes.Name.SIGNATURE_VERSION.toString().equalsIgnoreCase(name))) {
                continue;
            }
            content.append(line(name, String.valueOf(attribute.getValue())));
        }
        content.append(LINE_END);

        for (Map.Entry<String, Attributes> entry : manifest.getEntries().entrySet()) {
            content.append(line("Name", entry.getKey()));
            for (Map.Entry<Object, Object> attribute : entry.getValue().entrySet()) {
                content.append(line(attribute.getKey().toString(), String.valueOf(attribute.getValue())));
            }
            content.append(LINE_END);
        }
        // every char of content stands for one byte of the UTF-8 encoding
        outputStream.write(content.toString().getBytes(StandardCharsets.ISO_8859_1));
        outputStream.flush();
    }

    /**
     * "name: value" and the line end, the value as UTF-8 bytes (one char per byte), continued with
     * CRLF and a space so that no line is longer than 72 bytes.
     */
    private static String line(String name, String value) {
        StringBuilder line = new StringBuilder(name).append(": ")
            .append(new String(value.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1))
            .append(LINE_END);
        int length = line.length();
        if (length > 72) {
            int index = 70;
            while (index < length - 2) {
                line.insert(index, "\r\n ");
                index += 72;
                length += 3;
            }
        }
        return line.toString();
    }
}
