/*
 * Converted local process graph that always reports the LOCAL type, carrying a name and process id
 * fixed at construction.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

public class LocalProcessConversionResult extends ConversionResult {

    private final String name;
    private final String processId;

    @Override
    public IntegrationProcessType getIntegrationProcessType() {
        return IntegrationProcessType.LOCAL;
    }

    public String getName() {
        return name;
    }

    public String getProcessId() {
        return processId;
    }

    public LocalProcessConversionResult(final String name, final String processId) {
        this.name = name;
        this.processId = processId;
    }
}
