/**
 * Puts every JAXB-bound type in this package into one shared XML namespace.
 */
@XmlSchema(namespace = "http://garravan.com/irt/prod/ws/")
package com.garravan.irt.pro.integration.transferring.ws;

import javax.xml.bind.annotation.XmlSchema;
