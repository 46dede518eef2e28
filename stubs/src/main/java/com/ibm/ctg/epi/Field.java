/* Stand-in of the transaction gateway's class (no registry serves the gateway); a call completes at once. */
package com.ibm.ctg.epi;

public class Field {
  private final String text;

  Field(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }
}
