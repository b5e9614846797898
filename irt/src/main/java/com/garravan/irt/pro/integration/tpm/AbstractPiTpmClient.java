/*
 * Base class for the TPM query clients that gives each client instance its own DTO ObjectFactory
 * for building request elements.
 */
package com.garravan.irt.pro.integration.tpm;

import com.garravan.irt.pro.integration.tpm.dto.ObjectFactory;

public abstract class AbstractPiTpmClient {

    protected final ObjectFactory objectFactory = new ObjectFactory();

}
