// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.directory;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.dto.*;
import com.garravan.integration.directory.exception.DirectoryOperationException;

import java.util.List;

/**
 * Integration Directory CommunicationChannel objects.
 */
public interface CommunicationChannelClient {

    List<CommunicationChannel> read(ConnectionProperties properties, List<CommunicationChannelID> ids) throws DirectoryOperationException;

    List<CommunicationChannelID> query(ConnectionProperties properties, CommunicationChannelID filter) throws DirectoryOperationException;

    ConfigurationObjectModifyOut saveOrUpdate(ConnectionProperties properties, List<CommunicationChannel> objects, ChangeListID changeListID, boolean create) throws DirectoryOperationException;

    ConfigurationObjectModifyOut delete(ConnectionProperties properties, List<CommunicationChannelID> ids, ChangeListID changeListID) throws DirectoryOperationException;

    String readByHmi(ConnectionProperties properties, CommunicationChannelID id);

    String readByHmi(ConnectionProperties properties, CommunicationChannelID id, String version) throws DirectoryOperationException;

    void updateChannelsModuleChainThroughHmi(ConnectionProperties properties, List<CommunicationChannel> channels) throws DirectoryOperationException;
}
