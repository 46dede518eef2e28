/* Stand-in of the transaction gateway's class (no registry serves the gateway); a call completes at once. */
package com.ibm.ctg.client;

public class Container {
  private final String name;
  private final byte[] data;

  Container(String name, byte[] data) {
    this.name = name;
    this.data = data;
  }

  public String getName() {
    return name;
  }

  public byte[] getData() {
    return data;
  }

  public int size() {
    return data.length;
  }
}
