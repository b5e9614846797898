/*
 * Maps a component type to a freshly created converter, one new instance per call; nine step
 * types, among them mappings, scripts, filters and splitters, all become call activities through
 * CallActivityConverter.
 */
package com.garravan.irt.devops.pitocpimigration.bpmn.converter;

import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;

public class ConverterFactory {

    public static AbstractConverter getConverter(CPIComponentType cpiComponentType) {
        // Any type without a case throws IllegalArgumentException naming the type; a null type
        // fails with a NullPointerException from the switch itself.
        return switch (cpiComponentType) {
            case SENDER -> new SenderConverter();
            case RECEIVER -> new ReceiverConverter();
            case START_MESSAGE_EVENT -> new StartMessageEventConverter();
            case START_EVENT -> new StartEventConverter();
            case ERROR_START_EVENT -> new ErrorStartEventConverter();
            case END_MESSAGE_EVENT -> new EndMessageEventConverter();
            case END_EVENT -> new EndEventConverter();
            case ERROR_END_EVENT -> new ErrorEndEventConverter();
            case XML_MODIFIER, CONTENT_MODIFIER, MESSAGE_MAPPING, SPLITTER,
                 FILTER, XSLT_MAPPING, JAVA_MAPPING, PROCESS_CALL, GROOVY_SCRIPT -> new CallActivityConverter();
            case PARALLEL_MULTICAST -> new ParallelMulticastConverter();
            case ROUTER -> new RouterConverter();
            case REQUEST_REPLY -> new RequestReplyConverter();
            case SEND_STEP -> new SendStepConverter();
            default -> throw new IllegalArgumentException(String.format("Unexpected type: %s", cpiComponentType));
        };
    }

    public static MainElementsConverter getMainElementConverter() {
        return new MainElementsConverter();
    }
}
