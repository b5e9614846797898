// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.directory;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.dto.*;
import com.garravan.integration.directory.exception.DirectoryOperationException;

import java.util.List;

/**
 * Integration Directory CommunicationParty objects.
 */
public interface CommunicationPartyClient {

    List<CommunicationParty> read(ConnectionProperties properties, List<String> ids) throws DirectoryOperationException;

    List<String> query(ConnectionProperties properties, String filter) throws DirectoryOperationException;

    ConfigurationObjectModifyOut saveOrUpdate(ConnectionProperties properties, List<CommunicationParty> objects, ChangeListID changeListID, boolean create) throws DirectoryOperationException;

    ConfigurationObjectModifyOut delete(ConnectionProperties properties, List<String> ids, ChangeListID changeListID) throws DirectoryOperationException;
}
