/*
 * Serializable bean of five boolean polling switches; Lombok generates accessors, equals,
 * hashCode, toString and both constructors.
 */
package com.garravan.irt.common.model.scenario;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProPollingOptions implements Serializable {

    private boolean useOldPollingApproach;
    /**
     * Only this switch starts true, so the no-argument constructor gives the same values as
     * createDefault; the all-arguments constructor overwrites it.
     */
    private boolean autoModeEnabled = true;
    private boolean forcibleSuccessorsLookupEnabled;
    private boolean forcibleParentLookupEnabled;
    private boolean forcibleLookupByRefIdAndCorrelationIdEnabled;

    public static ProPollingOptions createDefault() {
        return new ProPollingOptions(
            false,
            true,
            false,
            false,
            false
        );
    }

}
