/*
 * Records CTG client aggregate metrics when traced gateway and terminal calls finish, on top of
 * the base class's blame-point tracing. Start stores a wall-clock start time. Finish builds an
 * aggregate path from the formatted component name, derives the probe's class and method, picks
 * TCP or SSL metric names from it, and dispatches to one of three recorders. flow calls record a
 * response time and a count, open calls a count, and Terminal connect its own response time and
 * count. The path and name fields are shared instance state rewritten on each finish.
 */
package com.ca.apm.agent.extension.ctg.tracer.client;

import com.ca.apm.agent.extension.ctg.util.CTGMetric;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.util.properties.AttributeListing;

public class FlowStartTracer extends BlamePointTracer {
	public static final String CTG_AGGREGATES = "CTG_Aggregates";
	private static final String FLOW_RESPONSE_TIME_MS = "flow Response Time (ms)";
	private static final String FLOW_AGGREGATE_COUNT = "flow Aggregate Count";
	private static final String AGGREGATE_OPENS = "Aggregate Opens";
	private String aggregateMetricPath;
	protected String flowResponseTimeMetricName;
	protected String flowAggregateCountMetricName;
	/**
	 * Set by updateMetricName. This field and the two above stay null until a TCP or SSL gateway
	 * class is seen.
	 */
	protected String openAggregateCountMetricName; //aggregate opens further qualified with Protocol

	/**
	 * Read once from the "delta" probe parameter, 0 when absent.
	 */
	private final int fDelta;

	public FlowStartTracer(IAgent agent,
						   AttributeListing parameters,
						   ProbeIdentification probe,
						   Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		this.fDelta = getIntegerParameter("delta", 0);
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
		// The flow and connect recorders read the wall-clock elapsed time at finish, which depends
		// on this start time being stored first.
		invocationData.storeWallClockStartTime();
		super.ITracer_startTrace(tracerIndex, invocationData);
	}

	/**
	 * Synchronized, since the path and metric-name fields are set and read here for each call.
	 */
	@Override
	public synchronized void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
		String componentName = formatParameterizedName(invocationData);
		// For a formatted component name C, the path is C, the pipe separator, CTG_Aggregates and
		// the metric separator, so names appended later become leaves under the CTG_Aggregates
		// node of C.
		this.aggregateMetricPath = componentName + CTGMetric.METRIC_PIPE_SEPARATOR.getValue() + CTG_AGGREGATES + CTGMetric.METRIC_SEPARATOR.getValue();
		DataAccumulatorFactory dataAccumulatorFactory = this.getAgent().IAgent_getDataAccumulatorFactory();
		generateAggregateMetric(dataAccumulatorFactory, invocationData);

		super.ITracer_finishTrace(tracerIndex, invocationData);
	}

	private void generateAggregateMetric(DataAccumulatorFactory dataAccumulatorFactory, InvocationData invocationData) {
		String className = getProbeIdentification().getRuntimePackageAndClassName();
		String methodName = getProbeIdentification().getProbeMethodName();
		String methodCall = className + CTGMetric.METRIC_SEPARATOR.getValue() + methodName;
		updateMetricName(methodCall);
		generateMetrics(dataAccumulatorFactory, invocationData, methodCall);
	}

	private void updateMetricName(String methodCall) {
		// Neither check has an else, so a class matching neither leaves the names from the
		// previous call in place.
		if (methodCall.contains("com.ibm.ctg.client.TcpJavaGateway")){
			this.flowResponseTimeMetricName = "TCP" + " " + FLOW_RESPONSE_TIME_MS;
			this.flowAggregateCountMetricName = "TCP" + " " + FLOW_AGGREGATE_COUNT;
			this.openAggregateCountMetricName = "TCP" + " " +  AGGREGATE_OPENS;
		}
        if (methodCall.contains("com.ibm.ctg.client.SslJavaGateway")){
            this.flowResponseTimeMetricName = "SSL" + " " + FLOW_RESPONSE_TIME_MS;
            this.flowAggregateCountMetricName = "SSL" + " " + FLOW_AGGREGATE_COUNT;
            this.openAggregateCountMetricName = "SSL" + " " +  AGGREGATE_OPENS;
        }
	}

	public void generateMetrics(DataAccumulatorFactory dataAccumulatorFactory, InvocationData invocationData, String methodCall) {
		// Exact class:method strings are compared, so these branches match only when
		// METRIC_SEPARATOR yields the ':' used in the literals; any other method records nothing.
		if ("com.ibm.ctg.client.TcpJavaGateway:flow".equals(methodCall) || "com.ibm.ctg.client.SslJavaGateway:flow".equals(methodCall)) {
			generateMetricForFlowMethod(dataAccumulatorFactory, invocationData);
		} else if ("com.ibm.ctg.client.TcpJavaGateway:open".equals(methodCall) || "com.ibm.ctg.client.SslJavaGateway:open".equals(methodCall)) {
			generateMetricForOpenMethod(dataAccumulatorFactory, invocationData);
		} else if ("com.ibm.ctg.epi.Terminal:connect".equals(methodCall)) {
			generateMetricForTerminalConnectMethod(dataAccumulatorFactory, invocationData);
		}
	}

	private void generateMetricForFlowMethod(DataAccumulatorFactory dataAccumulatorFactory, InvocationData invocationData) {
		int elapsedTime = invocationData.getWallClockElapsedTimeAsInt();
		dataAccumulatorFactory.safeGetIntegerAverageDataAccumulator(flowResponseTime())
				.IIntegerAggregatingDataAccumulator_recordDataPoint(elapsedTime);
		dataAccumulatorFactory.safeGetIntegerFluctuatingCounterDataAccumulator(flowAggregateCount())
				.IIntegerFluctuatingCounterDataAccumulator_increment();
	}

	private void generateMetricForOpenMethod(DataAccumulatorFactory dataAccumulatorFactory, InvocationData invocationData) {
		dataAccumulatorFactory.safeGetIntegerFluctuatingCounterDataAccumulator(openAggregateCount())
				.IIntegerFluctuatingCounterDataAccumulator_increment();
	}

	private void generateMetricForTerminalConnectMethod(DataAccumulatorFactory dataAccumulatorFactory, InvocationData invocationData) {
		int elapsedTime = invocationData.getWallClockElapsedTimeAsInt();
		// Terminal metric names are fixed rather than qualified with TCP or SSL, so they do not
		// depend on updateMetricName.
		dataAccumulatorFactory.safeGetIntegerAverageDataAccumulator(terminalConnectionResponseTime())
				.IIntegerAggregatingDataAccumulator_recordDataPoint(elapsedTime);
		dataAccumulatorFactory.safeGetIntegerFluctuatingCounterDataAccumulator(terminalAggregateConnectionRequest())
				.IIntegerFluctuatingCounterDataAccumulator_increment();
	}

	private String flowResponseTime() {
		return this.aggregateMetricPath + this.flowResponseTimeMetricName;
	}

	private String flowAggregateCount() {
		return this.aggregateMetricPath + this.flowAggregateCountMetricName;
	}

	private String openAggregateCount() {
		return this.aggregateMetricPath + this.openAggregateCountMetricName;
	}

	private String terminalAggregateConnectionRequest() {
		return this.aggregateMetricPath + "Terminal:Aggregate Connect Requests";
	}

	private String terminalConnectionResponseTime() {
		return this.aggregateMetricPath + "Terminal:Connect Response Time (ms)";
	}
}
