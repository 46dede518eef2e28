/* Stand-in of the transaction gateway's class (no registry serves the gateway); a call completes at once. */
package com.ibm.ctg.client;

/** A request that a gateway flows to the transaction server. */
public abstract class GatewayRequest {
  /** The return code the server gives this request. */
  abstract int returnCode();
}
