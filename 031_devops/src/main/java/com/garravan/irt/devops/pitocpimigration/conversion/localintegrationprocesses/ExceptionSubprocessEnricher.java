/*
 * Attaches an exception subprocess to one local process: an error start event leads to a process
 * call of Process_ExceptionHandler, which leads to an end message event. The subprocess result is
 * stored on the given local process before its graph is filled, and the call's number is taken
 * from the shared counter.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.localintegrationprocesses;

import com.garravan.irt.devops.pitocpimigration.conversion.CPIFlowComponentUtils;
import com.garravan.irt.devops.pitocpimigration.conversion.ExceptionSubprocessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.LocalProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.edge.SequenceFlowEdge;

class ExceptionSubprocessEnricher {

    void addExceptionSubprocess(
        final LocalProcessConversionResult localProcessConversionResult,
        final IFlowComponentsCounter iFlowComponentsCounter
    ) {
        ExceptionSubprocessConversionResult exceptionConversionResult = new ExceptionSubprocessConversionResult();
        localProcessConversionResult.setExceptionSubprocessConversionResult(exceptionConversionResult);

        CPIFlowComponent errorStartEvent = new CPIFlowComponent(CPIComponentType.ERROR_START_EVENT, "Error Start Event");
        exceptionConversionResult.addVertex(errorStartEvent);

        // The process id must equal the id ExceptionHandlerProcessCreator gives its process. The
        // process-call counter starts at 0, so if no call has been numbered before, this one gets
        // 1.
        CPIFlowComponent errorProcessCall = CPIFlowComponentUtils.createProcessCallElement(
            "Process_ExceptionHandler",
            "Exception handler",
            iFlowComponentsCounter.incAndGetProcessCallCounter()
        );

        exceptionConversionResult.addVertex(errorProcessCall);
        exceptionConversionResult.addEdge(errorStartEvent, errorProcessCall, new SequenceFlowEdge());

        CPIFlowComponent endEvent = new CPIFlowComponent(CPIComponentType.END_MESSAGE_EVENT, "Error End Event");
        exceptionConversionResult.addVertex(endEvent);
        exceptionConversionResult.addEdge(errorProcessCall, endEvent, new SequenceFlowEdge());
    }
}
