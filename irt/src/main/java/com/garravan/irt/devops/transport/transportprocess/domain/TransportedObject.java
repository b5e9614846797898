/*
 * Empty serializable base type for objects recorded as transported by a process.
 */
package com.garravan.irt.devops.transport.transportprocess.domain;

import java.io.Serializable;

public abstract class TransportedObject implements Serializable {
}
