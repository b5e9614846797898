package com.garravan.irt.dao;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.MessageDao;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** What every entity rests on: its id from creation, kept by the insert, and JSON columns that read back. */
class EntityPersistenceTest extends DaoTestBase {

    @Autowired
    private MessageDao messageDao;

    @Test
    void entityKeepsTheIdItWasCreatedWithAndItsComputedJsonPropertyReadsBack() {
        Message message = new Message();
        String id = message.getId();
        message.setOrganizationId(ORGANIZATION);
        message.getDeserializedAdditionalData().setSourceSystemPlatform(Platform.CPI);
        message.getDeserializedAdditionalData().setModelStepId(Message.AdditionalData.MANUAL_MAPPING_INTERFACE_DETERMINATION_LABEL);
        message.serializeAdditionalData();
        messageDao.insert(message);

        Message stored = messageDao.selectByIdAndOrganizationId(id, ORGANIZATION);
        assertThat(stored.getAdditionalData()).contains("\"interfaceShouldBeMappedManually\":true");
        assertThat(stored.getDeserializedAdditionalData().isInterfaceShouldBeMappedManually()).isTrue();
    }
}
