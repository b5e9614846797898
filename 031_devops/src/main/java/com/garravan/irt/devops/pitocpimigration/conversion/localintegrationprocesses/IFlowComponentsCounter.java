/*
 * Holds running numbers for generated iFlow components so that names and element indexes continue
 * after those already present. The local process and process-call counts start at zero, while the
 * request-reply, end-event and router counts are seeded by the constructor.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.localintegrationprocesses;

class IFlowComponentsCounter {
    private int localIntegrationProcessCounter = 0;
    private int processCallCounter = 0;
    private int requestReplyCounter;
    private int endEventCounter;
    private int routerCounter;

    public IFlowComponentsCounter(final int requestReplyCounter, final int endEventCounter, final int routerCounter) {
        this.requestReplyCounter = requestReplyCounter;
        this.endEventCounter = endEventCounter;
        this.routerCounter = routerCounter;
    }

    /**
     * Each method increments before returning, so a counter seeded with 3 returns 4 on its first
     * call and 5 on its second.
     */
    public int incAndGetLocalIntegrationProcessCounter() {
        this.localIntegrationProcessCounter++;
        return this.localIntegrationProcessCounter;
    }

    public int incAndGetProcessCallCounter() {
        this.processCallCounter++;
        return this.processCallCounter;
    }

    public int incAndGetRequestReplyCounter() {
        this.requestReplyCounter++;
        return this.requestReplyCounter;
    }

    public int incAndGetEndEventCounter() {
        this.endEventCounter++;
        return this.endEventCounter;
    }

    public int incAndGetRouterCounter() {
        this.routerCounter++;
        return this.routerCounter;
    }
}
