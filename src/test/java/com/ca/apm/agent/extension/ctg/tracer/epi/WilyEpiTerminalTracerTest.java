/*
 * Checks the metrics that CTGEpiTerminalTracer records for EPI Terminal calls. A connect counts as
 * an open, each send is counted under its server and transaction, and calls made while the static
 * ECI/EPI call type is set report nothing.
 */
package com.ca.apm.agent.extension.ctg.tracer.epi;

import com.ca.apm.agent.extension.ctg.tracer.client.WilyJavaGatewayTracer;
import com.ibm.ctg.client.EPIRequest;
import com.ibm.ctg.epi.AID;
import com.ibm.ctg.epi.Screen;
import com.ibm.ctg.epi.Terminal;
import example.CtgAgentExample;
import org.junit.jupiter.api.Test;

import java.util.Properties;

import static example.Metrics.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WilyEpiTerminalTracerTest {
  private static final String DETAILS = "CTG Client|Client_to_Server_Details|";

  @Test
  void sendsAreNamedByServerAndTransactionAndConnectsCountAsOpens() throws Exception {
    CtgAgentExample host = new CtgAgentExample(new Properties(), "/ctg.pbd", "CTGEpiTerminalTracer");
    // A connect is counted under Terminal|BASE_ECI_EPI as an open, not under the server's name.
    host.call(new Terminal("CICSA", "TRN1", new Screen(AID.enter)), "connect");
    host.call(new Terminal("CICSA", "TRN1", new Screen(AID.enter)), "send", new EPIRequest(EPIRequest.EPI_START_TRAN, "CICSA", "TRN1"));
    // Without a transaction id the terminal's first screen field names it.
    host.call(new Terminal("CICSB", null, new Screen(AID.enter, "PAY1 MENU")), "send", new EPIRequest(EPIRequest.EPI_START_TRAN, "CICSB", null));

    assertEquals(1, value(host, DETAILS + "Terminal|BASE_ECI_EPI:Aggregate Opens"));
    assertEquals(1, value(host, DETAILS + "CICSA|TRN1:Aggregate Request Count"));
    // PAY1 is the first word of the screen field PAY1 MENU.
    assertEquals(1, value(host, DETAILS + "CICSB|PAY1:Aggregate Request Count"));
  }

  @Test
  void terminalCallsInsideAJcaEciCallAreNotReported() throws Exception {
    CtgAgentExample host = new CtgAgentExample(new Properties(), "/ctg.pbd", "CTGEpiTerminalTracer");
    // The call type is static state, so the finally block sets it back to 0 and later tests in the
    // same JVM are still reported.
    WilyJavaGatewayTracer.set_Eci_Epi_Call_Type(Long.valueOf(1));
    try {
      host.call(new Terminal("CICSA", "TRN1", new Screen(AID.enter)), "send", new EPIRequest(EPIRequest.EPI_START_TRAN, "CICSA", "TRN1"));
    } finally {
      WilyJavaGatewayTracer.set_Eci_Epi_Call_Type(Long.valueOf(0));
    }
    // Not even an open or request count may appear; the message lists any metric that did.
    assertTrue(host.getAgent().IAgent_getDataAccumulatorFactory().getMetrics().isEmpty(),
        host.getAgent().IAgent_getDataAccumulatorFactory().getMetrics().keySet().toString());
  }
}
