/* Stand-in of the transaction gateway's class (no registry serves the gateway); a call completes at once. */
package com.ibm.ctg.server;

import com.ibm.ctg.client.ECIRequest;

/** A program call as the gateway daemon receives and runs it. */
public class ServerECIRequest extends ECIRequest {
  public String __Wily_txnContext;

  public ServerECIRequest(String server, String program, byte[] commarea) {
    super(server, program, commarea);
  }

  public int executeECI() {
    return Cics_Rc;
  }

  public int executeISC() {
    return Cics_Rc;
  }
}
