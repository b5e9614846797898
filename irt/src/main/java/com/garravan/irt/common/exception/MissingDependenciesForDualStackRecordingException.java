/*
 * ApplicationException subtype whose message is built entirely at construction time.
 */
package com.garravan.irt.common.exception;

public class MissingDependenciesForDualStackRecordingException extends ApplicationException {

    public MissingDependenciesForDualStackRecordingException() {
        // Reads the loader.path system property at construction, so the message reflects its value
        // when the exception is created: with loader.path set to /opt/libs the text states that
        // its current value is '/opt/libs', and when the property is absent the text says it is
        // not defined.
        super("Dual stack recording functionality is not available because JCo library is missing.\n" +
            "It must be added to the external libraries folder which is defined by '-Dloader.path=<path to libs folder>' VM parameter: "
            + (System.getProperty("loader.path") != null
            ? String.format("The current value of 'loader.path' property is '%s'.\n", System.getProperty("loader.path"))
            : "'loader.path' property is not defined.\n")
            + "You can download it from https://support.sap.com/en/product/connectors/jco.html");
    }
}
