package com.garravan.irt.service.polling.pi.strategy;

import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;
import com.garravan.irt.service.polling.pi.dto.PiMessageGroup;

/**
 * Collects the messages of a PI message group, starting from one adapter framework entry; each
 * kind of scenario (synchronous, asynchronous with or without EDI splitter, async/sync bridge)
 * has its own strategy.
 */
public interface MessageGroupPollingStrategy {

    PiMessageGroup pollMessageGroup(AdapterFrameworkIrtData rootAfd);
}
