/**
 * Puts every type and element mapped in this package into one XML namespace.
 */
@XmlSchema(namespace = "http://vendor.example/irt/prod/ws/")
package com.garravan.irt.pro.integration.recording.ws;

import javax.xml.bind.annotation.XmlSchema;
