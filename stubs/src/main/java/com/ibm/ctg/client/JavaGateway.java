/* Stand-in of the transaction gateway's class (no registry serves the gateway); a call completes at once. */
package com.ibm.ctg.client;

/** A connection to a gateway; flow hands back the request's return code. */
public abstract class JavaGateway {
  public void open() {
  }

  public void close() {
  }

  public int flow(GatewayRequest request) {
    return request.returnCode();
  }
}
