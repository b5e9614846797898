/*
 * Holds a lookup's root adapter record with an invalid flag and a reason; equality and hashing use
 * rootAfd alone, so results for one root collapse in sets.
 */
package com.garravan.irt.service.polling.pi.dto;

import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;

@Getter
@Setter
@EqualsAndHashCode(of = "rootAfd")
public class MessageGroupLookupResult implements Serializable {
    private AdapterFrameworkIrtData rootAfd;
    private boolean invalid;
    private String reasonOfInvalidState;
}
