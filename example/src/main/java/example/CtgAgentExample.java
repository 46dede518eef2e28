/*
 * Runs library calls under an in-process monitoring agent as if they were instrumented. The
 * constructor reads a directives resource into three tables: tracer class mappings, per-tracer
 * parameters and probe lines. Each call or trace then matches probes on the target's runtime class
 * and method name. It creates their tracers lazily and starts them in directive order. It runs the
 * call and records the result or exception on one InvocationData, then finishes the tracers in
 * reverse order. main exercises client gateways, daemon requests, pool threads and the keep-alive
 * heartbeat, then prints what the agent collected.
 */
package example;

import com.ca.apm.agent.extension.ctg.service.CtgKeepAliveService;
import com.ibm.ctg.client.Channel;
import com.ibm.ctg.client.ECIRequest;
import com.ibm.ctg.client.EPIRequest;
import com.ibm.ctg.client.LocalJavaGateway;
import com.ibm.ctg.client.SslJavaGateway;
import com.ibm.ctg.client.TcpJavaGateway;
import com.ibm.ctg.epi.AID;
import com.ibm.ctg.epi.Screen;
import com.ibm.ctg.epi.Terminal;
import com.ibm.ctg.server.ConnectionManager;
import com.ibm.ctg.server.ISCECIRequest;
import com.ibm.ctg.server.ServerECIRequest;
import com.ibm.ctg.server.ServerEPIRequest;
import com.ibm.ctg.server.Worker;
import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.AgentShim;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.stat.DataAccumulator;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.ITracer;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.wily.util.properties.AttributeListing;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start. It does the monitoring agent's part: builds the agent from properties, reads the
 * directives of ctg.pbd, creates the tracers they map and runs gateway calls through them, then
 * prints every metric and trace event.
 */
public final class CtgAgentExample {
  /**
   * A token is either a double-quoted run, taken from group 1 without its quotes and possibly
   * empty or with spaces, or a run of non-blanks from group 2; for example `T key "a b"` yields T,
   * key and a b.
   */
  private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

  private final Agent agent;
  /**
   * Tracer name to tracer class name, from SetTracerClassMapping lines.
   */
  private final Map<String, String> tracerClasses = new HashMap<String, String>();
  /**
   * Tracer name to its parameter map, created empty by the mapping line, so a SetTracerParameter
   * line must follow its tracer's mapping or the get returns null.
   */
  private final Map<String, Map<String, String>> tracerParameters = new HashMap<String, Map<String, String>>();
  /** Each TraceOneMethodOfClass directive: class, method, tracer name, metric name. */
  private final List<String[]> probes = new ArrayList<String[]>();
  /**
   * Created tracers, keyed as built in tracersFor, so later calls reuse them.
   */
  private final Map<String, ITracer> tracers = new HashMap<String, ITracer>();

  /**
   * Registers an agent built from the properties and reads the directives resource (ctg.pbd); with
   * tracer names given, only their directives are kept.
   */
  public CtgAgentExample(Properties properties, String directives, String... tracerNames) throws Exception {
    agent = new Agent(properties);
    AgentShim.setAgent(agent);
    // With no tracer names passed the list is empty and every probe line is kept.
    List<String> kept = Arrays.asList(tracerNames);
    // The leading slash in paths like "/ctg.pbd" makes the resource lookup start at the classpath
    // root instead of this class's package.
    BufferedReader reader = new BufferedReader(new InputStreamReader(
        CtgAgentExample.class.getResourceAsStream(directives), StandardCharsets.UTF_8));
    for (String line; (line = reader.readLine()) != null;) {
      int colon = line.indexOf(':');
      // The directive name is the text before the first colon; comment lines and lines without a
      // colon carry no directive.
      if (line.startsWith("#") || colon < 0) {
        continue;
      }
      List<String> args = new ArrayList<String>();
      Matcher matcher = TOKEN.matcher(line.substring(colon + 1));
      while (matcher.find()) {
        args.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
      }
      String directive = line.substring(0, colon);
      if (directive.equals("SetTracerClassMapping")) {
        // Mapping a tracer again replaces its class and discards parameters already set for it.
        tracerClasses.put(args.get(0), args.get(1));
        tracerParameters.put(args.get(0), new HashMap<String, String>());
      } else if (directive.equals("SetTracerParameter")) {
        tracerParameters.get(args.get(0)).put(args.get(1), args.get(2));
      } else if (directive.equals("TraceOneMethodOfClass") && (kept.isEmpty() || kept.contains(args.get(2)))) {
        // Probes keep file order, which becomes the order their tracers start in.
        probes.add(args.toArray(new String[0]));
      }
    }
    reader.close();
  }

  public Agent getAgent() {
    return agent;
  }

