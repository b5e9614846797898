/*
 * Conversion result whose integration process type is always LOCAL; everything else is inherited.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

public class ExceptionSubprocessConversionResult extends ConversionResult {

    @Override
    public IntegrationProcessType getIntegrationProcessType() {
        return IntegrationProcessType.LOCAL;
    }
}
