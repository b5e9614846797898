/*
 * Marks every BPMN subprocess as expanded in the diagram part of a model. It finds each subProcess
 * element and looks up the BPMNShape whose bpmnElement attribute holds that subprocess id. It sets
 * isExpanded="true" on that shape and then serializes the whole document back to bytes.
 */
package com.garravan.irt.devops.pitocpimigration.utils;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BpmnUtils {

    private static final Logger log = LoggerFactory.getLogger(BpmnUtils.class);

    /**
     * Parses the raw bytes into a JDOM document and delegates, so parse errors surface as
     * JDOMException before anything is changed.
     */
    public static byte[] expandSubprocesses(byte[] payload) throws IOException, JDOMException {
        Document document = XmlJdom2Utils.getDocument(payload);
        return expandSubprocesses(document);
    }

    public static byte[] expandSubprocesses(Document document) throws IOException {
        // local-name() matches the element whatever namespace prefix the model uses, for example
        // bpmn2:subProcess or subProcess.
        List<Element> subprocessElements = XmlJdom2Utils.getElementsByXPath(
            document, "//*[local-name()='subProcess']"
        );
        for (Element subprocessElement : subprocessElements) {
            String subprocessId = subprocessElement.getAttributeValue("id");
            // Example: a subProcess with id SubProcess_1 matches the shape whose bpmnElement is
            // 'SubProcess_1'.
            Optional<Element> subprocessBpmnShapeElement = XmlJdom2Utils.getSingleElementByXPath(
                document, String.format("//*[local-name()='BPMNShape' and @bpmnElement='%s']", subprocessId)
            );
            if (subprocessBpmnShapeElement.isPresent()) {
                subprocessBpmnShapeElement.get().setAttribute("isExpanded", "true");
            } else {
                // A missing shape is only logged; that subprocess stays unchanged and the loop
                // goes on with the rest.
                log.error("Can't find BPMNShape for {}", subprocessId);
            }
        }
        return XmlJdom2Utils.xmlDocumentToByteArray(document);
    }
}
