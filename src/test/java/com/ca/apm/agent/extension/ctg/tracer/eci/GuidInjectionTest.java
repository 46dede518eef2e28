/*
 * Checks that the CTG flow tracer adds a correlation GUID to outgoing ECI requests and removes it
 * again once the call returns. Each test passes an ECIRequest through flow, whose callable plays
 * the gateway: it records the commarea, its length and the channel containers as they leave, then
 * writes a reply. The assertions compare what was sent with the request the application gets back,
 * and with the last queued trace event.
 */
package com.ca.apm.agent.extension.ctg.tracer.eci;

import com.ibm.ctg.client.Channel;
import com.ibm.ctg.client.Container;
import com.ibm.ctg.client.ECIRequest;
import com.ibm.ctg.client.TcpJavaGateway;
import example.CtgAgentExample;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GuidInjectionTest {
  /** The sequence field: its value, then blanks up to the flag byte. */
  private static final String SEQUENCE_FIELD = String.format("%-32s", "1:1");
  private final CtgAgentExample host;
  private final TcpJavaGateway tcp = new TcpJavaGateway();
  /**
   * What the gateway saw of the request: its commarea, Commarea_Length and channel containers. It
   * replies REPLY at the start of the commarea.
   */
  private byte[] sentCommarea;
  private int sentLength;
  private final List<String> sentContainers = new ArrayList<String>();

  /**
   * JUnit 5 makes one instance per test method, so each test gets a fresh host running
   * CTGJavaGatewayFlowTracer with GUID injection, commarea sampling and IPIC set to true.
   */
  GuidInjectionTest() throws Exception {
    Properties properties = new Properties();
    properties.setProperty("introscope.agent.ctg.tracer.inject.guid", "true");
    properties.setProperty("introscope.agent.ctg.commarea.sampling.supported", "true");
    properties.setProperty("introscope.agent.ctg.ipic.supported", "true");
    host = new CtgAgentExample(properties, "/ctg.pbd", "CTGJavaGatewayFlowTracer");
  }

  private void flow(final ECIRequest request) throws Exception {
    host.trace(tcp, "flow", new Object[] {request}, new Callable<Object>() {
      public Object call() throws Exception {
        // The tracer clears its region in this same array after the call, so the sent bytes can
        // only be checked from a copy.
        sentCommarea = request.Commarea == null ? null : request.Commarea.clone();
        sentLength = request.Commarea_Length;
        // A test may flow twice, and clearing keeps the first call's containers out of the second
        // call's list.
        sentContainers.clear();
        if (request.getChannel() != null) {
          for (Object container : request.getChannel().getContainers()) {
            sentContainers.add(((Container) container).getName() + "=" + new String(((Container) container).getData()));
          }
        }
        if (request.Commarea != null) {
          // Writes REPLY in EBCDIC into the live array as the gateway's answer, so a test can
          // check that the application keeps it; sentCommarea was copied first and still holds the
          // request.
          System.arraycopy("REPLY".getBytes("IBM037"), 0, request.Commarea, 0, 5);
        }
        return tcp.flow(request);
      }
    });
  }

  private String sentRegion(int start) throws Exception {
    // Decodes the 81-byte region in EBCDIC: an 8-byte marker, a 32-character GUID, a 32-character
    // sequence field, 1 flag character and an 8-byte marker (8+32+32+1+8=81).
    return new String(sentCommarea, start, 81, "IBM037");
  }

  private Map<String, String> lastEventParameters() {
    List<?> events = host.getAgent().getQueuedEvents();
    return host.getAgent().getQueuedEvents().get(events.size() - 1).getParameters();
  }

  @Test
  void theCommareaLeavesWithTheTracerRegionWhichIsClearedAfterTheCall() throws Exception {
    byte[] own = CtgAgentExample.commarea(100, 0, "PAYLOAD");
    ECIRequest request = new ECIRequest("CICSA", "PROG1", own);
    request.Transid = "PAY1";
    request.Userid = "CLERK1";
    flow(request);

    // 100 bytes of application data plus the 81-byte region.
    assertEquals(181, sentLength);
    String region = sentRegion(100);
    assertTrue(region.startsWith("#CA/WILY") && region.endsWith("#CA/WILY"), region);
    String guid = region.substring(8, 40);
    assertTrue(guid.matches("[0-9A-F]{32}"), guid);
    assertEquals(SEQUENCE_FIELD, region.substring(40, 72));
    assertEquals('1', region.charAt(72));

    // Afterwards the request has the application's length and array again, with the region zeroed
    // and no channel, while the reply written into the array remains.
    assertEquals(100, request.Commarea_Length);
    assertSame(own, request.Commarea);
    assertEquals("REPLY", new String(own, 0, 5, "IBM037"));
    assertNull(request.getChannel());
    assertArrayEquals(new byte[81], java.util.Arrays.copyOfRange(request.Commarea, 100, 181));
    Map<String, String> parameters = lastEventParameters();
    assertEquals("PROG1", parameters.get("Program Name"));
    assertEquals("CICSA", parameters.get("CTG Server Name"));
    assertEquals("CommArea Dynamic", parameters.get("Communication Method"));
    assertEquals("PAY1", parameters.get("Transaction Name"));
    assertEquals("CLERK1", parameters.get("User ID"));
    // The GUID itself is the parameter key, and IScopeCTGID is its value.
    assertEquals("IScopeCTGID", parameters.get(guid));
  }

  @Test
  void aRegionTheApplicationReservedIsFilledInPlace() throws Exception {
    // With markers already at 100 and 173 (173+8=181), bytes 100 to 181 form a reserved region, so
    // the tracer fills it in place and the length stays 181 instead of growing to 262.
    byte[] commarea = CtgAgentExample.commarea(181, 100, "@CA/WILY");
    System.arraycopy("@CA/WILY".getBytes("IBM037"), 0, commarea, 173, 8);
    ECIRequest request = new ECIRequest("CICSA", "PROG1", commarea);
    flow(request);

    assertEquals(181, sentLength);
    assertSame(commarea, request.Commarea);
    assertTrue(new String(commarea, 100, 81, "IBM037").substring(8, 40).matches("[0-9A-F]{32}"));
    assertEquals("CommArea Static", lastEventParameters().get("Communication Method"));
  }

  @Test
  void inALongerArrayTheRegionFollowsTheDataAndTheBytesAfterItStayAsTheyWere() throws Exception {
    ECIRequest request = new ECIRequest("CICSA", "PROG1", new byte[300]);
    // Only the first 100 bytes count, so the region goes at 100 and the 119 bytes from 181 to 300
    // must stay zero.
    request.Commarea_Length = 100;
    flow(request);
    assertEquals(181, sentLength);
    assertEquals(SEQUENCE_FIELD, sentRegion(100).substring(40, 72));
    assertArrayEquals(new byte[119], Arrays.copyOfRange(sentCommarea, 181, 300));

    byte[] reserved = new byte[300];
    System.arraycopy("@CA/WILY".getBytes("IBM037"), 0, reserved, 100, 8);
    System.arraycopy("@CA/WILY".getBytes("IBM037"), 0, reserved, 173, 8);
    ECIRequest reservedRequest = new ECIRequest("CICSA", "PROG1", reserved);
    reservedRequest.Commarea_Length = 181;
    flow(reservedRequest);
    assertEquals(SEQUENCE_FIELD, sentRegion(100).substring(40, 72));
    assertArrayEquals(new byte[119], Arrays.copyOfRange(sentCommarea, 181, 300));
  }

  @Test
  void anExtendedUnitOfWorkKeepsOneIdUntilItsCommit() throws Exception {
    // The two EXTENDED calls and the COMMIT that ends their unit share one GUID, and the NO_EXTEND
    // call after the commit gets a new one.
    int[] modes = {ECIRequest.ECI_EXTENDED, ECIRequest.ECI_EXTENDED, ECIRequest.ECI_COMMIT, ECIRequest.ECI_NO_EXTEND};
    List<String> guids = new ArrayList<String>();
    for (int mode : modes) {
      ECIRequest request = new ECIRequest("CICSA", "PROG1", CtgAgentExample.commarea(100, 0, "PAYLOAD"));
      request.Extend_Mode = mode;
      flow(request);
      guids.add(sentRegion(100).substring(8, 40));
    }
    assertEquals(guids.get(0), guids.get(1));
    assertEquals(guids.get(0), guids.get(2));
    assertNotEquals(guids.get(0), guids.get(3));
  }

  @Test
  void withoutCommareaTheIdGoesIntoChannelContainersThatAreDeletedAfterTheCall() throws Exception {
    ECIRequest request = new ECIRequest("CICSA", "PROG1", null);
    flow(request);
    assertTrue(sentContainers.contains("WILY_SEQ_ID=1:1"), sentContainers.toString());
    assertTrue(sentContainers.contains("WILY_PROP_FLAG=1"), sentContainers.toString());
    // With no commarea the id travels in containers, and the GUID container is the first one sent.
    assertTrue(sentContainers.get(0).matches("WILY_CTG_GUID=[0-9A-F]{32}"), sentContainers.toString());
    assertNull(request.getChannel());

    Channel own = new Channel("APPCHAN");
    own.createContainer("DATA", "X");
    request.setChannel(own);
    flow(request);
    // The application's DATA container plus four from the tracer; afterwards the application's own
    // channel is back on the request with only DATA left in it.
    assertEquals(5, sentContainers.size());
    assertSame(own, request.getChannel());
    assertEquals(1, own.getContainers().size());
    assertEquals("CTG Channel", lastEventParameters().get("Communication Method"));
  }
}
