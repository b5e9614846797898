package com.garravan.commons;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Compression of stored payloads (GZIP) and single-entry zip archives.
 */
public final class ZipUtils {

    private ZipUtils() {
    }

    /**
     * GZIP-compresses the bytes; null is compressed as an empty payload.
     */
    public static byte[] compress(byte[] payload) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(outputStream)) {
            if (payload != null) {
                gzipOutputStream.write(payload);
            }
        }
        return outputStream.toByteArray();
    }

    /**
     * Reverses {@link #compress(byte[])}.
     */
    public static byte[] decompress(byte[] compressedPayload) throws IOException {
        try (GZIPInputStream gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(compressedPayload))) {
            return IOUtils.toByteArray(gzipInputStream);
        }
    }

    /**
     * Builds a zip archive holding the bytes as its one entry named entryName.
     */
    public static byte[] compress(byte[] payload, String entryName) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream)) {
            zipOutputStream.putNextEntry(new ZipEntry(entryName));
            if (payload != null) {
                zipOutputStream.write(payload);
            }
            zipOutputStream.closeEntry();
        }
        return outputStream.toByteArray();
    }
}
