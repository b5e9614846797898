/*
 * Holds a payload's bytes together with a name; both are mutable fields stored by reference, and
 * toString prints the full byte contents.
 */
package com.garravan.irt.devops.pitocpimigration.model.datapreparation;

import java.util.Arrays;

public class PayloadEntity {

  private byte[] payload;
  private String name;

  public PayloadEntity() {
  }

  /**
   * Stores the array reference as given, without copying it.
   */
  public PayloadEntity(final byte[] payload, final String name) {
    this.payload = payload;
    this.name = name;
  }

  public byte[] getPayload() {
    return payload;
  }

  public String getName() {
    return name;
  }

  public void setPayload(final byte[] payload) {
    this.payload = payload;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public String toString() {
    return "PayloadEntity(payload=" + Arrays.toString(this.getPayload()) + ", name=" + this.getName() + ")";
  }
}
