/*
 * Traces the open, close and flow calls of gateway client objects and turns each call into metric
 * names, counts, timings and error reports for the agent. One shared instance serves every traced
 * call. getCompName reads the target's class, the method name, the first argument and a per-thread
 * call type, then builds a component name in instance fields; getCompName_Open, getCompName_Close
 * and getCompName_Flow handle one method each. ITracer_startTrace runs that naming, drops calls
 * whose name is null or unresolved, stamps the start time and copies the per-call fields onto the
 * call's InvocationData. ITracer_finishTrace restores those fields, detects errors from the return
 * code or a thrown exception, and records the metrics.
 */
package com.ca.apm.agent.extension.ctg.tracer.client;

import com.ca.apm.agent.extension.ctg.util.LoggerUtils;
import com.ca.apm.agent.extension.zos.tools.DebugController;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.wily.introscope.agent.stat.IDataAccumulator;
import com.wily.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.wily.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.wily.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.wily.introscope.agent.trace.ConcurrentInvocationCounter;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.ITracer;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.util.Hashtable;

/**
 * The latest call's naming results live in instance fields. getCompName and both trace methods are
 * synchronized on this instance, so one call's naming, snapshot and metric recording are not
 * interleaved with another call's.
 */
public final class WilyJavaGatewayTracer extends ASingleInstanceTracerFactoryHC {
	private static final String CLASS_NAME = WilyJavaGatewayTracer.class.getSimpleName();

	/**
	 * Computed once in the constructor and returned unchanged by
	 * ITracerFactory_getReentrancyLevel.
	 */
	private final ReentrancyLevel fReentrancyLevel;

	ConcurrentInvocationCounter fConcurrentInvokeParent;
	ITracer		fConcurrentTracer;
	IIntegerFluctuatingCounterDataAccumulator fDataAccumulator;
	IIntegerFluctuatingCounterDataAccumulator bci_counter;
	IIntegerFluctuatingCounterDataAccumulator ci_counter;
	private String gatewayName;
	private String programName;
	private String tranId;
	private String cics_ErrMessage;
	private String err_detect_errMessage;
	private int	cics_RetCode;
	/**
	 * Eci_HLQ is the detail prefix without a trailing bar. The start and finish guards put it
	 * directly in front of a gateway label to spot names whose label was never replaced.
	 */
	public String Eci_HLQ;
	public String InvokesPerSecond;
	public String AggregateCount;
	public String errorInterval_Agg_Stats;
	/**
	 * eci_ComponentName is the name chosen for the current call; null means the call is not
	 * traced.
	 */
	private String eci_ComponentName;
	/**
	 * eci_base_name is an aggregate-level name under kFrontend_Aggregates_Metric_HLQ. Clear key
	 * counts go to it, and finishTrace ends a call early if it still holds the API placeholder.
	 */
	private String eci_base_name;
	public long is_open;
	private boolean request_is_an_open;
	private boolean request_is_flow;
	private boolean request_is_service_flow;
	private boolean tls_uses_epi;
	private boolean trace_START_details;
	private boolean needs_aggregate_counter;
	/**
	 * error_detected is set only by finishTrace, for the call being finished, from its return code
	 * or a thrown exception.
	 */
	private boolean error_detected;
	private boolean is_CLEAR_Key;
	/**
	 * skip_tracing marks the current call as not traced. It is not in the saved call state;
	 * finishTrace derives it from whether a snapshot exists.
	 */
	private boolean skip_tracing;
	/**
	 * startTrace_Issued is set by startTrace once the start time is stored and cleared by
	 * ITracer_abortTrace.
	 */
	private boolean startTrace_Issued;
	/**
	 * flow_type holds the Call_Type field read from an EPIRequest, or 0 for other EPI-side
	 * requests.
	 */
	private int flow_type;
	/**
	 * Holds one of the instanceof_ constants for the traced object's exact class, 0 before
	 * classification, or -1 for any other class.
	 */
	int	obj_InstanceOf;
	int	parm_InstanceOf;
	Object requestObject;
	Class	tcpgw_class;
	Class	eciin_class;
	ClassLoader cloader;
	URLClassLoader uloader;
	private final DebugController debugger;
	public String str_API_Type;
	/**
	 * curr_Eci_Epi_CallType is the Long read from the thread-local. curr_Eci_Epi_Call_value is its
	 * primitive copy: getCompName may raise or lower it, and it selects str_API_Type.
	 */
	public Long curr_Eci_Epi_CallType;
	public String curr_Epi_TranId;
	long curr_Eci_Epi_Call_value;
	/**
	 * parentThread is the thread that last ran open, an ECI flow or an EPI start-transaction flow,
	 * or else the constructing thread. Close is traced only on that thread.
	 */
	public Thread	parentThread;
	/**
	 * EE_COUNT is incremented by each startTrace and decremented by each finishTrace, skipped
	 * calls included.
	 */
	int				EE_COUNT;
	public static final int CTG_ECI_ERR_NO_CICS = -3;
	public static final int CTG_EPI_ERR_SERVER_DOWN = 20;
	/**
	 * These values classify the traced object in obj_InstanceOf; only the first three lead to
	 * traced calls.
	 */
	public static final int instanceof_TcpJavaGateway = 1;
	public static final int instanceof_SslJavaGateway = 2;
	public static final int instanceof_LocalJavaGateway = 3;
	public static final int instanceof_StatsJavaGateway = 4;
	/**
	 * Metric names are a prefix, "|"-separated segments and one of these ":"-prefixed suffixes,
	 * for example "CTG Client|CTG_Aggregates|BASE_ECI_EPI:Average Response Time (ms)".
	 */
	public static final String kFrontend_Details_Metric_HLQ = "CTG Client|Client_to_Server_Details";
	public static final String kDetail_Aggregate_Request_Count_Suffix = ":Aggregate Request Count";
	public static final String kDetail_Aggregate_Service_Count_Suffix = ":Aggregate Service Count";
	public static final String kDetail_Aggregate_CLEAR_KEY_Count_Suffix = ":Clear Key Invocations Aggregate Count";
	public static final String kDetail_Aggregate_Error_Count_Suffix = ":Aggregate Errors";
	public static final String kFrontend_Aggregates_Metric_HLQ = "CTG Client|CTG_Aggregates";
	public static final String kAggregate_Open_RspTime_Suffix = ":Connection Open Response Time (ms)";
	public static final String kAggregate_Request_Program_Count_Suffix = ":Program Calls";
	public static final String kAggregate_Service_Count_Suffix = ":Service Calls";
	public static final String kAggregate_Open_Count_Suffix = ":Connection Opens";
	public static final String kAggregate_Error_Count_Suffix = ":Aggregate CTG Errors";
	public static final String kAggregate_Error_Gateway_to_CICS = ":Gateway Connection To CICS Error";
	public static final String kConcurrent_Invokes_Suffix = ":Concurrent Invocations";
	public static final String kResponses_per_Interval_Suffix = ":Responses Per Interval";
	public static final String kRspTime_Suffix = ":Average Response Time (ms)";
	public static final String kErrors_per_Interval_Suffix = ":Errors Per Interval";
	public static final String kStall_Count_Suffix = ":Stall Count";
	/**
	 * Key under which saveCallState stores the per-call snapshot on the InvocationData.
	 */
	private static final String kCallState_Key = "CTG Client Gateway Call State";
	public static final int EPIRequest_EPI_START_TRAN = 7;
	public static final int FLOW_REQUEST			= 1;
	public static final int FLOW_CONFIRM			= 2;
	public static final int FLOW_REPLY				= 3;
	public static final int FLOW_ERROR				= 4;
	public static final int FLOW_HANDSHAKE			= 5;
	public static final int FLOW_EXCEPTION			= 6;
	public static final int FLOW_PING				= 7;
	public static final int FLOW_PONG				= 8;
	public static final int FLOW_CONFIRM_CALLBACK	= 9;
	public static final int FLOW_CLOSE				= 10;
	public static final int FLOW_REQUEST_AUTHORIZED	= 11;

