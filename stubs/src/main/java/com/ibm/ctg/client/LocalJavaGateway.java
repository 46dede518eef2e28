/* Stand-in of the transaction gateway's class (no registry serves the gateway); a call completes at once. */
package com.ibm.ctg.client;

public class LocalJavaGateway extends JavaGateway {
}
