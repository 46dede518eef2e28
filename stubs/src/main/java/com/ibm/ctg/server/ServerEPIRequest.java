/* Stand-in of the transaction gateway's class (no registry serves the gateway); a call completes at once. */
package com.ibm.ctg.server;

import com.ibm.ctg.client.EPIRequest;

/** A terminal call as the gateway daemon receives and runs it; true when it succeeded. */
public class ServerEPIRequest extends EPIRequest {
  public ServerEPIRequest(int callType, String server, String transid) {
    super(callType, server, transid);
  }

  public boolean execute() {
    return Cics_Rc == 0;
  }
}