	/**
	 * These are compared with an EPIRequest's Call_Type field. START_TRAN gets a per-transaction
	 * name, GET_EVENT and PURGE_TERMINAL are not traced, and the others become service flows.
	 */
	public static final int EPI_FLOW_INITIALIZE			=	1;
	public static final int EPI_FLOW_LIST_SYSTEMS		=	3;
	public static final int EPI_FLOW_ADD_TERMINAL		=	4;
	public static final int EPI_FLOW_INQUIRE_SYSTEM		=	5;
	public static final int EPI_FLOW_DEL_TERMINAL		=	6;
	public static final int EPI_FLOW_START_TRAN			=	7;
	public static final int EPI_FLOW_REPLY				=	8;
	public static final int EPI_FLOW_ATI_STATE			=	9;
	public static final int EPI_FLOW_GET_EVENT			=	11;
	public static final int EPI_FLOW_PURGE_TERMINAL		=	13;
	public static final int EPI_FLOW_ADD_EX_TERMINAL	=	14;
	public static final int EPI_FLOW_SET_SECURITY		=	15;


	/**
	 * Classifies the sample object by exact class name, so a subclass gets -1. A null sample makes
	 * getClass throw, which is logged and leaves obj_InstanceOf at 0. getCompName classifies each
	 * invocation object again, so this value holds only until the first call.
	 */
	public WilyJavaGatewayTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);

		debugger = new DebugController(agent);
		fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
		// parentThread starts as the constructing thread, so a close on that thread is traced even
		// before any open has been seen.
		parentThread = Thread.currentThread();

		Eci_HLQ = kFrontend_Details_Metric_HLQ;
		InvokesPerSecond = ":Invocations Per Second";
		AggregateCount = ":Aggregate Count";
		eci_ComponentName = null;
		eci_base_name = null;
		requestObject = null;
		ci_counter = null;
		bci_counter = null;
		gatewayName = null;
		programName = null;
		tranId = null;
		cics_RetCode = 0;
		cics_ErrMessage = null;
		err_detect_errMessage = null;
		is_open = 0L;
		request_is_an_open = false;
		request_is_flow = false;
		request_is_service_flow = false;
		tls_uses_epi = false;
		trace_START_details = false;
		needs_aggregate_counter = false;
		is_CLEAR_Key = false;
		skip_tracing = false;
		startTrace_Issued = false;
		errorInterval_Agg_Stats = null;
		flow_type = 0;

		EE_COUNT = 0;

		try {
			Class obj_Class= sampleTracedObject.getClass();
			String obj_ClassName = obj_Class.getName();

			if (obj_ClassName.equals("com.ibm.ctg.client.TcpJavaGateway")) {
				obj_InstanceOf = WilyJavaGatewayTracer.instanceof_TcpJavaGateway;
			} else if (obj_ClassName.equals("com.ibm.ctg.client.SslJavaGateway")) {
				obj_InstanceOf = WilyJavaGatewayTracer.instanceof_SslJavaGateway;
			} else if (obj_ClassName.equals("com.ibm.ctg.client.LocalJavaGateway")) {
				obj_InstanceOf = WilyJavaGatewayTracer.instanceof_LocalJavaGateway;
			} else if (obj_ClassName.equals("com.ibm.ctg.client.StatsJavaGateway")) {
				obj_InstanceOf = WilyJavaGatewayTracer.instanceof_StatsJavaGateway;
			} else {
				obj_InstanceOf = -1;
			}
		}
		catch (Exception ex) {
			printDebugMessage("CONSTRUCTOR: ANOMALY ALERT 2 can't find the class", ex);
		}
	}
	/**
	 * The tracer never reports itself as shut off.
	 */
	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	public final ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return fReentrancyLevel;
	}

	/**
	 * Metrics created through this hook average long values; createConcurrentDataAccumulator below
	 * returns fluctuating integer counters instead.
	 */
	protected final IDataAccumulator createDataAccumulator(String formattedMetricName) {
		return getDataAccumulatorFactory().safeGetLongAverageDataAccumulator(formattedMetricName);
	}

	protected final IIntegerFluctuatingCounterDataAccumulator createConcurrentDataAccumulator(String formattedMetricName) {
		return getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
	}
	/**
	 * Delegates to the synchronized getCompName. That call also sets this instance's per-call
	 * fields, which startTrace reads straight afterwards under the same lock.
	 */
	@Override
	protected String getComponentName(InvocationData data) {
		return getCompName(data);
	}

	/**
	 * Returns null whenever the call should not be traced: no invocation object, a
	 * StatsJavaGateway or unknown target, a flow without a usable first argument, a request the
	 * flow logic rejects, or any exception while naming.
	 */
	synchronized String getCompName(InvocationData data) {
		Object invokeObject = data.getInvocationObject();
		if (invokeObject == null)  {
			LoggerUtils.getLogger().debug("getComponentName ANOMALY ALERT 3 InvocationObject="+invokeObject);
			return null;
		}
		Class obj_Class= invokeObject.getClass();
		if (obj_Class == null || obj_Class.getName() == null) return null;

		String methodName = data.getProbeInformation().getProbeIdentification().getProbeMethodName();
		if (methodName == null) return null;
		String obj_ClassName = obj_Class.getName();
		Object parmObject = null;
		Class parm_Class = null;
		String parm_ClassName = null;
		String stack_eci_ComponentName = null;
		boolean is_eci_request = false;

		// An original component name already fixed for this invocation wins over the parameterized
		// name as the starting point.
		if (data.getOriginalComponentName() != null) {
			stack_eci_ComponentName = data.getOriginalComponentName();
		} else {
			stack_eci_ComponentName = formatParameterizedName(data);
		}

		// The thread-local call type lets code on the same thread say which API layer issued the
		// request; values 0 to 7 map to an API segment in the switch below.
		curr_Eci_Epi_CallType = get_Eci_Epi_Call_Type();
		curr_Eci_Epi_Call_value = curr_Eci_Epi_CallType;

		// The constructor's classification is overwritten here from this call's own object.
		obj_InstanceOf = 0;
		if (obj_ClassName.equals("com.ibm.ctg.client.TcpJavaGateway")) {
			obj_InstanceOf = WilyJavaGatewayTracer.instanceof_TcpJavaGateway;
		} else if (obj_ClassName.equals("com.ibm.ctg.client.SslJavaGateway")) {
			obj_InstanceOf = WilyJavaGatewayTracer.instanceof_SslJavaGateway;
		} else if (obj_ClassName.equals("com.ibm.ctg.client.LocalJavaGateway")) {
			obj_InstanceOf = WilyJavaGatewayTracer.instanceof_LocalJavaGateway;
		} else if (obj_ClassName.equals("com.ibm.ctg.client.StatsJavaGateway")) {
			obj_InstanceOf = WilyJavaGatewayTracer.instanceof_StatsJavaGateway;
			// StatsJavaGateway calls are classified but never traced.
			return null;
		} else {
			obj_InstanceOf = -1;
			LoggerUtils.getLogger().debug("getComponentName ANOMALY ALERT 4 - STRANGE InvokeObject="+obj_ClassName);
			return null;
		}

		// The per-call flags are reset before the parameter is examined. gatewayName,
		// programName and tranId keep their values from earlier calls.
		eci_ComponentName = null;
		parmObject = null;
		requestObject = null;
		tls_uses_epi = false;
		skip_tracing = false;
		trace_START_details = false;
		request_is_service_flow = false;
		is_CLEAR_Key = false;
		request_is_an_open = false;
		request_is_flow = false;
		needs_aggregate_counter = false;

		try {
			// Only the first argument is examined. A null first argument makes getClass throw, and
			// the catch below turns that into a null name.
			if ( data.getInvocationParameterCount() > 0 ) {
				parmObject = data.getInvocationParameterAsObject(0);
				requestObject = parmObject;
				parm_Class= parmObject.getClass();
				parm_ClassName = parm_Class.getName();
			}

			if ( methodName.equals("flow") ) {

				if (parmObject == null || parm_Class == null || parm_ClassName == null) return null;
				if ( data.getInvocationParameterCount() > 0 ) {
					// An EPI-style argument lifts the thread's call type to at least 3, so the
					// switch picks an EPI variant. Types 0, 1 or 2 become 3 (|BASE_ECI_EPI); 4, 5
					// and 7 stay as they are.
					if (parm_ClassName.equals("com.ibm.ctg.client.EPIRequest") ||
							parm_ClassName.equals("com.ibm.ctg.client.CicsCpRequest")) {
						tls_uses_epi = true;
						if (curr_Eci_Epi_Call_value < 3) {
							curr_Eci_Epi_Call_value = 3;
							set_Eci_Epi_Call_Type(new Long(curr_Eci_Epi_Call_value));
						}
						eci_base_name = kFrontend_Aggregates_Metric_HLQ+"|BASE_ECI_EPI";
					} else {
						// For any other argument, a call type of 3 or more drops back to 0. An ECI
						// flow on a thread that last did EPI work, for example type 4, is then
						// reported as |BASE_ECI_EPI rather than |JCA_EPI.
						if (parm_ClassName.equals("com.ibm.ctg.client.ECIRequest")) is_eci_request = true;
						if (curr_Eci_Epi_Call_value >= 3) {
							curr_Eci_Epi_Call_value = 0;
							set_Eci_Epi_Call_Type(new Long(curr_Eci_Epi_Call_value));
						}
						eci_base_name = kFrontend_Aggregates_Metric_HLQ+"|BASE_ECI_EPI";
						// A starting name ending in "_EPI" is replaced by the aggregate base name,
						// so an ECI request is not filed under an EPI name.
						if (stack_eci_ComponentName.endsWith("_EPI")) {
							stack_eci_ComponentName = eci_base_name;
						}
					}
				}
			}

			// Map the thread's ECI/EPI call type to the API segment of the metric name
			switch ((int)curr_Eci_Epi_Call_value) {
			case 0:
				str_API_Type = "|BASE_ECI_EPI";
				break;
			case 1:
				str_API_Type = "|JCA_ECI";
				break;
			case 2:
				str_API_Type = "|CCF_ECI";
				break;
			case 3:
				str_API_Type = "|BASE_ECI_EPI";
				tls_uses_epi = true;
				break;
			case 4:
				str_API_Type = "|JCA_EPI";
				tls_uses_epi = true;
				break;
			case 5:
				str_API_Type = "|CCF_EPI";
				tls_uses_epi = true;
				break;
			case 6:
				str_API_Type = "|LOCAL_ECI";
				break;
			case 7:
				str_API_Type = "|LOCAL_EPI";
				tls_uses_epi = true;
				break;
			// Call types outside 0 to 7 give an empty API segment, so a placeholder name is cut
			// down to its prefix.
			default:
				str_API_Type = "";
				break;
			}
			// Replace the placeholder segment with the resolved API type
			int i = stack_eci_ComponentName.indexOf("|XXX_XXX_CT");
			// A placeholder at index 0 is not replaced. For example, "CTG
			// Client|CTG_Aggregates|XXX_XXX_CT" with call type 5 becomes "CTG
			// Client|CTG_Aggregates|CCF_EPI". Anything after the placeholder is dropped as well.
			if ( i > 0 ) {
				StringBuffer strBuf = new StringBuffer(stack_eci_ComponentName.substring(0, i));
				strBuf.append(str_API_Type);
				stack_eci_ComponentName = strBuf.toString();
			}
		} catch (Exception ex) {
			printDebugMessage("getComponentName exception2", ex);
			return null;
		}


		try {
			if (obj_InstanceOf == WilyJavaGatewayTracer.instanceof_TcpJavaGateway ||
					obj_InstanceOf == WilyJavaGatewayTracer.instanceof_SslJavaGateway ||
					obj_InstanceOf == WilyJavaGatewayTracer.instanceof_LocalJavaGateway) {

				// Method names other than open, close and flow fall past this block and keep the
				// name with only the API segment substituted.
				if ( methodName.equals("open") ) {
					return getCompName_Open(data, stack_eci_ComponentName);
				}
				else if ( methodName.equals("close") ) {
					return getCompName_Close(data, stack_eci_ComponentName);
				}
				else if ( methodName.equals("flow") ) {
					return getCompName_Flow(data, parmObject, parm_Class, parm_ClassName, stack_eci_ComponentName, is_eci_request);
				}
			} else {
				return null;
			}
		} catch (Exception ex) {
			printDebugMessage("getComponentName exception3", ex);
			return null;
		}
		// Reached only for other method names on a gateway target; the name is stored so
		// finishTrace can use it.
		eci_ComponentName = stack_eci_ComponentName;
		return stack_eci_ComponentName;
	}

	/**
	 * Marks the call as an open, so finishTrace records the open's response time and count. An
	 * open does not set needs_aggregate_counter, so the per-request aggregates skip it. The
	 * current thread becomes the one whose close calls are traced.
	 */
	public String getCompName_Open(InvocationData data, String stack_eci_ComponentName) {
		request_is_an_open = true;
		data.setComponentName(stack_eci_ComponentName);
		parentThread = Thread.currentThread();
		eci_ComponentName = stack_eci_ComponentName;	
		return stack_eci_ComponentName;
	}
	
	/**
	 * Only a close on parentThread is named; on any other thread it sets skip_tracing and returns
	 * null. A traced close also resets this thread's call type to 0, so the thread's next flow
	 * starts from |BASE_ECI_EPI unless something raises it again.
	 */
	public String getCompName_Close(InvocationData data, String stack_eci_ComponentName) {
		Thread curr_Thread = Thread.currentThread();

		if (curr_Thread != parentThread) {
			skip_tracing = true;
			return null;
		}
		set_Eci_Epi_Call_Type(new Long(0));
		data.setComponentName(stack_eci_ComponentName);
		eci_ComponentName = stack_eci_ComponentName;
		return stack_eci_ComponentName;
	}
	
	/**
	 * ECI requests get a per-program detail name. EPI requests get an aggregate service name, or
	 * for start-transaction flows a per-transaction detail name. Returns null, meaning not traced,
	 * for unsupported request types or a missing field value. A reflection failure lands in the
	 * catch and also gives null.
	 */
	public String getCompName_Flow(InvocationData data, Object parmObject, Class parm_Class, String parm_ClassName, String stack_eci_ComponentName, boolean is_eci_request) {
		boolean override_TLS=false;
		try { 
			// ECI path: only ECIRequest arguments are traced; other non-EPI arguments return null.
			if (tls_uses_epi == false) {
				if (is_eci_request == false) {
					return null;
				}
				parentThread = Thread.currentThread();
				Field serverField = parm_Class.getDeclaredField("Server");
				if ( serverField == null )  { return null; }
				gatewayName = (String)serverField.get(parmObject);
				if (gatewayName == null) return null;
				// Strip the scheme and port from a URL-style server name
				int url_Index = gatewayName.indexOf(":");
				if ( url_Index > 0 && gatewayName.charAt(url_Index+1) == '/' ) {
					int port_Index;
					int url_End = gatewayName.length();
					port_Index = gatewayName.indexOf(":", (url_Index + 1));
					if (port_Index > 0 && port_Index < url_End ) {
						url_End = port_Index;
					}
					if (url_End > 0 ) {
						gatewayName = gatewayName.substring(url_Index + 3, url_End);
					} else {
						gatewayName = gatewayName.substring(url_Index + 3);
					}
				}

				// The program name completes the detail name; a null program leaves the call
				// untraced.
				Field programField = parm_Class.getDeclaredField("Program");
				if ( programField == null )  { return null; }
				programName = (String)programField.get(parmObject);
				if (programName == null) return null;
				// The gateway type label marks where gateway and program are spliced in, and a
				// label at index 0 counts as not found. For example, "<prefix>TCP JavaGateway"
				// becomes "<prefix>host|PROG1".
				int i = stack_eci_ComponentName.indexOf("TCP JavaGateway");
				if (i <= 0) i = stack_eci_ComponentName.indexOf("SSL JavaGateway");
				if (i <= 0) i = stack_eci_ComponentName.indexOf("Local EXCI JavaGateway");

				// With no label found, a name under the detail prefix is cut right after "CTG
				// Client|Client_to_Server_Details|" (36 characters), so gateway and program
				// replace its tail. Any other name is dropped.
				if (i <= 0) {
					if (stack_eci_ComponentName.startsWith(kFrontend_Details_Metric_HLQ+"|")) {
						i = (kFrontend_Details_Metric_HLQ+"|").length();
					} else {
						printDebugMessage("getComponentName 3a TIMING WINDOW ALERT. Ignored componentName="+stack_eci_ComponentName+"  new i="+i);
						return null;
					}
				}

				int name_lng = gatewayName.length();
				
				StringBuffer strBuf = null;
				if ( i <= 0 ) {
					printDebugMessage("getComponentName ANOMALY 6 componentName="+stack_eci_ComponentName
							+ "  i="+i+"  name_lng="+name_lng);
					strBuf = new StringBuffer(stack_eci_ComponentName);
				} else {
					strBuf = new StringBuffer(stack_eci_ComponentName.substring(0, i));
				}
				strBuf.append(gatewayName);
				strBuf.append("|");
				strBuf.append(programName);
				stack_eci_ComponentName = strBuf.toString();
				data.setComponentName(stack_eci_ComponentName);
				// These flags mark a per-program request, so finishTrace counts it in the request
				// aggregates.
				request_is_flow = true;
				needs_aggregate_counter = true;
				eci_ComponentName = stack_eci_ComponentName;
				return stack_eci_ComponentName;
			}
			// EPI path: every request that reaches here is a flow counted in the aggregates.
			request_is_flow = true;
			needs_aggregate_counter = true;


			// Any other EPI-side argument, such as a CicsCpRequest, is marked as a service flow
			// under gateway "CTG_CP". It still returns null, so startTrace does not trace it.
			if (!(parm_ClassName.equals("com.ibm.ctg.client.EPIRequest"))) {
				flow_type = 0;
				request_is_service_flow = true;
				gatewayName = "CTG_CP";
				return null;
			}
			// Each flow other than START_TRAN is counted as a service call on the aggregate name,
			// for example "CTG Client|CTG_Aggregates|BASE_ECI_EPI" for call type 3.
			Field callTypeField = parm_Class.getDeclaredField("Call_Type");
			if ( callTypeField == null ) { return null; }
			Integer callType = (Integer)callTypeField.get(parmObject);
			if (callType == null) return null;
			flow_type = callType.intValue();

			Field serverField = parm_Class.getDeclaredField("Server");
			if ( serverField == null )  { return null; }
			gatewayName = (String)serverField.get(parmObject);
			
			if (flow_type != EPI_FLOW_START_TRAN) {
				trace_START_details = false;
				request_is_service_flow = true;
				stack_eci_ComponentName = kFrontend_Aggregates_Metric_HLQ+str_API_Type;

				// GET_EVENT and PURGE_TERMINAL flows are not traced at all.
				if (flow_type == EPI_FLOW_GET_EVENT || flow_type == EPI_FLOW_PURGE_TERMINAL) {
					skip_tracing = true;
					return null;
				}
				if (override_TLS) {
					set_Eci_Epi_Call_Type(new Long(curr_Eci_Epi_Call_value));
				}
				eci_ComponentName = stack_eci_ComponentName;

				return stack_eci_ComponentName;
			}
			// A start-transaction flow makes this thread the one whose close is traced.
			parentThread = Thread.currentThread();

			// This flag stays set until the clear key branch or the named return below clears it,
			// so a START_TRAN whose fields cannot be read is not traced.
			skip_tracing = true;
			trace_START_details = true;
			needs_aggregate_counter = true;
			serverField = parm_Class.getDeclaredField("Server");
			if ( serverField == null )  { return null; }
			gatewayName = (String)serverField.get(parmObject);
			Field transidField = parm_Class.getDeclaredField("Transid");
			if ( transidField == null )  { return null; }
			tranId = (String)transidField.get(parmObject);
			// The thread-local transaction id, set through set_epi_TranId, matters in two ways.
			// "_" turns the call into a clear key invocation; any other value fills in a request
			// whose Transid is null.
			String tls_tranId = get_epi_TranId();

			// A thread-local transaction id of "_" marks a clear key invocation
			if (tls_tranId != null) {
				if (tls_tranId.equals("_")) {
					tranId = get_epi_TranId();
					// This writes "_" back into the request's own Transid field. The call is then
					// counted only at aggregate level, through eci_base_name.
					transidField.set(parmObject, "_");
					skip_tracing = false;
					trace_START_details = false;
					is_CLEAR_Key = true;
					eci_base_name = kFrontend_Aggregates_Metric_HLQ+str_API_Type;
					eci_ComponentName = eci_base_name;
					return eci_base_name;
				}
			}
			// A null Transid is filled from the thread-local and written into the request. With
			// neither present, the call is not traced.
			if (tranId == null) {
				tranId = get_epi_TranId();
				if (tranId != null) {
					transidField.set(parmObject, tranId);
				} else {
					return null;
				}
			}

			int i = stack_eci_ComponentName.indexOf("TCP JavaGateway");
			if (i <= 0) i = stack_eci_ComponentName.indexOf("SSL JavaGateway");
			if (i <= 0) i = stack_eci_ComponentName.indexOf("Local EXCI JavaGateway");

			// Unlike the ECI path, there is no fallback to the detail prefix: a name without a
			// gateway label is not traced.
			if (i <= 0) {
				return null;
			}
			StringBuffer strBuf = new StringBuffer(stack_eci_ComponentName.substring(0, i));
			// For "<prefix>TCP JavaGateway" with gateway "gw01", transaction "T001" and API type
			// |BASE_ECI_EPI, the base becomes "<prefix>|BASE_ECI_EPI" and the name
			// "<prefix>gw01|T001".
			eci_base_name = strBuf.toString()+str_API_Type;
			strBuf.append(gatewayName);
			strBuf.append("|");
			strBuf.append(tranId);
			stack_eci_ComponentName = strBuf.toString();
			eci_ComponentName = stack_eci_ComponentName;
			skip_tracing = false;

			return stack_eci_ComponentName;
		} catch (final Exception ex) {
			printDebugMessage("getCompName_Flow exception", ex);
			return null;
		}
	}
	
	/**
	 * Synchronized with finishTrace, since both work on the instance fields of this shared tracer.
	 */
	public synchronized void ITracer_startTrace(int tracerIndex, InvocationData data) {
		// EE_COUNT tracks starts minus finishes, skipped calls included.
		EE_COUNT++;

		// Cleared before naming, so only this call's naming decides whether it is skipped.
		skip_tracing = false;

		String stack_eci_ComponentName;
		try {		

			stack_eci_ComponentName = getComponentName(data);
			// Either signal ends the call before the start time or the snapshot is stored.
			// finishTrace then finds no snapshot and skips the call too.
			if (skip_tracing == true || stack_eci_ComponentName == null) {
				eci_ComponentName = null;
				skip_tracing = true;
				return;
			}

			// These names still have a gateway label directly after the detail prefix, or still
			// carry the API placeholder. That means substitution did not happen, and such names
			// are never reported.
			if (stack_eci_ComponentName.startsWith(Eci_HLQ+"TCP JavaGateway") ||
					stack_eci_ComponentName.startsWith(Eci_HLQ+"SSL JavaGateway") ||
					stack_eci_ComponentName.startsWith(Eci_HLQ+"Local EXCI JavaGateway") ) {
				printDebugMessage("startTrace TIMING WINDOW ALERT-Z name="+stack_eci_ComponentName+"  InvocationObject="+data.getInvocationObject());
				eci_ComponentName = null;
				skip_tracing = true;
				return;
			}
			if (stack_eci_ComponentName.startsWith(kFrontend_Aggregates_Metric_HLQ+"|XXX_XXX_CT")) {
				printDebugMessage("startTrace TIMING WINDOW ALERT-W name="+stack_eci_ComponentName+"  InvocationObject="+data.getInvocationObject());
				eci_ComponentName = null;
				skip_tracing = true;
				return;
			}
			// The name is set both at this tracer's index and as the invocation's current
			// component name.
			data.setComponentNameAt(stack_eci_ComponentName, tracerIndex);
			data.setComponentName(stack_eci_ComponentName);
		} catch (Exception ex) {
			printDebugMessage("startTrace exception1", ex);
			eci_ComponentName = null;
			skip_tracing = true;
			return;
		}
		startTrace_Issued = false;		
		// finishTrace reads the elapsed wall clock time from this stamp for every response time
		// metric.
		data.storeWallClockStartTime();
		try {		
			startTrace_Issued = true;
		} catch (Exception ex) {
			printDebugMessage("startTrace exception2", ex);
			eci_ComponentName = null;
			skip_tracing = true;
			return;
		}
		if (trace_START_details != true) {
			skip_tracing = false;
		}	
		// Must run after getComponentName, so the snapshot holds this call's fields. Every early
		// return above skips it.
		saveCallState(data);
	}

	/**
	 * Clears startTrace_Issued. finishTrace calls it when a start-transaction id cannot be read,
	 * and there it runs under finishTrace's lock.
	 */
	public void ITracer_abortTrace(int tracerIndex, InvocationData data) {

		if ( startTrace_Issued ) {
			data.getComponentNameAt(tracerIndex);
			startTrace_Issued = false;		
		}
	}
	
	public synchronized void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		EE_COUNT--;

		// The name and flags are the ones getCompName and startTrace set for this call, put back
		// from its data. A call that startTrace skipped kept none, and is skipped here too.
		skip_tracing = !restoreCallState(data);
		// This is the restored name of the call being finished, not the name of the most recently
		// started call.
		String stack_eci_ComponentName = eci_ComponentName;
		Object invokeObject = data.getInvocationObject();
		if (skip_tracing != true && stack_eci_ComponentName != null) {
			IIntegerFluctuatingCounterDataAccumulator accumCounter = null;
			IIntegerAverageDataAccumulator average = null;
			String formattedMetricName;
			ILongIntervalCounterDataAccumulator error_Accum = null;


			// The same guards as in startTrace, applied again to the restored name.
			if (stack_eci_ComponentName.startsWith(Eci_HLQ+"TCP JavaGateway") ||
					stack_eci_ComponentName.startsWith(Eci_HLQ+"SSL JavaGateway") ||
					stack_eci_ComponentName.startsWith(Eci_HLQ+"Local EXCI JavaGateway") ) {
				printDebugMessage("finishTrace TIMING WINDOW ALERT-B name="+stack_eci_ComponentName+"  InvocationObject="+invokeObject);
				return;
			}
			if (stack_eci_ComponentName.startsWith(kFrontend_Aggregates_Metric_HLQ+"|XXX_XXX_CT")) {
				printDebugMessage("finishTrace TIMING WINDOW ALERT-C name="+stack_eci_ComponentName+"  InvocationObject="+invokeObject);
				return;
			}
			data.setComponentNameAt(stack_eci_ComponentName, tracerIndex);
			data.setComponentName(stack_eci_ComponentName);

			// A name ending in JCA_EPI or CCF_EPI sets the finishing thread's call type to 4 or 5,
			// so later flows on that thread keep that API type. tls_uses_epi is set so the error
			// test below uses the EPI rule.
			if (stack_eci_ComponentName.endsWith("JCA_EPI")) {
				if (curr_Eci_Epi_Call_value != 4) {
					Long curr_Eci_Epi_API_Type = new Long(4);
					set_Eci_Epi_Call_Type(curr_Eci_Epi_API_Type);
					curr_Eci_Epi_Call_value = 4;
					tls_uses_epi = true;
				}
			} else if (stack_eci_ComponentName.endsWith("CCF_EPI")) {
				if (curr_Eci_Epi_Call_value != 5) {
					Long curr_Eci_Epi_API_Type = new Long(5);
					set_Eci_Epi_Call_Type(curr_Eci_Epi_API_Type);
					curr_Eci_Epi_Call_value = 5;
					tls_uses_epi = true;
				}
			}

			// A start-transaction call whose id is still null rereads Transid from the request. If
			// that fails, the call is aborted and no metric is recorded.
			if (trace_START_details == true &&  tranId == null) {
				try { 
					Object parmObject = data.getInvocationParameterAsObject(0);
					if (parmObject == null) {
						ITracer_abortTrace(tracerIndex, data);
						return;
					}
					Class parm_Class = parmObject.getClass();
					if (parm_Class == null) {
						ITracer_abortTrace(tracerIndex, data);
						return;
					}
					Field transidField = parm_Class.getDeclaredField("Transid");
					if ( transidField == null )  {
						ITracer_abortTrace(tracerIndex, data);
						return;
					}
					tranId = (String)transidField.get(parmObject);
					if (tranId == null) {
						ITracer_abortTrace(tracerIndex, data);
						return;
					}
				} catch (Exception ex) {
					printDebugMessage("finishTrace EPI Transid lookup exception", ex);
					return;
				}
			}

			error_detected = false;
			// The return value is taken as an Integer; a null result counts as 0.
			if ( data.hasMethodResultAvailable() ) {
				Integer retCode =  (Integer)data.getInvocationReturnValueAsObject();
				if (retCode != null) {
					cics_RetCode = retCode.intValue();
				} else {
					cics_RetCode = 0;
				}
				if (request_is_flow == true) {
					retCode =  (Integer)data.getInvocationReturnValueAsObject();
					if (retCode != null) {
						cics_RetCode = retCode.intValue();
					} else {
						cics_RetCode = 0;
					}
					// Any negative code is an error, and for EPI requests so is 3 or more. An ECI
					// flow returning -3 is an error, one returning 5 is not, and an EPI flow
					// returning 3 is an error.
					if (cics_RetCode < 0 || (cics_RetCode >= 3 && tls_uses_epi == true) ) {
						error_detected = true;
						cics_ErrMessage = " ";
						try { 
							Object parmObject = data.getInvocationParameterAsObject(0);
							if (parmObject == null) { return; }
							Class parm_Class = parmObject.getClass();
							Class[] paramTypes = new Class[0];
							Method getCicsRcMethod = parm_Class.getMethod("getCicsRcString", paramTypes);
							if ( getCicsRcMethod == null )  { return; }
							// getCicsRcString is called by reflection on the request; a null
							// result gives a message with just the numeric code. If the lookup or
							// call throws, the call ends here with no further metrics.
							Object returnValue = getCicsRcMethod.invoke(parmObject,null);
							if ( returnValue != null ) {
								cics_ErrMessage = returnValue.toString();
							} else {
								cics_ErrMessage = "CICS error return code " + cics_RetCode;
							}
						}
						catch (Exception ex) {
							printDebugMessage("finishTrace getCicsRc() failed", ex);
							return;
						}
						if (tls_uses_epi != true) {
							err_detect_errMessage = "Program invoke error: "+cics_RetCode+"  "+cics_ErrMessage+"  Program="+programName+"  Gateway="+gatewayName;
						} else {
							if (trace_START_details == true) {
								err_detect_errMessage = "Transaction invoke error: "+cics_RetCode+"  "+cics_ErrMessage+"  TranId="+tranId+"  Gateway="+gatewayName;
							} else {
								err_detect_errMessage = "Transaction invoke error: "+cics_RetCode+"  "+cics_ErrMessage+"  Gateway="+gatewayName;
							}
						}
						String errorMetricName = stack_eci_ComponentName + kErrors_per_Interval_Suffix;
						// The error is reported to the agent and added to the per-component
						// errors-per-interval metric only when flagErrorInManagedApplication
						// returns true.
						if (ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(err_detect_errMessage)) {
							getAgent().IAgent_getComponentTracer().noteBoundaryError();
							try { 
								getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(errorMetricName)
										.ILongIntervalCounterDataAccumulator_addSingleIncident();
							} catch (Exception ex) {
								printDebugMessage("finishTrace exception2 Bad name", ex);
								return;
							}
						}
					}
				}
			}

			if (data.hasInvocationThrownException()) {
				error_detected = true;
				// A thrown exception is always treated as an error. For flows, the request details
				// are appended to its message, for example "  Program=PROG1  Gateway=gw01" for an
				// ECI flow.
				err_detect_errMessage = data.getInvocationThrownException().getMessage();
				if (request_is_flow == true) {
					if (tls_uses_epi != true) {
						err_detect_errMessage = err_detect_errMessage+"  Program="+programName+"  Gateway="+gatewayName;
					} else {
						if (trace_START_details == true) {
							err_detect_errMessage = err_detect_errMessage+"  TranId="+tranId+"  Gateway="+gatewayName;
						} else {
							err_detect_errMessage = err_detect_errMessage+"  Gateway="+gatewayName;
						}
					}
				}
				String errorMetricName = stack_eci_ComponentName + kErrors_per_Interval_Suffix;
				if (ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(err_detect_errMessage)) {
					getAgent().IAgent_getComponentTracer().noteBoundaryError();
					try { 
						getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(errorMetricName)
								.ILongIntervalCounterDataAccumulator_addSingleIncident();
					} catch (Exception ex) {
						printDebugMessage("finishTrace exception3 Bad name", ex);
						return;
					}
				}
			}			

			try { 

				// For flows, exactly one count metric is picked by request kind. Responses per
				// interval, average response time and a stall count of 0 are then written under
				// the component name.
				if (needs_aggregate_counter == true) {
					if (request_is_service_flow != true) {
						// Clear key invocations are counted only under eci_base_name, never under
						// a per-transaction name.
						if (is_CLEAR_Key == true) {
							formattedMetricName = new String(eci_base_name+kDetail_Aggregate_CLEAR_KEY_Count_Suffix);
						} else {
							// Names not ending in BASE_ECI_EPI also get a ":Program Calls" count
							// under the component name.
							if (!stack_eci_ComponentName.endsWith("BASE_ECI_EPI")) {
								if (request_is_service_flow != true) {
									formattedMetricName = new String(stack_eci_ComponentName+kAggregate_Request_Program_Count_Suffix);
									accumCounter = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
									accumCounter.IIntegerFluctuatingCounterDataAccumulator_increment();
								}
							}
							formattedMetricName = new String(stack_eci_ComponentName+kDetail_Aggregate_Request_Count_Suffix);
						}
					} else {
						formattedMetricName = new String(stack_eci_ComponentName+kDetail_Aggregate_Service_Count_Suffix);
					}
					accumCounter = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
					accumCounter.IIntegerFluctuatingCounterDataAccumulator_increment();
	
					ci_counter = null;
	
	
					formattedMetricName = new String(stack_eci_ComponentName + kResponses_per_Interval_Suffix);
					ILongIntervalCounterDataAccumulator pi_counter = getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(formattedMetricName);
					pi_counter.ILongIntervalCounterDataAccumulator_addSingleIncident();
	
					formattedMetricName = new String(stack_eci_ComponentName + kRspTime_Suffix);
					average = getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(formattedMetricName);
					average.IIntegerAggregatingDataAccumulator_recordDataPoint(data.getWallClockElapsedTimeAsInt());
	
	
					formattedMetricName = new String(stack_eci_ComponentName + kStall_Count_Suffix);
					IIntegerFluctuatingCounterDataAccumulator stall_counter = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
					stall_counter.IIntegerCounterDataAccumulator_setValue(0);

					// For the base API type, the response, time and request count metrics are
					// repeated at aggregate level. Its errors-per-interval metric records a 0 data
					// point when no error was found, and concurrent invocations are set to 0.
					if (stack_eci_ComponentName.endsWith("BASE_ECI_EPI") || str_API_Type.equals("|BASE_ECI_EPI")) {
						formattedMetricName = new String(kFrontend_Aggregates_Metric_HLQ+str_API_Type+kResponses_per_Interval_Suffix);
						pi_counter = getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(formattedMetricName);
						pi_counter.ILongIntervalCounterDataAccumulator_addSingleIncident();

						formattedMetricName = new String(kFrontend_Aggregates_Metric_HLQ+str_API_Type+kRspTime_Suffix);
						average = getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(formattedMetricName);
						average.IIntegerAggregatingDataAccumulator_recordDataPoint(data.getWallClockElapsedTimeAsInt());

						formattedMetricName = new String(kFrontend_Aggregates_Metric_HLQ+str_API_Type+kDetail_Aggregate_Request_Count_Suffix);
						accumCounter = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
						accumCounter.IIntegerFluctuatingCounterDataAccumulator_increment();

						formattedMetricName = new String(kFrontend_Aggregates_Metric_HLQ+str_API_Type+kErrors_per_Interval_Suffix);
						error_Accum = getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(formattedMetricName);
						if ( error_detected == true ) {
							error_Accum.ILongIntervalCounterDataAccumulator_addSingleIncident();
						} else {
							error_Accum.ILongAggregatingDataAccumulator_recordDataPoint(0L);
						}
						formattedMetricName = new String(kFrontend_Aggregates_Metric_HLQ+str_API_Type+kConcurrent_Invokes_Suffix);
						ci_counter = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
						ci_counter.IIntegerCounterDataAccumulator_setValue(0);
						ci_counter = null;
					}
					// The aggregate stall count for the API type is set to 0 on each completed
					// flow.
					formattedMetricName = new String(kFrontend_Aggregates_Metric_HLQ+str_API_Type+kStall_Count_Suffix);
					stall_counter = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
					stall_counter.IIntegerCounterDataAccumulator_setValue(0);
				} 

				// Requests other than clear key ones are also counted as program or service calls
				// under the aggregate name for the API type. A base name still carrying the
				// placeholder ends the call before that count.
				if (needs_aggregate_counter == true && is_CLEAR_Key != true) {
					if (eci_base_name.startsWith(kFrontend_Aggregates_Metric_HLQ+"|XXX_XXX_CT")) {
						printDebugMessage("finishTrace TIMING WINDOW ALERT-D name="+eci_base_name+"  InvocationObject="+invokeObject);
						return;
					}
					if (request_is_service_flow != true) {
						formattedMetricName = new String(kFrontend_Aggregates_Metric_HLQ+str_API_Type+kAggregate_Request_Program_Count_Suffix);
					} else {
						formattedMetricName = new String(kFrontend_Aggregates_Metric_HLQ+str_API_Type+kAggregate_Service_Count_Suffix);
					}
					accumCounter = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
					accumCounter.IIntegerFluctuatingCounterDataAccumulator_increment();
				}
	
				// Opens record their own average time and count under the component name.
				if (request_is_an_open) {
					formattedMetricName = new String(stack_eci_ComponentName+kAggregate_Open_RspTime_Suffix);
					average = getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(formattedMetricName);
					average.IIntegerAggregatingDataAccumulator_recordDataPoint(data.getWallClockElapsedTimeAsInt());
					formattedMetricName = new String(stack_eci_ComponentName+kAggregate_Open_Count_Suffix);
					accumCounter = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
					accumCounter.IIntegerFluctuatingCounterDataAccumulator_increment();
				}

				// An error increments the aggregate error count for the API type. Call type 1 adds
				// a JCA_ECI per-interval error, flows add a per-component error count, and a known
				// gateway adds a per-gateway kAggregate_Error_Gateway_to_CICS count.
				if (error_detected == true ) {			
					formattedMetricName = new String(kFrontend_Aggregates_Metric_HLQ+str_API_Type+kAggregate_Error_Count_Suffix);
					accumCounter = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
					accumCounter.IIntegerFluctuatingCounterDataAccumulator_increment();
					if (curr_Eci_Epi_Call_value == 1){
						formattedMetricName = new String(kFrontend_Aggregates_Metric_HLQ+"|JCA_ECI"+kErrors_per_Interval_Suffix);
						error_Accum = getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(formattedMetricName);
						error_Accum.ILongIntervalCounterDataAccumulator_addSingleIncident();
					}
					if (request_is_flow == true && (trace_START_details != true)) {
						formattedMetricName = new String(stack_eci_ComponentName+kDetail_Aggregate_Error_Count_Suffix);
						accumCounter = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
						accumCounter.IIntegerFluctuatingCounterDataAccumulator_increment();
					}
					if (request_is_flow == true && (trace_START_details == true)) {
						formattedMetricName = new String(stack_eci_ComponentName+kDetail_Aggregate_Error_Count_Suffix);
						accumCounter = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
						accumCounter.IIntegerFluctuatingCounterDataAccumulator_increment();
					}
					// gatewayName is not cleared per call, so this count goes to the last gateway
					// name read on this tracer when this call started.
					if (gatewayName != null) {
						formattedMetricName = new String(kFrontend_Aggregates_Metric_HLQ+str_API_Type+"|"+gatewayName+kAggregate_Error_Gateway_to_CICS);
						accumCounter = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
						accumCounter.IIntegerFluctuatingCounterDataAccumulator_increment();
					}
				}
				return;
			} catch (Exception ex) {
				// A failure is logged, and the metrics already written for this call remain.
				printDebugMessage("finishTrace exception4", ex);
				skip_tracing = true;
				return;
			}
		}
	}

	/**
	 * Keeps the per-call fields on the call's data, so that a call on another thread, which sets
	 * them anew, does not change what finishTrace reads for this one.
	 */
	private void saveCallState(InvocationData data) {
		// The array order here must match the indexes in restoreCallState. The call type value and
		// the booleans are stored boxed as Long and Boolean.
		data.put(kCallState_Key, new Object[] {eci_ComponentName, eci_base_name, str_API_Type, gatewayName, programName,
				tranId, curr_Eci_Epi_Call_value, request_is_an_open, request_is_flow, request_is_service_flow, tls_uses_epi,
				trace_START_details, needs_aggregate_counter, is_CLEAR_Key});
	}

	/**
	 * Puts back the fields saveCallState kept for this call; false when there are none.
	 */
	private boolean restoreCallState(InvocationData data) {
		Object[] state = (Object[]) data.get(kCallState_Key);
		if (state == null) return false;
		// The casts follow saveCallState's array order; changing one without the other gives a
		// ClassCastException or swapped fields in finishTrace.
		eci_ComponentName = (String) state[0];
		eci_base_name = (String) state[1];
		str_API_Type = (String) state[2];
		gatewayName = (String) state[3];
		programName = (String) state[4];
		tranId = (String) state[5];
		curr_Eci_Epi_Call_value = (Long) state[6];
		request_is_an_open = (Boolean) state[7];
		request_is_flow = (Boolean) state[8];
		request_is_service_flow = (Boolean) state[9];
		tls_uses_epi = (Boolean) state[10];
		trace_START_details = (Boolean) state[11];
		needs_aggregate_counter = (Boolean) state[12];
		is_CLEAR_Key = (Boolean) state[13];
		return true;
	}

	/**
	 * The stack and transaction hooks do nothing; all work happens in ITracer_startTrace and
	 * ITracer_finishTrace.
	 */
	@Override
	public void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {
	}
	@Override
	public void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {
		
	}
	@Override
	protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stackElement) {
		
	}

	/**
	 * Returns the last error message built by finishTrace, or null before any error.
	 */
	@Override
	public String toString() {
		return err_detect_errMessage;
	}

	/**
	 * Per-thread call type, starting at 0 on each thread. getCompName reads it on every call; ECI
	 * and EPI flows, a traced close and finishTrace update it.
	 */
	private static ThreadLocal<Object> eci_Epi_CallType = new ThreadLocal<Object>() {
		@Override
		synchronized protected Object initialValue() {
			return new Long(0);
		}
	};
	public static Long get_Eci_Epi_Call_Type() {
		return (Long) eci_Epi_CallType.get();
	}
	public static void set_Eci_Epi_Call_Type(Long call_type) {
		eci_Epi_CallType.set(call_type);
	}

	/**
	 * Per-thread EPI transaction id, null until set_epi_TranId runs on that thread.
	 * getCompName_Flow reads it only for start-transaction flows.
	 */
	private static ThreadLocal<Object> epi_TranId = new ThreadLocal<Object>() {
		@Override
		synchronized protected Object initialValue() {
			return null;
		}
	};

	public static String get_epi_TranId() {
		return (String) epi_TranId.get();
	}
	public static void set_epi_TranId(String tranId) {
		epi_TranId.set(tranId);
	}
	
	/**
	 * A static table shared by all tracer instances. Hashtable synchronizes each put and get, and
	 * throws NullPointerException for a null name or value.
	 */
	static Hashtable<String, Object> concurrentDataAccumulatorTable = new Hashtable<String, Object>();  
	  
	static void putConcurrentInvokes_Metric(String metric_name, Object FluctuatingCounterAccumulator) {
		concurrentDataAccumulatorTable.put(metric_name, FluctuatingCounterAccumulator);  		
	}
	static Object getConcurrentInvokes_Metric(String metric_name) {
		return concurrentDataAccumulatorTable.get(metric_name);
	}
	private void printDebugMessage(String message) {
		debugger.printDetail(CLASS_NAME + " : " + message);
	}

	/**
	 * Besides the debug line, this also prints the exception's stack trace to standard error.
	 */
	private void printDebugMessage(String message, Exception e) {
		printDebugMessage(message + " : " + e.getMessage());
		e.printStackTrace();
	}
	
}
