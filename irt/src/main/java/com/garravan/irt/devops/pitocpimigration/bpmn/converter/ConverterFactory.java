/*
 * Maps each CPI component type to a new converter instance on every call, so no converter instance
 * is shared between calls. Ten step types, from modifiers and mappings to process calls and
 * scripts, all become call activities through CallActivityConverter. Any type not listed, such as
 * an exception subprocess type, throws IllegalArgumentException; the main elements converter is
 * fetched through its own method.
 */
package com.garravan.irt.devops.pitocpimigration.bpmn.converter;

import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;

public class ConverterFactory {

    /**
     * A null type makes the enum switch throw NullPointerException before any case is checked.
     */
    public static AbstractConverter getConverter(CPIComponentType cpiComponentType) {
        switch (cpiComponentType) {
            case SENDER:
                return new SenderConverter();
            case RECEIVER:
                return new ReceiverConverter();
            case START_MESSAGE_EVENT:
                return new StartMessageEventConverter();
            case START_EVENT:
                return new StartEventConverter();
            case ERROR_START_EVENT:
                return new ErrorStartEventConverter();
            case END_MESSAGE_EVENT:
                return new EndMessageEventConverter();
            case END_EVENT:
                return new EndEventConverter();
            case ERROR_END_EVENT:
                return new ErrorEndEventConverter();
            case XML_MODIFIER:
            case CONTENT_MODIFIER:
            case MESSAGE_MAPPING:
            case SPLITTER:
            case FILTER:
            case XSLT_MAPPING:
            case JAVA_MAPPING:
            case PROCESS_CALL:
            case IDEMPOTENT_PROCESS_CALL:
            case GROOVY_SCRIPT:
                return new CallActivityConverter();
            case PARALLEL_MULTICAST:
                return new ParallelMulticastConverter();
            case ROUTER:
                return new RouterConverter();
            case REQUEST_REPLY:
                return new RequestReplyConverter();
            case SEND_STEP:
                return new SendStepConverter();
            default:
                throw new IllegalArgumentException(String.format("Unexpected type: %s", cpiComponentType));
        }
    }

    public static MainElementsConverter getMainElementConverter() {
        return new MainElementsConverter();
    }

}
