/*
 * Turns a converted integration-flow graph into BPMN XML laid out in the CPI iFlow format. convert
 * first builds the local processes that the migration profile asks for. It then flattens the main
 * graph into a depth-first list with depths set, sizes the canvas from the greatest depth, and
 * feeds each component to a type-specific converter. All converters write into one shared
 * BpmnConverterContext, which holds the model instance, canvas sizes and current process. The main
 * process, its exception subprocess and then each local process with its own exception subprocess
 * are converted and drawn in that order, and the context is switched to a process before its
 * elements are converted. The finished model is validated, serialized, optionally given an
 * externally computed diagram, has its subprocesses expanded, and gets its namespace prefixes
 * rewritten by string replacement.
 */
package com.garravan.irt.devops.pitocpimigration.bpmn.converter;

import com.garravan.irt.common.model.ctt.IFlowBpmnModelInstance;
import com.garravan.irt.devops.pitocpimigration.bpmn.diagrambuilder.DrawShape;
import com.garravan.irt.devops.pitocpimigration.bpmn.dto.GraphToBpmnConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionException;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.ExceptionSubprocessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.LocalProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.localintegrationprocesses.LocalIntegrationProcessesCreator;
import com.garravan.irt.devops.pitocpimigration.conversion.localintegrationprocesses.PipelineIFlowCreator;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltData;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltKey;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.CpiFlowComponentsWithNextAndSameDepth;
import com.garravan.irt.devops.pitocpimigration.model.edge.CPIIFlowEdge;
import com.garravan.irt.devops.pitocpimigration.utils.BpmnUtils;
import com.garravan.irt.devops.pitocpimigration.utils.XmlJdom2Utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.camunda.bpm.model.bpmn.Bpmn;
import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-call state apart from the injected options, XSLT map and optional log data, so one
 * instance can run convert repeatedly with the same settings.
 */
public class GraphToBpmnConverter {

    private static final Logger log = LoggerFactory.getLogger(GraphToBpmnConverter.class);

    /**
     * Lower bound for pool widths; for example a main canvas width of 400 gives 400 + 50 = 450,
     * which is raised to 700.
     */
    private static final int MINIMAL_PROCESS_WIDTH = 700;

    private final MigrationOptions migrationOptions;

    /**
     * Handed unchanged to the local-process and pipeline creators; it is an empty map when the
     * single-argument constructor is used.
     */
    private final Map<XsltKey, XsltData> xsltMap;

    /**
     * Stays null unless withMigrationLogData is called; it is passed on to every creator and
     * converter built during convert.
     */
    private MigrationLogData migrationLogData;

    public GraphToBpmnConverter(MigrationOptions migrationOptions) {
        this.migrationOptions = migrationOptions;
        this.xsltMap = Collections.emptyMap();
    }

    public GraphToBpmnConverter(MigrationOptions migrationOptions, Map<XsltKey, XsltData> xsltMap) {
        this.migrationOptions = migrationOptions;
        this.xsltMap = xsltMap;
    }

    /**
     * Must be called before convert for the log data to reach the creators and converters, because
     * they copy it when they are built.
     */
    public GraphToBpmnConverter withMigrationLogData(MigrationLogData migrationLogData) {
        this.migrationLogData = migrationLogData;
        return this;
    }

    /**
     * Passes null as the external BPMN, so the diagram drawn by the converters themselves is kept
     * in the output.
     */
    @Deprecated
    public GraphToBpmnConversionResult convert(MainProcessConversionResult conversionResult) {
        return convert(conversionResult, null);
    }

