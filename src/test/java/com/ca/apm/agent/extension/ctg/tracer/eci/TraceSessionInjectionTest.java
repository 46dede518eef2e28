/*
 * Checks that when commarea sampling is not enabled, GUID injection happens only while a
 * transaction-trace session is running. The same request flows twice through one host, first
 * without a session and then after a threshold filter has been added.
 */
package com.ca.apm.agent.extension.ctg.tracer.eci;

import com.ibm.ctg.client.ECIRequest;
import com.ibm.ctg.client.TcpJavaGateway;
import com.wily.introscope.spec.server.transactiontrace.ThresholdTransactionTraceFilter;
import example.CtgAgentExample;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Sampling-time injection off (the default), read once per JVM: hence a class of its own. */
class TraceSessionInjectionTest {
  @Test
  void withSamplingOffOnlyARunningThresholdSessionDecoratesTheCommarea() throws Exception {
    Properties properties = new Properties();
    properties.setProperty("introscope.agent.ctg.tracer.inject.guid", "true");
    CtgAgentExample host = new CtgAgentExample(properties, "/ctg.pbd", "CTGJavaGatewayFlowTracer");
    final TcpJavaGateway tcp = new TcpJavaGateway();
    final ECIRequest request = new ECIRequest("CICSA", "PROG1", CtgAgentExample.commarea(100, 0, "PAYLOAD"));
    final List<String> sent = new ArrayList<String>();
    Callable<Object> gateway = new Callable<Object>() {
      public Object call() throws Exception {
        sent.add(new String(request.Commarea, 0, request.Commarea_Length, "IBM037"));
        return tcp.flow(request);
      }
    };

    // No session is running yet, so the commarea leaves at its own 100 bytes.
    host.trace(tcp, "flow", new Object[] {request}, gateway);
    // Adding a 500 ms threshold filter starts a session, and the next flow is decorated: 100 bytes
    // plus the 81-byte region gives 181.
    host.getAgent().getTransactionTraceController().addFilter(new ThresholdTransactionTraceFilter(500L));
    host.trace(tcp, "flow", new Object[] {request}, gateway);

    assertEquals(100, sent.get(0).length());
    assertEquals(181, sent.get(1).length());
    assertTrue(sent.get(1).substring(100).startsWith("#CA/WILY"), sent.get(1));
    // Even after a decorated flow, the application sees its original length.
    assertEquals(100, request.Commarea_Length);
  }
}
