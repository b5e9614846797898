// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.directory;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.dto.*;
import com.garravan.integration.directory.exception.DirectoryOperationException;

import java.util.List;

/**
 * Integration Directory SenderAgreement objects.
 */
public interface SenderAgreementClient {

    List<SenderAgreement> read(ConnectionProperties properties, List<MessageHeaderID> ids) throws DirectoryOperationException;

    List<MessageHeaderID> query(ConnectionProperties properties, MessageHeaderID filter) throws DirectoryOperationException;

    ConfigurationObjectModifyOut saveOrUpdate(ConnectionProperties properties, List<SenderAgreement> objects, ChangeListID changeListID, boolean create) throws DirectoryOperationException;

    ConfigurationObjectModifyOut delete(ConnectionProperties properties, List<MessageHeaderID> ids, ChangeListID changeListID) throws DirectoryOperationException;
}
