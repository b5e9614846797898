/*
 * Holds the result of converting one local integration process, identified by a name and a process
 * id, and reports its integration process type as local. The exception subprocess result is
 * optional and is attached after construction through its setter.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

public class LocalProcessConversionResult extends ConversionResult {

    private final String name;

    private final String processId;

    /**
     * Null until set through the setter; name and processId are fixed at construction.
     */
    private ExceptionSubprocessConversionResult exceptionSubprocessConversionResult;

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

    public ExceptionSubprocessConversionResult getExceptionSubprocessConversionResult() {
        return exceptionSubprocessConversionResult;
    }

    public LocalProcessConversionResult(String name, String processId) {
        this.name = name;
        this.processId = processId;
    }

    public void setExceptionSubprocessConversionResult(ExceptionSubprocessConversionResult exceptionSubprocessConversionResult) {
        this.exceptionSubprocessConversionResult = exceptionSubprocessConversionResult;
    }
}