    public GraphToBpmnConversionResult convert(
        MainProcessConversionResult conversionResult,
        String bpmnXmlCalculatedExternally
    ) {
        List<LocalProcessConversionResult> localProcessConversionResults;
        // LOCAL_PROCESSES and the two pipeline profiles each produce local process results; any
        // other profile leaves the list empty, so only the main process and its exception
        // subprocess are emitted.
        switch (migrationOptions.getProfileType()) {
            case LOCAL_PROCESSES:
                LocalIntegrationProcessesCreator localIntegrationProcessesCreator =
                    new LocalIntegrationProcessesCreator(migrationOptions, xsltMap)
                        .withMigrationLogData(migrationLogData);
                localProcessConversionResults = localIntegrationProcessesCreator.create(conversionResult);
                break;
            case PIPELINE_INBOUND:
                PipelineIFlowCreator inboundIFlowCreator =
                    new PipelineIFlowCreator(migrationOptions, xsltMap).withMigrationLogData(migrationLogData);
                localProcessConversionResults = inboundIFlowCreator.createLocalProcessesForInboundIFlow(conversionResult);
                break;
            case PIPELINE_OUTBOUND:
                PipelineIFlowCreator outboundIFlowCreator =
                    new PipelineIFlowCreator(migrationOptions, xsltMap).withMigrationLogData(migrationLogData);
                localProcessConversionResults = outboundIFlowCreator.createLocalProcessesForOutboundIFlow(conversionResult);
                break;
            default:
                localProcessConversionResults = Collections.emptyList();
                break;
        }

        CPIFlowComponent rootCpiFlowComponent = conversionResult.getRootElement();
        List<CPIFlowComponent> orderedCpiFlowComponents = new ArrayList<>();
        // Fills the list in depth-first preorder and stores each component's depth on the
        // component itself, which the width calculation and neighbour lookup read later.
        buildOrderedListOfCPIFlowComponents(conversionResult, rootCpiFlowComponent, orderedCpiFlowComponents, 0);

        // The width is computed before the context exists but applied only after the main element
        // converter has run on it.
        int canvasWidth = calculateCanvasWidth(orderedCpiFlowComponents, ConversionResult.IntegrationProcessType.MAIN);
        BpmnConverterContext bpmnConverterContext = new BpmnConverterContext(conversionResult);
        // Receiver names are collected from the main graph and every local graph, so they must be
        // set before any element converter runs.
        bpmnConverterContext.setReceiverNames(fetchAllReceiverNames(conversionResult, localProcessConversionResults));

        // The main element converter is called with no component; it acts on the context as a
        // whole rather than on a graph vertex.
        ConverterFactory.getMainElementConverter()
            .withMigrationLogData(migrationLogData)
            .convert(bpmnConverterContext, null);
        bpmnConverterContext.setCanvasWidth(canvasWidth);

        convertOrderedCpiIFlowElements(orderedCpiFlowComponents, bpmnConverterContext);

        // The flag lets drawMainProcess reserve room for the exception subprocess, which is then
        // drawn at x = 200.
        drawMainProcess(bpmnConverterContext, conversionResult.getExceptionSubprocessConversionResult() != null);
        convertExceptionSubprocess(bpmnConverterContext, conversionResult.getExceptionSubprocessConversionResult(), 200);

        // Each local process reuses the same context; the canvas height recorded before conversion
        // marks where this pool starts vertically.
        for (LocalProcessConversionResult localProcessConversionResult : localProcessConversionResults) {
            bpmnConverterContext.useLocalProcessConversionResult(localProcessConversionResult);
            int canvasHeightBeforeProcessingLocalIntegrationProcess = bpmnConverterContext.getCanvasHeight();
            List<CPIFlowComponent> localProcessOrderedCpiFlowComponents = new ArrayList<>();
            buildOrderedListOfCPIFlowComponents(
                localProcessConversionResult,
                localProcessConversionResult.getRootElement(),
                localProcessOrderedCpiFlowComponents,
                0
            );

            // Local processes use their own width rule, (maxDepth + 1) * 200, which replaces the
            // main width stored in the context.
            canvasWidth = calculateCanvasWidth(localProcessOrderedCpiFlowComponents, ConversionResult.IntegrationProcessType.LOCAL);
            bpmnConverterContext.setCanvasWidth(canvasWidth);
            LocalIntegrationProcessConverter localIntegrationProcessConverter = new LocalIntegrationProcessConverter();
            localIntegrationProcessConverter.convert(bpmnConverterContext, null);

            convertOrderedCpiIFlowElements(localProcessOrderedCpiFlowComponents, bpmnConverterContext);
            drawLocalProcess(bpmnConverterContext, localProcessConversionResult, canvasHeightBeforeProcessingLocalIntegrationProcess);
            // The exception subprocess of a local process is drawn at x = -40, left of the main
            // one at 200.
            convertExceptionSubprocess(
                bpmnConverterContext,
                localProcessConversionResult.getExceptionSubprocessConversionResult(),
                -40
            );
        }
        // A model that fails validation makes this call throw, so convert fails before any XML is
        // produced.
        Bpmn.validateModel(bpmnConverterContext.getModelInstance());
        String bpmnXml = Bpmn.convertToString(bpmnConverterContext.getModelInstance());
        // Failures in this step are only logged, and the unmodified serialized XML is kept.
        bpmnXml = expandSubprocessesAndReplaceBpmnDiagramIfPossible(bpmnXmlCalculatedExternally, bpmnXml);
        // The result pairs the CPI-shaped XML with the receiver-info-to-element-ID map that the
        // converters filled in the context.
        return GraphToBpmnConversionResult.of(
            customizeBpmnXmlToCpiIflowStructure(bpmnXml),
            bpmnConverterContext.getPiReceiverInfoToIFlowElementId()
        );
    }