  /** Calls the method through the tracers its directives name. */
  public Object call(final Object target, String method, final Object... args) throws Exception {
    // The first public method with that name is used, so overloads are not told apart and the
    // arguments must fit whichever one getMethods lists first.
    final Method called = find(target.getClass(), method);
    return trace(target, called, args, new Callable<Object>() {
      public Object call() throws Exception {
        try {
          return called.invoke(target, args);
        } catch (InvocationTargetException e) {
          // Unwraps the reflective wrapper so the tracers and the caller see the method's own
          // exception.
          throw (Exception) e.getCause();
        }
      }
    });
  }

  /** Runs the call, which may make traced calls of its own, as the given traced method. */
  public Object trace(Object target, String method, Object[] args, Callable<Object> call) throws Exception {
    // The named method only identifies the probe; args are recorded for the tracers, while the
    // callable does the actual work, so traced calls can be nested inside it.
    return trace(target, find(target.getClass(), method), args, call);
  }

  private Object trace(Object target, Method traced, Object[] args, Callable<Object> call) throws Exception {
    // The descriptor is the parameter type list followed by the return type; a method taking a
    // String and returning void gives "[class java.lang.String]void". The class part is the
    // target's runtime class, not the declaring one.
    ProbeIdentification probe = new ProbeIdentification(target.getClass().getName(), traced.getName(),
        Arrays.toString(traced.getParameterTypes()) + traced.getReturnType());
    List<ITracer> mapped = tracersFor(target, probe);
    InvocationData data = new InvocationData(probe, target, args);
    for (int i = 0; i < mapped.size(); i++) {
      // Each tracer gets its list position as tracerIndex, and finishTrace receives the same
      // index.
      mapped.get(i).ITracer_startTrace(i, data);
    }
    try {
      Object result = call.call();
      // Set before the finally block so the tracers can read the result in finishTrace.
      data.setReturnValue(result);
      return result;
    } catch (Exception e) {
      // The exception is recorded for the tracers and rethrown unchanged.
      data.setThrownException(e);
      throw e;
    } finally {
      // Reverse order so the last tracer started is the first finished, nesting them like a stack.
      for (int i = mapped.size() - 1; i >= 0; i--) {
        mapped.get(i).ITracer_finishTrace(i, data);
      }
    }
  }

  private static Method find(Class<?> type, String name) {
    for (Method method : type.getMethods()) {
      if (method.getName().equals(name)) {
        return method;
      }
    }
    // Thrown when no public method, declared or inherited, has the name.
    throw new IllegalArgumentException(type.getName() + " has no method " + name);
  }

  /**
   * The tracers of the probe, in directive order, each created on its first call with the traced
   * object as sample. A single-instance tracer is shared by all probes of the same name.
   */
  private synchronized List<ITracer> tracersFor(Object target, ProbeIdentification probe) throws Exception {
    // Synchronized so two threads tracing the same probe cannot both create a tracer for one key.
    List<ITracer> mapped = new ArrayList<ITracer>();
    for (String[] p : probes) {
      // Matching needs the exact runtime class name; a directive naming a superclass never matches
      // a subclass instance.
      if (!p[0].equals(probe.getRuntimePackageAndClassName()) || !p[1].equals(probe.getProbeMethodName())) {
        continue;
      }
      Class<?> tracerClass = Class.forName(tracerClasses.get(p[2]));
      boolean single = ASingleInstanceTracerFactoryHC.class.isAssignableFrom(tracerClass);
      // A single-instance tracer is keyed by tracer and metric name, for example "T|M", so every
      // probe with that pair shares it. Any other tracer is keyed by the whole directive, so each
      // directive gets its own.
      String key = single ? p[2] + "|" + p[3] : Arrays.toString(p);
      ITracer tracer = tracers.get(key);
      if (tracer == null) {
        Map<String, String> parameters = tracerParameters.get(p[2]);
        INameFormatter formatter = null;
        // The nameformatter parameter names a formatter class that must have a constructor taking
        // the agent; without it the formatter stays null.
        if (parameters.containsKey("nameformatter")) {
          formatter = (INameFormatter) Class.forName(parameters.get("nameformatter"))
              .getConstructor(IAgent.class).newInstance(agent);
        }
        // Tracer classes must offer this four-argument constructor. The probe and sample object
        // are those of the first call that creates the tracer.
        tracer = (ITracer) tracerClass
            .getConstructor(IAgent.class, AttributeListing.class, ProbeIdentification.class, Object.class)
            .newInstance(agent, new AttributeListing(p[3], formatter, parameters), probe, target);
        tracers.put(key, tracer);
      }
      mapped.add(tracer);
    }
    return mapped;
  }

  /** A commarea of blanks with the text at the offset, all in EBCDIC. */
  public static byte[] commarea(int length, int offset, String text) throws Exception {
    byte[] commarea = new byte[length];
    // 0x40 is the EBCDIC blank, so unused bytes read as spaces on the CICS side.
    Arrays.fill(commarea, (byte) 0x40);
    byte[] encoded = text.getBytes("IBM037");
    // The encoded text must fit between offset and length or arraycopy throws; commarea(300, 147,
    // "ORDER-4711") fills bytes 147 to 156.
    System.arraycopy(encoded, 0, commarea, offset, encoded.length);
    return commarea;
  }

