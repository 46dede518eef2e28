/*
 * Traces EPI requests that pass through a gateway server. For each call it reads the request
 * object's fields by reflection, chooses a metric component name, and starts a blame point; when
 * the call ends it reports error, count, response-time and per-interval metrics.
 * ITracer_startTrace calls getCompName, which sorts the call into a started transaction, a
 * clear-key call or a service call, and then stores the resulting name on the InvocationData.
 * ITracer_finishTrace reads that stored name back, reads the call type and return code again,
 * records the metrics and hands over to the base tracer. Per-call state sits in instance fields
 * used by the synchronized start, finish and lookup methods. Two thread-locals carry a per-thread
 * flag and the last transaction id seen on the thread from one call to the next.
 */
package com.ca.apm.agent.extension.ctg.tracer.server;

import com.ca.apm.agent.extension.zos.tools.DebugController;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.wily.introscope.agent.stat.IDataAccumulator;
import com.wily.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.wily.introscope.agent.stat.ILongAverageDataAccumulator;
import com.wily.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.introscope.stat.blame.BlameStackSnapshot;
import com.wily.util.properties.AttributeListing;
import com.wily.wilyassert.Assertion;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The {@code ServerEPIRequestTracer} class is activated by methods triggered by
 * a com.ibm.ctg.server.ServerEPIRequest invocation.
 */
public final class ServerEPIRequestTracer extends BlamePointTracer
{
	/**
	 * Prefix that printDebugMessage puts in front of every debug line, since both overloads end in
	 * the one-argument form.
	 */
	private static final String CLASS_NAME = "ServerEPIRequestTracer";

	/**
	 * Per-invocation state lives on the tracer instance and is overwritten by each start, lookup
	 * and finish, which hold the tracer's lock. The name startTrace gives a call is kept on its
	 * data for finishTrace.
	 */
	private String tran_ID;
	/**
	 * Index passed to the latest start or finish; the one-argument getComponentName has no index
	 * parameter and reads this field instead.
	 */
	private int tracerIndex;
	/**
	 * Last usable transaction id that getCompName accepted on this instance. A START_TRAN whose
	 * Transid or request data starts with byte 39 or 125 reuses it. Being an instance field, it is
	 * shared by every thread that uses this tracer.
	 */
	private String prev_tran_ID;
	/**
	 * Server value from the last terminal-add call, or from the last START_TRAN whose Server was
	 * non-null. It goes into the per-transaction component name and into error messages.
	 */
	private String gatewayName;
	/**
	 * Last error text built by finishTrace; toString returns it, so it stays null until the first
	 * error.
	 */
	private String err_detect_errMessage;
	/**
	 * Set in finishTrace when the return-code test or a thrown exception marks the call as failed;
	 * it selects the error counters further on.
	 */
	private boolean error_detected;
	/**
	 * False only for a START_TRAN that ends with a usable transaction id; every other call is
	 * counted under the service metrics.
	 */
	private boolean is_service_call;
	/**
	 * True when the first byte of the transaction id or request data puts the call in the
	 * clear-key group; finishTrace then uses the clear-key count name.
	 */
	private boolean is_CLEAR_Key;
	/**
	 * When true, startTrace returns without starting a blame point or storing a name for the call.
	 */
	private boolean skip_reporting;
	/**
	 * Root of every component name that getCompName builds; the constructor sets it to
	 * kBackend_EPI_Metrics_HLQ. The backend aggregate names in finishTrace use the constant
	 * directly, not this field.
	 */
	public String Epi_HLQ;
	private String epi_ComponentName;
	public String InvokesPerSecond;
	public String AggregateCount;
	/**
	 * Call_Type value read from the request; 0 means nothing has been read yet, and finishTrace
	 * resets it to 0 before reading and again at the end.
	 */
	private int calltype;
	/**
	 * Return code and its text, both read by reflection in finishTrace; they drive the error test
	 * and go into error messages and the per-code error metric name.
	 */
	private int cics_rc;
	private String cics_rc_string;
	private final DebugController debugger;

	/**
	 * Class and name of the sample object given to the constructor; finishTrace checks this name
	 * again before it reads any field.
	 */
	String obj_ClassName;
	Class obj_Class;
	/**
	 * Set by the constructor to 1 or -1; it stays 0 if the constructor failed first. Any value
	 * other than 1 makes getCompName return null.
	 */
	int obj_InstanceOf;
	/**
	 * Scratch box for the Integer fields read by reflection (Call_Type, Cics_Rc).
	 */
	Integer obj_Integer;
	String invoke_ClassName;
	Class invoke_Class;
	/**
	 * Direct superclass of the current invocation object; all request fields, and getCicsRcString,
	 * are looked up on this one class.
	 */
	Class epi_SuperClass;
	
	
	// -- EPI call types
	public static final int EPI_INITIALIZE = 1;
    public static final int EPI_LIST_SYSTEMS = 3;
    /**
     * ADD_TERMINAL and ADD_EX_TERMINAL refresh gatewayName and clear the thread's stored
     * transaction id.
     */
    public static final int EPI_ADD_TERMINAL = 4;
    public static final int EPI_INQUIRE_SYSTEM = 5;
    public static final int EPI_DEL_TERMINAL = 6;
    /**
     * The only call type that can get a per-gateway, per-transaction name and the transaction
     * response-time metrics.
     */
    public static final int EPI_START_TRAN = 7;
    public static final int EPI_REPLY = 8;
    public static final int EPI_ATI_STATE = 9;
    /**
     * getCompName returns null for this call type, so no name is stored for it and its finish
     * reports nothing.
     */
    public static final int EPI_GET_EVENT = 11;
    public static final int EPI_PURGE_TERMINAL = 13;
    public static final int EPI_ADD_EX_TERMINAL = 14;
    public static final int EPI_SET_SECURITY = 15;
    
	// --- value of obj_InstanceOf when the traced object is a ServerEPIRequest
	public static final int instanceof_ServerEPIRequest = 1;

	// --- Wily Metric String Constants --- //
	public static final String kBackend_EPI_Metrics_HLQ = "Backends|CTG_to_CICS_EPI";
	/**
	 * Clear-key calls have their own count name but record under the service response-time and
	 * per-interval names.
	 */
	public static final String kAggregate_CLEAR_KEY_Count_Suffix = ":Clear Key Invocations Aggregate Count";
	public static final String kAggregate_Service_Count_Suffix = ":Service Aggregate Count";
	public static final String kAggregate_ServiceError_Count_Suffix = ":Service Aggregate Errors";
	public static final String kAggregate_ServiceReqs_per_Interval_Suffix = ":Service Invocations Per Interval";
	public static final String kAggregate_ServiceRspTime_Suffix = ":Service Average Response Time (ms)";