    /**
     * Scans every vertex of the main graph and of each local graph, keeps the RECEIVER components,
     * and collects their names into a set so that duplicate names collapse.
     */
    private Set<String> fetchAllReceiverNames(
        MainProcessConversionResult conversionResult,
        List<LocalProcessConversionResult> localProcessConversionResults
    ) {
        return Stream
            .concat(
                conversionResult.vertexSet().stream(),
                localProcessConversionResults
                    .stream()
                    .flatMap(localProcessConversionResult -> localProcessConversionResult.vertexSet().stream()))
            .filter(currentCpiFlowComponent -> CPIComponentType.RECEIVER.equals(currentCpiFlowComponent.getCpiComponentType()))
            .map(CPIFlowComponent::getName)
            .collect(Collectors.toSet());
    }

    /**
     * Sizes the main pool from the canvas left by the element converters; for example height 300
     * with an exception subprocess gives 300 + 100 + 200 = 600, and width 800 gives 850, drawn at
     * x 160, y 0.
     */
    private void drawMainProcess(BpmnConverterContext bpmnConverterContext,
                                 boolean hasExceptionSubprocess) {
        int height = bpmnConverterContext.getCanvasHeight() + 100;
        if (hasExceptionSubprocess) {
            height += 200;
        }
        int width = bpmnConverterContext.getCanvasWidth() + 50;
        if (width < MINIMAL_PROCESS_WIDTH) {
            width = MINIMAL_PROCESS_WIDTH;
        }
        DrawShape.drawElementShape(
            bpmnConverterContext,
            bpmnConverterContext.getParticipant(),
            160,
            0,
            height,
            width
        );
    }

    /**
     * Width adds 100 to the canvas width rather than 50 and has the same 700 minimum; height adds
     * 200 to the local canvas height when an exception subprocess exists.
     */
    private void drawLocalProcess(BpmnConverterContext bpmnConverterContext,
                                  LocalProcessConversionResult localProcessConversionResult,
                                  int canvasHeightBeforeProcessingLocalIntegrationProcess) {
        int height = bpmnConverterContext.getLocalCanvasHeight();
        if (localProcessConversionResult.getExceptionSubprocessConversionResult() != null) {
            height += 200;
        }
        int width = bpmnConverterContext.getCanvasWidth() + 100;
        if (width < MINIMAL_PROCESS_WIDTH) {
            width = MINIMAL_PROCESS_WIDTH;
        }
        // A local process whose root is a SENDER is aligned with the main pool at x 160, others at
        // -50; the pool starts 50 above the height recorded before this local process was
        // converted.
        DrawShape.drawElementShape(
            bpmnConverterContext,
            bpmnConverterContext.getLocalParticipant(),
            CPIComponentType.SENDER.equals(localProcessConversionResult.getRootElement().getCpiComponentType()) ? 160 : -50,
            canvasHeightBeforeProcessingLocalIntegrationProcess - 50,
            height,
            width
        );
    }

