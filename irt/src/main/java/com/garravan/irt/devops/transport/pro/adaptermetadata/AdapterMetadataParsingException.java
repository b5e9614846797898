/*
 * Unchecked exception that the metadata parser throws when the adapter metadata folder or file is
 * misconfigured, missing or cannot be parsed.
 */
package com.garravan.irt.devops.transport.pro.adaptermetadata;

public class AdapterMetadataParsingException extends RuntimeException {

    public AdapterMetadataParsingException(String message) {
        super(message);
    }

    public AdapterMetadataParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
