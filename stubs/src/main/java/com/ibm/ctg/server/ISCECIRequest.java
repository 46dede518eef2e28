/* Stand-in of the transaction gateway's class (no registry serves the gateway); a call completes at once. */
package com.ibm.ctg.server;

import com.ibm.ctg.client.Channel;
import com.ibm.ctg.client.ECIRequest;

/** A program call with a channel that the daemon runs over IPIC. */
public class ISCECIRequest extends ECIRequest {
  public ISCECIRequest(String server, String program, Channel channel) {
    super(server, program, null);
    setChannel(channel);
  }

  public String getProgram() {
    return Program;
  }

  @Override
  public Channel getChannel() {
    return channel;
  }

  public int execute() {
    return Cics_Rc;
  }
}