	public static final String kAggregate_Transaction_Count_Suffix = ":Transaction Aggregate Count";
	public static final String kAggregate_TranError_Count_Suffix = ":Transaction Aggregate Errors";
	public static final String kAggregate_TranReqs_per_Interval_Suffix = ":Transaction Invocations Per Interval";
	public static final String kAggregate_TranRspTime_Suffix = ":Transaction Average Response Time (ms)";
	
    /**
     * Appended to the per-transaction component name, not to the root; for example,
     * "Backends|CTG_to_CICS_EPI|GW1|ABCD:Aggregate Transaction Count".
     */
    public static final String kDetail_Aggregate_Tran_Count_Suffix = ":Aggregate Transaction Count";
	/**
	 * finishTrace adds a space and cics_rc_string after this suffix, so each distinct return-code
	 * text gets its own counter.
	 */
	public static final String kError_Count_Suffix = ":Aggregate Errors";
	/**
	 * Marker for "no id found"; getCompName returns null whenever tran_ID ends up equal to it.
	 */
	public static final String kUnknownTranId = "Unknown Transaction Id Grouping";

	public static final String kBackend_Release_Num_Wily = "@@@WILY_RELEASE_PLACE_HOLDER@@@";
	public static final String kBackend_Build_Num_Wily = "@@@WILY_BUILD_NUMBER_PLACE_HOLDER@@@";
	
	public static final String kAgent_Stats_ECI_Build = "Agent Stats:CTG PP Build and Release";

	/**
	 * Value written to the per-thread sent flag the first time the constructor runs on a thread.
	 */
	public static final Long kFlag_Type_ON = new Long(1);
	/**
	 * Key under which startTrace stores the chosen name on the InvocationData; finishTrace reads
	 * the same key.
	 */
	private static final String kStartComponentName_Key = "CTG Server EPI Start Component Name";

	/**
	 * server_array_size repeats the 2000-entry length of server_name_array.
	 */
	public static String[] server_name_array = new String[2000];
	public static int server_array_size = 2000;
	
	
	/**
	 * Widens a byte to the range 0..255. The shifted term is zero and & 0xff drops the sign
	 * extension, so byte -1 (0xFF) gives 255 and 0x7F stays 127. Callers compare the result with
	 * 128 to spot high-bit bytes.
	 */
	private int byteToUnsignedInt(byte b) {
	    return 0x00 << 24 | b & 0xff;
	}	
	
	/**
	 * Renders a byte range as lowercase hex, two characters per byte; for example, {0x0A, 0xFF}
	 * gives "0aff". Bad arguments are clamped rather than thrown: an empty array or a start at or
	 * past the end gives "", and a negative start becomes 0.
	 */
	public String hexString(byte [] inByteArray, int startOffset, int numBytes) 
	{	
	int len;
	StringBuffer buffer;

	len = inByteArray.length;
	if (len == 0) return ("");              // empty byte array
	if (startOffset >= len ) return("");    // bad start offset
	if (startOffset < 0) startOffset = 0;
	if (numBytes <= 0) numBytes = len;      // numBytes<=0 says do all the bytes
	// For example, with length 5, start 2 and numBytes 10, the count is clamped to 3, so bytes
	// 2..4 give 6 hex characters. With numBytes 0 and start 2, numBytes first becomes 5 and is
	// then clamped the same way.
	if ( (startOffset + numBytes) > len )
	   numBytes = (len - startOffset);      // numBytes is gt maxbytes just do what possible
	
	buffer = new StringBuffer ((numBytes * 2));  // hex chars
	int i;
	int xEnd = startOffset + numBytes;  // one past end
	for (int x = startOffset; x < xEnd; x++)
	{
	    i = byteToUnsignedInt(inByteArray[x]);
	    // Integer.toHexString drops leading zeros, so values below 16 get a "0" in front to keep
	    // two characters; 0x0A turns "a" into "0a".
	    if (i < 16)
	        buffer.append("0").append( Integer.toHexString(i));
	    else
	    	buffer.append( Integer.toHexString(i) );
	}

	    return (buffer.toString());
	}
	
	
	
	/**
	 * Creates a ServerEPIRequestTracer.
	 */
	public ServerEPIRequestTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
		debugger = new DebugController(agent);
		Epi_HLQ = kBackend_EPI_Metrics_HLQ;
		InvokesPerSecond = ":Invocations Per Second";
		AggregateCount = ":Aggregate Count";
		this.epi_ComponentName = null;
		this.tran_ID = null;
		this.prev_tran_ID = null;
		this.gatewayName = null;
		this.err_detect_errMessage = null;
		this.error_detected = false;
		this.is_service_call = false;
		this.is_CLEAR_Key = false;
		this.skip_reporting = false;
		this.calltype = 0;
		
