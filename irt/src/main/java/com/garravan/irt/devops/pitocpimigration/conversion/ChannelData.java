/*
 * Pairs a directory communication channel with a raw byte payload. Outside code creates instances
 * only through the static factory, since the constructor is private.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

import com.garravan.integration.directory.dto.CommunicationChannel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import static lombok.AccessLevel.PRIVATE;

@AllArgsConstructor(access = PRIVATE)
@ToString
@Getter
@Setter
public class ChannelData {

    private CommunicationChannel communicationChannel;
    private byte[] payload;

    /**
     * Neither argument is checked, so null values are stored as given.
     */
    public static ChannelData of(final CommunicationChannel communicationChannel,
                                 final byte[] payload) {
        return new ChannelData(communicationChannel, payload);
    }
}
