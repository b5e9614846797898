package com.garravan.irt.pro.util;

import org.springframework.oxm.jaxb.Jaxb2Marshaller;

/**
 * Marshaller of the Integration Directory API types (the SOAP messages of its services and the
 * objects they carry). Its JAXB context is built on first use, so an instance also works outside
 * of the Spring context.
 */
public class IntegrationDirectoryWsMarshaller extends Jaxb2Marshaller {

    private static final String[] INTEGRATION_DIRECTORY_PACKAGES = {
        "com.garravan.integration.directory.dto",
        "com.garravan.integration.directory.dto.global"
    };

    public IntegrationDirectoryWsMarshaller() {
        setPackagesToScan(INTEGRATION_DIRECTORY_PACKAGES);
    }
}