		try
		{

			// Only the sample object's class name decides obj_InstanceOf. The match is on the
			// exact name, so a subclass does not count. A null sample, or any other failure here,
			// is logged and leaves obj_InstanceOf at 0, so getCompName returns null for every call
			// on this tracer.
			this.obj_Class = sampleTracedObject.getClass();
			this.obj_ClassName = obj_Class.getName();
	
			if (obj_ClassName.equals("com.ibm.ctg.server.ServerEPIRequest"))
				{
					obj_InstanceOf = instanceof_ServerEPIRequest;
				}
			else
				{
				obj_InstanceOf = -1;
				}
			
			// ----------- per-thread flag, switched on the first time a tracer is built on this thread
			Long flag_valLONG  = get_Sent_Flag();
			// The flag reads 0 on a thread's first construction and is switched to 1 once; later
			// constructions on the same thread see 1 and leave it.
			long flag_val = flag_valLONG.longValue();
			if (flag_val == 0)
			{
				set_Sent_Flag( kFlag_Type_ON );
			}
			
		} catch (Exception ex)
		{
			printDebugMessage("Wily ServerEPIRequestTracer: constructor exception: ", ex);
			}

	} // end of constructor()

	/**
	 * Creates a long average data accumulator for the given metric name.
	 */
	protected final IDataAccumulator createDataAccumulator(String formattedMetricName)
	{
		// Every accumulator made through this factory hook is a long average, whatever the metric
		// name; finishTrace asks the factory directly for its counter and interval types.
		return getDataAccumulatorFactory().safeGetLongAverageDataAccumulator(formattedMetricName);
	} // end of createDataAccumulator()

	/**
	 * Return a component name for the query in the InvocationData being traced (by figuring it out).
	 * 
	 * @param data Object with information about the current invocation
	 * @param tracerIndex index of the current tracer
	 * @return String with the component name
	 */
	protected String getComponentName(final InvocationData data, final int tracerIndex)
	{	return getCompName(data, tracerIndex);
	}

	/**
	 * Return a component name for the query in the InvocationData being traced
	 * (by figuring it out).
	 * 
	 * @param data Object with information about the current invocation
	 * @return String with the component name
	 */
	protected String getComponentName(final InvocationData data)
	{
		// Relies on the tracerIndex field, so it gives the right index only after startTrace or
		// finishTrace has stored the index of the current call.
		return getCompName(data, tracerIndex);
	}
	
	
	
	/**
	 * Return a component name for the query in the InvocationData being traced
	 * (by figuring it out).
	 * 
	 * @param data Object with information about the current invocation
	 * @param tracerIndex index of the current tracer
	 * @return String with the component name
	 */
	synchronized String getCompName(final InvocationData data, final int tracerIndex)
	{
		// Flags are reset on entry, so each lookup starts as a reported service call; the
		// START_TRAN steps below narrow this.
		this.is_service_call = true;
		this.is_CLEAR_Key = false;
		this.skip_reporting = false;
		
		try
		{
			// Starting name taken from the agent; once the request is confirmed it is replaced by
			// Epi_HLQ below, so this value is never the one returned.
			this.epi_ComponentName = data.getOriginalComponentName();
			if (this.epi_ComponentName == null)
			{
				this.epi_ComponentName = formatParameterizedName(data);
			}

			
			Object invokeObjectO = data.getInvocationObject();
			if (invokeObjectO == null)
				{
				Assertion.wilyAssert("expected a Invocation object");
				return null;
				}

			// obj_InstanceOf comes from the constructor's sample object, not from the current
			// invocation, so a mismatching sample makes every lookup return null.
			if (this.obj_InstanceOf != instanceof_ServerEPIRequest)
				{
				Assertion.wilyAssert("expected a ServerEPIRequest object");
				return null;
				}
			else
		   		{
				this.epi_ComponentName = this.Epi_HLQ;
				String tempName = null;

				// ------ get the class of the invoked object ----------
				this.invoke_Class = invokeObjectO.getClass();
				if (this.invoke_Class == null) return null;
				this.invoke_ClassName = this.invoke_Class.getName();
				if (this.invoke_ClassName == null) return null;

				// ------- the request fields are declared on the superclass
				this.epi_SuperClass = this.invoke_Class.getSuperclass();
				// getDeclaredField sees only fields declared on that one class, not inherited
				// ones. A missing field throws NoSuchFieldException, which the catch at the end of
				// this block turns into a null return.
				if (this.epi_SuperClass == null)
				return null;

				// ----- Grab the calltype from the request class
				Field reflectionField = this.epi_SuperClass.getDeclaredField("Call_Type");
				if (reflectionField == null)
					return null;

				// The field value is cast to Integer; any other type throws ClassCastException
				// into the same catch.
				obj_Integer = (Integer) reflectionField.get(invokeObjectO);
				if (this.obj_Integer == null)
				return null;
				
				this.calltype = this.obj_Integer.intValue();
				// Returning null here means startTrace stores no name, so event polling never
				// reaches the metrics.
				if (this.calltype == EPI_GET_EVENT)
				{
				 	return null;
				}

				if (this.calltype == EPI_START_TRAN)
				{
					this.is_service_call = false;
				}
				else
				{
                    this.is_service_call = true;
				}
	
				// A terminal add may set gatewayName to null. Clearing the thread's id means a
				// later START_TRAN on this thread that carries no id cannot pick up an id stored
				// before the terminal was added.
				if (this.calltype == EPI_ADD_EX_TERMINAL || this.calltype == EPI_ADD_TERMINAL)
					{
					reflectionField = this.epi_SuperClass.getDeclaredField("Server");
					if (reflectionField == null)
					return null;
					gatewayName = (String) reflectionField.get(invokeObjectO);
					this.tran_ID = null;
					set_srv_epi_TranId(null);
					}
				
				if (this.calltype == EPI_START_TRAN)
					{
					
					reflectionField = this.epi_SuperClass.getDeclaredField("Transid");
					if (reflectionField == null)
					{
						this.tran_ID = null;
						return null;
					}
					// Transid may be null; in that case the request data below is used to classify
					// the call.
					this.tran_ID = (String) reflectionField.get(invokeObjectO);

					reflectionField = this.epi_SuperClass.getDeclaredField("Server");
					if (reflectionField == null)
					{
						this.tran_ID = null;
						return null;
					}

					tempName = (String) reflectionField.get(invokeObjectO);
					// A null Server leaves in place the gatewayName from an earlier call on this
					// instance.
					if (tempName != null) gatewayName = tempName;

					//
					// ---- next determine if this is a clear key transaction or service
					//
					
					this.is_CLEAR_Key = false;
	                byte[] byteName = null;	
	                byte[] request_data = null;
	                int tlng;
	                tlng = 0;

	                if (this.tran_ID != null)
	                {
	                 	// getBytes uses the platform default charset, and only the first byte is
	                 	// tested. An empty Transid has no byte 0, so the index throws and the
	                 	// outer catch returns null.
	                 	byteName = this.tran_ID.getBytes();
	                 	
	                 	// A first byte in the leading set of four, or a "_" prefix, marks a
	                 	// clear-key call; tran_ID itself is kept as it is.
	                 	if (byteName != null)
	                 	{
	                 		// '_'    95   0x5F
	                  		// 'm'   109   0x6D
	                  		// '-'    45   0x2D
	                    	// '`'    96   0x60

                           	if (byteName[0] == 95 || byteName[0] == 109 || byteName[0] == 45 
                           			|| byteName[0] == 96 || this.tran_ID.startsWith("_"))
	                           	{
	                           	this.is_CLEAR_Key = true;
	                           	}
	                          else
	                          {	
		                      	// '''    39     0x27
		                        // '}'   125     0x7D

			                   	if (byteName[0] == 39 || byteName[0] == 125 || this.tran_ID.startsWith("-"))
	                             	{
	                                	if (this.prev_tran_ID != null)
	                                	{
	                                		this.tran_ID = this.prev_tran_ID;
	                                	}
	                                	else
	                                	{
	                                		this.is_CLEAR_Key = true;
	                                	}
	                             	}
	                          }  // end if else
	                 	}
	                }  // end if this.tran_id

	                //
	                // ---- without a transaction id, look at the first 7 bytes of the request data
	                //
	                byteName = null;
	                reflectionField = this.epi_SuperClass.getDeclaredField("data");
	                if (reflectionField == null)
	                	return null;
	                request_data = (byte[]) reflectionField.get(invokeObjectO);
	                
	                // The request data is used only when Transid was null and the first-byte test
	                // has not already marked the call as clear key.
	                if ((request_data != null) && (this.is_CLEAR_Key == false) && (this.tran_ID == null))
	                {
                        // The buffer is always 7 bytes; shorter data leaves the rest as zero, and
                        // tlng records how many bytes were copied. For example, 4-byte data gives
                        // tlng 4 with zeros at positions 4..6. An empty array leaves byte 0 as
                        // zero, which matches neither test.
                        byteName = new byte[7];
                        if (request_data.length < 7) tlng = request_data.length;
                        else tlng = 7;
	                        
                        System.arraycopy(request_data, 0, byteName, 0, tlng);
 	                        
                        // Same first-byte tests as for Transid, but without the prefix checks.
                        // Here a 39 or 125 byte with no prev_tran_ID leaves the call unclassified
                        // instead of marking it clear key.
                        if ((byteName[0] == 95 || byteName[0] == 109 || byteName[0] == 45 || byteName[0] == 96))
                        {
                           	this.is_CLEAR_Key = true;
                        }
                        else if (byteName[0] == 39 || byteName[0] == 125)        
                        {
                           	if (this.prev_tran_ID != null)
                           	{
                           		this.tran_ID = this.prev_tran_ID;
                           	}
                        }      // hex_byte
                       
	                }
		
					//
					// ---- next if still don't have transaction name then look it up, probably new thread for 
					// ---- the service call 
					//
	              	  	
	                if (this.tran_ID == null)
	                {
	                	// Falls back to the id that the last accepted START_TRAN on this thread
	                	// stored through set_srv_epi_TranId; it is null after a terminal add or
	                	// when nothing has been stored.
	                	this.tran_ID = get_srv_epi_TranId();
	                }
	                
	              	if ((this.tran_ID == null) && (this.is_CLEAR_Key == false))   
	                {
	              		 	// Temporary value only. Below it is replaced by the decoded name, or,
	              		 	// when no request bytes were copied, cleared; a null result turns back
	              		 	// into kUnknownTranId at the null check further down.
	              		 	this.tran_ID = kUnknownTranId;
	                   	
	                   	if (byteName != null)
	                   	{
							boolean is_ascii = true;
							int i;
							// Every byte from index 3 up to tlng must lie in 0x30..0x7A for the
							// ASCII path. With tlng of 3 or less the loop does not run and
							// is_ascii stays true.
							for (i = 3; i < tlng; i++)
							{
							    if ( (byteName[i] < 0x30)  |  (byteName[i] > 0x7a) )
							    {
							    	is_ascii = false;
							    }
							}						
                        
							if (is_ascii)
							{
                                // printable range checked above:
                                // '0'  48   0x30  
                                // 'z'  122  0x7A
								
								try
	                            {
	                            	// With a leading 39 or 125 the name starts at byte 3;
	                            	// otherwise it starts at byte 1 and includes bytes 1 and 2,
	                            	// which were not checked. For example, 7 bytes with byte 0 =
	                            	// 39 and bytes 3..6 holding "AB12" give "AB12". If tlng is
	                            	// below 3 with that lead byte, the length is negative and the
	                            	// constructor throws into the catch below.
	                            	if (byteName[0] == 39 || byteName[0] == 125)
                                {
	                            	  tempName = new String(byteName, 3, (tlng - 3));
	                                }
	                            	else
	                                {
	                            	  tempName = new String(byteName, 1, (tlng - 1));
	                                }
	                                
	                               	// A decoded name that starts with a blank is dropped.
	                               	if (tempName.startsWith(" "))  tempName = null;
	                            }
	                            catch (Exception ex) 
	                            {
	                            	printDebugMessage("    ---WILY_WILY--- getComponentName()_ServerEPI exception Bad Trandid1: ", ex);
	                                // A decoding failure resets the call to service defaults;
	                                // tran_ID is still overwritten by tempName further down.
	                                this.tran_ID = null;
	                                this.is_service_call = true;
	                                this.epi_ComponentName = this.Epi_HLQ;
	                            }
							}		

							// ---- otherwise try to decode the bytes as EBCDIC
							if (!is_ascii && (byteToUnsignedInt(byteName[3]) >= 128 || byteName[3] == 123 || byteName[3] == 124))
	                        	{
	                              // The EBCDIC path is taken only when the ASCII check failed and
	                              // byte 3 is high-bit or 123 or 124. Every byte from index 3 that
	                              // is below 128 and is not 123 or 124 is replaced with 64, and
	                              // the range from index 3 is then decoded with the Cp037 charset.
	                              for (i = 3; i < tlng; i++)
	                               	{
	                            	if (byteToUnsignedInt(byteName[i]) < 128 && byteName[i] != 123 && byteName[i] != 124)
	                                {
	                                    byteName[i] = 64;   // EBCDIC blank
	                               	}
	                               	}          // end i-for
	                               	
	                           	try
	                            {
	                               	tempName = new String(byteName, 3, (tlng - 3), "Cp037");
	                                if (tempName.startsWith(" "))
	                                	tempName = null;
	                            }
	                            catch (Exception ex) 
	                            {
	                            	printDebugMessage("    ---WILY_WILY--- getComponentName()_ServerEPI exception Bad Trandid2: ", ex);
	                                this.tran_ID = null;
	                                this.is_service_call = true;
	                                this.epi_ComponentName = this.Epi_HLQ;
	                            }
	                              	}          // end of ebcdic
	                          
	                     // The surviving text is trimmed; a blank-only result becomes null, which
	                     // the null check below turns into kUnknownTranId.
	                     if (tempName != null)
	                     {
	                    	  tempName = tempName.trim();
	                    	  if (tempName.length() < 1)   tempName = null;
	                     }
	                     
	                     this.tran_ID = tempName;
	                     }  // end of BOTH
	                 else
	                  {
	                 	// Reached when no request bytes were copied (the data field was null), so
	                 	// there is nothing to decode and the call falls back to service defaults.
	                 	this.tran_ID = null;
	                   	this.is_service_call = true;
	                    this.epi_ComponentName = this.Epi_HLQ;
	                  }
	                 
	                }   // end of if tran_ID == null
					
	                // A null id, the unknown marker or a "_" prefix all end as a service call with
	                // a null return, so startTrace records nothing for it.
	                if (this.tran_ID == null)
	                {
	               		this.tran_ID = kUnknownTranId;
	                  	this.is_service_call = true;
	               		return null;
	                }
	             
                 	if (this.tran_ID.equals(kUnknownTranId)) 
					{
						this.is_service_call = true;
	               		return null;
					}
					else if (this.tran_ID.startsWith("_"))
					{
				      this.is_service_call = true;
				      return null;
					}
				      
					// A usable id is saved both per thread and on the instance. Clear-key ids that
					// do not start with "_" also reach this point and are saved.
					set_srv_epi_TranId(this.tran_ID);
					this.prev_tran_ID = this.tran_ID;
	                
					}  // end of if EPI_START_TRAN
				
				
			}   // end of else    for all InstanceOf
			
		}
		catch (Exception ex)
		{
			// Any reflection, cast or index failure in the lookup lands here and gives null.
			printDebugMessage("    ---WILY--- getComponentName()_ServerEPI exception1: " +
			ex.getMessage() + "   assoc_superclass=" + this.epi_SuperClass.getName(), ex);
			
			return null;
		}
		
		
		try
	    {
		// ---- only started transactions get a per-gateway, per-transaction component name
		if (this.calltype != EPI_START_TRAN) 
		{
				
	    	// Every call type except START_TRAN is named by the plain root and counted as a
	    	// service call.
	    	this.epi_ComponentName = this.Epi_HLQ;
	        this.is_service_call = true;
    	 
		}
		else
		{
			
	       	// A START_TRAN that is not clear key, with an id, returns
	       	// "<Epi_HLQ>|<gateway>|<tran>". For example, gateway GW1 and transaction ABCD give
	       	// "Backends|CTG_to_CICS_EPI|GW1|ABCD". The name is set both as the data's name and at
	       	// this tracer index.
	       	if (this.is_CLEAR_Key != true)    
	       	{ 
	       	
	       		if (this.tran_ID != null) 
	        	{
	        	    this.epi_ComponentName = this.Epi_HLQ + "|" + gatewayName + "|" + tran_ID;
	        	    data.setComponentName(this.epi_ComponentName);

	           		this.calltype = EPI_START_TRAN;
	           		this.skip_reporting = false;
	           		this.is_service_call = false;
	       			data.setComponentNameAt(this.epi_ComponentName, tracerIndex);
           			return this.epi_ComponentName;
	         	}
	       		
	           // Setting skip_reporting makes startTrace return without starting a blame point.
	           this.skip_reporting = true;	
	       	   return null;

	       	}
	       	else
	       	{
	       	// A clear-key START_TRAN falls through with the plain root name and is still reported,
	       	// under the clear-key count.
	       	this.epi_ComponentName = this.Epi_HLQ;
           	this.is_service_call = true;
           	this.is_CLEAR_Key = true;
	       	
	       	}

		}
	     
	    }
	
	
	catch (Exception ex)
	{
		printDebugMessage("    ---WILY--- getComponentName()_ServerEPI exception2: " +
		ex.getMessage() + "   assoc_superclass=" + this.epi_SuperClass.getName(), ex);
		
		return null;
	}

	// Only the name at this tracer index is set here; the data's own component name is left
	// unchanged for these calls.
	data.setComponentNameAt(this.epi_ComponentName, tracerIndex);
	
	return this.epi_ComponentName;
	}   // end of getCompName()
	

	/**
	 * Resolves the component name for the invocation and, unless reporting is skipped,
	 * records the start time and calls
	 * {@link com.wily.introscope.agent.trace.hc2.BlamePointTracer#doStartBlamePointTrace(int, InvocationData)}.
	 */
	@Override
	public synchronized void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
		// The name is cleared first, so an exception or a null lookup leaves no name from the
		// previous call.
		this.epi_ComponentName = null;
		this.tracerIndex = tracerIndex;
		
		String stack_epi_ComponentName = null;
		try
	    {
		     // The lookup also sets calltype, skip_reporting and the flags tested here and, later,
		     // in finishTrace.
		     stack_epi_ComponentName = this.getComponentName(data, tracerIndex);
	    	 this.epi_ComponentName = stack_epi_ComponentName;
	    
	    }
		catch  (Exception ex)
		{
    	    printDebugMessage("    ---WILY--- startTrace_ServerReqEPI exception1: " , ex);
	    	return;
	    }
	
		// Either a skip or a null name ends the start with no clock, no blame point and no stored
		// name; finishTrace then finds no stored name and returns at once.
		if (this.skip_reporting == false)
        {
			if (stack_epi_ComponentName == null)
			  return;
		}
		else
		{
			return;
		}

		
	   	if (this.calltype == EPI_GET_EVENT)
    	{
    	    return;
    	}
		
    	// The clock is started only for reported calls; the elapsed-time reads in finishTrace
    	// depend on it.
    	data.storeWallClockStartTime();
    	
		if (this.calltype == EPI_START_TRAN
				&& this.is_service_call == false)
		{
			doStartBlamePointTrace(tracerIndex, data);
		}
		else
		{
			doStartBlamePointTrace(tracerIndex, data);
		}
		
    	this.epi_ComponentName = stack_epi_ComponentName;
    	// Keeping the name on this call's data, not only on the instance, lets finishTrace use it
    	// even after other calls have overwritten epi_ComponentName.
    	data.put(kStartComponentName_Key, stack_epi_ComponentName);
		
    	return;
    	
	}   // end of startTrace_ServerReqEPI


	/**
	 * Reads the call type and CICS return code of the finished request and reports
	 * the error, count, response time and interval metrics for it.
	 */
	@Override
	public synchronized void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
		this.tracerIndex = tracerIndex;
		
		Object invokeObjectO = data.getInvocationObject();
		if (invokeObjectO == null)
		{
			Assertion.wilyAssert("    ---WILY--- finishTrace_ServerEPIRequestTracer unable to obtain InvocationObject");
			return;
		}
    	
		// These are cleared so that a failed reflection read below leaves 0 and null rather than
		// the previous call's values.
		this.calltype = 0;
		this.cics_rc = 0;
    	this.cics_rc_string = null;

		// This uses the name startTrace kept on this call's data; a call it skipped has none. Names
		// ending in |_ or |null are not reported.
		String stack_epi_ComponentName = (String) data.get(kStartComponentName_Key);
		this.skip_reporting = (stack_epi_ComponentName == null);
		if (this.skip_reporting == false)
		{
			 if (stack_epi_ComponentName == null)
   				   return;
			 else if (stack_epi_ComponentName.endsWith("|_")) 
			   return;
			 else if (stack_epi_ComponentName.endsWith("|null")) 
			   return;
		}
		else
		{
			return;
		}
		
		   
		// A second lookup reads the finished request again; it can refresh tran_ID, gatewayName,
		// the flags, prev_tran_ID and the thread's id, and it sets the data's names again. A null
		// result puts the stored name back as the data's name.
		String agent_CompName = this.getComponentName(data, tracerIndex);
	    if (agent_CompName == null)
	    {
	        data.setComponentName(stack_epi_ComponentName);
	    }
	   
	    
	    // Names with the execute prefix skip all metrics: the counter at this index is
	    // decremented, the base finish runs and the method returns. The same handling is repeated
	    // below, for the looked-up name, and again after reflection and after the metrics.
	    if (stack_epi_ComponentName.startsWith("CTG Server|CTG_to_CICS_EPI:execute"))
	    {
		    IIntegerFluctuatingCounterDataAccumulator qualIntCntr = data.getCounterAt(tracerIndex);
			if (qualIntCntr != null) 
				{
				qualIntCntr.IIntegerFluctuatingCounterDataAccumulator_decrement();
				}

			data.getComponentNameAt(tracerIndex);

			super.ITracer_finishTrace(tracerIndex, data);   

   	    	return;
	    }
	    else if (agent_CompName != null)
	    {  
   	    	if (agent_CompName.startsWith("CTG Server|CTG_to_CICS_EPI:execute"))
   	    	{
		    IIntegerFluctuatingCounterDataAccumulator qualIntCntr = data.getCounterAt(tracerIndex);
			if (qualIntCntr != null) 
				{
				qualIntCntr.IIntegerFluctuatingCounterDataAccumulator_decrement();
				}

			data.getComponentNameAt(tracerIndex);

			super.ITracer_finishTrace(tracerIndex, data);   

   	    	return;
   	    	}
	    }
		
		try
		{
			this.invoke_Class = invokeObjectO.getClass();
			if (this.invoke_Class == null) return;
			this.invoke_ClassName = this.invoke_Class.getName();
			if (this.invoke_ClassName == null) return;
			this.epi_SuperClass = this.invoke_Class.getSuperclass();
			if (this.epi_SuperClass == null) return;

        	if (this.obj_ClassName == null) return;
            if (!this.obj_ClassName.equals("com.ibm.ctg.server.ServerEPIRequest"))
            {
            	Assertion.wilyAssert("    ---WILY--- finishTrace_ServerEPI expected a ServerEPIRequest");
            	return;
            }
        	
            // The call type is read here together with Cics_Rc; a GET_EVENT call returns without
            // running the base finish.
            Field reflectionField = this.epi_SuperClass.getDeclaredField("Call_Type");
    		if (reflectionField == null) return;
        	
    		this.obj_Integer = (Integer) reflectionField.get(invokeObjectO);
   			if (this.obj_Integer == null) return;
   			
   			this.calltype = this.obj_Integer.intValue();
   			if (this.calltype == EPI_GET_EVENT)
   			{
   			 	return;
   			}
    		
   			reflectionField = this.epi_SuperClass.getDeclaredField("Cics_Rc");
    		if (reflectionField == null) return;
        	
    		this.obj_Integer = (Integer) reflectionField.get(invokeObjectO);
   			if (this.obj_Integer == null) return;
    		this.cics_rc  = this.obj_Integer.intValue();
			
   			// getCicsRcString is found only if that superclass declares it; it is called with no
   			// arguments, and its text goes into error messages and the per-code error metric name.
   			Method getCicsRcStringMethod = this.epi_SuperClass.getDeclaredMethod("getCicsRcString", (Class[]) null);
   			if (getCicsRcStringMethod == null) return;
   			
   			this.cics_rc_string = (String)getCicsRcStringMethod.invoke(invokeObjectO, (Object[]) null);
			
		} // end of try

	
		catch (Exception ex)
		{
			// Any failure while reading the request ends the finish with no metrics and no base
			// finish.
			printDebugMessage("    ---WILY--- finishTrace_ServerEPI exception1: " +
			ex.getMessage() + "   assoc_superclass=" + this.epi_SuperClass.getName());
			return;
		}
		
		IIntegerFluctuatingCounterDataAccumulator qualIntCntr = null;
		if (stack_epi_ComponentName.startsWith("CTG Server|CTG_to_CICS_EPI:execute"))
		{
			qualIntCntr = data.getCounterAt(tracerIndex);
			printDebugMessage("    ---WILY_WILY--- finishTrace() ServerEPI TIMING-WINDOW-B alert. stack_epi_ComponentName="
					+ stack_epi_ComponentName + "  ciCounter=" + qualIntCntr);
			if (qualIntCntr != null) 
				{
				qualIntCntr.IIntegerFluctuatingCounterDataAccumulator_decrement();
				}

			data.getComponentNameAt(tracerIndex);

			super.ITracer_finishTrace(tracerIndex, data);   

			return;
		}
		
		try
		{
        // The snapshot is taken once for the stored name and passed to every counter update below.
        BlameStackSnapshot blameStackSnapshot = getComponentTracer().getSnapshot(stack_epi_ComponentName);
        this.error_detected = false;

		boolean brc = true;
		// The traced method's result is cast to Boolean; any other result type throws into the
		// catch at the end, after which the base finish still runs.
		if (data.hasMethodResultAvailable())
			{
			final Boolean retValue = (Boolean) data.getInvocationReturnValueAsObject();
			brc = retValue.booleanValue();
			}
		
		
		
		// Return codes outside 0..17, and the codes 3 and 9, count as failure even when the method
		// returned true; for example, rc 9 gives brc false. A false result with rc 0 is not
		// treated as an error, because the next test checks the code again.
		if (this.cics_rc < 0 || this.cics_rc > 17 || this.cics_rc == 3 || this.cics_rc == 9)
	    {
	     	  brc = false;
	    }
		
		boolean error_reported = false;
		
	    if (!brc && 
	    		 (this.cics_rc < 0 || this.cics_rc > 17 || this.cics_rc == 3 || this.cics_rc == 9))
	    {
	    	this.error_detected = true;
            this.err_detect_errMessage = "Transaction invoke error: " + this.cics_rc + "  " + this.cics_rc_string;
              
			if (this.calltype == EPI_START_TRAN
					&& this.is_service_call == false)
			{
				this.err_detect_errMessage += "  Transaction=" + this.tran_ID + "  Gateway=" + this.gatewayName;
			}
			else  
			{
				 if (this.gatewayName != null)
	             {
					 this.err_detect_errMessage += "  Gateway=" + this.gatewayName;
		   		 }
			}
					
			String errorMetricName = stack_epi_ComponentName + ":Errors Per Interval";
			
            // The boundary error and the per-interval error count are recorded only when
            // flagErrorInManagedApplication returns true; error_detected is set either way, so the
            // aggregate error counters below still go up.
            final boolean result = ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(this.err_detect_errMessage);
            if (result)
                {
    			IAgent agent = getAgent();
    			agent.IAgent_getComponentTracer().noteBoundaryError();
	                 
					try
					{
		                // The metric is "<stored name>:Errors Per Interval"; if it fails, the
		                // method returns without running the base finish.
		                ILongIntervalCounterDataAccumulator epi_error_counter = getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(errorMetricName);
		                epi_error_counter.ILongIntervalCounterDataAccumulator_addSingleIncident();
		                error_reported = true;
					}
					catch (Exception ex) 
					{
						printDebugMessage("    ---WILY--- finishTrace()_ServerEPI exception Bad name1: ", ex);
						return;
					}
            }  
	    }

	    // A thrown exception is considered only when the return-code path did not already count an
	    // error; a null exception message shows up as "null" in the text.
	    if (error_reported == false &&
	    		data.hasInvocationThrownException()) 
	    	{
	    	 this.error_detected = true;
	    	 this.err_detect_errMessage = data.getInvocationThrownException().getMessage();
	    	 
	    	 if (this.calltype == EPI_START_TRAN
						&& this.is_service_call == false)
				{
					this.err_detect_errMessage += "  Transaction=" + this.tran_ID + "  Gateway=" + this.gatewayName;
				}
		     else 
			 {
		        if (this.gatewayName != null)
		        {
		    	   this.err_detect_errMessage += "  Gateway=" + this.gatewayName;
		    	}
			 }
			
			 String errorMetricName = stack_epi_ComponentName + ":Errors Per Interval";
			
			 final boolean result = ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(this.err_detect_errMessage);
			 if (result)
				{
				IAgent agent = getAgent();
	   			agent.IAgent_getComponentTracer().noteBoundaryError();
			            
	   			try
				{
		        	ILongIntervalCounterDataAccumulator epi_error_counter = getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(errorMetricName);
		            epi_error_counter.ILongIntervalCounterDataAccumulator_addSingleIncident();
				}
	   			catch (Exception ex) 
	   			{
	   		    	printDebugMessage("    ---WILY--- finishTrace()_ServerEPI exception Bad name2: ", ex);
					return;
	   			} 
				}
	    	}

	    
		if (this.calltype == EPI_START_TRAN
				&& this.is_service_call == false)
		{
		    // A started transaction left with no id after the second lookup returns here, before
		    // any aggregate metric and without the base finish.
		    if (this.tran_ID == null)
		    {
				return;
		    }
	
			    // ------------------------------
			    // ---- Aggregate_Transaction_Count
			    // ------------------------------
	
	    		String formattedMetricName = new String(stack_epi_ComponentName + kDetail_Aggregate_Tran_Count_Suffix);
		        
			    IIntegerFluctuatingCounterDataAccumulator counter = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
		        counter.IIntegerFluctuatingCounterDataAccumulator_increment(blameStackSnapshot);
	    		
		       if (this.error_detected)
	           {
	           	formattedMetricName = new String(stack_epi_ComponentName + kError_Count_Suffix + " " + this.cics_rc_string );  
	           	counter = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
	            counter.IIntegerFluctuatingCounterDataAccumulator_increment(blameStackSnapshot);
	           }
		       
		       
		        //------------------
		        // ---- elapsed time sanity check
		        //------------------
		        long elapsed_time = data.getWallClockElapsedTime();
		        // A negative elapsed time restarts the clock and is read again; if it is still
		        // negative, or if the nanosecond reading is negative, the method returns with no
		        // aggregates and no base finish.
		        if (elapsed_time < 0)
		        {
		        	data.storeWallClockStartTime();
		        	elapsed_time = data.getWallClockElapsedTime();
		        	if (elapsed_time < 0)
		        		return;
		        }
		        elapsed_time = data.getWallClockElapsedTimeNanos();
		        if (elapsed_time < 0)
		        	return;

			}  // end of if EPI_START_TRAN
						
	    // ------------------------------
	    // ---- Aggregate counts for the EPI backend
	    // ------------------------------

     	String formattedMetricName;
     	String formattedMetricNameRsp;
     	String formattedMetricNameIntv;
		// There are three families of names. A transaction uses the transaction names. A clear-key
		// call uses its own count name but the service response-time and interval names.
		// Everything else uses the service names.
		if (this.calltype == EPI_START_TRAN
				&& this.is_service_call == false)
		{
    		formattedMetricName = kBackend_EPI_Metrics_HLQ + kAggregate_Transaction_Count_Suffix;
    		formattedMetricNameRsp = kBackend_EPI_Metrics_HLQ + kAggregate_TranRspTime_Suffix;
		    formattedMetricNameIntv = kBackend_EPI_Metrics_HLQ + kAggregate_TranReqs_per_Interval_Suffix;
		}
		else if (this.is_CLEAR_Key)
		{
    		formattedMetricName = kBackend_EPI_Metrics_HLQ + kAggregate_CLEAR_KEY_Count_Suffix;
    		formattedMetricNameRsp = kBackend_EPI_Metrics_HLQ + kAggregate_ServiceRspTime_Suffix;
		    formattedMetricNameIntv = kBackend_EPI_Metrics_HLQ + kAggregate_ServiceReqs_per_Interval_Suffix;
		 }
		else
		{
    		formattedMetricName = kBackend_EPI_Metrics_HLQ + kAggregate_Service_Count_Suffix;
    		formattedMetricNameRsp = kBackend_EPI_Metrics_HLQ + kAggregate_ServiceRspTime_Suffix;
		    formattedMetricNameIntv = kBackend_EPI_Metrics_HLQ + kAggregate_ServiceReqs_per_Interval_Suffix;
		}
		
	    IIntegerFluctuatingCounterDataAccumulator counter = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
        counter.IIntegerFluctuatingCounterDataAccumulator_increment(blameStackSnapshot);

	//-----
    //--- transaction average response time and invocations per interval
    //-----

		if (this.calltype == EPI_START_TRAN
				&& this.is_service_call == false)
		{
        // Response time and per-interval incidents are recorded only for started transactions; a
        // negative elapsed value is recorded as 1.
        ILongAverageDataAccumulator long_average = getDataAccumulatorFactory().safeGetLongAverageDataAccumulator(formattedMetricNameRsp);
	    
		long long_value = data.getWallClockElapsedTimeAsInt();
        
		if (long_value < 0)
        {
         	long_value = 1;
        }
        
        long_average.ILongAggregatingDataAccumulator_recordDataPoint(long_value, blameStackSnapshot);
    
 		    ILongIntervalCounterDataAccumulator pi_counter = getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(formattedMetricNameIntv);
 		    pi_counter.ILongIntervalCounterDataAccumulator_addSingleIncident(blameStackSnapshot);
		 }
	
		
		// Errors are split between the transaction and service counters; clear-key errors go to
		// the service counter.
		if (error_detected)
		{
		if (this.calltype == EPI_START_TRAN
				&& this.is_service_call == false)
		{
    		 formattedMetricName = kBackend_EPI_Metrics_HLQ + kAggregate_TranError_Count_Suffix;
        }
		else
		{
    		 formattedMetricName = kBackend_EPI_Metrics_HLQ + kAggregate_ServiceError_Count_Suffix;
        }

		counter = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
		counter.IIntegerFluctuatingCounterDataAccumulator_increment(blameStackSnapshot);
		}
   		   
		if (stack_epi_ComponentName == null) 
		{
			printDebugMessage("    ---WILY_WILY--- finishTrace()_ServerEPIRequest TIMING_WINDOW_F. CompName=null. Bailing");

			data.getComponentNameAt(tracerIndex);

			super.ITracer_finishTrace(tracerIndex, data);   

			return;
		}
	     
		   // A third lookup; if it returns null, the stored name stands in for it so the prefix
		   // test below has a value.
		   agent_CompName = this.getComponentName(data, tracerIndex);
	
		   if (agent_CompName == null)
		   {
			   data.setComponentName(stack_epi_ComponentName);
			   agent_CompName = stack_epi_ComponentName;
		   }
	    
		if (agent_CompName.startsWith("CTG Server|CTG_to_CICS_EPI:execute") 
				|| stack_epi_ComponentName.startsWith("CTG Server|CTG_to_CICS_EPI:execute"))
		{
			qualIntCntr = data.getCounterAt(tracerIndex);
			if (qualIntCntr != null) 
				{
				qualIntCntr.IIntegerFluctuatingCounterDataAccumulator_decrement();
				}

			data.getComponentNameAt(tracerIndex);

			super.ITracer_finishTrace(tracerIndex, data);   

	    	return;
		}
		
		// ---- a negative elapsed time means the timing is unusable; hand over to the base tracer
		long elapsed_time = data.getWallClockElapsedTime();
	   	// A negative elapsed time at this point also ends with a counter decrement and the base
	   	// finish.
	   	if (elapsed_time < 0)
	   	{
			qualIntCntr = data.getCounterAt(tracerIndex);
			if (qualIntCntr != null) 
				{
				qualIntCntr.IIntegerFluctuatingCounterDataAccumulator_decrement();
				}

			data.getComponentNameAt(tracerIndex);

			super.ITracer_finishTrace(tracerIndex, data);   

	    	return;
	      }  

	  	}
		catch (Exception ex)
		{
			printDebugMessage("    ---WILY--- ITracer_finishTrace_ServerEPI exception2: " +
			ex.getMessage() + "   assoc_superclass=" + this.epi_SuperClass.getName(), ex);
		}
		// Finish the blame point that startTrace started for this call.
		super.ITracer_finishTrace(tracerIndex, data);
		
	    // skip_reporting stays true until the next startTrace, whose name lookup resets it. A
	    // finish whose start kept no name returns at the skip check.
	    this.skip_reporting = true;
	    // The call type and id are cleared, so the next finish does not see values left over from
	    // this call.
	    this.calltype = 0;  // UNKNOWN_CALLTYPE = 0;
		this.tran_ID = null;
		
    	return;
		  
	}  // end of ITracer_finishTrace(tracerIndex, data)
	

	/**
	 * Both overloads end here, putting CLASS_NAME and " : " in front of the text before handing it
	 * to DebugController.printDetail.
	 */
	private void printDebugMessage(final String message)
	{
		debugger.printDetail(new StringBuilder()
								.append(CLASS_NAME)
								.append(" : ")
								.append(message)
								.toString());
	}
	
	/**
	 * Only the exception's message is appended, with no stack trace; a null message prints as
	 * "null".
	 */
	private void printDebugMessage(final String message, final Exception e)
	{
		printDebugMessage(new StringBuilder()
				.append(message)
				.append(" : ")
				.append(e.getMessage())
				.toString());
	}

	@Override
	public String toString()  {
		  return this.err_detect_errMessage;
	}
	
	
	/**
	 * Per-thread flag whose initial value is a boxed 0; the constructor switches it to
	 * kFlag_Type_ON.
	 */
	private static ThreadLocal<Object> tls_Sent_Build_Version = new ThreadLocal<Object>() {
		@Override
		protected synchronized Object initialValue() {
			  return new Long(0);
				}
			};

	/**
	 * set_Sent_Flag accepts only Long values, so this cast holds.
	 */
	public static Long get_Sent_Flag() { 
		  return (Long) tls_Sent_Build_Version.get();
			} 
	public static void set_Sent_Flag(Long on_flag) {
		  tls_Sent_Build_Version.set(on_flag);
		  return;
			} 

	
	
    /**
     * Per-thread last transaction id, null at first. getCompName sets it for accepted START_TRAN
     * ids, clears it on terminal adds, and reads it when a START_TRAN carries no id. It follows
     * the thread, whereas prev_tran_ID follows the tracer instance.
     */
    private static ThreadLocal<Object> srv_epi_TranId = new ThreadLocal<Object>() {
		@Override
		protected synchronized Object initialValue() {
			  return null;
				}
			};
	
	public static String get_srv_epi_TranId() { 
		return (String)srv_epi_TranId.get();
		} 
	
	public static void set_srv_epi_TranId(String tranId) {
		srv_epi_TranId.set(tranId);
		return;
		} 
		
} // end of class ServerEPIRequestTracer
