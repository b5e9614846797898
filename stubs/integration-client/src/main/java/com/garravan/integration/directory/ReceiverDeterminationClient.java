// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.directory;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.dto.*;
import com.garravan.integration.directory.exception.DirectoryOperationException;

import java.util.List;

/**
 * Integration Directory ReceiverDetermination objects.
 */
public interface ReceiverDeterminationClient {

    List<ReceiverDetermination> read(ConnectionProperties properties, List<MessageHeaderID> ids) throws DirectoryOperationException;

    List<MessageHeaderID> query(ConnectionProperties properties, MessageHeaderID filter) throws DirectoryOperationException;
}
