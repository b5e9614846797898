/*
 * Links conversion handlers into a chain. Process calls handle on one input, then passes each
 * returned input to the next handler, recursing until a handler has no successor; that last
 * handler's outputs are dropped. The previous-stage result passes unchanged down the whole chain.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

import com.garravan.commons.Assert;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ConversionHandler extends ConversionHandlerOperations {

    private static final Logger log = LoggerFactory.getLogger(ConversionHandler.class);

    protected ConversionHandler nextHandler;

    abstract public List<ConversionInputData> handle(MainProcessConversionResult resultFromPreviousStage, ConversionInputData conversionInputData);

    public Optional<ConversionHandler> nextHandler() {
        return Optional.ofNullable(nextHandler);
    }

    public ConversionHandler withNext(ConversionHandler nextHandler) {
        Assert.notNull(nextHandler, "Next handler argument must be not null");
        log.debug("Linked handlers: {} -> {}", this.getClass().getSimpleName(), nextHandler.getClass().getSimpleName());
        this.nextHandler = nextHandler;
        // Returns the added handler rather than this, so a.withNext(b).withNext(c) builds a -> b
        // -> c.
        return this.nextHandler;
    }

    public void process(MainProcessConversionResult resultFromPreviousStage, ConversionInputData conversionInputData) {
        List<ConversionInputData> nextStagesData = handle(resultFromPreviousStage, conversionInputData);
        // An empty list ends this branch, and two outputs start two separate runs through the rest
        // of the chain.
        for(ConversionInputData nextStageInput: nextStagesData) {
            nextHandler().ifPresent(handler -> handler.process(resultFromPreviousStage, nextStageInput));
        }
    }
}