    /**
     * Does nothing for a null result; otherwise it switches the context to the exception
     * subprocess, converts its ordered elements and draws a fixed 150-high, 600-wide box at the
     * given x.
     */
    private void convertExceptionSubprocess(
        BpmnConverterContext bpmnConverterContext,
        ExceptionSubprocessConversionResult exceptionSubprocessConversionResult,
        int x
    ) {
        if (exceptionSubprocessConversionResult == null) {
            return;
        }
        bpmnConverterContext.useExceptionSubprocessConversionResult();
        List<CPIFlowComponent> exceptionSubprocessOrderedCpiFlowComponents = new ArrayList<>();
        buildOrderedListOfCPIFlowComponents(
            exceptionSubprocessConversionResult,
            exceptionSubprocessConversionResult.getRootElement(),
            exceptionSubprocessOrderedCpiFlowComponents,
            0
        );
        ExceptionSubprocessConverter exceptionSubprocessConverter = new ExceptionSubprocessConverter();
        exceptionSubprocessConverter.convert(bpmnConverterContext, null);
        convertOrderedCpiIFlowElements(exceptionSubprocessOrderedCpiFlowComponents, bpmnConverterContext);
        // y is taken from the canvas height after the subprocess elements were converted, placing
        // the box 180 above that height.
        DrawShape.drawElementShape(
            bpmnConverterContext,
            bpmnConverterContext.getExceptionSubProcess(),
            x,
            bpmnConverterContext.getCanvasHeight() - 180,
            150,
            600
        );
    }

    /**
     * The neighbour information for each element is computed from its position in the
     * depth-ordered list, so the list must come from buildOrderedListOfCPIFlowComponents with
     * depths already set.
     */
    private void convertOrderedCpiIFlowElements(
        List<CPIFlowComponent> orderedCpiFlowComponents,
        BpmnConverterContext bpmnConverterContext
    ) {
        log.debug("Convert ordered elements of {}", bpmnConverterContext.getCurrentProcessId());
        for (int i = 0; i < orderedCpiFlowComponents.size(); i++) {
            CPIFlowComponent cpiFlowComponent = orderedCpiFlowComponents.get(i);
            log.debug("{}: {}", i, cpiFlowComponent.getName());
            AbstractConverter converter = ConverterFactory
                .getConverter(cpiFlowComponent.getCpiComponentType())
                .withMigrationLogData(migrationLogData);

            CpiFlowComponentsWithNextAndSameDepth cpiFlowComponentsWithNextAndSameDepth =
                calculateCpiFlowComponentsWithNextAndSameDepth(
                    orderedCpiFlowComponents, i);

            converter.convert(bpmnConverterContext, cpiFlowComponent, cpiFlowComponentsWithNextAndSameDepth);
        }
    }

    /**
     * If an external BPMN is given, its BPMNDiagram element replaces the one in the generated
     * document before subprocesses are expanded.
     */
    private String expandSubprocessesAndReplaceBpmnDiagramIfPossible(String bpmnXmlCalculatedExternally, String bpmnXml) {
        try {
            Document currentBpmnDocument = XmlJdom2Utils.getDocument(bpmnXml.getBytes(StandardCharsets.UTF_8));
            if (StringUtils.isNotEmpty(bpmnXmlCalculatedExternally)) {
                Element oldBpmnDiagram = getBpmnDiagramElement(currentBpmnDocument);
                oldBpmnDiagram.detach();

                Document bpmnDocumentCalculatedExternally = XmlJdom2Utils.getDocument(bpmnXmlCalculatedExternally.getBytes(StandardCharsets.UTF_8));
                Element newBpmnDiagram = getBpmnDiagramElement(bpmnDocumentCalculatedExternally);
                newBpmnDiagram.detach();
                currentBpmnDocument.getRootElement().addContent(newBpmnDiagram);
            }

            BpmnUtils.expandSubprocesses(currentBpmnDocument);
            // bpmnXml is reassigned only after both steps succeed, so a failure in
            // expandSubprocesses also discards a diagram replacement that had already succeeded.
            bpmnXml = XmlJdom2Utils.xmlDocumentToString(currentBpmnDocument);
        } catch (Exception ex) {
            log.error("Can't replace BPMN diagram: ", ex);
        }
        return bpmnXml;
    }

