package com.fendenex.environet.evo;

import com.fendenex.environet.evo.jaxrs.EvoIOException;
import com.fendenex.environet.evo.svc.JndiService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

/**
 * The application's file store under JndiService.FILE_STORE_LOCATION. Stored files are named by
 * paths relative to it.
 */
public final class FileStore {

    static final String DEVICE_TEMPLATES_DIR = "deviceTemplates";
    static final String USER_IMAGES_DIR = "userImages";
    private static final String DEFAULT_NAME = "file";

    private FileStore() {
    }

    /** A file name made of the title's letters and digits, a timestamp and the extension. */
    public static String getSafeUniqueFileName(String title, String extension) {
        return getSafeUniqueFileName(title, extension, DEFAULT_NAME);
    }

    /** As above; a blank title is replaced by the default name. */
    public static String getSafeUniqueFileName(String title, String extension, String defaultName) {
        String base = title == null ? "" : title.trim().replaceAll("[^A-Za-z0-9._-]+", "_");
        if (base.isEmpty() || base.matches("[._]+")) {
            base = defaultName;
        }
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
        return base + "_" + timestamp + "." + extension;
    }

    /** Saves the Base64 content as a device template file and returns its relative path. */
    public static String saveBase64DeviceTemplate(String name, String extension, String base64) {
        return saveBase64(DEVICE_TEMPLATES_DIR, name, extension, base64);
    }

    /** Saves the Base64 content as a user image and returns its relative path. */
    public static String saveBase64UserImage(String title, String extension, String base64) {
        return saveBase64(USER_IMAGES_DIR, title, extension, base64);
    }

    public static File retrieveFile(String relativePath) {
        return resolve(relativePath).toFile();
    }

    public static byte[] retrieveFileBytes(String relativePath) {
        try {
            return Files.readAllBytes(resolve(relativePath));
        } catch (IOException e) {
            throw new EvoIOException("Cannot read stored file " + relativePath, e);
        }
    }

    public static String retrieveBase64File(String relativePath) {
        return Base64.getEncoder().encodeToString(retrieveFileBytes(relativePath));
    }

    /** Deletes the stored file; a missing file or a null path is ignored. */
    public static void deleteFile(String relativePath) {
        if (relativePath == null) {
            return;
        }
        try {
            Files.deleteIfExists(resolve(relativePath));
        } catch (IOException e) {
            throw new EvoIOException("Cannot delete stored file " + relativePath, e);
        }
    }

    private static String saveBase64(String directory, String title, String extension, String base64) {
        String relativePath = directory + "/" + getSafeUniqueFileName(title, extension);
        Path target = resolve(relativePath);
        try {
            Files.createDirectories(target.getParent());
            Files.write(target, Base64.getMimeDecoder().decode(base64));
        } catch (IOException | IllegalArgumentException e) {
            throw new EvoIOException("Cannot store file " + relativePath, e);
        }
        return relativePath;
    }

    private static Path resolve(String relativePath) {
        if (JndiService.FILE_STORE_LOCATION == null) {
            throw new EvoIOException("No file store location is configured");
        }
        return Paths.get(JndiService.FILE_STORE_LOCATION).resolve(relativePath);
    }
}
