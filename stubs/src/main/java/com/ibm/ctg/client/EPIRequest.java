/* Stand-in of the transaction gateway's class (no registry serves the gateway); a call completes at once. */
package com.ibm.ctg.client;

/** A terminal call: its type, server, transaction, data and return code. */
public class EPIRequest extends GatewayRequest {
  public static final int EPI_ADD_TERMINAL = 4;
  public static final int EPI_START_TRAN = 7;

  public int Call_Type;
  public String Server;
  public String Transid;
  public byte[] data;
  public int Cics_Rc;

  public EPIRequest(int callType, String server, String transid) {
    Call_Type = callType;
    Server = server;
    Transid = transid;
  }

  int returnCode() {
    return Cics_Rc;
  }

  public String getCicsRcString() {
    return Cics_Rc == 0 ? "EPI_NORMAL" : "EPI_ERR_" + Cics_Rc;
  }
}
