/*
 * Checks the server-side tracers of the gateway: the frontend's correlation-id handling, user
 * correlation ids read from commareas, and the ECI, IPIC and EPI metrics. Each test builds a host
 * for one tracer and calls the traced methods on stub requests. host.call runs a single traced
 * call, while executeECI and host.trace nest further traced calls inside an outer one on the same
 * thread. OtherThread runs a call on a separate thread, so a test can show that one thread's state
 * does not leak into the other.
 */
package com.ca.apm.agent.extension.ctg.tracer.server;

import com.ibm.ctg.client.Channel;
import com.ibm.ctg.client.EPIRequest;
import com.ibm.ctg.server.ISCECIRequest;
import com.ibm.ctg.server.ServerECIRequest;
import com.ibm.ctg.server.ServerEPIRequest;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.introscope.spec.server.transactiontrace.TransactionComponentData;
import example.CtgAgentExample;
import example.OtherThread;
import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import static example.Metrics.exists;
import static example.Metrics.metric;
import static example.Metrics.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServerTracersTest {
  private static final String ECI_IPIC = "CTG Server|CTG_to_CICS_ECI_IPIC|";

  /**
   * Loads the named tracer from /ctg.pbd with no properties set.
   */
  private static CtgAgentExample host(String tracer) throws Exception {
    return new CtgAgentExample(new Properties(), "/ctg.pbd", tracer);
  }

  private static String log(CtgAgentExample host) {
    return host.getAgent().getLog().getLines().toString();
  }

  /** Runs executeECI on the request, with the given calls made inside it. */
  private static void executeECI(final CtgAgentExample host, final ServerECIRequest request, final Object[][] inner) throws Exception {
    // The inner calls run inside the traced executeECI and on the same thread, so their tracers
    // see the outer server request. Each call is made by method name only, with no arguments.
    host.trace(request, "executeECI", new Object[0], new Callable<Object>() {
      public Object call() throws Exception {
        for (Object[] call : inner) {
          host.call(call[0], (String) call[1]);
        }
        return request.executeECI();
      }
    });
  }

  @Test
  void frontendTakesTheIncomingIdFromTheChannelAndWritesTheOutgoingIdIntoTheRequest() throws Exception {
    CtgAgentExample host = host("CTGFrontendTracer");
    ServerECIRequest request = new ServerECIRequest("CICSA", "PROG1", null);
    Channel channel = new Channel("CorIdChannel");
    channel.createContainer("CorrelationId", "CALLER-ID".getBytes());
    request.setChannel(channel);
    // The caller's id arrives in the CorrelationId container of the CorIdChannel channel.
    host.call(request, "executeECI");

    // The channel the test set is gone after the call, and the request's __Wily_txnContext holds
    // the current outgoing id.
    assertNull(request.getChannel());
    assertEquals(CorrelationId.getCurrentOutgoingId(), request.__Wily_txnContext);
    Map<String, String> parameters = host.getAgent().getQueuedEvents().get(0).getParameters();
    assertEquals("CALLER-ID", parameters.get("Incoming CorrelationId"));
    assertEquals("CICSA", parameters.get("ATTR_CTG_CICS_SERVER"));
    assertEquals("PROG1", parameters.get("ATTR_CTG_CICS_PROGRAM"));
  }

  @Test
  void frontendCountsBusinessTransactionsOnlyWhileItsPropertyIsOn() throws Exception {
    // A fresh host for each value, so the metric seen with true cannot still be there in the false
    // run.
    for (boolean enabled : new boolean[] {true, false}) {
      Properties properties = new Properties();
      properties.setProperty("introscope.agent.ctg.first.frontend.biz.enabled", String.valueOf(enabled));
      CtgAgentExample host = new CtgAgentExample(properties, "/ctg.pbd", "CTGFrontendTracer");
      host.call(new ServerECIRequest("CICSA", "PROG1", null), "executeECI");
      assertEquals(enabled, exists(host, "CTG Server|Frontends|CICSA|PROG1:Business Transactions Per Interval"));
    }
  }

  @Test
  void serverCorrelationIdIsReadFromTheCommareaAndReportedAsFound() throws Exception {
    CtgAgentExample host = host("CTGServerCorrIDTracer");
    host.call(new ServerECIRequest("CICSA", "PROG1", CtgAgentExample.commarea(300, 147, "CASE-1")), "executeECI");

    TransactionComponentData event = host.getAgent().getQueuedEvents().get(0);
    assertEquals("Frontends|CTG Server|CTG_to_CICS_ECI_IPIC_Trace|CICSA|PROG1", event.getComponentName());
    // The commarea text CASE-1 is reported with an underscore as CASE_1, followed by padding.
    assertTrue(event.getParameters().get("CorUserCorrelationID").startsWith("CASE_1 "));
    assertEquals(1, value(host, event.getComponentName() + ":Responses Per Interval"));
    assertTrue(log(host).contains("ITracer_finishTrace() - found User CorrID: CASE_1"), log(host));
  }

  @Test
  void serverCorrelationTracingFiltersProgramsByFullNameStartOrEnd() throws Exception {
    // Index 0 is unused, so each criteria number picks its own value: 1 the full name PAYROLL, 2
    // the start PAY, 3 the end ROLL.
    String[] matches = {null, "PAYROLL", "PAY", "ROLL"};
    for (int criteria = 1; criteria <= 3; criteria++) {
      Properties properties = new Properties();
      properties.setProperty("introscope.agent.ctg.trantracer.program.name", matches[criteria]);
      properties.setProperty("introscope.agent.ctg.trantracer.program.match.criteria", String.valueOf(criteria));
      CtgAgentExample host = new CtgAgentExample(properties, "/ctg.pbd", "CTGServerCorrIDTracer");
      host.call(new ServerECIRequest("CICSA", "PAYROLL", null), "executeECI");
      host.call(new ServerECIRequest("CICSA", "ORDERS", null), "executeECI");
      // Each criterion matches PAYROLL and not ORDERS, so only one event is queued.
      assertEquals(1, host.getAgent().getQueuedEvents().size(), "criteria " + criteria);
      assertTrue(host.getAgent().getQueuedEvents().get(0).getComponentName().endsWith("|PAYROLL"));
    }
  }

  @Test
  void serverEciAndIpicCallsAreCountedOnceWithTheirCommareaSizes() throws Exception {
    CtgAgentExample host = host("CTGServerECIRequestTracer");
    host.call(new ServerECIRequest("tcp://cicsa:2006", "PROG1", new byte[100]), "executeECI");
    String program = ECI_IPIC + "cicsa__2006|PROG1";
    assertEquals(1, value(host, program + ":Aggregate Program Count ECI"));
    assertEquals(1, value(host, program + ":Responses Per Interval"));
    assertEquals(1, metric(host, program + ":Average Response Time (ms)").getCount());
    // A 100-byte commarea counts 100 bytes each way.
    assertEquals(100, value(host, program + ":CommArea Aggregate Request Data"));
    assertEquals(100, value(host, program + ":CommArea Aggregate Reply Data"));

    ServerECIRequest ipic = new ServerECIRequest("tcp://cicsa:2006", "PROG2", null);
    // executeISC called inside executeECI makes the call IPIC, so it is not counted as ECI as
    // well.
    executeECI(host, ipic, new Object[][] {{ipic, "executeISC"}});
    assertEquals(1, value(host, ECI_IPIC + "cicsa__2006|PROG2:Aggregate Program Count IPIC"));
    assertFalse(exists(host, ECI_IPIC + "cicsa__2006|PROG2:Aggregate Program Count ECI"));
    // One ECI call plus one IPIC call.
    assertEquals(2, value(host, "CTG Server|CTG_to_CICS_ECI_IPIC:Program Invocations Per Interval"));
  }

  @Test
  void serverEciErrorsAreCountedPerReturnCodeAndNameProgramAndGateway() throws Exception {
    CtgAgentExample host = host("CTGServerECIRequestTracer");
    ServerECIRequest request = new ServerECIRequest("tcp://cicsa:2006", "PROG1", null);
    // The return code -7 is reported as ECI_ERR_TRANSACTION_ABEND in the global abend count, in
    // the program's error counts and in the log line.
    request.Cics_Rc = -7;
    host.call(request, "executeECI");
    assertEquals(1, value(host, "CTG Server|CTG_Global_Statistics|Gateway Daemon:Transaction Abend Errors ERR_TRANSACTION_ABEND"));
    assertEquals(1, value(host, ECI_IPIC + "cicsa__2006|PROG1:Aggregate Errors ECI_ERR_TRANSACTION_ABEND"));
    assertEquals(1, value(host, ECI_IPIC + "cicsa__2006|PROG1:Errors Per Interval"));
    assertTrue(log(host).contains("Program invoke error: -7  ECI_ERR_TRANSACTION_ABEND  Program=PROG1  Gateway=cicsa__2006"), log(host));
  }

  @Test
  void ipicRequestsReportTheirChannelsContainersUnderTheGatewayOfTheServerRequest() throws Exception {
    CtgAgentExample host = host("CTGISCECIRequestTracer");
    Channel channel = new Channel("ORDERCHAN");
    channel.createContainer("ORDER", "4711 2 WIDGETS");
    channel.createContainer("CUSTOMER", "ACME");
    ISCECIRequest isc = new ISCECIRequest("tcp://cicsa:2006", "ORDERS", channel);
    // The ISC request runs inside the server request, whose URL gives the gateway name in the
    // metric path.
    executeECI(host, new ServerECIRequest("tcp://cicsa:2006", "ORDERS", null), new Object[][] {{isc, "execute"}});

    String containers = ECI_IPIC + "cicsa__2006|ORDERS|Channel ORDERCHAN|Container ";
    // ORDER holds 14 bytes ("4711 2 WIDGETS"), CUSTOMER holds 4 ("ACME"), and the server total is
    // 14+4=18.
    assertEquals(14, value(host, containers + "ORDER:Container Aggregate Bytes Sent/Received"));
    assertEquals(1, value(host, containers + "ORDER:Container Aggregate Invocations Count"));
    assertEquals(4, value(host, containers + "CUSTOMER:Container Current Bytes Sent/Received"));
    assertEquals(18, value(host, "CTG Server|CTG_Global_Statistics|Individual_Servers|cicsa__2006:Container Aggregate Bytes Sent/Received"));
  }

  @Test
  void anIpicRequestKeepsItsMetricsWhileAServerRequestRunsOnAnotherThread() throws Exception {
    final CtgAgentExample host = host("CTGISCECIRequestTracer");
    Channel channel = new Channel("CH");
    channel.createContainer("DATA", "1234");
    final ISCECIRequest isc = new ISCECIRequest("tcp://cicsa:2006", "PROG1", channel);
    // The IPIC server name is static state, so the test sets it before the call.
    ISCECIRequestTracer.set_ipic_Server_Name("tcp://cicsa:2006");
    host.trace(isc, "execute", new Object[0], new Callable<Object>() {
      public Object call() throws Exception {
        // A server request for cicsb runs to completion on another thread in the middle of this
        // call, and the container metric must still come out under cicsa.
        OtherThread.call(host, new ServerECIRequest("tcp://cicsb:2006", "PROG2", null), "executeECI");
        return isc.execute();
      }
    });
    assertEquals(1, value(host, ECI_IPIC + "cicsa__2006|PROG1|Channel CH|Container DATA:Container Aggregate Invocations Count"));
  }

  @Test
  void ipicGatewayUrlsWithoutPortKeepTheHostAlone() throws Exception {
    CtgAgentExample host = host("CTGISCECIRequestTracer");
    Channel channel = new Channel("CH");
    channel.createContainer("DATA", "1234");
    executeECI(host, new ServerECIRequest("tcp://cicsa", "PROG1", null), new Object[][] {{new ISCECIRequest("tcp://cicsa", "PROG1", channel), "execute"}});
    ISCECIRequestTracer.set_ipic_Server_Name("tcp://cicsb");
    host.call(new ISCECIRequest("tcp://cicsb", "PROG1", channel), "execute");

    assertEquals(1, value(host, ECI_IPIC + "cicsa|PROG1|Channel CH|Container DATA:Container Aggregate Invocations Count"));
    assertEquals(1, value(host, ECI_IPIC + "cicsb|PROG1|Channel CH|Container DATA:Container Aggregate Invocations Count"));
  }

  @Test
  void serverEpiTransactionsServiceCallsAndTheClearKeyAreCountedApart() throws Exception {
    CtgAgentExample host = host("CTGServerEPIRequestTracer");
    host.call(new ServerEPIRequest(EPIRequest.EPI_ADD_TERMINAL, "CICSA", null), "execute");
    host.call(new ServerEPIRequest(EPIRequest.EPI_START_TRAN, "CICSA", "TRN1"), "execute");
    ServerEPIRequest clearKey = new ServerEPIRequest(EPIRequest.EPI_START_TRAN, "CICSA", null);
    // A start with no transaction id whose data is the single byte 0x6D is counted as a clear-key
    // invocation, not as a transaction.
    clearKey.data = new byte[] {0x6D};
    host.call(clearKey, "execute");

    assertEquals(1, value(host, "Backends|CTG_to_CICS_EPI|CICSA|TRN1:Aggregate Transaction Count"));
    assertEquals(1, value(host, "Backends|CTG_to_CICS_EPI:Transaction Aggregate Count"));
    // The ADD_TERMINAL call counts as the service call.
    assertEquals(1, value(host, "Backends|CTG_to_CICS_EPI:Service Aggregate Count"));
    assertEquals(1, value(host, "Backends|CTG_to_CICS_EPI:Clear Key Invocations Aggregate Count"));
    // After these EPI calls the current trace is not marked to be propagated.
    assertFalse(host.getAgent().IAgent_getComponentTracer().shouldCurrentTraceBePropagated());
  }

  @Test
  void epiTransactionsOnTwoThreadsKeepTheirOwnNames() throws Exception {
    final CtgAgentExample host = host("CTGServerEPIRequestTracer");
    final ServerEPIRequest first = new ServerEPIRequest(EPIRequest.EPI_START_TRAN, "CICSA", "TRN1");
    host.trace(first, "execute", new Object[0], new Callable<Object>() {
      public Object call() throws Exception {
        // The second thread's TRN2 runs in the middle of TRN1, and each must keep its own name.
        OtherThread.call(host, new ServerEPIRequest(EPIRequest.EPI_START_TRAN, "CICSB", "TRN2"), "execute");
        return first.execute();
      }
    });
    assertEquals(1, value(host, "Backends|CTG_to_CICS_EPI|CICSA|TRN1:Aggregate Transaction Count"));
    assertEquals(1, value(host, "Backends|CTG_to_CICS_EPI|CICSB|TRN2:Aggregate Transaction Count"));
  }

  @Test
  void anEpiTransactionWithoutIdIsNamedFromTheEbcdicNameInItsData() throws Exception {
    CtgAgentExample host = host("CTGServerEPIRequestTracer");
    host.call(new ServerEPIRequest(EPIRequest.EPI_ADD_TERMINAL, "CICSA", null), "execute");
    ServerEPIRequest request = new ServerEPIRequest(EPIRequest.EPI_START_TRAN, "CICSA", null);
    request.data = new byte[7];
    // PAY1 sits in EBCDIC at bytes 3 to 7 of the 7-byte data, and the tracer names the transaction
    // from it.
    System.arraycopy("PAY1".getBytes("IBM037"), 0, request.data, 3, 4);
    host.call(request, "execute");
    assertEquals(1, value(host, "Backends|CTG_to_CICS_EPI|CICSA|PAY1:Aggregate Transaction Count"));
  }
}
