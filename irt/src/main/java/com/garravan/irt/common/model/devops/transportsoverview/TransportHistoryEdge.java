/*
 * Link between a source ticket and transport and a target ticket and transport, with the time they
 * were linked and a nested list of further edges. Extra data is kept as a JSON string. The static
 * helpers convert between that string and AdditionalData using the inherited jsonMapper.
 */
package com.garravan.irt.common.model.devops.transportsoverview;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static java.lang.String.format;

/**
 * Equality includes the superclass fields and the nested edge list, so comparing two edges also
 * compares every edge below them.
 */
@Data
@EqualsAndHashCode(callSuper = true, of = {"relId", "correlationId", "sourceTicketId", "sourceTransportId", "targetTicketId", "targetTransportId", "linkedAt",
    "nextTicketCreationEdges", "additionalData"})
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class TransportHistoryEdge extends AbstractEntity {

    private int relId;
    private String correlationId;
    private String sourceTicketId;
    private String sourceTransportId;
    private String targetTicketId;
    private String targetTransportId;
    private Date linkedAt;
    private List<TransportHistoryEdge> nextTicketCreationEdges;
    // Holds JSON text. Use serializeAdditionalData and deserializeAdditionalData to convert it
    // rather than editing it by hand.
    private String additionalData;


    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JsonProcessingException ex) {
            // The Jackson failure is wrapped, and the message embeds the data's toString output.
            throw new DataSerializationException(
                format("Error occurred while serializing additional data %s for TransportHistoryEdge model.", additionalData), ex
            );
        }
    }

    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            // A null string yields a new AdditionalData whose map is null, not an exception.
            return serializedAdditionalData != null ?
                jsonMapper.readValue(serializedAdditionalData, AdditionalData.class) : new AdditionalData();
        } catch (IOException ex) {
            // Malformed JSON ends here, because JsonProcessingException is a subclass of
            // IOException.
            throw new DataDeserializationException(
                format("Error occurred while deserializing additional data %s for TransportHistoryEdge model.", serializedAdditionalData), ex
            );
        }
    }

    /**
     * Additional data for {@link TransportHistoryEdge}
     * <p>
     * transportIdToTransportWithTicketAndLandscapeInformation - property to get information about landscapes in which transports exist
     * </p>
     */
    @Data
    public static class AdditionalData implements Serializable {
        /**
         * Keyed by transport id.
         */
        private Map<String, TransportWithTicketAndLandscapeInformation> transportIdToTransportWithTicketAndLandscapeInformation;
    }
}
