/*
 * Hands out increasing numbers for generated component names and element indexes within one
 * conversion run. Each incAndGet method increments first and returns the new value.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.localintegrationprocesses;

import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;

class IFlowComponentsCounter {

    private int requestReplyCounter;

    private int endEventCounter;

    private int routerCounter;

    private int localIntegrationProcessCounter = 0;

    private int processCallCounter = 0;

    /**
     * The starting values are counts already present, so the first increment yields the next free
     * number. For example, with 3 end events, incAndGetEndEventCounter returns 4.
     */
    public IFlowComponentsCounter(
        int requestReplyCounter,
        int endEventCounter,
        int routerCounter
    ) {
        this.requestReplyCounter = requestReplyCounter;
        this.endEventCounter = endEventCounter;
        this.routerCounter = routerCounter;
    }

    /**
     * Seeds three counters from the components already in the main process. The local-process and
     * process-call counters start at 0, so their first value is 1.
     */
    public IFlowComponentsCounter(MainProcessConversionResult conversionResult) {
        this.requestReplyCounter = conversionResult.calculateCountOfComponentsByType(CPIComponentType.REQUEST_REPLY);
        this.endEventCounter = conversionResult.calculateCountOfEndEvents();
        this.routerCounter = conversionResult.calculateCountOfComponentsByType(CPIComponentType.ROUTER);
    }

    public int incAndGetLocalIntegrationProcessCounter() {
        localIntegrationProcessCounter++;
        return localIntegrationProcessCounter;
    }

    public int incAndGetProcessCallCounter() {
        processCallCounter++;
        return processCallCounter;
    }

    /**
     * Also used to number send steps, so both kinds share this one sequence.
     */
    public int incAndGetRequestReplyCounter() {
        requestReplyCounter++;
        return requestReplyCounter;
    }

    public int incAndGetEndEventCounter() {
        endEventCounter++;
        return endEventCounter;
    }

    public int incAndGetRouterCounter() {
        routerCounter++;
        return routerCounter;
    }
}
