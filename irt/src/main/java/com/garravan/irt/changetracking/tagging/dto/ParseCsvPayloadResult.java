/*
 * Holds parsed CSV rows plus, for each column role, the indexes of the columns found for it; rows
 * are kept out of toString so logging skips the payload.
 */
package com.garravan.irt.changetracking.tagging.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

import java.util.List;

@Builder
@AllArgsConstructor
@Getter
@ToString
public class ParseCsvPayloadResult {

    @ToString.Exclude
    private List<String[]> csvRows;

    private int[] tagNameColumnIndexes;

    private int[] integrationObjectNameColumnIndexes;

    private int[] senderChannelNameColumnIndexes;

    private int[] receiverChannelNameColumnIndexes;

}
