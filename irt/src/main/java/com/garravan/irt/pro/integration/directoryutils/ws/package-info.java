/**
 * Places every XML type in this package in the ObjectFactory's namespace.
 */
@XmlSchema(namespace = "http://garravan.com/irt/prod/ws/")
package com.garravan.irt.pro.integration.directoryutils.ws;

import javax.xml.bind.annotation.XmlSchema;
