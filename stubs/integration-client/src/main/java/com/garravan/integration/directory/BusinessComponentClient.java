// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.directory;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.dto.*;
import com.garravan.integration.directory.exception.DirectoryOperationException;

import java.util.List;

/**
 * Integration Directory BusinessComponent objects.
 */
public interface BusinessComponentClient {

    List<BusinessComponent> read(ConnectionProperties properties, List<CommunicationComponentID> ids) throws DirectoryOperationException;

    List<CommunicationComponentID> query(ConnectionProperties properties, CommunicationComponentID filter) throws DirectoryOperationException;

    ConfigurationObjectModifyOut saveOrUpdate(ConnectionProperties properties, List<BusinessComponent> objects, ChangeListID changeListID, boolean create) throws DirectoryOperationException;

    ConfigurationObjectModifyOut delete(ConnectionProperties properties, List<CommunicationComponentID> ids, ChangeListID changeListID) throws DirectoryOperationException;
}