    /**
     * Matches on local name only, so the diagram element is found whatever namespace prefix the
     * document uses.
     */
    private Element getBpmnDiagramElement(Document document) {
        return XmlJdom2Utils
            .getSingleElementByXPath(document, "//*[local-name()='BPMNDiagram']")
            .orElseThrow(() -> new IllegalArgumentException("BPMN model doesn't have BPMNDiagram element"));
    }

    /**
     * Works out which components a converter treats as its next and same-depth neighbours, based
     * on ROUTER and PARALLEL_MULTICAST gateways. Example: list A0, R1, B2, C2 with R a router. For
     * B the parent is R, so same-depth is [B, C] and next is empty. For A the parent lookup falls
     * back to A itself, and its only child R is a router, so next becomes R's children [B, C].
     */
    CpiFlowComponentsWithNextAndSameDepth calculateCpiFlowComponentsWithNextAndSameDepth(
        List<CPIFlowComponent> orderedCpiFlowComponents,
        int index) {
        CpiFlowComponentsWithNextAndSameDepth cpiFlowComponentsWithNextAndSameDepth; {
            CPIFlowComponent cpiFlowComponent = orderedCpiFlowComponents.get(index);
            CPIFlowComponent cpiFlowComponentWithPreviousDepth = getTheClosestCPIFlowComponentWithPreviousDepth(
                orderedCpiFlowComponents,
                index
            );
            List<CPIFlowComponent> cpiFlowComponentsWithNextDepth = getCpiFlowComponentsWithNextDepth(orderedCpiFlowComponents, index);
            // When the parent is a gateway, the same-depth list holds all the parent's children,
            // including the current component.
            if (cpiFlowComponentWithPreviousDepth.getCpiComponentType() == CPIComponentType.ROUTER ||
                cpiFlowComponentWithPreviousDepth.getCpiComponentType() == CPIComponentType.PARALLEL_MULTICAST) {
                List<CPIFlowComponent> cpiFlowComponentsWithTheSameDepth = getCpiFlowComponentsWithNextDepth(
                    orderedCpiFlowComponents,
                    orderedCpiFlowComponents.indexOf(cpiFlowComponentWithPreviousDepth)
                );
                // A gateway that is itself a gateway's branch also gets its own children as next
                // components.
                if (cpiFlowComponent.getCpiComponentType() == CPIComponentType.ROUTER ||
                    cpiFlowComponent.getCpiComponentType() == CPIComponentType.PARALLEL_MULTICAST) {
                    cpiFlowComponentsWithNextAndSameDepth = new CpiFlowComponentsWithNextAndSameDepth(
                        cpiFlowComponentsWithNextDepth,
                        cpiFlowComponentsWithTheSameDepth
                    );
                } else {
                    cpiFlowComponentsWithNextAndSameDepth = new CpiFlowComponentsWithNextAndSameDepth(
                        new ArrayList<>(),
                        cpiFlowComponentsWithTheSameDepth
                    );
                }
            } else {
                // A component whose single child is a gateway gets that gateway's branches as its
                // next components, skipping over the gateway itself.
                if (cpiFlowComponentsWithNextDepth.size() == 1 && (cpiFlowComponentsWithNextDepth.get(0).getCpiComponentType() == CPIComponentType.ROUTER ||
                    cpiFlowComponentsWithNextDepth.get(0).getCpiComponentType() == CPIComponentType.PARALLEL_MULTICAST)) {
                    cpiFlowComponentsWithNextAndSameDepth = new CpiFlowComponentsWithNextAndSameDepth(
                        getCpiFlowComponentsWithNextDepth(
                            orderedCpiFlowComponents,
                            orderedCpiFlowComponents.indexOf(cpiFlowComponentsWithNextDepth.get(0))
                        ),
                        new ArrayList<>());
                } else {
                    if (cpiFlowComponent.getCpiComponentType() == CPIComponentType.ROUTER ||
                        cpiFlowComponent.getCpiComponentType() == CPIComponentType.PARALLEL_MULTICAST) {
                        cpiFlowComponentsWithNextAndSameDepth = new CpiFlowComponentsWithNextAndSameDepth(
                            cpiFlowComponentsWithNextDepth,
                            new ArrayList<>()
                        );
                    } else {
                        // Components with no gateway as parent, self or single child get no
                        // neighbour information.
                        cpiFlowComponentsWithNextAndSameDepth = new CpiFlowComponentsWithNextAndSameDepth();
                    }
                }
            }
            return cpiFlowComponentsWithNextAndSameDepth;
        }
    }


