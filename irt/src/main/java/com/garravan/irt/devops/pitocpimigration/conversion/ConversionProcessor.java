/*
 * Runs one conversion by passing a fresh MainProcessConversionResult and the input data to a chain
 * of ConversionHandler objects, then inspects the result for parallel multicast components. Two
 * factory methods assemble the chain: the full one links sender communication, receiver and
 * interface routing, and receiver communication handlers, while the pipeline inbound variant links
 * only the sender and receiver communication handlers. A processor without a chain cannot be
 * built, because the constructor checks it and reports the failure as a ConversionException.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

import com.garravan.commons.Assert;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.receivercommunication.ReceiverCommunicationHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.routing.ConditionExtractor;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.routing.InterfaceRoutingHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.routing.InterfaceSplitRoutingHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.routing.ReceiverDeterminationRoutingHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.routing.ReceiverRoutingHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.sendercomminication.FileContentConverterGenerator;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.sendercomminication.SenderCommunicationHandler;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.RoutingRuleToStringConverter;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConversionProcessor {

    private static final Logger log = LoggerFactory.getLogger(ConversionProcessor.class);

    /**
     * Head of the handler chain; convert only calls process on this head.
     */
    private final ConversionHandler conversionHandlerChain;

    public ConversionProcessor(ConversionHandler conversionHandlerChain) {
        this.conversionHandlerChain = conversionHandlerChain;
        validateHandlers();
    }

    /**
     * Requires input whose integrated configuration is set, since its namespace mappings are
     * copied into the result before the chain runs and its id is used in the warning.
     */
    public MainProcessConversionResult convert(ConversionInputData conversionInputData) {
        log.debug("#convert(ConversionInputData conversionInputData): {}", conversionInputData);
        validateHandlers();
        MainProcessConversionResult conversionResult = new MainProcessConversionResult();
        IntegratedConfiguration750 integratedConfiguration = conversionInputData.getIntegratedConfiguration();
        conversionResult.setPrefixNamespaceMappings(integratedConfiguration.getPrefixNamespaceMapping());

        conversionHandlerChain.process(conversionResult, conversionInputData);

        // Even one parallel multicast component sets the flag on the result and adds a warning to
        // the input's migration log data; with zero, the result is returned with only what the
        // chain put into it.
        int parallelMulticastElementsCount = conversionResult.calculateCountOfComponentsByType(CPIComponentType.PARALLEL_MULTICAST);
        if (parallelMulticastElementsCount > 0) {
            conversionResult.setHasParallelMulticastAndNotUpdatedManuallyYet(true);
            MigrationLogger.addMessage(
                conversionInputData.getMigrationLogData(),
                MigrationLogType.WARNING,
                MigrationLogStage.INTEGRATION_OBJECT_CONVERSION,
                "IFlow has a Parallel Gateway element. " +
                    "Due to a known bug in CPI, the order of the Multicast index may be indeterminate unless you manually update the IFlow via the CPI UI. " +
                    "This can affect testing. Please re-save the IFlow and then synchronize it in the Examplesoft tool.",
                conversionInputData.getIntegratedConfiguration().getIntegratedConfigurationID().toString()
            );
        }


        return conversionResult;
    }

    /**
     * Turns the IllegalArgumentException raised for a null chain into a ConversionException that
     * carries the original message and cause.
     */
    private void validateHandlers() {
        try {
            Assert.notNull(conversionHandlerChain, "Conversion handler chain must be defined");
        } catch (IllegalArgumentException ex) {
            throw new ConversionException(MessageFormat.format(
                "Error occurred during conversion handler chain validation: {0}",
                ex.getMessage()
            ), ex);
        }
    }

    /**
     * The handlers are linked with withNext in the order written, starting from the sender
     * communication handler.
     */
    public static ConversionProcessor build() {
        ConversionHandler conversionHandlerChain = new SenderCommunicationHandler(new FileContentConverterGenerator());
        conversionHandlerChain
            .withNext(new ReceiverRoutingHandler())
            .withNext(new ReceiverDeterminationRoutingHandler(createConditionExtractor()))
            .withNext(new InterfaceRoutingHandler())
            .withNext(new InterfaceSplitRoutingHandler(createConditionExtractor()))
            .withNext(new ReceiverCommunicationHandler());

        return new ConversionProcessor(conversionHandlerChain);
    }

    /**
     * Leaves out all routing handlers, so only the sender and receiver communication steps are in
     * the chain.
     */
    public static ConversionProcessor buildForPipelineInboundProfile() {
        ConversionHandler conversionHandlerChain = new SenderCommunicationHandler(new FileContentConverterGenerator());
        conversionHandlerChain.withNext(new ReceiverCommunicationHandler());

        return new ConversionProcessor(conversionHandlerChain);
    }

    /**
     * Called once per routing handler, so each gets its own extractor and converter rather than a
     * shared one.
     */
    private static ConditionExtractor createConditionExtractor() {
        return new ConditionExtractor(new RoutingRuleToStringConverter());
    }

}
