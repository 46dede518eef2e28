package com.ca.apm.agent.extension.ctg.tracer.server;

import com.ca.apm.agent.extension.zos.tools.DebugController;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.wily.introscope.agent.stat.IDataAccumulator;
import com.wily.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.wily.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.wily.introscope.agent.stat.ILongFluctuatingCounterDataAccumulator;
import com.wily.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.introscope.stat.blame.BlameStackSnapshot;
import com.wily.util.properties.AttributeListing;
import com.wily.wilyassert.Assertion;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class ServerECIRequestTracer extends BlamePointTracer {

	private static final String CLASS_NAME              = "ServerECIRequestTracer";
	private static final int UNINITIALIZED_START_TIME	= -1;
	private static Class classOfEciRequest              = null;

	private String gatewayName;
	private String programName;
	private String err_detect_errMessage;
	private int cics_RetCode;
	private final DebugController debugger;


	/**
	 * - path used for all CTG globals stats
	 */
	private static final String GLOBAL_STATS_NODE = "CTG Server|CTG_Global_Statistics";
	/**
	 * - path used for all data accumulators created for individual CICS servers
	 */
	private static final String INDIVIDUAL_SERVERS_NODE = "CTG Server|CTG_Global_Statistics|Individual_Servers";
	/**
	 * - path used for all data accumulators created for the gateway daemon
	 */
	private static final String GATEWAY_DAEMON_NODE = "CTG Server|CTG_Global_Statistics|Gateway Daemon";
	/**
	 * - path used for all data accumulators created for CICS ECI endpoints
	 */
	private static final String ECI_IPIC_NODE = "CTG Server|CTG_to_CICS_ECI_IPIC";


	////////
	// Kind of traced call, derived from the probed method name.
	// An executeISC() call inside executeECI() is counted on its own, so the
	// enclosing executeECI() is then not counted again in finishTrace().

	private enum CallType {
		UNKNOWN,
		IPIC_ONLY,
		ECI_OR_IPIC;

		/**
		 * The match is exact and case sensitive. Any other probed method name is UNKNOWN, and
		 * startTrace then returns at once.
		 */
		public static CallType fromData(final InvocationData invocationData) {
			final String probeMethodName = invocationData.getProbeInformation().getProbeIdentification().getProbeMethodName();
			if (probeMethodName.equals("executeECI")) {
				return ECI_OR_IPIC;
			} else if (probeMethodName.equals("executeISC")) {
				return IPIC_ONLY;
			} else {
				return UNKNOWN;
			}
		}
	}

	/**
	 * Metric suffix defs: name of metrics relative to ComponentName or GlobalsComponentName
	 */

	public static final String kAggregate_CommArea_Request_Suffix               = ":CommArea Aggregate Request Data";
	public static final String kAggregate_CommArea_Reply_Suffix                 = ":CommArea Aggregate Reply Data";

	// Errors - per APP or GLOBAL
	public static final String kError_This_Program_Count_Suffix	                = ":Aggregate Errors";

	public static final String kAggregate_This_Program_ECI_Count_Suffix			= ":Aggregate Program Count ECI";
	public static final String kAggregate_This_Program_IPIC_Count_Suffix		= ":Aggregate Program Count IPIC";
	public static final String kAggregate_All_Programs_ECI_Count_Suffix         = ":Program Aggregate Count ECI";
	public static final String kAggregate_All_Programs_IPIC_Count_Suffix        = ":Program Aggregate Count IPIC";
	public static final String kAggregate_All_Programs_RspTime_Suffix           = ":Program Average Response Time (ms)";
	public static final String kAggregate_All_Programs_Error_Count_Suffix		= ":Program Aggregate Errors";
	public static final String kAggregate_All_Programs_Reqs_per_Interval_Suffix	= ":Program Invocations Per Interval";

	// Program Detail
	public static final String kDetail_Program_RspTime_Suffix	    = ":Average Response Time (ms)";
	public static final String kDetail_Program_Concur_Invokes_Suffix= ":Concurrent Invocations";
	public static final String kDetail_Program_Error_Interval_Suffix= ":Errors Per Interval";
	public static final String kDetail_Program_Reqs_per_Interval_Suffix = ":Responses Per Interval";
	public static final String kDetail_Program_Stall_Count_Suffix 	= ":Stall Count";

	////////////////////////////////////////////////////////////////////

	// Constants used by ECI to report errors
	public static final int kError_ERR_NO_CICS         	   	= -3;
	public static final int kError_ERR_CICS_DIED       	   	= -4;
	public static final int kError_ERR_REQUEST_TIMEOUT 	   	= -5;
	public static final int kError_ERR_RESPONSE_TIMEOUT 	= -6;
	public static final int kError_ERR_TRANSACTION_ABEND 	= -7;
	public static final int kError_ERR_RESOURCE_SHORTAGE   	= -16;
	public static final int kError_ERR_NO_SESSIONS    	   	= -17;
	public static final int kError_ERR_UNKNOWN_SERVER      	= -22;

	// Constants for the ECI error metrics - should be unique
	public static final String kError_NO_CICS         	    = ":Unable To Connect To CICS Errors ERR_NO_CICS";
	public static final String kError_CICS_DIED       	    = ":CICS Terminated Errors ERR_CICS_DIED";
	public static final String kError_REQUEST_TIMEOUT 	    = ":Request Timeout Errors ERR_REQUEST_TIMEOUT";
	public static final String kError_RESPONSE_TIMEOUT 	    = ":Response Timeout Errors ERR_RESPONSE_TIMEOUT";
	public static final String kError_TRANSACTION_ABEND 	= ":Transaction Abend Errors ERR_TRANSACTION_ABEND";
	public static final String kError_RESOURCE_SHORTAGE   	= ":Resource Shortage Errors ERR_RESOURCE_SHORTAGE";
	public static final String kError_NO_SESSIONS    	   	= ":No Sessions Available Errors ERR_NO_SESSIONS";
	public static final String kError_UNKNOWN_SERVER      	= ":Unrecognized CICS Server Name Errors ERR_UNKNOWN_SERVER";

	// Constants that can help identify the jar file versions
	public static final String kBackend_Release_Num_Wily = "@@@WILY_RELEASE_PLACE_HOLDER@@@";
	public static final String kBackend_Build_Num_Wily = "@@@WILY_BUILD_NUMBER_PLACE_HOLDER@@@";

	public static final String kAgent_Stats_ECI_Build           = "Agent Stats:CTG PP Build and Release";

	/**
	 * This is a per-thread flag that starts at 0. The constructor sets it to kFlag_Type_ON the
	 * first time a tracer is built on a thread, and it is never reset here.
	 */
	private static ThreadLocal<Object> tls_Sent_Build_Version = new ThreadLocal<Object>() {
				@Override
				protected synchronized Object initialValue() {
					return new Long(0);
				}
	};

	public static final Long kFlag_Type_ON      = new Long(1);

	// Captured Field def
	public static final String kComponentName_Key  	    = "CTG_CompontName";
	public static final String kGlobalsName_Key  	    = "CTG_GlobalsName";
	public static final String kProgramField        	= "Program";
	public static final String kServerField              = "Server";


	/**
	 * Typical constructor for calling super, plus zeroing of returnCode, gatewayName and programName
	 */
	public ServerECIRequestTracer(IAgent agent, AttributeListing tracerParameters, ProbeIdentification probeIdentification, Object tracedClassInstrumentation) {
		super(agent, tracerParameters, probeIdentification, tracedClassInstrumentation);
		this.debugger = new DebugController(agent);

		printDebugMessage("In constructor");

		programName = null;
		gatewayName = null;
		cics_RetCode = 0;
		err_detect_errMessage = null;

		try {
			// Only a flag still at 0 is changed. Any failure is logged and does not stop
			// construction.
			Long flag_valLONG = get_BuildVersion_Sent_Flag();
			long flag_val = flag_valLONG.longValue();
			if ( flag_val == 0L ) {
				set_BuildVersion_Sent_Flag(kFlag_Type_ON );
			}		
		} catch (Exception e) {
			printDebugMessage("Constructor exception", e);
		}

	}

	/**
	 * This is the specific creation method for all non-error metrics - these are long averaging metrics
	 */
	protected final IDataAccumulator createDataAccumulator(String metricSuffix) {
		// The suffix is passed to the factory as the metric name.
		return getDataAccumulatorFactory().safeGetLongAverageDataAccumulator(metricSuffix);
	}

	/**
	 * Get the server name from the "Server" field; URL forms are reduced to host and port
	 */
	private String extract_Server_Name_From_Rcvd_ClientRequest(Class classOfEciRequest , Object invokeObject){
		Field srvField;
		String gatewayName = null;

		try {
			// The field name must match the declared field exactly.
			srvField = classOfEciRequest.getDeclaredField(kServerField);

			if( srvField == null ) {
				printDebugMessage(" ---WILY--- SrvECI_extractServerNameFromRcvdClientRequest() - got Server Field equals to null");
				return null;
			}

			gatewayName = (String) srvField.get(invokeObject);

			if( gatewayName == null ) {
				printDebugMessage(" ---WILY--- SrvECI_extractServerNameFromRcvdClientRequest() - DID NOT find Server Name in \"Server\" field");
				return gatewayName;
			}
			else printDebugMessage(" ---WILY--- SrvECI_extractServerNameFromCommArea() - Found Server="+gatewayName);
		} catch (Exception ex2) { 
			printDebugMessage(" ---WILY--- SrvECI_extractServerNameFromRcvdClientRequest - failed to extract server names from CommArea ", ex2);
			return null;
		}

		int url_Index = gatewayName.indexOf(":");
		if ((url_Index > 0) && (gatewayName.charAt(url_Index + 1) == '/')) {
			int url_End = gatewayName.length();
			int port_Index = gatewayName.indexOf(":", url_Index + 1);
			if ((port_Index > 0) && (port_Index < url_End)) {
				url_End = port_Index;
			}
			if (port_Index > 0) {
				String portnum_str = gatewayName.substring(port_Index + 1 , gatewayName.length());
				gatewayName = gatewayName.substring(url_Index+3,  url_End);
				gatewayName = gatewayName + "__" + portnum_str;
			}
			else gatewayName = gatewayName.substring(url_Index+3);
		}
		return gatewayName;
	}	

	/**
	 * Get the program name from ECIParm field
	 */
	private String extract_Program_Name_From_Rcvd_ClientRequest(Class classOfEciRequest , Object invokeObject){
		Field prgField;

		String programName = null;
		try
		{	
			prgField = classOfEciRequest.getDeclaredField(kProgramField);
			if( prgField == null ) {
				printDebugMessage(" ---WILY--- SrvECI_extractProgramNameFromRcvdClientRequest() - got Program Field equals to null");
				return null;
			}

			programName = (String) prgField.get(invokeObject);
			if( programName == null ){
				printDebugMessage(" ---WILY--- SrvECI_extractProgramNameFromRcvdClientRequest() - DID NOT find Program Name in \"Program\" field");
			}
		} catch (Exception ex2) {
			this.getModuleFeedback().error(" ---WILY--- SrvECI_extractProgramNameFromRcvdClientRequest - failed to extract program names from CommArea "+ex2);
		}
		return programName;
	}

	/*
	 * Construct the ComponentName and save for returning data in finishTrace
	 */
	@Override
	public void ITracer_startTrace(int stackIndex, InvocationData invocationData) {
		
		switch (CallType.fromData(invocationData)) {
		case ECI_OR_IPIC:
			// A flag left by an executeISC() outside any executeECI() belongs to no call of this one.
			forgetInnerIpicCall();
			break;
		case IPIC_ONLY:
			// The flag is set before any early return below, so it is set even when this
			// executeISC() trace records nothing. It tells the enclosing executeECI() finish on
			// the same thread not to count the call a second time.
			rememberInnerIpicCall();
			break;
		default:
			return;
		}

		Object invokeObject = null;
		try {
			invokeObject = invocationData.getInvocationObject();
			if( invokeObject == null ) {
				printDebugMessage(" ---WILY--- SrvECI_startTrace - got Invocation Object as NULL ");
				return;
			}

			// This is cached once in a static for every tracer instance. It is the direct
			// superclass of the first invocation object seen, and all later calls read their
			// "Server" and "Program" fields through it.
			if( classOfEciRequest == null ) {
				Class invoke_Class = invokeObject.getClass();
				if( invoke_Class == null ) {
					printDebugMessage(" ---WILY--- SrvECI_startTrace - got invokeObject.getClass() == null");
					return;
				}

				// Class of EciRequest is not defined - find the src
				classOfEciRequest = invoke_Class.getSuperclass();
				if( classOfEciRequest == null ) {
					printDebugMessage(" ---WILY--- SrvECI_startTrace - got invokeObject.getSuperclass() == null");
					return;
				}
			}

		} catch( Exception ex1) {
			printDebugMessage("  ---WILY--- startTrace exception1", ex1);
			return;
		}

		String stack_eci_ComponentName = null;
		String stack_eci_GlobalsName = null;

		try {
			String stack_gateway_name = extract_Server_Name_From_Rcvd_ClientRequest(classOfEciRequest , invokeObject);
			String stack_program_name = extract_Program_Name_From_Rcvd_ClientRequest(classOfEciRequest , invokeObject);
			
			// Without both names no keys are stored, so finishTrace returns at the null component
			// name check.
			if( (stack_gateway_name == null) || (stack_program_name == null) ) {
				return;
			}

			// Store the server name on a per-thread basis in a static variable
			set_eci_Server_Name(stack_gateway_name);
			gatewayName = stack_gateway_name;
			programName = stack_program_name;

			// Worked example: gateway "host__2006" and program "PROG1" give the globals name "CTG
			// Server|CTG_Global_Statistics|Individual_Servers|host__2006" and the component name
			// "CTG Server|CTG_to_CICS_ECI_IPIC|host__2006|PROG1".
			stack_eci_GlobalsName = INDIVIDUAL_SERVERS_NODE + "|" + stack_gateway_name;
			stack_eci_ComponentName = ECI_IPIC_NODE + "|" + stack_gateway_name + "|" + stack_program_name;
			invocationData.setComponentNameAt(stack_eci_ComponentName, stackIndex);

			invocationData.put(kComponentName_Key, stack_eci_ComponentName);
			invocationData.put(kGlobalsName_Key, stack_eci_GlobalsName);

		} catch (Exception ex2) {
			printDebugMessage("  ---WILY--- startTrace exception2", ex2);
			return;
		}

		// This must stay the last step. finishTrace compares the start time with
		// UNINITIALIZED_START_TIME and skips the call, so every early return above leaves the call
		// with no metrics at all.
		invocationData.storeWallClockStartTime();
	}

	/**
	 * On finish of executeECI() or executeISC(), check the return code and record all the ECI metrics.
	 * The call type is taken from the probed method name; an executeECI() that made an
	 * inner executeISC() call is not counted again.
	 *
	 * Will record Response times, COMMAREA sizes and the concurrent invokes for
	 * both the CICS server/program groupings and the CICS program groupings.
	 *
	 */
	@Override
	public void ITracer_finishTrace(int stackIndex, InvocationData invocationData) {

		boolean error_reported = false;

		Object invokeObject = invocationData.getInvocationObject();
		if( invokeObject == null ) {
			Assertion.wilyAssert("    ---WILY--- finishTrace_ServerECI unable to obtain InvocationObject");
			return;
		}
		if (!startTraceCompletedFor(invocationData)) {
			return;
		}

		CallType callType = CallType.fromData(invocationData);
		// This runs only after the start-time check above. The thread-local flag is cleared at
		// each executeECI() start, and by an executeECI() finish that gets this far, which then
		// records nothing.
		if (callType == CallType.ECI_OR_IPIC && innerIpicCallWasMade()) {			
			forgetInnerIpicCall();
			return;			
		}
		
		String stack_eci_ComponentName = (String)invocationData.get(kComponentName_Key);
		String stack_eci_GlobalsName = (String)invocationData.get(kGlobalsName_Key);
		boolean skip_global_stats = false;

		if( stack_eci_ComponentName == null ) {
			return;
		}

		// The return code is reset on every finish, so getCicsRc reports the most recent finish
		// that reached this point.
		this.cics_RetCode = 0;
		long commareaRequestLength = 0;
		long commareaReplyLength = 0;
		IIntegerFluctuatingCounterDataAccumulator ciCounter = null;

		// Component names ending in ":execute" only undo the concurrent invocation count
		if( stack_eci_ComponentName.endsWith(":execute") ) {
			ciCounter = invocationData.getCounterAt(stackIndex);
			if( ciCounter != null ) {
				ciCounter.IIntegerFluctuatingCounterDataAccumulator_decrement();
			}
			return;
		}

		try {
			Class invoke_Class = invokeObject.getClass();
			if( invoke_Class == null ) {
				return;
			}
			Class eci_SuperClass = invoke_Class.getSuperclass();
			if( eci_SuperClass == null ) {
				return;
			}
			// The return code, commarea lengths and return code string are all read from members
			// declared on the direct superclass of the invocation object. Any failure here returns
			// before timing metrics are recorded.
			Field cicsRc_field = eci_SuperClass.getDeclaredField("Cics_Rc");
			if( cicsRc_field == null ) {
				return;
			}
			Integer retCode = (Integer)cicsRc_field.get(invokeObject);
			if( retCode == null ) {
				return;
			}

			cics_RetCode = retCode.intValue();

			/* Get the length of outgoing commarea */
			Method getCommOut_Method = eci_SuperClass.getDeclaredMethod( "getCommareaOutboundLength", (Class[]) null);
			if( getCommOut_Method == null ) {
				return;
			}

			Integer commLength = (Integer) getCommOut_Method.invoke(invokeObject, (Object[]) null);
			if( commLength != null ) {
				commareaRequestLength = commLength.intValue();
			}

			/* Get the length of incoming commarea */
			Method getCommIn_Method = eci_SuperClass.getDeclaredMethod( "getCommareaInboundLength", (Class[]) null);
			if( getCommIn_Method == null ) {
				return;
			}

			commLength = (Integer) getCommIn_Method.invoke(invokeObject, (Object[]) null);
			if( commLength != null ) {
				commareaReplyLength = commLength.intValue();
			}
			
			/* Create metrics for all ECI/IPIC return codes that are negative, since they all mean "problem"
			 */
			if( cics_RetCode < 0 ) {
				String cicsRcString = stringFromSuperclassMethod(invokeObject, "getCicsRcString");
				// A negative return code with no string ends the trace here. Neither the error
				// metrics below nor the timing and count metrics are recorded.
				if( cicsRcString == null ) {
					return;
				}

				// The message is kept in an instance field and returned by toString until the next
				// error overwrites it.
				err_detect_errMessage = "Program invoke error: " + cics_RetCode + "  " + cicsRcString +
						"  Program=" + programName + "  Gateway=" + gatewayName;
				// When the error is flagged, error_reported is set. This skips the
				// thrown-exception check, adds the top-level error count, and skips the zero add
				// to Errors Per Interval.
				if (ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(err_detect_errMessage)) {
					// Report an boundary error. This requires the two calls below
					String errorMetricName = stack_eci_ComponentName + kDetail_Program_Error_Interval_Suffix;
					getAgent().IAgent_getComponentTracer().noteBoundaryError();
					addRequestPerInterval(errorMetricName);
					error_reported = true;
				}

				String formattedMetricName;

				if (cics_RetCode == kError_ERR_NO_CICS) {
					formattedMetricName = GATEWAY_DAEMON_NODE + kError_NO_CICS;
				}
				else if (cics_RetCode == kError_ERR_CICS_DIED) {
					formattedMetricName = GATEWAY_DAEMON_NODE + kError_CICS_DIED;
				}
				else if (cics_RetCode == kError_ERR_REQUEST_TIMEOUT) {
					formattedMetricName = GATEWAY_DAEMON_NODE + kError_REQUEST_TIMEOUT;
				}
				else if (cics_RetCode == kError_ERR_RESPONSE_TIMEOUT) {
					formattedMetricName = GATEWAY_DAEMON_NODE + kError_RESPONSE_TIMEOUT;
				}
				else if (cics_RetCode == kError_ERR_TRANSACTION_ABEND) {
					formattedMetricName = GATEWAY_DAEMON_NODE + kError_TRANSACTION_ABEND;
				}
				else if (cics_RetCode == kError_ERR_RESOURCE_SHORTAGE) {
					formattedMetricName = GATEWAY_DAEMON_NODE + kError_RESOURCE_SHORTAGE;
				}
				else if (cics_RetCode == kError_ERR_NO_SESSIONS) {
					formattedMetricName = GATEWAY_DAEMON_NODE + kError_NO_SESSIONS;
				}
				else if (cics_RetCode == kError_ERR_UNKNOWN_SERVER) {
					formattedMetricName = GATEWAY_DAEMON_NODE + kError_UNKNOWN_SERVER;
				}
				else {
					// A negative code not listed above gets its own metric named after its return
					// code string, so each distinct string becomes a separate metric.
					formattedMetricName = GATEWAY_DAEMON_NODE + ":CICS Errors " + cicsRcString;
				}
				increment(formattedMetricName);

				// The per-program error count is also split by return code string, for example
				// "...|PROG1:Aggregate Errors " followed by the string.
				formattedMetricName = stack_eci_ComponentName + kError_This_Program_Count_Suffix + " " + cicsRcString;
				increment(formattedMetricName);
			}
		} catch (Exception ex5) {
			printDebugMessage("finishTrace exception1", ex5);
			return;
		}

		try {

			/*
			 * If no error was reported yet - check whether the invocation threw an exception
			 */

			if( !error_reported && invocationData.hasInvocationThrownException() ) { 
				err_detect_errMessage = invocationData.getInvocationThrownException().getMessage();
				err_detect_errMessage = err_detect_errMessage + "  Program=" + programName + "  Gateway=" + gatewayName;

				
				if (ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(err_detect_errMessage)) {
					// Report an boundary error. This requires the two calls below
					String errorMetricName = stack_eci_ComponentName + kDetail_Program_Error_Interval_Suffix;
					getAgent().IAgent_getComponentTracer().noteBoundaryError();
					addRequestPerInterval(errorMetricName);
					error_reported = true;
				}
			}

			/* Record the timing for the call - For Program Detail using Server-Program name */

			String formattedMetricName = stack_eci_ComponentName + kDetail_Program_RspTime_Suffix;
			IIntegerAverageDataAccumulator average = getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(formattedMetricName);
			// The same elapsed time is recorded here, at the top-level node and at the globals
			// node, so all three averages see the same value for a call.
			average.IIntegerAggregatingDataAccumulator_recordDataPoint(invocationData.getWallClockElapsedTimeAsInt());

			/* Register the concurrent invocations metric */

			formattedMetricName = stack_eci_ComponentName + kDetail_Program_Concur_Invokes_Suffix;
			ILongFluctuatingCounterDataAccumulator accumulator = getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(formattedMetricName);
			// Adding 0 creates or touches the metric without changing its value.
			accumulator.ILongFluctuatingCounterDataAccumulator_add(0);

			/* If no error detected - use dummy add value of 0 to prevent 0-error interval from
			    registering phantom error incident */
			if( !error_reported ) {
				String errorMetricName = stack_eci_ComponentName + kDetail_Program_Error_Interval_Suffix;
				getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(errorMetricName).ILongIntervalCounterDataAccumulator_addBatchIncidents(0);
			}

			/* Even though it has the same components as the measured response times - the numbers can be different */

			formattedMetricName = stack_eci_ComponentName + kDetail_Program_Reqs_per_Interval_Suffix;
			addRequestPerInterval(formattedMetricName);

			/* Add dummy stalls for now */

			formattedMetricName = stack_eci_ComponentName + kDetail_Program_Stall_Count_Suffix;
			// Adding 0 creates the stall metric with no effect on its value.
			accumulator = getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(formattedMetricName);
			accumulator.ILongFluctuatingCounterDataAccumulator_add(0);
			
			// Increment the PROGRAM Aggregates at SERVER level
			String eciMetric = stack_eci_ComponentName + kAggregate_This_Program_ECI_Count_Suffix;
			String ipicMetric = stack_eci_ComponentName + kAggregate_This_Program_IPIC_Count_Suffix;
			// Each call increments at most one of the two metrics, as decided by
			// adjustMetricForCallType.
			adjustMetricForCallType(callType, eciMetric, ipicMetric);

			// Add CommArea info for Detail entries
			String serverCommareaRequestMetric = stack_eci_ComponentName + kAggregate_CommArea_Request_Suffix;
			String serverCommareaReplyMetric = stack_eci_ComponentName + kAggregate_CommArea_Reply_Suffix;
			addCommareaLength(serverCommareaRequestMetric, commareaRequestLength, null);
			addCommareaLength(serverCommareaReplyMetric, commareaReplyLength, null);

			// Increment the CTG aggregates at TOP level
			formattedMetricName = ECI_IPIC_NODE + kAggregate_All_Programs_Reqs_per_Interval_Suffix;
			// This is counted for every finished call, with or without an error.
			addRequestPerInterval(formattedMetricName);

			if( error_reported ) {
				formattedMetricName = ECI_IPIC_NODE + kAggregate_All_Programs_Error_Count_Suffix;
				increment(formattedMetricName);
			}

			eciMetric = ECI_IPIC_NODE + kAggregate_All_Programs_ECI_Count_Suffix;
			ipicMetric = ECI_IPIC_NODE + kAggregate_All_Programs_IPIC_Count_Suffix;
			adjustMetricForCallType(callType, eciMetric, ipicMetric);

			formattedMetricName = ECI_IPIC_NODE + kAggregate_All_Programs_RspTime_Suffix;
			average = getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(formattedMetricName);
			average.IIntegerAggregatingDataAccumulator_recordDataPoint(invocationData.getWallClockElapsedTimeAsInt());

			/* All done - now report Global metrics  */

			// Quick check for NULL field
			
			if(  stack_eci_GlobalsName == null) {
				skip_global_stats = true;
			}
			else {				 
				// Global stats are skipped when there is no globals name or when it ends in
				// ":execute". This matches the component name rule above.
				if( stack_eci_GlobalsName.endsWith(":execute")) {
					skip_global_stats = true;
				}
			}
				
			if( skip_global_stats == false ) { 
				// PROGRAM Aggregates at SERVER level
				eciMetric = stack_eci_GlobalsName + kAggregate_All_Programs_ECI_Count_Suffix;
				ipicMetric = stack_eci_GlobalsName + kAggregate_All_Programs_IPIC_Count_Suffix;
				adjustMetricForCallType(callType, eciMetric, ipicMetric);
			
				formattedMetricName = stack_eci_GlobalsName + kAggregate_All_Programs_RspTime_Suffix;
				average = getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(formattedMetricName);
				average.IIntegerAggregatingDataAccumulator_recordDataPoint(invocationData.getWallClockElapsedTimeAsInt());

				formattedMetricName = stack_eci_GlobalsName + kAggregate_All_Programs_Reqs_per_Interval_Suffix;
				addRequestPerInterval(formattedMetricName);
			
				String globalCommareaRequestMetric = stack_eci_GlobalsName + kAggregate_CommArea_Request_Suffix;
				String globalCommareaReplyMetric = stack_eci_GlobalsName + kAggregate_CommArea_Reply_Suffix;
				addCommareaLength(globalCommareaRequestMetric, commareaRequestLength, null);
				addCommareaLength(globalCommareaReplyMetric, commareaReplyLength, null);
			}			
		} catch (Exception ex6) {
			printDebugMessage("finishTrace exception2", ex6);
		}
	}

	
	private void adjustMetricForCallType(
			final CallType callType, final String eciMetric, final String ipicMetric) {
		// UNKNOWN increments neither metric.
		if (callType == CallType.ECI_OR_IPIC) {
			increment(eciMetric);
		} else if (callType == CallType.IPIC_ONLY) {
			increment(ipicMetric);
		}
	}
	
	/**
	 * Helper method for incrementing counters
	 */
	private void increment(String formattedMetricName) {
		IIntegerFluctuatingCounterDataAccumulator accumulator;
		accumulator = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
		accumulator.IIntegerFluctuatingCounterDataAccumulator_increment();
	}

	/*
	 * Add a single request to the specified accumulator - causes it to get created
	 */
	private void addRequestPerInterval(String formattedMetricName) {
		try {
			ILongIntervalCounterDataAccumulator accumulator = getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(formattedMetricName);
			accumulator.ILongIntervalCounterDataAccumulator_addSingleIncident();
		} catch (Exception ex) {
			printDebugMessage("addRequestPerInterval failed for metric name " + formattedMetricName);
		}
	}

	/**
	 * This returns the value from the last finish that read a code. It stays 0 when that finish
	 * returned before reading it.
	 */
	public int getCicsRc() {
		return this.cics_RetCode;
	}

	/**
	 * Always returns null; the return code string is read per call in finishTrace
	 */
	public String getCicsRcString() {
		return null;
	}

	@Override
	public String toString() {
		// Last detected error message
		return err_detect_errMessage;
	}

	/**
	 * Each thread needs to know the following:
	 *    1)  Has build and release #s been sent (prevent sending every call)
	 *    2)  Thread Specific String Server Name metric - useful when only Gateway
	 *        Daemons are involved rather than a CICS server
	 */	
	public static Long get_BuildVersion_Sent_Flag() {
		Object retFlag = tls_Sent_Build_Version.get();
		return (Long) retFlag;
	}
	
	public static void set_BuildVersion_Sent_Flag(Long flag) {
		tls_Sent_Build_Version.set(flag);
	}
	
	public static ThreadLocal<Object> eci_Server_Name = new ThreadLocal<Object>() {
		@Override
		protected synchronized Object initialValue() {
			return null;
		}
	};

	public static String get_eci_Server_Name() {
		return (String) eci_Server_Name.get();
	}
	
	public static void set_eci_Server_Name(String name) {
		eci_Server_Name.set(name);
	}
	
	/**
	 * This defaults to false on each thread. It is set at an executeISC() start and cleared at each
	 * executeECI() start and at the executeECI() finish that follows.
	 */
	private static ThreadLocal<Boolean> ipicCallStatus = new ThreadLocal<Boolean>() {
		@Override
		protected synchronized Boolean initialValue() {
			return false;
		}
	};
	
	protected static boolean innerIpicCallWasMade() {
		return ipicCallStatus.get();
	}
	
	protected static void rememberInnerIpicCall() {
		ipicCallStatus.set(true);
	}
	
	protected static void forgetInnerIpicCall() {
		ipicCallStatus.set(false);
	}

	private Integer integerFromSuperclassMethod(Object object, String methodName) throws Exception {
		return (Integer) objectFromSuperclassMethod(object, methodName);
	}

	private String stringFromSuperclassMethod(Object object, String methodName) throws Exception {
		return (String) objectFromSuperclassMethod(object, methodName);
	}

	/**
	 * Only the direct superclass and only a no-argument method declared there are tried.
	 * Reflection exceptions, and exceptions thrown by the invoked method, reach the caller.
	 */
	private Object objectFromSuperclassMethod(Object object, String methodName) throws Exception {
		Class cls = object.getClass();
		if (cls == null) {
			return null;
		}
		if (cls.getName() == null) {
			return null;
		}
		Class superclass = cls.getSuperclass();
		if (superclass == null) {
			return null;
		}
		Method method = superclass.getDeclaredMethod(methodName, (Class[]) null);
		if (method == null) {
			return null;
		}
		return method.invoke(object, (Object[]) null);
	}

	private void addCommareaLength(String formattedMetricName, long length, BlameStackSnapshot blameStackSnapshot) {
		// A zero or negative length records nothing. When the debugger is enabled the length is
		// multiplied by its commarea scale before it is added.
		if (length <= 0) {
			return;
		}
		if (this.debugger.enabled()) {
			length *= this.debugger.commareaScale();
		}
		ILongFluctuatingCounterDataAccumulator commareaAccumulator = getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(formattedMetricName);
		commareaAccumulator.ILongFluctuatingCounterDataAccumulator_add(length);
	}
	
	private void printDebugMessage(String message) {
		// Output depends on the DebugController; every message is prefixed with the class name.
		this.debugger.printDetail(CLASS_NAME + " : " + message);
	}

	private void printDebugMessage(String message, Exception e) {
		printDebugMessage(message + " : " + e.getMessage());
	}

	private boolean startTraceCompletedFor(InvocationData invocationData) {
		// A start time equal to UNINITIALIZED_START_TIME means startTrace returned before storing
		// it.
		long startTime = invocationData.getWallClockStartTime();
		return (startTime != UNINITIALIZED_START_TIME);
	}
}
