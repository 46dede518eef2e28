/* Stand-in of the transaction gateway's class (no registry serves the gateway); a call completes at once. */
package com.ibm.ctg.client;

/** A program call: server, program, transaction, user, commarea or channel, unit-of-work mode and return code. */
public class ECIRequest extends GatewayRequest {
  public static final int ECI_NO_EXTEND = 0;
  public static final int ECI_EXTENDED = 1;
  public static final int ECI_COMMIT = 2;

  public String Server;
  public String Program;
  public String Transid;
  public String Userid;
  public byte[] Commarea;
  public int Commarea_Length;
  public int Extend_Mode;
  public int Cics_Rc;
  public Channel channel;
  private int commareaOutboundLength = -1;

  public ECIRequest(String server, String program, byte[] commarea) {
    Server = server;
    Program = program;
    Commarea = commarea;
    Commarea_Length = commarea == null ? 0 : commarea.length;
  }

  int returnCode() {
    return Cics_Rc;
  }

  public String getCicsRcString() {
    switch (Cics_Rc) {
    case 0: return "ECI_NO_ERROR";
    case -3: return "ECI_ERR_NO_CICS";
    case -4: return "ECI_ERR_CICS_DIED";
    case -5: return "ECI_ERR_REQUEST_TIMEOUT";
    case -6: return "ECI_ERR_RESPONSE_TIMEOUT";
    case -7: return "ECI_ERR_TRANSACTION_ABEND";
    case -16: return "ECI_ERR_RESOURCE_SHORTAGE";
    case -17: return "ECI_ERR_NO_SESSIONS";
    case -22: return "ECI_ERR_UNKNOWN_SERVER";
    default: return "ECI_ERR_" + (-Cics_Rc);
    }
  }

  public boolean isCommareaOutboundLength() {
    return commareaOutboundLength >= 0;
  }

  /** The bytes sent: the outbound limit where one is set, else the commarea's length. */
  public int getCommareaOutboundLength() {
    return isCommareaOutboundLength() ? commareaOutboundLength : Commarea_Length;
  }

  public void setCommareaOutboundLength(int length) {
    commareaOutboundLength = length;
  }

  /** The bytes received: the reply fills the commarea's length. */
  public int getCommareaInboundLength() {
    return Commarea_Length;
  }

  public Channel getChannel() {
    return channel;
  }

  public void setChannel(Channel newChannel) {
    channel = newChannel;
  }
}
