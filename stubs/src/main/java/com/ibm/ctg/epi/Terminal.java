/* Stand-in of the transaction gateway's class (no registry serves the gateway); a call completes at once. */
package com.ibm.ctg.epi;

import com.ibm.ctg.client.EPIRequest;

/** A terminal on a server; send hands back the request's return code. */
public class Terminal {
  private final String serverName;
  private final String transID;
  private final Screen screen;

  public Terminal(String serverName, String transID, Screen screen) {
    this.serverName = serverName;
    this.transID = transID;
    this.screen = screen;
  }

  public void connect() {
  }

  public int send(EPIRequest request) {
    return request.Cics_Rc;
  }

  public String getServerName() {
    return serverName;
  }

  public String getTransID() {
    return transID;
  }

  public Screen getScreen() {
    return screen;
  }
}
