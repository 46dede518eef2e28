/* Stand-in of the transaction gateway's class (no registry serves the gateway); a call completes at once. */
package com.ibm.ctg.client;

public class ContainerNotFoundException extends Exception {
  public ContainerNotFoundException(String containerName) {
    super("Container not found: " + containerName);
  }
}
