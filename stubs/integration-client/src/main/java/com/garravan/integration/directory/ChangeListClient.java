// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.directory;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.dto.ChangeListGetObjectIdentifiersOut;
import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.integration.directory.exception.DirectoryOperationException;

/**
 * Integration Directory change lists.
 */
public interface ChangeListClient {

    ChangeListID create(ConnectionProperties properties) throws DirectoryOperationException;

    ChangeListID create(ConnectionProperties properties, String name) throws DirectoryOperationException;

    ChangeListID create(ConnectionProperties properties, String name, String description) throws DirectoryOperationException;

    void activate(ConnectionProperties properties, ChangeListID changeListID) throws DirectoryOperationException;

    void activate(ConnectionProperties properties, String changeListID) throws DirectoryOperationException;

    void revert(ConnectionProperties properties, ChangeListID changeListID) throws DirectoryOperationException;

    void validateChangelist(ConnectionProperties properties, String changeListID) throws DirectoryOperationException;

    ChangeListGetObjectIdentifiersOut getObjectIdentifiers(ConnectionProperties properties, String changeListID) throws DirectoryOperationException;
}
