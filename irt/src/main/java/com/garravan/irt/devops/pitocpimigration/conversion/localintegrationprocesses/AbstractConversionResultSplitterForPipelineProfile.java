/*
 * Base for splitters that cut a main process result into local process results under the pipeline
 * profile. Subclasses implement split and inherit the end message event replacement and counter
 * from the parent class. The two helpers find the direct neighbour before or after a process call
 * element in a graph. Instead of returning null, they throw ConversionException when that
 * neighbour is missing.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.localintegrationprocesses;

import com.garravan.irt.devops.pitocpimigration.conversion.ConversionException;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.LocalProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.edge.CPIIFlowEdge;

import java.util.List;
import java.util.Set;

public abstract class AbstractConversionResultSplitterForPipelineProfile extends AbstractConversionResultSplitter {

    public AbstractConversionResultSplitterForPipelineProfile(IFlowComponentsCounter iflowComponentsCounter) {
        super(iflowComponentsCounter);
    }

    /**
     * Implementations return the local processes produced from the given main process result.
     */
    public abstract List<LocalProcessConversionResult> split(MainProcessConversionResult mainProcessConversionResult);

    /**
     * Takes the source of the first incoming edge in set order, so with several incoming edges the
     * result depends on the graph's edge ordering. With no incoming edge it throws instead of
     * returning null.
     */
    protected CPIFlowComponent getComponentBeforeProcessCall(ConversionResult conversionResult, CPIFlowComponent cpiFlowComponent) {
        Set<CPIIFlowEdge> incomingEdges = conversionResult.incomingEdgesOf(cpiFlowComponent);
        if (incomingEdges.isEmpty()) {
            throw new ConversionException(
                String.format("Can't find component that should be placed before process call for %s", cpiFlowComponent)
            );
        }
        return incomingEdges.iterator().next().getSourceVertex();
    }

    /**
     * Mirrors the method above, using outgoing edges and the edge target. With no outgoing edge it
     * throws.
     */
    protected CPIFlowComponent getComponentAfterProcessCall(ConversionResult conversionResult, CPIFlowComponent cpiFlowComponent) {
        Set<CPIIFlowEdge> outgoingEdges = conversionResult.outgoingEdgesOf(cpiFlowComponent);
        if (outgoingEdges.isEmpty()) {
            throw new ConversionException(
                String.format("Can't find component that should be placed after process call for %s", cpiFlowComponent)
            );
        }
        return outgoingEdges.iterator().next().getTargetVertex();
    }
}
