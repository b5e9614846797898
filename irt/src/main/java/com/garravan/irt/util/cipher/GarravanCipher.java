package com.garravan.irt.util.cipher;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

/**
 * Encrypts the credentials that IRT stores (agent passwords, client secrets, password properties,
 * security content) with AES-256 in GCM mode. Every value gets a random 12-byte IV, so encrypting
 * the same secret twice gives different texts; the stored form is Base64 of IV followed by the
 * ciphertext and its tag. A changed or foreign value fails to decrypt.
 * <p>
 * The key is read, in this order, from the environment variable IRT_CIPHER_KEY or the system
 * property irt.cipher.key (Base64 of a 16, 24 or 32 byte AES key), or from the key file named by
 * the system property irt.cipher.key-file (default ~/.irt/cipher.key). When none exists, a new
 * key is generated and written to that file, readable by its owner only. Values encrypted with
 * one key can be decrypted only with the same key.
 */
public final class GarravanCipher {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;
    private static final int GENERATED_KEY_LENGTH_BITS = 256;

    private static final String KEY_ENVIRONMENT_VARIABLE = "IRT_CIPHER_KEY";
    private static final String KEY_SYSTEM_PROPERTY = "irt.cipher.key";
    private static final String KEY_FILE_SYSTEM_PROPERTY = "irt.cipher.key-file";

    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private static volatile SecretKey key;

    private final SecretKey secretKey;

    private GarravanCipher(SecretKey secretKey) {
        this.secretKey = secretKey;
    }

    public static GarravanCipher create() {
        return new GarravanCipher(getKey());
    }

    /**
     * Null stays null.
     */
    public String encrypt(String value) {
        if (value == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            SECURE_RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] result = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, result, 0, iv.length);
            System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
            return Base64.getEncoder().encodeToString(result);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("Cannot encrypt value: " + ex.getMessage(), ex);
        }
    }

    /**
     * Null stays null; a value that was not encrypted with this key throws
     * IllegalArgumentException.
     */
    public String decrypt(String encryptedValue) {
        if (encryptedValue == null) {
            return null;
        }
        byte[] data;
        try {
            data = Base64.getDecoder().decode(encryptedValue);
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException("Cannot decrypt value: it is not an encrypted value", ex);
        }
        if (data.length < IV_LENGTH + TAG_LENGTH_BITS / 8) {
            throw new IllegalArgumentException("Cannot decrypt value: it is not an encrypted value");
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(TAG_LENGTH_BITS, data, 0, IV_LENGTH));
            byte[] decrypted = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (javax.crypto.AEADBadTagException ex) {
            throw new IllegalArgumentException("Cannot decrypt value: it was changed or encrypted with another key", ex);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("Cannot decrypt value: " + ex.getMessage(), ex);
        }
    }

    private static SecretKey getKey() {
        SecretKey currentKey = key;
        if (currentKey == null) {
            synchronized (GarravanCipher.class) {
                currentKey = key;
                if (currentKey == null) {
                    currentKey = loadKey();
                    key = currentKey;
                }
            }
        }
        return currentKey;
    }

    private static SecretKey loadKey() {
        String encodedKey = StringUtils.defaultIfBlank(System.getenv(KEY_ENVIRONMENT_VARIABLE), System.getProperty(KEY_SYSTEM_PROPERTY));
        if (StringUtils.isNotBlank(encodedKey)) {
            return toKey(encodedKey.trim(), "the configured cipher key");
        }
        Path keyFile = Paths.get(System.getProperty(
            KEY_FILE_SYSTEM_PROPERTY,
            Paths.get(System.getProperty("user.home"), ".irt", "cipher.key").toString()
        ));
        try {
            if (Files.exists(keyFile)) {
                return toKey(new String(Files.readAllBytes(keyFile), StandardCharsets.US_ASCII).trim(), keyFile.toString());
            }
            return generateKeyFile(keyFile);
        } catch (IOException ex) {
            throw new UncheckedIOException("Cannot read or create the cipher key file " + keyFile, ex);
        }
    }

    private static SecretKey generateKeyFile(Path keyFile) throws IOException {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(GENERATED_KEY_LENGTH_BITS, SECURE_RANDOM);
            SecretKey generatedKey = keyGenerator.generateKey();
            if (keyFile.getParent() != null) {
                Files.createDirectories(keyFile.getParent());
            }
            // CREATE_NEW fails when another node or thread wrote the file meanwhile; its key is read then.
            try {
                Files.write(keyFile, Base64.getEncoder().encode(generatedKey.getEncoded()), StandardOpenOption.CREATE_NEW);
            } catch (java.nio.file.FileAlreadyExistsException ex) {
                return toKey(new String(Files.readAllBytes(keyFile), StandardCharsets.US_ASCII).trim(), keyFile.toString());
            }
            try {
                Files.setPosixFilePermissions(keyFile, PosixFilePermissions.fromString("rw-------"));
            } catch (UnsupportedOperationException ex) {
                // not a POSIX file system: the file keeps the default permissions
            }
            return generatedKey;
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("Cannot generate a cipher key: " + ex.getMessage(), ex);
        }
    }

    private static SecretKey toKey(String encodedKey, String source) {
        byte[] keyBytes;
        try {
            keyBytes = Base64.getDecoder().decode(encodedKey);
        } catch (IllegalArgumentException ex) {
            throw new IllegalStateException(String.format("The key in %s is not Base64", source), ex);
        }
        if (!Arrays.asList(16, 24, 32).contains(keyBytes.length)) {
            throw new IllegalStateException(String.format("The key in %s must have 16, 24 or 32 bytes", source));
        }
        return new SecretKeySpec(keyBytes, "AES");
    }
}