    /**
     * Preorder depth-first walk with no visited set. A component reached along several paths is
     * appended once per path, and because setDepth changes the shared object, every occurrence
     * reports the depth of the last visit.
     */
    private void buildOrderedListOfCPIFlowComponents(
        ConversionResult conversionResult,
        CPIFlowComponent cpiFlowComponent,
        List<CPIFlowComponent> cpiFlowComponents,
        int depth
    ) {
        // Post-increment stores the current depth and hands depth + 1 to the children, so the root
        // is 0 and each level adds one.
        cpiFlowComponent.setDepth(depth++);
        cpiFlowComponents.add(cpiFlowComponent);
        Set<CPIIFlowEdge> outgoingEdges = conversionResult.outgoingEdgesOf(cpiFlowComponent);
        // multicast branches are visited in the order of their branch number
        if (CPIComponentType.PARALLEL_MULTICAST.equals(cpiFlowComponent.getCpiComponentType())) {
            // An edge named "Branch 3" sorts as 3; a name that does not match keeps its text,
            // toInt returns 0 for it, and it sorts first. The stable sort keeps set order for
            // ties.
            outgoingEdges =
                outgoingEdges
                    .stream()
                    .sorted(Comparator.comparing(outgoingEdge -> NumberUtils.toInt(outgoingEdge.getName().replaceAll("^Branch (\\d+)$", "$1"), 0)))
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        }
        for (CPIIFlowEdge outgoingEdge : outgoingEdges) {
            CPIFlowComponent nextCpiFlowComponent = conversionResult.getEdgeTarget(outgoingEdge);
            buildOrderedListOfCPIFlowComponents(conversionResult, nextCpiFlowComponent, cpiFlowComponents, depth);
        }
    }

    /**
     * Only components that are neither SENDER nor RECEIVER count toward the depth. For example, a
     * deepest activity at depth 3 gives 600 for MAIN and 800 for LOCAL.
     */
    private int calculateCanvasWidth(
        List<CPIFlowComponent> orderedCpiFlowComponents,
        ConversionResult.IntegrationProcessType integrationProcessType
    ) {
        int maxDepth = orderedCpiFlowComponents
            .stream()
            .filter(cpiFlowComponent -> !Arrays
                .asList(CPIComponentType.SENDER, CPIComponentType.RECEIVER)
                .contains(cpiFlowComponent.getCpiComponentType())
            )
            .mapToInt(CPIFlowComponent::getDepth)
            .max()
            .orElse(0);

        int canvasWidth;

        if (ConversionResult.IntegrationProcessType.MAIN.equals(integrationProcessType)) {
            canvasWidth = maxDepth * 200;
        } else {
            canvasWidth = (maxDepth + 1) * 200;
        }
        // A main process with no activity deeper than the root, or one made only of senders and
        // receivers, yields 0 and fails here.
        if (canvasWidth <= 0) {
            throw new ConversionException(String.format("Canvas width calculated as %d but it should be greater than 0", canvasWidth));
        }

        return canvasWidth;
    }

