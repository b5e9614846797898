/*
 * Converts one integrated configuration by sending a new MainProcessConversionResult and the input
 * data through a chain of ConversionHandler objects. Before the chain runs, it sets the allowed
 * headers according to the profile type in the migration options and copies the prefix namespace
 * mappings from the configuration. After the chain, any parallel multicast component in the result
 * flags it and adds a warning to the migration log. The static factories assemble either the full
 * chain with routing handlers or a short one with only sender and receiver communication.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

import com.garravan.commons.Assert;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.receivercommunication.ReceiverCommunicationHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.routing.InterfaceRoutingHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.routing.InterfaceSplitRoutingHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.routing.ReceiverDeterminationRoutingHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.routing.ReceiverRoutingHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.sendercomminication.SenderCommunicationHandler;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConversionProcessor {

    private static final Logger log = LoggerFactory.getLogger(ConversionProcessor.class);

    /**
     * Head of the handler chain; convert calls process on this one handler only.
     */
    private final ConversionHandler conversionHandlerChain;

    public ConversionProcessor(ConversionHandler conversionHandlerChain) {
        this.conversionHandlerChain = conversionHandlerChain;
        // A null chain fails at construction with a ConversionException instead of failing later
        // on the first convert.
        validateHandlers();
    }

    public MainProcessConversionResult convert(ConversionInputData conversionInputData) {
        log.debug("#convert(ConversionInputData conversionInputData): {}", conversionInputData);

        validateHandlers();

        MainProcessConversionResult conversionResult = new MainProcessConversionResult();
        IntegratedConfiguration750 integratedConfiguration = conversionInputData.getIntegratedConfiguration();

        // getMigrationOptions creates default options if none were set, so this switch reads the
        // profile type of either the caller's or a default options object.
        switch (conversionInputData.getMigrationOptions().getProfileType()) {
            case PIPELINE_INBOUND:
                // Inbound pipeline allows only the testMode header; the other profiles add sender,
                // interface and, for outbound, receiver and id headers.
                conversionResult.getAllowedHeaders().add("testMode");
                break;
            case PIPELINE_INBOUND_CONVERSION:
                conversionResult.getAllowedHeaders().addAll(Arrays.asList("SAP_Sender",
                    "SAP_SenderInterface",
                    "SAP_MessageType",
                    "testMode"));
                break;
            case PIPELINE_OUTBOUND:
                conversionResult.getAllowedHeaders().addAll(
                    Arrays.asList(
                        "SAP_Sender",
                        "SAP_SenderInterface",
                        "SAP_Receiver",
                        "SAP_ReceiverInterfaceIndex",
                        "UniqueID",
                        "testMode"
                    )
                );
                break;
            // Any other profile type adds no allowed headers, leaving the list as the new result
            // created it.
            default:
                break;
        }
        // Copied before the chain runs, so the mappings are already on the result when each
        // handler receives it.
        conversionResult.setPrefixNamespaceMappings(integratedConfiguration.getPrefixNamespaceMapping());
        conversionHandlerChain.process(conversionResult, conversionInputData);

        // Counted after the whole chain, so components added by any handler are included.
        int parallelMulticastElementsCount = conversionResult.calculateCountOfComponentsByType(CPIComponentType.PARALLEL_MULTICAST);
        if (parallelMulticastElementsCount > 0) {
            // Both the flag on the result and the log message are produced only when at least one
            // parallel multicast component exists.
            conversionResult.setHasParallelMulticastAndNotUpdatedManuallyYet(true);
            MigrationLogger.addMessage(
                conversionInputData.getMigrationLogData(),
                MigrationLogType.WARNING,
                MigrationLogStage.INTEGRATION_OBJECT_CONVERSION,
                "IFlow has a Parallel Gateway element. Due to a known bug in CPI, the order of the Multicast index may be indeterminate " +
                    "unless you manually update the IFlow via the CPI UI. This can affect testing. Please re-save the IFlow and then synchronize it in the Garravan tool.",
                conversionInputData.getIntegratedConfiguration().getIntegratedConfigurationID().toString()
            );
        }

        return conversionResult;
    }

    /**
     * Translates an IllegalArgumentException from the null check into a ConversionException that
     * keeps the original message and cause.
     */
    private void validateHandlers() {
        try {
            Assert.notNull(conversionHandlerChain, "Conversion handler chain must be defined");
        } catch (IllegalArgumentException ex) {
            throw new ConversionException("Error occurred during conversion handler chain validation: " + ex.getMessage(), ex);
        }
    }

    /**
     * Links sender communication, receiver routing, receiver determination routing, interface
     * routing, interface split routing and receiver communication in the order written here.
     */
    public static ConversionProcessor build() {
        ConversionHandler conversionHandlerChain = new SenderCommunicationHandler();
        conversionHandlerChain.withNext(new ReceiverRoutingHandler())
            .withNext(new ReceiverDeterminationRoutingHandler())
            .withNext(new InterfaceRoutingHandler())
            .withNext(new InterfaceSplitRoutingHandler())
            .withNext(new ReceiverCommunicationHandler());

        return new ConversionProcessor(conversionHandlerChain);
    }

    /**
     * Links sender communication straight to receiver communication, with none of the four routing
     * handlers between them.
     */
    public static ConversionProcessor buildForPipelineInboundProfile() {
        ConversionHandler conversionHandlerChain = new SenderCommunicationHandler();
        conversionHandlerChain.withNext(new ReceiverCommunicationHandler());

        return new ConversionProcessor(conversionHandlerChain);
    }

}
