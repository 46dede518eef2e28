/*
 * Checks that CTGFrontendTracer names a daemon executeECI metric from the request's server and
 * program, replacing characters that would split the name.
 */
package com.ca.apm.agent.extension.ctg.formatter;

import com.ibm.ctg.server.ServerECIRequest;
import example.CtgAgentExample;
import org.junit.jupiter.api.Test;

import java.util.Properties;

import static example.Metrics.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

class CTGNameFormatterTest {
  @Test
  void serverAndProgramPlaceholdersAreReplacedFromTheRequest() throws Exception {
    // Only directives of CTGFrontendTracer are kept, so no other tracer writes metrics.
    CtgAgentExample host = new CtgAgentExample(new Properties(), "/ctg.pbd", "CTGFrontendTracer");
    host.call(new ServerECIRequest("CICS:A", "PROG|1", null), "executeECI");
    // ':' becomes '-' and '|' becomes '_', so neither splits the metric name.
    assertEquals(1, value(host, "CTG Server|Frontends|CICS-A|PROG_1:Responses Per Interval"));
  }
}
