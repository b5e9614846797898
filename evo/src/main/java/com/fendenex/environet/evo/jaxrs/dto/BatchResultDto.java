package com.fendenex.environet.evo.jaxrs.dto;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The outcome of a batch operation: how many items matched, how many were processed, the messages
 * per item and, where a job batch was started, its id.
 */
@Data
@XmlRootElement
public class BatchResultDto {

    public enum MessageType {
        INFO, WARNING, ERROR
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class BatchMessageDto {
        private String id;
        private String name;
        private MessageType type;
        private String message;
    }

    private int numberMatched;
    private int numberProcessed;
    private String jobBatchId;
    private List<BatchMessageDto> messages = new ArrayList<>();
    private List<Object> results = new ArrayList<>();

    public void addInfoMessage(String id, String name, String message) {
        messages.add(new BatchMessageDto(id, name, MessageType.INFO, message));
    }

    public void addWarningMessage(String id, String name, String message) {
        messages.add(new BatchMessageDto(id, name, MessageType.WARNING, message));
    }

    public void addErrorMessage(String id, String name, String message) {
        messages.add(new BatchMessageDto(id, name, MessageType.ERROR, message));
    }

    public void increaseNumberProcessed() {
        numberProcessed++;
    }

    /** Sorts the messages by item id; messages without an id come last, in their order. */
    public void orderMessagesById() {
        messages.sort(Comparator.comparing(BatchMessageDto::getId, Comparator.nullsLast(Comparator.naturalOrder())));
    }
}
