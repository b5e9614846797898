/*
 * Holds a titled byte payload with the name of its character encoding, and turns the bytes into
 * text on demand.
 */
package com.garravan.irt.common.util;

import java.io.IOException;
import java.io.Serializable;

public class ByteArray implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;

    private byte[] bytes;

    private String encoding;

    /**
     * Decodes with the stored charset name each time it is called. An unknown name makes the
     * String constructor throw UnsupportedEncodingException, which is an IOException.
     */
    public String getString() throws IOException {
        return new String(bytes, encoding);
    }

    public String getTitle() {
        return title;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public void setBytes(final byte[] bytes) {
        this.bytes = bytes;
    }

    public void setEncoding(final String encoding) {
        this.encoding = encoding;
    }

}
