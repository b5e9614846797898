package com.garravan.irt.pro.adaptermessagemonitor.ws.esiextserver;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Registry of this package for the adapter message monitoring marshaller, which lists the package
 * among its context paths; no type of it is read or sent by the client.
 */
@XmlRegistry
public class ObjectFactory {
}
