/*
 * Tests the client-side tracers. Each test builds a fresh host keeping only the named tracers'
 * directives, so their metrics don't mix. They cover naming by gateway and program, error
 * counting, per-thread naming, the clear-key count and protocol aggregates. They also cover
 * reading a correlation id from the commarea, how names are cut, per-method metrics and a close on
 * a foreign thread.
 */
package com.ca.apm.agent.extension.ctg.tracer.client;

import com.ibm.ctg.client.ECIRequest;
import com.ibm.ctg.client.EPIRequest;
import com.ibm.ctg.client.TcpJavaGateway;
import com.ibm.ctg.epi.AID;
import com.ibm.ctg.epi.Screen;
import com.ibm.ctg.epi.Terminal;
import com.wily.introscope.spec.server.transactiontrace.TransactionComponentData;
import example.CtgAgentExample;
import example.OtherThread;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;
import java.util.concurrent.Callable;

import static example.Metrics.exists;
import static example.Metrics.metric;
import static example.Metrics.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClientTracersTest {
  /**
   * Metric path prefix of per-gateway and per-program details.
   */
  private static final String DETAILS = "CTG Client|Client_to_Server_Details|";

  private static CtgAgentExample host(String... tracers) throws Exception {
    return new CtgAgentExample(new Properties(), "/ctg.pbd", tracers);
  }

  @Test
  void gatewayCallsAreNamedByGatewayAndProgramAndNegativeCodesCountAsErrors() throws Exception {
    CtgAgentExample host = host("CTGJavaGatewayTracer");
    TcpJavaGateway tcp = new TcpJavaGateway();
    host.call(tcp, "flow", new ECIRequest("tcp://cicsa:2006", "PROG1", null));
    assertEquals(1, value(host, DETAILS + "cicsa|PROG1:Aggregate Request Count"));
    assertEquals(1, value(host, DETAILS + "cicsa|PROG1:Responses Per Interval"));
    assertEquals(1, metric(host, DETAILS + "cicsa|PROG1:Average Response Time (ms)").getCount());

    ECIRequest failing = new ECIRequest("CICSB", "PROG2", null);
    failing.Cics_Rc = -3;
    // Cics_Rc -3 must raise the per-program and aggregate error counts and write the log line
    // checked below.
    host.call(tcp, "flow", failing);
    assertEquals(1, value(host, DETAILS + "CICSB|PROG2:Errors Per Interval"));
    assertEquals(1, value(host, DETAILS + "CICSB|PROG2:Aggregate Errors"));
    assertEquals(1, value(host, "CTG Client|CTG_Aggregates|BASE_ECI_EPI:Aggregate CTG Errors"));
    assertTrue(host.getAgent().getLog().getLines().toString().contains("Program invoke error: -3  ECI_ERR_NO_CICS  Program=PROG2  Gateway=CICSB"));
  }

  @Test
  void callsOnTwoThreadsThroughTheSharedTracerKeepTheirOwnNames() throws Exception {
    final CtgAgentExample host = host("CTGJavaGatewayTracer");
    final TcpJavaGateway tcp = new TcpJavaGateway();
    final ECIRequest first = new ECIRequest("CICSA", "PROG1", null);
    // The outer flow on this thread encloses a flow on another thread through the same tracer.
    // Each must be counted once under its own gateway and program. tcp.flow is called directly
    // inside so the outer flow is not traced twice.
    host.trace(tcp, "flow", new Object[] {first}, new Callable<Object>() {
      public Object call() throws Exception {
        OtherThread.call(host, tcp, "flow", new ECIRequest("CICSB", "PROG2", null));
        return tcp.flow(first);
      }
    });
    assertEquals(1, value(host, DETAILS + "CICSA|PROG1:Aggregate Request Count"));
    assertEquals(1, value(host, DETAILS + "CICSB|PROG2:Aggregate Request Count"));
  }

  @Test
  void anEpiStartTransactionFlowIsMeasuredUnderServerAndTransaction() throws Exception {
    CtgAgentExample host = host("CTGJavaGatewayTracer");
    // An EPI start-transaction flow is named by server and transaction id instead of program.
    host.call(new TcpJavaGateway(), "flow", new EPIRequest(EPIRequest.EPI_START_TRAN, "CICSA", "TRN1"));
    assertEquals(1, value(host, DETAILS + "CICSA|TRN1:Aggregate Request Count"));
    assertEquals(1, metric(host, DETAILS + "CICSA|TRN1:Average Response Time (ms)").getCount());
  }

  @Test
  void aStartTransactionFlowAfterTheTerminalsClearKeyIsCountedAsAClearKeyInvocation() throws Exception {
    // The terminal tracer sees the clear key on send; the gateway tracer then counts the following
    // start-transaction flow.
    CtgAgentExample host = host("CTGJavaGatewayTracer", "CTGEpiTerminalTracer");
    try {
      host.call(new Terminal("CICSA", "TRN1", new Screen(AID.clear)), "send", new EPIRequest(EPIRequest.EPI_START_TRAN, "CICSA", "TRN1"));
      host.call(new TcpJavaGateway(), "flow", new EPIRequest(EPIRequest.EPI_START_TRAN, "CICSA", "TRN1"));
    } finally {
      // Clears the transaction id the terminal send left on WilyJavaGatewayTracer, so later tests
      // start without it.
      WilyJavaGatewayTracer.set_epi_TranId(null);
    }
    assertEquals(1, value(host, "CTG Client|CTG_Aggregates|BASE_ECI_EPI:Clear Key Invocations Aggregate Count"));
  }

  @Test
  void protocolAggregatesCountTcpFlowsOpensAndTerminalConnectsWithoutAssertions() throws Exception {
    PrintStream err = System.err;
    ByteArrayOutputStream reported = new ByteArrayOutputStream();
    // Captures standard error to prove no "Assertion failed" line is printed; the real stream is
    // restored before that check.
    System.setErr(new PrintStream(reported, true));
    try {
      CtgAgentExample host = host("CTGFlowStartTracer");
      TcpJavaGateway tcp = new TcpJavaGateway();
      host.call(tcp, "open");
      host.call(tcp, "flow", new ECIRequest("CICSA", "PROG1", null));
      host.call(new Terminal("CICSA", "TRN1", new Screen(AID.enter)), "connect");
      assertEquals(1, value(host, "CTG Client|CTG_Aggregates:TCP Aggregate Opens"));
      assertEquals(1, value(host, "CTG Client|CTG_Aggregates:TCP flow Aggregate Count"));
      assertEquals(1, metric(host, "CTG Client|CTG_Aggregates:TCP flow Response Time (ms)").getCount());
      assertEquals(1, value(host, "CTG Client|CTG_Aggregates:Terminal:Aggregate Connect Requests"));
    } finally {
      System.setErr(err);
    }
    assertFalse(reported.toString().contains("Assertion failed"), reported.toString());
  }

  @Test
  void clientCorrelationIdIsReadFromTheCommareaAtTheConfiguredOffsetAndLength() throws Exception {
    Properties properties = new Properties();
    // Offset 10 and length 10 match exactly the bytes where commarea(40, 10, "ORDER-4711") places
    // its text.
    properties.setProperty("introscope.agent.ctg.trantracer.corridscan.offset", "10");
    properties.setProperty("introscope.agent.ctg.trantracer.corridscan.length", "10");
    CtgAgentExample host = new CtgAgentExample(properties, "/ctg.pbd", "CTGClientCommAreaTracer");
    host.call(new TcpJavaGateway(), "flow", new ECIRequest("CICSA", "PROG1", CtgAgentExample.commarea(40, 10, "ORDER-4711")));

    TransactionComponentData event = host.getAgent().getQueuedEvents().get(0);
    assertEquals(DETAILS + "CICSA|PROG1", event.getComponentName());
    // The id is read from those bytes with '-' turned into '_'.
    assertEquals("ORDER_4711", event.getParameters().get("CorUserCorrelationID"));
    assertEquals(1, value(host, DETAILS + "CICSA|PROG1:Responses Per Interval"));
    assertEquals(1, metric(host, DETAILS + "CICSA|PROG1:Average Response Time (ms)").getCount());
  }

  @Test
  void aNameWithoutGatewayLabelIsCutAfterTheDetailsPrefix() throws Exception {
    // label-less.pbd keeps all its directives, since no tracer names are passed.
    CtgAgentExample host = new CtgAgentExample(new Properties(), "/label-less.pbd");
    host.call(new TcpJavaGateway(), "flow", new ECIRequest("host", "PROG1", null));
    assertEquals(1, value(host, DETAILS + "host|PROG1:Aggregate Request Count"));
  }

  @Test
  void aGatewayNameLongerThanTheLabelPrefixKeepsTheCutAtTheLabel() throws Exception {
    CtgAgentExample host = host("CTGJavaGatewayTracer");
    // A 39-character host name still appears whole in the metric path.
    String longHost = "gateway-host-with-a-very-long-name-0001";
    host.call(new TcpJavaGateway(), "flow", new ECIRequest(longHost, "PROG1", null));
    assertEquals(1, value(host, DETAILS + longHost + "|PROG1:Aggregate Request Count"));
  }

  @Test
  void opensFlowsAndClosesEachGetOnlyTheirOwnMetrics() throws Exception {
    CtgAgentExample host = host("CTGJavaGatewayTracer");
    TcpJavaGateway tcp = new TcpJavaGateway();
    host.call(tcp, "open");
    host.call(tcp, "flow", new ECIRequest("CICSA", "PROG1", null));
    host.call(tcp, "close");
    // Opens and closes are counted under the gateway type and protocol, not under a server and
    // program.
    String gateway = DETAILS + "TCP JavaGateway|BASE_ECI_EPI";
    assertEquals(1, value(host, gateway + ":Connection Opens"));
    assertFalse(exists(host, DETAILS + "CICSA|PROG1:Connection Opens"));
    assertFalse(exists(host, gateway + ":Aggregate Request Count"));
    assertEquals(1, value(host, "CTG Client|CTG_Aggregates|BASE_ECI_EPI:Aggregate Request Count"));
  }

  @Test
  void aCloseFromAnotherThreadThanTheOpenIsNotTraced() throws Exception {
    final CtgAgentExample host = host("CTGJavaGatewayTracer");
    final TcpJavaGateway tcp = new TcpJavaGateway();
    host.call(tcp, "open");
    // An array so the thread can hand its value back to the test.
    final Long[] callType = new Long[1];
    Thread other = new Thread(new Runnable() {
      public void run() {
        // Set to 1 first, so any change by the close can be detected.
        WilyJavaGatewayTracer.set_Eci_Epi_Call_Type(Long.valueOf(1));
        try {
          host.call(tcp, "close");
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
        callType[0] = WilyJavaGatewayTracer.get_Eci_Epi_Call_Type();
      }
    });
    other.start();
    // join makes the thread's write to callType visible before the assertion.
    other.join();
    // A traced close resets the thread's call type to 0.
    assertEquals(Long.valueOf(1), callType[0]);
  }
}
