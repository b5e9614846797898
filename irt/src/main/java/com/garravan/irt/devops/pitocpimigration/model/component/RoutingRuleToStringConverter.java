/*
 * Turns one PI atomic condition into a CPI XPath condition string for a named router. It parses
 * the operator, then checks the left extractor and may rewrite it, and then builds the string from
 * the operator. Types that CPI cannot use are reported to the migration log as manual actions.
 */
package com.garravan.irt.devops.pitocpimigration.model.component;

import com.garravan.integration.directory.dto.AtomicCondition;
import com.garravan.integration.directory.dto.Extractor;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;

public class RoutingRuleToStringConverter {

    public String convert(AtomicCondition atomicCondition, String routerName, MigrationLogData migrationLogData) {
        // Matching ignores case. An unknown operator throws ConversionException before any log
        // entry is written.
        PiConditionalOperators operator = PiConditionalOperators.fromPiForm(atomicCondition.getOperator());
        // This must run before fromPiToCpiForm, because it may rewrite the left extractor value
        // that ends up in the output.
        validateLeftExtractor(atomicCondition.getLeftExtractor(), routerName, migrationLogData);
        return operator.fromPiToCpiForm(atomicCondition);
    }

    private void validateLeftExtractor(Extractor leftExtractor, String routerName, MigrationLogData migrationLogData) {
        switch (leftExtractor.getTypeID()) {
            case X_PATH:
            case CONSTANT:
                //no need for validation. Supported by CPI
                break;
            case TECHNICAL_CONTEXT_OBJECT:
            case CONTEXT_OBJECT:
                // This changes the caller's extractor in place. For example, a context object
                // named Receiver becomes the XPath /Context/Receiver.
                leftExtractor.setValue(String.format("/Context/%s", leftExtractor.getContextObjectName()));
                MigrationLogger.addMessage(
                    migrationLogData,
                    MigrationLogType.MANUAL_ACTION_REQUIRED,
                    MigrationLogStage.CONDITIONAL_ROUTING_HANDLING,
                    String.format("Condition contains %s. It was replaced with XPath", leftExtractor.getTypeID()),
                    routerName
                );
                break;
            default:
                // Any other type is only logged. Its value is left unchanged, and conversion still
                // goes on with it.
                MigrationLogger.addMessage(
                    migrationLogData,
                    MigrationLogType.MANUAL_ACTION_REQUIRED,
                    MigrationLogStage.CONDITIONAL_ROUTING_HANDLING,
                    String.format("Condition contains %s which can't be migrated to CPI automatically", leftExtractor.getTypeID()),
                    routerName
                );
                break;
        }
    }
}