  public static void main(String[] arguments) throws Exception {
    Properties properties = new Properties();
    properties.setProperty("introscope.agent.ctg.tracer.inject.guid", "true");
    properties.setProperty("introscope.agent.ctg.commarea.sampling.supported", "true");
    properties.setProperty("introscope.agent.ctg.ipic.supported", "true");
    CtgAgentExample host = new CtgAgentExample(properties, "/ctg.pbd");

    // Client: ECI program calls on TCP, SSL and local gateways, one failing, and an EPI terminal.
    TcpJavaGateway tcp = new TcpJavaGateway();
    host.call(tcp, "open");
    ECIRequest payroll = new ECIRequest("CICSA", "PAYROLL", commarea(300, 147, "ORDER-4711"));
    host.call(tcp, "flow", payroll);
    // A request with no commarea at all.
    host.call(tcp, "flow", new ECIRequest("CICSA", "NOAREA", null));
    host.call(tcp, "close");
    SslJavaGateway ssl = new SslJavaGateway();
    ECIRequest failing = new ECIRequest("CICSB", "BILLING", commarea(300, 147, "ORDER-4712"));
    // A negative return code makes the client tracers count this flow as an error.
    failing.Cics_Rc = -3;
    host.call(ssl, "flow", failing);
    LocalJavaGateway local = new LocalJavaGateway();
    host.call(local, "open");
    ECIRequest inquiry = new ECIRequest("CICSA", "INQUIRY", commarea(100, 0, "ACCOUNT-17"));
    // Transid and Userid are public request fields that the tracers can read as request
    // properties.
    inquiry.Transid = "INQ1";
    inquiry.Userid = "CLERK1";
    host.call(local, "flow", inquiry);
    host.call(local, "close");
    Terminal terminal = new Terminal("CICSA", "TRN1", new Screen(AID.enter, "TRN1 MENU"));
    host.call(terminal, "connect");
    host.call(terminal, "send", new EPIRequest(EPIRequest.EPI_START_TRAN, "CICSA", "TRN1"));

    // Gateway daemon: an ECI call carrying a correlation id, an IPIC call with a channel, EPI.
    ServerECIRequest eci = new ServerECIRequest("tcp://cicsa:2006", "PAYROLL", commarea(300, 147, "ORDER-4711"));
    Channel corIdChannel = new Channel("CorIdChannel");
    // The correlation id travels in a CorrelationId container of a channel named CorIdChannel.
    corIdChannel.createContainer("CorrelationId", "CALLER-CORRELATION-ID".getBytes());
    eci.setChannel(corIdChannel);
    host.call(eci, "executeECI");
    final ServerECIRequest outer = new ServerECIRequest("tcp://cicsa:2006", "ORDERS", null);
    Channel orders = new Channel("ORDERCHAN");
    orders.createContainer("ORDER", "4711 2 WIDGETS");
    orders.createContainer("CUSTOMER", "ACME");
    final ISCECIRequest isc = new ISCECIRequest("tcp://cicsa:2006", "ORDERS", orders);
    final CtgAgentExample daemon = host;
    // The outer executeECI is traced around the ISC calls so those traces nest inside it.
    // outer.executeECI is called directly so it is not traced a second time.
    host.trace(outer, "executeECI", new Object[0], new Callable<Object>() {
      public Object call() throws Exception {
        daemon.call(outer, "executeISC");
        daemon.call(isc, "execute");
        return outer.executeECI();
      }
    });
    host.call(new ServerEPIRequest(EPIRequest.EPI_ADD_TERMINAL, "CICSA", null), "execute");
    host.call(new ServerEPIRequest(EPIRequest.EPI_START_TRAN, "CICSA", "TRN1"), "execute");
    ServerEPIRequest clearKey = new ServerEPIRequest(EPIRequest.EPI_START_TRAN, "CICSA", null);
    clearKey.data = new byte[] {0x6D};
    host.call(clearKey, "execute");

    // Pool threads, then the keep-alive service and one heartbeat.
    Worker first = new Worker(1);
    host.call(first, "run");
    host.call(new Worker(2), "run");
    host.call(first, "release");
    host.call(new ConnectionManager(1), "run");
    // The service is started before the beat so that its poller runs on this heartbeat.
    new CtgKeepAliveService().startService(host.agent, new HashMap<String, String>());
    host.agent.IAgent_getCommonHeartbeat().beat();

    System.out.println();
    System.out.println("Metrics:");
    for (Map.Entry<String, DataAccumulator> metric : host.agent.IAgent_getDataAccumulatorFactory().getMetrics().entrySet()) {
      System.out.println("  " + metric.getKey() + " = " + metric.getValue());
    }
    System.out.println("Trace events:");
    for (TransactionComponentData event : host.agent.getQueuedEvents()) {
      System.out.println("  " + event);
    }
    System.out.println("Boundary errors: " + host.agent.IAgent_getComponentTracer().getBoundaryErrorCount());
  }
}