    /**
     * Renames the ns0 prefix to ifl across the parsed tree, serializes it, then rewrites the text
     * so that the default namespace and BPMN element tags carry the bpmn2 prefix.
     */
    private String customizeBpmnXmlToCpiIflowStructure(String bpmnXml) {
        String bpmnXmlCpiIflow;
        try {
            Document document = XmlJdom2Utils.getDocument(bpmnXml.getBytes(StandardCharsets.UTF_8));
            Element rootElement = document.getRootElement();
            // Takes the URI of the ns0 prefix in scope at the root; the URI stays the same while
            // the prefix becomes ifl.
            Namespace namespace = rootElement.getNamespace("ns0");
            updateNsPrefixRecursively(
                rootElement,
                namespace,
                Namespace.getNamespace("ifl", namespace.getURI())
            );
            bpmnXmlCpiIflow = XmlJdom2Utils.xmlElementToString(rootElement);
        } catch (IOException | JDOMException ex) {
            throw new IllegalArgumentException("Cannot customize BPMN xml to CPI IFlow structure: " + ex.getMessage(), ex);
        }
        // After this replacement the BPMN namespace is bound to bpmn2 rather than the default, so
        // each BPMN tag still unprefixed has to be renamed by the replacements below.
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("xmlns=", "xmlns:bpmn2=");
        // The xsi declaration is needed by the xsi:type attribute added to conditionExpression
        // further down.
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<definitions ", "<definitions xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
        bpmnXmlCpiIflow = IFlowBpmnModelInstance.replaceNamespaceForKeyAndValueProperties(
                bpmnXmlCpiIflow,
                "ifl:key",
                "key",
                "ifl:value",
                "value"
        );
        // Must run after the xsi insertion, which looks for the unprefixed "<definitions " tag.
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<definitions", "<bpmn2:definitions");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</definitions>", "</bpmn2:definitions>");

        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<collaboration", "<bpmn2:collaboration");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</collaboration>", "</bpmn2:collaboration>");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<participant", "<bpmn2:participant");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</participant>", "</bpmn2:participant>");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<extensionElements", "<bpmn2:extensionElements");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</extensionElements>", "</bpmn2:extensionElements>");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<messageFlow", "<bpmn2:messageFlow");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</messageFlow>", "</bpmn2:messageFlow>");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<messageEventDefinition", "<bpmn2:messageEventDefinition");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</messageEventDefinition>", "");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<errorEventDefinition", "<bpmn2:errorEventDefinition");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</errorEventDefinition>", "</bpmn2:errorEventDefinition>");

        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<process", "<bpmn2:process");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</process>", "</bpmn2:process>");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<subProcess", "<bpmn2:subProcess");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</subProcess>", "</bpmn2:subProcess>");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<startEvent", "<bpmn2:startEvent");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</startEvent>", "</bpmn2:startEvent>");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<endEvent", "<bpmn2:endEvent");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</endEvent>", "</bpmn2:endEvent>");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<callActivity", "<bpmn2:callActivity");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</callActivity>", "</bpmn2:callActivity>");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<serviceTask", "<bpmn2:serviceTask");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</serviceTask>", "</bpmn2:serviceTask>");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<parallelGateway", "<bpmn2:parallelGateway");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</parallelGateway>", "</bpmn2:parallelGateway>");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<exclusiveGateway", "<bpmn2:exclusiveGateway");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</exclusiveGateway>", "</bpmn2:exclusiveGateway>");
        // Every condition expression is also given the type bpmn2:tFormalExpression, which relies
        // on the xsi and bpmn2 declarations added above.
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace(
            "<conditionExpression",
            "<bpmn2:conditionExpression xsi:type=\"bpmn2:tFormalExpression\""
        );
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</conditionExpression>", "</bpmn2:conditionExpression>");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<sequenceFlow", "<bpmn2:sequenceFlow");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</sequenceFlow>", "</bpmn2:sequenceFlow>");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<incoming", "<bpmn2:incoming");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</incoming>", "</bpmn2:incoming>");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<outgoing", "<bpmn2:outgoing");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</outgoing>", "</bpmn2:outgoing>");

        return bpmnXmlCpiIflow;
    }

    /**
     * Walks the element tree depth first. At each element it swaps the source prefix declaration
     * for the target, then moves the element and each attribute whose prefix equals the source
     * prefix into the target namespace.
     */
    private void updateNsPrefixRecursively(
        final Element currentElement,
        final Namespace sourceNamespace,
        final Namespace targetNamespace
    ) {
        if (currentElement.getAdditionalNamespaces().contains(sourceNamespace)) {
            currentElement.removeNamespaceDeclaration(sourceNamespace);
            currentElement.addNamespaceDeclaration(targetNamespace);
        }

        // Elements and attributes are matched by prefix only, not by namespace URI.
        if (currentElement.getNamespacePrefix().equals(sourceNamespace.getPrefix())) {
            currentElement.setNamespace(targetNamespace);
        }

        for (Attribute attribute : currentElement.getAttributes()) {
            if (attribute.getNamespacePrefix().equals(sourceNamespace.getPrefix())) {
                attribute.setNamespace(targetNamespace);
            }
        }

        for (Element childElement : currentElement.getChildren()) {
            updateNsPrefixRecursively(childElement, sourceNamespace, targetNamespace);
        }
    }

    /**
     * In preorder the nearest earlier component one level shallower is the parent; when none
     * exists, as for the root, the first list entry is returned.
     */
    private CPIFlowComponent getTheClosestCPIFlowComponentWithPreviousDepth(
        List<CPIFlowComponent> cpiFlowComponents,
        int currentCpiFlowComponentIndex
    ) {
        for (int ind = currentCpiFlowComponentIndex - 1; ind >= 0; ind--) {
            if (cpiFlowComponents.get(ind).getDepth() == cpiFlowComponents.get(currentCpiFlowComponentIndex).getDepth() - 1) {
                return cpiFlowComponents.get(ind);
            }
        }
        return cpiFlowComponents.get(0);
    }

    /**
     * Takes the components after the index up to, but not including, the next one at the same
     * depth, then keeps only those exactly one level deeper, which are the direct children in
     * preorder. For R1 in A0, R1, B2, C2, D1 this gives [B, C].
     */
    private List<CPIFlowComponent> getCpiFlowComponentsWithNextDepth(
        List<CPIFlowComponent> cpiFlowComponents,
        int currentCpiFlowComponentIndex
    ) {
        CPIFlowComponent currentCpiFlowComponent = cpiFlowComponents.get(currentCpiFlowComponentIndex);
        // The copy keeps the later removeIf from changing the caller's list.
        List<CPIFlowComponent> initialCpiFlowComponentsWithNextDepth =
            new ArrayList<>(cpiFlowComponents.subList(currentCpiFlowComponentIndex + 1, cpiFlowComponents.size()));

        List<CPIFlowComponent> cpiFlowComponentsWithNextDepth = initialCpiFlowComponentsWithNextDepth
            .stream()
            .filter(cpiFlowComponentWithNextDepth -> currentCpiFlowComponent.getDepth() == cpiFlowComponentWithNextDepth.getDepth())
            .findFirst()
            .map(cpiFlowComponent -> initialCpiFlowComponentsWithNextDepth.subList(
                0,
                initialCpiFlowComponentsWithNextDepth.indexOf(cpiFlowComponent))
            )
            .orElse(initialCpiFlowComponentsWithNextDepth);
        cpiFlowComponentsWithNextDepth.removeIf(orderedCpiFlowComponent ->
            orderedCpiFlowComponent.getDepth() != currentCpiFlowComponent.getDepth() + 1);
        return cpiFlowComponentsWithNextDepth;
    }

}
