/*
 * Attaches an exception subprocess to a converted process. The subprocess is an error start event,
 * then a process call to the Process_ExceptionHandler local process, then an end event, linked by
 * sequence flows. All three methods build this same three-node chain. They differ only in the type
 * of result they accept, the labels, and the kind of end event. Each call takes the next
 * process-call number from the counter passed in, so the counter must be the one shared by the
 * whole conversion run.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.localintegrationprocesses;

import com.garravan.irt.devops.pitocpimigration.conversion.CPIFlowComponentUtils;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.ExceptionSubprocessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.LocalProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.edge.SequenceFlowEdge;

class ExceptionSubprocessEnricher {

    /**
     * The process call number comes from incAndGetProcessCallCounter, which starts at 0, so the
     * first subprocess in a run gets 1 and the second gets 2.
     */
    void addExceptionSubprocess(
        final LocalProcessConversionResult localProcessConversionResult,
        final IFlowComponentsCounter iFlowComponentsCounter
    ) {
        ExceptionSubprocessConversionResult exceptionConversionResult = new ExceptionSubprocessConversionResult();
        localProcessConversionResult.setExceptionSubprocessConversionResult(exceptionConversionResult);

        CPIFlowComponent errorStartEvent = new CPIFlowComponent(CPIComponentType.ERROR_START_EVENT, "Error Start Event");
        exceptionConversionResult.addVertex(errorStartEvent);

        // The target id Process_ExceptionHandler must match the id that
        // ExceptionHandlerProcessCreator gives its result.
        CPIFlowComponent errorProcessCall = CPIFlowComponentUtils.createProcessCallElement(
            "Process_ExceptionHandler",
            "Exception handler",
            iFlowComponentsCounter.incAndGetProcessCallCounter()
        );

        exceptionConversionResult.addVertex(errorProcessCall);
        exceptionConversionResult.addEdge(errorStartEvent, errorProcessCall, new SequenceFlowEdge());

        // Ends in a message end event, unlike the pipeline variant, which ends in an error end
        // event.
        CPIFlowComponent endEvent = new CPIFlowComponent(CPIComponentType.END_MESSAGE_EVENT, "Error End Event");
        exceptionConversionResult.addVertex(endEvent);
        exceptionConversionResult.addEdge(errorProcessCall, endEvent, new SequenceFlowEdge());
    }

    /**
     * Builds the same chain, with the same labels and end-event type, as addExceptionSubprocess,
     * on a local process result.
     */
    void addExceptionSubprocessForLocalProcessesProfile(LocalProcessConversionResult localProcessConversionResult,
                                                        IFlowComponentsCounter iflowComponentsCounter) {
        ExceptionSubprocessConversionResult exceptionConversionResult = new ExceptionSubprocessConversionResult();
        localProcessConversionResult.setExceptionSubprocessConversionResult(exceptionConversionResult);

        CPIFlowComponent errorStartEvent = new CPIFlowComponent(CPIComponentType.ERROR_START_EVENT, "Error Start Event");
        exceptionConversionResult.addVertex(errorStartEvent);
        CPIFlowComponent errorProcessCall = CPIFlowComponentUtils.createProcessCallElement(
            "Process_ExceptionHandler",
            "Exception handler",
            iflowComponentsCounter.incAndGetProcessCallCounter()
        );
        exceptionConversionResult.addVertex(errorProcessCall);
        exceptionConversionResult.addEdge(errorStartEvent, errorProcessCall, new SequenceFlowEdge());
        CPIFlowComponent endEvent = new CPIFlowComponent(CPIComponentType.END_MESSAGE_EVENT, "Error End Event");
        exceptionConversionResult.addVertex(endEvent);
        exceptionConversionResult.addEdge(errorProcessCall, endEvent, new SequenceFlowEdge());
    }

    /**
     * Accepts any ConversionResult rather than only a local process result. The chain uses the
     * labels Error Start and Call Exception Handling and ends in an error end event.
     */
    void addExceptionSubprocessForPipelineProfile(ConversionResult conversionResult,
                                                  IFlowComponentsCounter iflowComponentsCounter) {
        ExceptionSubprocessConversionResult exceptionConversionResult = new ExceptionSubprocessConversionResult();
        conversionResult.setExceptionSubprocessConversionResult(exceptionConversionResult);

        CPIFlowComponent errorStartEvent = new CPIFlowComponent(CPIComponentType.ERROR_START_EVENT, "Error Start");
        exceptionConversionResult.addVertex(errorStartEvent);
        CPIFlowComponent errorProcessCall = CPIFlowComponentUtils.createProcessCallElement(
            "Process_ExceptionHandler",
            "Call Exception Handling",
            iflowComponentsCounter.incAndGetProcessCallCounter()
        );
        exceptionConversionResult.addVertex(errorProcessCall);
        exceptionConversionResult.addEdge(errorStartEvent, errorProcessCall, new SequenceFlowEdge());
        CPIFlowComponent endEvent = new CPIFlowComponent(CPIComponentType.ERROR_END_EVENT, "Error End");
        exceptionConversionResult.addVertex(endEvent);
        exceptionConversionResult.addEdge(errorProcessCall, endEvent, new SequenceFlowEdge());
    }
}
