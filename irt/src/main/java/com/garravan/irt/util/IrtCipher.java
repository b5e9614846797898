package com.garravan.irt.util;

import com.garravan.irt.util.cipher.GarravanCipher;

/**
 * Static access to {@link GarravanCipher} for the stored credentials: values encrypted here can
 * be decrypted by GarravanCipher and the other way round. Null stays null.
 */
public final class IrtCipher {

    private IrtCipher() {
    }

    public static String encrypt(String value) {
        return GarravanCipher.create().encrypt(value);
    }

    public static String decrypt(String encryptedValue) {
        return GarravanCipher.create().decrypt(encryptedValue);
    }
}
