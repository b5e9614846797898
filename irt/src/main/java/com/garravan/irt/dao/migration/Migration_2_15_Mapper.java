/*
 * Data access interface that reads the message, partner and order expressions of one recording
 * request as a triple, lists an organization's comparison settings data ids with agent ids, and
 * sets one comparison settings row's platform.
 */
package com.garravan.irt.dao.migration;

import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.projection.PairOfStrings;
import com.garravan.irt.common.model.projection.TripleOfStrings;

import java.util.List;

public interface Migration_2_15_Mapper {
    TripleOfStrings getMessageAndPartnerAndOrderExpressionsByRecordingRequestId(String recordingRequestId);

    List<PairOfStrings> getComparisonSettingsDataIdAndAgentId(String organizationId);

    int updateComparisonSettingsDataPlatform(String comparisonSettingsDataId, Platform platform);
}
