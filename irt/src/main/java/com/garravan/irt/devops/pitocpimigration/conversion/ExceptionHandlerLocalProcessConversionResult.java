/*
 * LocalProcessConversionResult subtype adding no state; it only forwards name and process id.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

public class ExceptionHandlerLocalProcessConversionResult extends LocalProcessConversionResult {

    public ExceptionHandlerLocalProcessConversionResult(String name, String processId) {
        super(name, processId);
    }
}
