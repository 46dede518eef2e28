/* Stand-in of the transaction gateway's class (no registry serves the gateway); a call completes at once. */
package com.ibm.ctg.epi;

/** The terminal's screen: the attention key pressed and its fields, numbered from 1. */
public class Screen {
  private final AID aid;
  private final Field[] fields;

  public Screen(AID aid, String... fieldTexts) {
    this.aid = aid;
    fields = new Field[fieldTexts.length];
    for (int i = 0; i < fieldTexts.length; i++) {
      fields[i] = new Field(fieldTexts[i]);
    }
  }

  public AID getAID() {
    return aid;
  }

  public Field field(int number) {
    return number >= 1 && number <= fields.length ? fields[number - 1] : null;
  }
}
