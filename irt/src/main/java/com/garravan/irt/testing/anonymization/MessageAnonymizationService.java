/*
 * Applies per-element mapping functions to stored XML messages or to a single test value, and can
 * substitute organization anonymization variables into template-generated values.
 * anonymizeMessageAndCompareWithOriginal loads and authorizes a message, decompresses its payload,
 * runs anonymizeXmlMessage on it and diffs the result against the original. anonymizeString runs
 * the same two-step function and variable logic on one string. Mapping problems are collected as
 * messages and returned with the result, while failures in loading, parsing or diffing become
 * ApplicationException.
 */
package com.garravan.irt.testing.anonymization;

import com.garravan.commons.XMLUtils;
import com.garravan.diff.core.DiffHelper;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.dto.request.TestMessageMappingFunctionRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.enumeration.MessageMappingFunctions;
import com.garravan.irt.common.model.util.MessageMappingFunctionUtils;
import com.garravan.irt.common.model.util.MessageMappingObject;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.framework.util.AuthorizationUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class MessageAnonymizationService {

    private static final Logger log = LoggerFactory.getLogger(MessageAnonymizationService.class);

    private final MessageDao messageDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final AnonymizationVariablesService anonymizationVariablesService;
    private final DiffHelper diffHelper;

    public MutablePair<DiffReport, List<String>> anonymizeMessageAndCompareWithOriginal(String messageId,
                                                                                      List<MessageMappingObject> messageMappingObjects,
                                                                                      String organizationId) {
        log.debug("#anonymizeMessageAndCompareWithOriginal: messageId={}, messageMappingFunctions={}, organizationId={}",
            messageId, messageMappingObjects, organizationId);
        // All lookups in this method, including the variables lookup, run in non-batch mode.
        boolean batchMode = false;

        try {
            Message message = messageDao.selectByIdAndOrganizationId(messageId, organizationId, batchMode);
            if (message == null) {
                throw new ApplicationException(String.format("Message with id %s wasn't found!", messageId));
            }
            // Messages flagged as confidential are processed only for users holding the
            // sensitive-payload viewer authority; everyone else gets an exception before the
            // payload is loaded.
            if (message.isHasConfidentialData() && !AuthorizationUtils.isAuthorityGranted("ROLE_IRTSensitivePayloadViewer")) {
                throw new ApplicationException("Requested message contains sensitive data. Messages anonymization is not available " +
                    "for users who doesn't have full access to test data with sensitive information.");
            }
            BlobStoreEntry messagePayload = this.blobStoreEntryDao.getByIdAndOrganizationId(message.getPayloadId(), organizationId);

            // The payload is decompressed in place before use, so both the anonymizer input and
            // the original side of the diff are the uncompressed bytes.
            messagePayload.decompress();

            byte[] newMessage;
            List<String> errorMessages = new ArrayList<>();
            if (FileType.XML.equals(message.getMessageType())) {
                // The organization's variables may be null when none are stored; they are passed
                // through as they are.
                MutablePair<byte[], List<String>> anonymizeResult = anonymizeXmlMessage(
                    messagePayload.getPayload(),
                    messageMappingObjects,
                    anonymizationVariablesService.getAnonymizationVariables(organizationId, batchMode)
                );
                newMessage = anonymizeResult.getLeft();
                errorMessages.addAll(anonymizeResult.getRight());
            } else {
                // Non-XML payloads are not changed: both diff sides are the same array, and the
                // returned list explains why.
                newMessage = messagePayload.getPayload();
                errorMessages.add("The anonymization can be applied only for XML message.");
            }

            // anonymizeXmlMessage builds new bytes from the parsed document, so getPayload() still
            // holds the original for this comparison.
            DiffReport diffReport = diffHelper.compareAndBuildReport(messagePayload.getPayload(), newMessage, message.getMessageType());

            return new MutablePair<>(diffReport, errorMessages);
        } catch (IOException ex) {
            log.error("Error occurred while comparing original message and anonymized message: " + ExceptionUtils.getMessage(ex), ex);
            throw new ApplicationException("Error occurred while comparing original message and anonymized message: " + ExceptionUtils.getMessage(ex), ex);
        }
    }

    public MutablePair<byte[], List<String>> anonymizeXmlMessage(byte[] message,
                                                                 List<MessageMappingObject> messageMappingObjects,
                                                                 Map<String, String> anonymizationVariables) {
        log.debug("#anonymizeXmlMessage(byte[] message, List<MessageMappingObject> messageMappingObjects): {}, {}", message, messageMappingObjects);
        try {
            List<String> anonymizationErrorMessages = new ArrayList<>();
            Document messageXml = XMLUtils.parseDocument(message);
            // Mapping objects are applied in list order to one shared document, so a later object
            // whose path selects an already rewritten element works on the rewritten text; a path
            // matching nothing changes nothing and adds no error.
            for (MessageMappingObject messageMappingObject : messageMappingObjects) {
                List<Element> elements = XMLUtils.selectNodes(messageXml, messageMappingObject.getElementPath());
                for (Element element : elements) {
                    // Only elements without child elements are rewritten; for an element with
                    // children an error is recorded and the element is left as is.
                    if (element.isTextOnly()) {
                        MutablePair<String, String> applyFunctionResult = MessageMappingFunctionUtils.applyMappingFunction(
                            element.getText(),
                            messageMappingObject.getMessageMappingFunction(),
                            messageMappingObject.getParameters()
                        );
                        // A function error is recorded but does not stop the update: the
                        // function's returned text is still written below.
                        if (StringUtils.isNotBlank(applyFunctionResult.getRight())) {
                            anonymizationErrorMessages.add("The mapping function '" + messageMappingObject.getMessageMappingFunction().getName() +
                                "' cannot be applied to the element with path: " + messageMappingObject.getElementPath() +
                                ", message: " + applyFunctionResult.getRight());
                        }
                        // Only template generation gets a second step that substitutes
                        // anonymization variables into the generated text; output from other
                        // functions is written directly.
                        if (MessageMappingFunctions.GENERATE_VALUE_FROM_TEMPLATE.equals(messageMappingObject.getMessageMappingFunction())) {
                            applyFunctionResult = MessageMappingFunctionUtils.applyAnonymizationVariables(applyFunctionResult.getLeft(), anonymizationVariables);
                            if (StringUtils.isNotBlank(applyFunctionResult.getRight())) {
                                anonymizationErrorMessages.add("Anonymization variables cannot be applied, message: " + applyFunctionResult.getRight());
                            }
                        }
                        element.setText(applyFunctionResult.getLeft());
                    } else {
                        anonymizationErrorMessages.add("The mapping function '" + messageMappingObject.getMessageMappingFunction().getName() +
                            "' cannot be applied to the element with path: " + messageMappingObject.getElementPath() + " because it contains child element");
                    }
                }
            }

            // The rewritten document is serialized to text and encoded as UTF-8.
            return new MutablePair<>(messageXml.asXML().getBytes("UTF-8"), anonymizationErrorMessages);
        } catch (Exception ex) {
            log.error("Error occurred while anonymizing message: " + ExceptionUtils.getMessage(ex), ex);
            throw new ApplicationException("Error occurred while anonymizing message: " + ExceptionUtils.getMessage(ex), ex);
        }
    }

    /**
     * Runs the same function-then-variables sequence as anonymizeXmlMessage on one test value,
     * without a message or XML parsing; errors are returned bare, without the function name or
     * element path.
     */
    public MutablePair<String, List<String>> anonymizeString(TestMessageMappingFunctionRequest testMessageMappingFunctionRequest, String organizationId) {
        log.debug("#anonymizeString(TestMessageMappingFunctionRequest testMessageMappingFunctionRequest, String organizationId): {}, {}", testMessageMappingFunctionRequest, organizationId);
        List<String> errorMessages = new ArrayList<>();

        MutablePair<String, String> result = MessageMappingFunctionUtils.applyMappingFunction(
            testMessageMappingFunctionRequest.getTestValue(),
            testMessageMappingFunctionRequest.getMessageMappingObject().getMessageMappingFunction(),
            testMessageMappingFunctionRequest.getMessageMappingObject().getParameters()
        );
        if (StringUtils.isNotBlank(result.getRight())) {
            errorMessages.add(result.getRight());
        }
        if (MessageMappingFunctions.GENERATE_VALUE_FROM_TEMPLATE.equals(testMessageMappingFunctionRequest.getMessageMappingObject().getMessageMappingFunction())) {
            // Variables are looked up in non-batch mode on every call, and only when the function
            // is template generation.
            result = MessageMappingFunctionUtils.applyAnonymizationVariables(
                result.getLeft(),
                anonymizationVariablesService.getAnonymizationVariables(organizationId, false)
            );
            if (StringUtils.isNotBlank(result.getRight())) {
                errorMessages.add(result.getRight());
            }
        }

        // The text is returned even when errors were collected; an empty list means both steps
        // reported no error.
        return new MutablePair<>(result.getLeft(), errorMessages);
    }
}
