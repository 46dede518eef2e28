package com.ca.apm.agent.extension.ctg.tracer.client;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.blame.ComponentTracer;
import com.wily.introscope.agent.stat.IDataAccumulator;
import com.wily.introscope.agent.stat.IIntegerAggregatingDataAccumulator;
import com.wily.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.wily.introscope.agent.trace.ASingleMetricTracerFactory;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.wily.introscope.stat.blame.BlameStackSnapshot;
import com.wily.util.StringUtils;
import com.wily.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/*
 *
 *         APM tracer for ClientService CTG tracing
 */
public class ApmCTGClientCommAreaTracer extends ASingleMetricTracerFactory
{
	//  Member variables
	private static Class<? extends Object> classOfEciRequest = null;
	
	/**
	 * These strings must equal the declared field names on the request class, since they are
	 * looked up by reflection.
	 */
	public static final String kCommareaFieldKey = "Commarea";
	public static final String kCommareaLength = "Commarea_Length";
	public static final String kProgramField = "Program";
	public static final String kServerField = "Server";
	public static final String kServProgName = "ServerName"; 				//InvocationData key
	public static final String kDefaultServProgName = "Default";
	
	public static final String kProgramName = "ProgramName"; 				//InvocationData key
	public static final String kUserCorrelationID = "CorUserCorrelationID"; //InvocationData key
	public static final String kCorId = "Cor";
	public static final String IBM037 = "IBM037";   //EBCDIC-US
	
	//Program Name Matching Enumerated Values (0=match and report on 'allCICS Programs', 1=match and report on exact value, 2=partial match a start of the programName, 3=partial match on end of the ProgramName)
	public final static int kCTG_MATCH_NONE = 0;
	public final static int kCTG_MATCH_FULLNAME = 1;
	public final static int kCTG_MATCH_START = 2;
	public final static int kCTG_MATCH_END = 3;

	
	public final static String kDefault_Client_OMAR_Metrics_HLQ = "CTG Client|Client_to_Server_Details";     

	// Public variables/defaults
	public String Frontend_Client_Metrics_HLQ = kDefault_Client_OMAR_Metrics_HLQ;
	public boolean PublishMetrics  = true;
	public boolean PublishTranTrace = true;
	/**
	 * Decides where the correlation id is read. When true it is taken in startTrace, stored on the
	 * InvocationData, and reused in finishTrace.
	 */
	public boolean ScanCorrIdAtStartTrace = false;  // extract the corrid in startTrace instead of finishTrace
	public boolean CorrId_Format = true;            // used for parsing and filtering corrids (default is to enable filter)
	public boolean Debug_Tracer = false;
	public boolean CorrId_Parms_Flip = false;       // used for flipping input/output param names
	public boolean CorrId_Underscore_Strip = false; //filter logic to shorten correlationid somewhat
	public boolean CorrId_SpecialChar_Strip = true;   //filter logic to remove/change characters (optional behavior)
	public int corridOffset = 147;
	public int corridLength = 100;
	public int RSPThreshHoldValue = 0;
	public int progNameMatchCriteria = kCTG_MATCH_NONE;    //program name matching critera (0=match all progms, 1=full match name, 2=partial match on start of the name, 3=partial match on end of the name)
	public String progNameMatch = null;     //pattern matching value
	public InvocationData myInvokeData = null;
	
	
	//Extender property values   
	public static final String PROPERTY_PUBLISH_METRICS = "introscope.agent.ctg.trantracer.publish.metrics";       //enable
	public static final String PROPERTY_PUBLISH_TRANTRACE = "introscope.agent.ctg.trantracer.publish.trantrace"; //enable
	public static final String PROPERTY_CORRIDSCAN_OFFSET = "introscope.agent.ctg.trantracer.corridscan.offset";    //offset
	public static final String PROPERTY_CORRIDSCAN_LENGTH = "introscope.agent.ctg.trantracer.corridscan.length"; //length
	public static final String PROPERTY_CORRID_FORMAT = "introscope.agent.ctg.trantracer.corrid.format.id";   //enable
	public static final String PROPERTY_CORRIDSCAN_STARTTRACE = "introscope.agent.ctg.trantracer.corridscan.starttrace";    //boolean
	public static final String PROPERTY_RSPTHRESHHOLD_VALUE = "introscope.agent.ctg.trantracer.rspthreshhold.value";    //response time threshhold
	public static final String PROPERTY_PROGRAM_NAME = "introscope.agent.ctg.trantracer.program.name";  //name	
	public static final String PROPERTY_PROGRAM_MATCH_CRITERIA = "introscope.agent.ctg.trantracer.program.match.criteria";  //0-3
	public static final String PROPERTY_METRIC_HLQ_NAME = "introscope.agent.ctg.trantracer.metric.HLQname";  //name	
	public static final String PROPERTY_DEBUG_ENABLE = "introscope.agent.ctg.trantracer.debug";    //logging
	public static final String PROPERTY_CORRID_PARMS_FLIP = "introscope.agent.ctg.trantracer.corrid.parmsflip"; //flip corrid param names
	public static final String PROPERTY_CORRID_UNDERSCORE_STRIP = "introscope.agent.ctg.trantracer.corrid.underscorestrip"; //reduce corrid size/use via parsing (split into tokens)

	public static final String PROPERTY_CORRID_SPECIALCHAR_STRIP = "introscope.agent.ctg.trantracer.corrid.specialcharstrip"; //strip special characters

//******************************** Constructor ********************************************

    public ApmCTGClientCommAreaTracer(IAgent agent,
    		AttributeListing parameters,
    		ProbeIdentification probe,
    		Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);

        //Get initial properties from the agent configuration (if any) 
        PublishMetrics = agent.IAgent_getIndexedProperties().getBooleanProperty(PROPERTY_PUBLISH_METRICS, true);
        PublishTranTrace = agent.IAgent_getIndexedProperties().getBooleanProperty(PROPERTY_PUBLISH_TRANTRACE, true);
        Debug_Tracer = agent.IAgent_getIndexedProperties().getBooleanProperty(PROPERTY_DEBUG_ENABLE, false);
        corridOffset = agent.IAgent_getIndexedProperties().getIntProperty(PROPERTY_CORRIDSCAN_OFFSET, 147 );
        corridLength = agent.IAgent_getIndexedProperties().getIntProperty(PROPERTY_CORRIDSCAN_LENGTH, 100 );
       
        CorrId_Format = agent.IAgent_getIndexedProperties().getBooleanProperty(PROPERTY_CORRID_FORMAT, true);  //enable filter logic on correlation id
        ScanCorrIdAtStartTrace = agent.IAgent_getIndexedProperties().getBooleanProperty(PROPERTY_CORRIDSCAN_STARTTRACE, false);
        RSPThreshHoldValue = agent.IAgent_getIndexedProperties().getIntProperty(PROPERTY_RSPTHRESHHOLD_VALUE, 0);
        progNameMatch = agent.IAgent_getIndexedProperties().getProperty(PROPERTY_PROGRAM_NAME);    
        // 0 means every program is traced. Values 1 to 3 filter by full name, prefix or suffix,
        // and only apply when PROPERTY_PROGRAM_NAME is also set.
        progNameMatchCriteria = agent.IAgent_getIndexedProperties().getIntProperty(PROPERTY_PROGRAM_MATCH_CRITERIA, kCTG_MATCH_NONE);    //0 == all 'Programs' to be reviewed  
        
        // A missing property leaves the default HLQ in place. A null progNameMatch, in contrast,
        // turns program filtering off.
        Frontend_Client_Metrics_HLQ = agent.IAgent_getIndexedProperties().getProperty(PROPERTY_METRIC_HLQ_NAME);
        if (Frontend_Client_Metrics_HLQ == null ) Frontend_Client_Metrics_HLQ = kDefault_Client_OMAR_Metrics_HLQ;
        
        
        CorrId_Parms_Flip = agent.IAgent_getIndexedProperties().getBooleanProperty(PROPERTY_CORRID_PARMS_FLIP, false);
        CorrId_Underscore_Strip = agent.IAgent_getIndexedProperties().getBooleanProperty(PROPERTY_CORRID_UNDERSCORE_STRIP, false); //reduce corr id parsing logic
        CorrId_SpecialChar_Strip = agent.IAgent_getIndexedProperties().getBooleanProperty(PROPERTY_CORRID_SPECIALCHAR_STRIP, true);    //reduce corr id parsing logic (changes or removes special caracters
        if (Debug_Tracer) this.getModuleFeedback().warn("CTG APMclnt: constructor completed startup");

    }

//**************** Getters for APM properties
    
  	public boolean getPublishMetricsEnable() {
   		return PublishMetrics;
   	}
  	       
 	public boolean getPublishTranTraceEnable() {
   		return PublishTranTrace;
   	}
 	public void setPublishMetricsEnable(boolean enable_it) {
 		PublishMetrics = enable_it;
 	}
 	       
	public void setPublishTranTraceEnable(boolean enable_it) {
		PublishTranTrace = enable_it;
	}

 	public int getUserCorrIdOffset() {
 		return corridOffset;
 	}
 	
 	public int getUserCorrIdLength() {
 		return corridLength;
 	}
 	public int getMatchProgramNameCriteria() {
 		return progNameMatchCriteria;
 	}
 	public String getMatchProgramNameValue() {
 		return progNameMatch;
 	}
 	public int getRSPTimeThreshhold() {
 		return RSPThreshHoldValue;
 	}
 	
 	public String getMetricHLQ() {
 		return Frontend_Client_Metrics_HLQ;
 	}
 	
 	public boolean getScanCorrIdAtStartTrace() {
 		return ScanCorrIdAtStartTrace;
 	}

 	public void setUserCorrIdOffset(int offsetVal) {
 		corridOffset = offsetVal;
 	}
 	
 	public void setUserCorrIdLength(int lengthVal) {
 		corridLength = lengthVal;
 	}
 	public void setMatchProgramNameCriteria(int match_criteria) {
 		progNameMatchCriteria = match_criteria;  	
 	}
 	public void setMatchProgramNameValue(String ProgName) {
 		progNameMatch = ProgName;  		
 	}
 	public void setRSPTimeThreshhold(int rspTimeThreshhold) {
 		RSPThreshHoldValue = rspTimeThreshhold;
 	}
 	
 	public void setMetricHLQ(String HLQvalue) {
 		Frontend_Client_Metrics_HLQ = HLQvalue;
 	}
 	
 	public void setScanCorrIdAtStartTrace(boolean scanvalue) {
 		ScanCorrIdAtStartTrace = scanvalue;
 	}
 	

//********************** Logic ****************************************************


// get the User Correlation ID value stored on the invocation data
public String getUserCorrId(InvocationData data)
{
	return (String) (data.get(kUserCorrelationID));
}

public String getProgramName(InvocationData data)
{
	return (String) (data.get(kProgramName));
}

public String getServerName(InvocationData data)
{
	return (String) (data.get(kServProgName));
}
public InvocationData GetInvocationData()
{
	return myInvokeData;

}

// match program name (either partial or exact match). Returns true if allowed program match. 
public boolean programNameMatches(String rcvdProgName, int matchCriteria)
{
	// Only called with a non-null progNameMatch and a non-null rcvdProgName. kCTG_MATCH_NONE and
	// any value outside 1..3 return false, which makes the caller drop every request.
	if (matchCriteria == kCTG_MATCH_FULLNAME) {
		if (rcvdProgName.equals(progNameMatch)) return true;
	} else if (matchCriteria == kCTG_MATCH_START)  {
		if (rcvdProgName.startsWith(progNameMatch)) return true;
	} else if (matchCriteria == kCTG_MATCH_END ) {
		if (rcvdProgName.endsWith(progNameMatch)) return true;
	}
	return false;
}

//***************************** startTrace helpers **********************************************

public String extractUserCorrId(InvocationData data, String programName, Object eciRequest) { 

	String corrId =  null;
	try {
		corrId = extractUserCORRIDFromCommArea(data, programName, eciRequest);
		if (CorrId_Format && corrId != null) corrId = formatCorrelationId(corrId);   
	} 
	catch (Exception exc) {
		if (Debug_Tracer) this.getModuleFeedback().error("CTG APMclnt: ApmCTGClientCommAreaTracer.extractUserCorrId() FAILED with exception", exc);
	}
	
	return corrId;

}


/**
 * Returns null when there is no program name, no commarea, or a commarea too short for the
 * configured window. Otherwise it copies corridLength bytes starting at corridOffset and decodes
 * them as EBCDIC (IBM037).
 */
private String extractUserCORRIDFromCommArea(InvocationData data, String programName, Object eciRequest) throws 
  Exception { 
	String customer_correlation_id = null;
	if (programName == null || programName.equals("")) return customer_correlation_id;
	
	// Get the data from the commarea field
	if (classOfEciRequest == null) {
		classOfEciRequest = eciRequest.getClass();
	}
	Field field = classOfEciRequest.getDeclaredField(kCommareaFieldKey);
	byte[] commarea = (byte[]) field.get(eciRequest);
	
	// No commarea, so no correlation IDs
	if (commarea == null)   {
		if (Debug_Tracer) this.getModuleFeedback().verbose("CTG APMclnt: got NULL COMMAREA from \"" + kCommareaFieldKey + "\" field from Program=" + programName);
		return null;    // bail quickly. nothing more to do
	} 
	else {  //check and trim commarea to requested offset/length
		
		int eci_Commarea_Length = commarea.length;
		// Keeps the arraycopy in bounds. With the defaults (offset 147, length 100) the commarea
		// must hold at least 247 bytes, and bytes 147..246 are read. A 200-byte commarea yields
		// null rather than a partial id.
		if (eci_Commarea_Length < ( corridOffset + corridLength ) ){
			if (Debug_Tracer) this.getModuleFeedback().info("CTG APMclnt: extractUserCORRIDFromCommArea() - Total \"" + kCommareaFieldKey + "\" is too short from Program=" + programName + ". CommArea Length=" + eci_Commarea_Length + ". Configured CorrId_Offset=" + corridOffset + ". CorrId_Length=" + corridLength);
			return null;
		}
			
		byte[] customer_corrid_bytes = new byte[corridLength];
		System.arraycopy(commarea, corridOffset, customer_corrid_bytes, 0, corridLength);
		 
		    // Convert customer corrid_bytes (EBCDIC) to String
		customer_correlation_id = new String(customer_corrid_bytes, IBM037);
		return customer_correlation_id;
	} //end commarea .ELSE.
} //end method



/**
 * Null or empty input returns null. Every listed character becomes '_', so later splitting treats
 * them all as one delimiter. Example: "AB:CD-EF+GH(IJ" becomes "AB_CD_EF_GH_IJ".
 */
public String formatCorrelationId(String corId) {
	if (corId == null || corId.equals("")) return null;
	if (Debug_Tracer) this.getModuleFeedback().warn("CTG APMclnt: formatCorrelationId RAW input=" + corId); 
	
	int numOfTokens = 4;   //early condition to limit size     
	corId = corId.replace(':', '_');  //substitute redundant deliminator
	corId = corId.replace('-', '_');
	corId = corId.replace('+', '_');
	corId = corId.replace('(','_');   //parentheses
	corId = corId.replace(')','_');
	
	corId = corId.replace('[', '_'); //brackets
	corId = corId.replace(']', '_');
	corId = corId.replace('*', '_');    //wild card char
	corId = corId.replace('"', '_');    //double quotes
	corId = corId.replace('~', '_');    //tilde symbols
	corId = corId.replace('^', '_');	//circumflex accent
	corId = corId.replace('?', '_');
	
	//Optional logic here
	if (CorrId_SpecialChar_Strip) {
		corId = corId.replace('\\', '_');
		corId = corId.replace('/', '_');	//forward slash
		corId = corId.replace('{', '_');	//left brace
		corId = corId.replace('}', '_');
		corId = corId.replace('|', '_');
		
		corId = corId.replace(',', '_'); 
		corId = corId.replace('.', '_');
		corId = corId.replace(';', '_');    //semi-colon 
		corId = corId.replace('=', '_');
		corId = corId.replace('\'', '_');   //apostrophy
		corId = corId.replace('<', '_');
		corId = corId.replace('>', '_');
	}
		
	//optionally split on '_' and keep only the first tokens (consecutive '_' are dropped)
	if (!CorrId_Underscore_Strip) {
		if (Debug_Tracer) this.getModuleFeedback().warn("CTG APMclnt1: formatCorrelationId final result=" + corId);
		return corId;  // skip additional parsing logic
	} else {   // more of a heavy handed approach
	
		if (Debug_Tracer) this.getModuleFeedback().warn("CTG APMclnt: formatCorrelationId REPLACE results=" + corId);

		// StringTokenizer skips runs of delimiters, so "A__B" gives the tokens "A" and "B", and
		// the result never holds "__".
		StringTokenizer st = new StringTokenizer(corId,"_");
		
		List<String> listOfTokens = new ArrayList<String>(); 
		int i = 0;
		while (st.hasMoreTokens()) {   //parse the normal way using tokens
			String token = st.nextToken();
			if (token.length() > 0)   //discard the empty spaces
			listOfTokens.add(i++, token);
		}
		// Inputs with fewer than 4 tokens keep all of them. Input made only of delimiters gives no
		// tokens, and the method then returns null.
		if (listOfTokens.size() < numOfTokens) {   //2nd filter to handle inputs with less tokens
			numOfTokens = listOfTokens.size();
		}
	
	
		StringBuffer stBuff = new StringBuffer();  
		for (int j = 0; j < numOfTokens; j++) {    
			String value = listOfTokens.get(j);
			stBuff.append(value).append("_");   //append TOKEN and deliminator to the stringBuffer
		}    
		String newCorrId = null;
		// A single token "X" is buffered as "X_", length 2, and returned as "X". An empty buffer
		// leaves newCorrId null.
		if (stBuff.length() > 1)   newCorrId = stBuff.substring(0, (stBuff.length() -1));  //drop last deliminator     
		if (Debug_Tracer) this.getModuleFeedback().warn("CTG APMclnt2: formatCorrelationId final result=" + newCorrId);
		
		st = null;
		listOfTokens = null;
		stBuff = null;
		return newCorrId;
	}  //end IF-ELSE
	
}  // end method formatCorrid()





/**
 * Returns null when the Program field is null or reflection fails, and startTrace then stops
 * tracing this call. ':' becomes '-' for metric path naming.
 */
private String extractProgramNameFromCommArea(InvocationData data, Object eciRequest) {

	if (classOfEciRequest == null) classOfEciRequest = eciRequest.getClass(); //cache class ref
	String result;
	try {	
		String programName;
		Field field = classOfEciRequest.getDeclaredField(kProgramField);
		programName = (String) field.get(eciRequest);
		
		if (programName == null) {
			if (Debug_Tracer) this.getModuleFeedback().warn("CTG APMclnt: DID NOT find Program Name from \"" + kProgramField + "\" field");
			result = null;
		} else {
			//defensive code for bad input values vs metrics hierarchy naming conventions
			result = StringUtils.replaceCharAndTrim(programName, ':', '-');
		}
	} catch(Exception ex) {
		if (Debug_Tracer) this.getModuleFeedback().error("CTG APMclnt: extractProgramNameFromCommArea() failed to extract Program Name " + ex);
		result = null;
	}
	return result;
}


/**
 * Falls back to kDefaultServProgName when the field value is null or empty, or when reflection
 * throws, so a missing server name still yields a metric path.
 */
private String extractServerNameFromClientRequest(InvocationData data, Object eciRequest) {

	if (classOfEciRequest == null) classOfEciRequest = eciRequest.getClass(); //cache class object
	String serverName=null;
	try {	
		Field serverField = classOfEciRequest.getDeclaredField(kServerField);
		if (serverField == null) {
			if (Debug_Tracer) this.getModuleFeedback().warn("CTG APMclnt: extractServerNameFromClientRequest() - got Server Field equals to null");
			return kDefaultServProgName;
		}
		serverName = (String) (serverField.get(eciRequest));
		if (serverName == null || serverName.isEmpty()) {
			if (Debug_Tracer) this.getModuleFeedback().warn("CTG APMclnt: extractServerNameFromClientRequest() - DID NOT find Server Name in \"" + kServerField + "\" field");
			
			serverName = kDefaultServProgName;
		} else {
			serverName =  StringUtils.replaceCharAndTrim(serverName, ':', '-');  
		}
		
		if (Debug_Tracer) this.getModuleFeedback().info("CTG APMclnt: extractServerNameFromCommArea() - Found Server=" + serverName);
		
	} 
	catch(Exception ex) {
		if (Debug_Tracer) this.getModuleFeedback().error("CTG APMclnt: extractServerNameFromClientRequest - failed to extract server names from CommArea. Cause=" + ex);
		serverName = kDefaultServProgName;
	}
	return serverName;
}



// Not needed
@Override
protected final IDataAccumulator createDataAccumulator(String formattedMetricName) {
	// Accumulators are obtained by name through the getters below, not through this single-metric
	// hook.
	return null;
}



public IIntegerAggregatingDataAccumulator getAvgeDataAccumulator(String componentName)
  {
  	
  	// Example: component "HLQ|SRV1|PROG1" gives "HLQ|SRV1|PROG1:Average Response Time (ms)". The
  	// same name always maps to the same accumulator.
  	String respTimeName = componentName + ":Average Response Time (ms)";

  	
  	// Create or retrieve a data accumulator for this metric
	IIntegerAggregatingDataAccumulator dataAccumulator = getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(respTimeName);

	return dataAccumulator;
}



public ILongIntervalCounterDataAccumulator getCounterDataAccumulator(String componentName)
  {
  	
  	String counterName = componentName + ":Responses Per Interval";

  	
  	// Create or retrieve a data accumulator for this metric
	ILongIntervalCounterDataAccumulator dataAccumulator = getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(counterName);

	return dataAccumulator;
}

public ILongIntervalCounterDataAccumulator getThreshholdDataAccumulator(String componentName)
  {
  	
  	String counterName = componentName + ":Threshhold Exceeded Per Interval";
  	
  	// Create or retrieve a data accumulator for this metric
	ILongIntervalCounterDataAccumulator dataAccumulator = getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(counterName);

	return dataAccumulator;
}


public ILongIntervalCounterDataAccumulator getErrorDataAccumulator(String componentName)
{
	
	String counterName = componentName + ":Errors Per Interval";
	
	// Create or retrieve a data accumulator for this metric
	ILongIntervalCounterDataAccumulator dataAccumulator = getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(counterName);

	return dataAccumulator;
}

public ILongIntervalCounterDataAccumulator getConnectFailDataAccumulator(String componentName)
{
	
	String counterName = componentName + ":Errors Per Interval - CICS Connect Failed";
	
	// Create or retrieve a data accumulator for this metric
	ILongIntervalCounterDataAccumulator dataAccumulator = getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(counterName);

	return dataAccumulator;
}


/**
 * Every call adds one data point to the average and one incident to the response counter. The
 * threshold and error counters change only when their flags are true.
 */
public void publishMetricsToEM(String componentName, int elaspsedTime, boolean threshholdExceeded, boolean reportError, BlameStackSnapshot snapshot)
{
	getAvgeDataAccumulator(componentName).IIntegerAggregatingDataAccumulator_recordDataPoint(elaspsedTime, snapshot);
	getCounterDataAccumulator(componentName).ILongIntervalCounterDataAccumulator_addSingleIncident(snapshot);
	
	if (threshholdExceeded) getThreshholdDataAccumulator(componentName).ILongIntervalCounterDataAccumulator_addSingleIncident(snapshot);
	if (reportError) getErrorDataAccumulator(componentName).ILongIntervalCounterDataAccumulator_addSingleIncident(snapshot);	
}


// Create Server/Program Name Tran Trace Component
public void writeTranTraceToEM(InvocationData data, String componentName, String serverName, String programName, String userCorrId, boolean foundError)
{
	long startTime = data.getWallClockStartTime();
	long duration = data.getWallClockFinishTime() - startTime;
	
	Map<String, String> eventData = new HashMap<String, String>();
	
	String parm_Name  = "httpsession.attribute.ServerName";
	eventData.put(parm_Name, serverName);
	
	parm_Name  = "httpsession.attribute.ProgramName";
	eventData.put(parm_Name, programName);

	if (userCorrId != null) {    //only if not null
		parm_Name  = kUserCorrelationID;
		
		if  (CorrId_Parms_Flip) {
			// With flipping on, the id moves into the parameter name. Example: id "AB_CD" gives
			// the name "CorAB_CD" with the value "CorUserCorrelationID".
			eventData.put(kCorId + userCorrId, parm_Name); //param name = "Cor<CorId value>", param value = "CorUserCorrelationID" 
		} else {
			eventData.put(parm_Name, userCorrId);    //put CorrId Name=Value
		}
	}
	
	eventData.put("Trace Type","Normal");
		
	// foundError is set only from hasInvocationThrownException, so a thrown exception is expected
	// to be present here.
	if (foundError)  {  
		Throwable thr = data.getInvocationThrownException();
		eventData.put("Error Message", thr.getMessage());
		 
	}		   			           
		     
	TransactionComponentData tcData =
				    TransactionComponentData.createMicroSecTransactionComponentData(
				            	componentName, // component name
				            	startTime, //component metric start time
				            	duration,
				            	eventData);
	
	getAgent().IAgent_queueEvent(tcData); 
	
	if (Debug_Tracer) this.getModuleFeedback().info("CTG APMclnt: ITracer_finishTrace() - Completed TranTrace send to EM.  corrid=" + userCorrId);
	eventData = null;    //cleanup
	tcData = null;
}


/**
 * Does nothing when both metrics and traces are disabled. Only calls whose first parameter is
 * exactly com.ibm.ctg.client.ECIRequest are traced; subclasses fail the name comparison.
 */
public void ITracer_startTrace(int tracerIndex, InvocationData data)
  {
    //short circuit as soon as properties are read
	if (PublishMetrics == false && PublishTranTrace == false ) return;  //quickly bail
	Object ecigwRequest = null; 
	String parm_ClassName;
	
	Object invokeObject = data.getInvocationObject(); //allocate object 
	// Initial reflection vetting: only handle ECIRequest parameters
	try {
        	     
           int numParms = data.getInvocationParameterCount();
           if (numParms <= 0) {
        	   if (Debug_Tracer) this.getModuleFeedback().error("CTG APMclnt: startTrace flow() with 0 parameters. Skipped.");
        	   return;  //nothing to do
           }
            
           //take object 0 as the first parm
           ecigwRequest = data.getInvocationParameterAsObject(0);
           if (ecigwRequest == null) {
        	   if (Debug_Tracer) this.getModuleFeedback().error("CTG APMclnt: startTrace - flow() first parameter EciRequest is NULL");
        	   return; 
           }
                     
           Class parm_Class = ecigwRequest.getClass();
           if (parm_Class == null) 	return; 
           
           parm_ClassName = parm_Class.getName(); //e.g.. "com.ibm.ctg.client.ECIRequest"
           if (parm_ClassName == null) return;
            
           if (!parm_ClassName.equals("com.ibm.ctg.client.ECIRequest")) {
        	   if (Debug_Tracer) this.getModuleFeedback().info("CTG APMclnt: startTrace - not an ECI request. Parm=" + parm_ClassName + "  invoke_Object=" + invokeObject );
        	   return;   // Not an ECI request, so do nothing quickly
           }
	} 
	catch(Exception ex) {
		if (Debug_Tracer) this.getModuleFeedback().error("CTG APMclnt: startTrace - Reflection failed. invoke_Object=" + invokeObject + "  Cause=" + ex);
	}
	
	  
	// Stash the invocation data
    myInvokeData = data;
    
    /* Get the start time as early as possible */
    data.storeWallClockStartTime();
	
    // Server/Program names
    String serverName = extractServerNameFromClientRequest(data, ecigwRequest);     
    if (serverName == null) return;
 
    String programName = extractProgramNameFromCommArea(data, ecigwRequest);
    if (programName == null) return; 

    //check program names if specified
    if (progNameMatchCriteria != kCTG_MATCH_NONE && progNameMatch !=null ) {
  		boolean name_matches = programNameMatches(programName, progNameMatchCriteria);
  		if (!name_matches) return;
    }
    
    // Example: "CTG Client|Client_to_Server_Details|SRV1|PROG1". Server and program names have ':'
    // replaced by '-', because ':' separates this path from the metric name appended by the
    // accumulator getters.
    String componentName = Frontend_Client_Metrics_HLQ + "|" + serverName + "|" +  programName;
    	        	    
    // Optional Search CaseID
    String userCorrId = null;
    // A corridLength of 0 or less disables correlation id extraction. Extraction happens here only
    // when ScanCorrIdAtStartTrace is set; otherwise finishTrace reads the commarea after the call
    // returns.
    if (programName != null  &&  corridLength > 0 && ScanCorrIdAtStartTrace) {  
    	userCorrId = extractUserCorrId(data, programName, ecigwRequest);    //extract CorrId from the passed in object
    }
    
    
    // Extension hook
    boolean continue_tracing = startTrace_Extender(data, componentName, serverName, programName, userCorrId);
	// Returning false here skips the data.put calls below. finishTrace then finds no program name
	// and records nothing for this call.
	if (!continue_tracing) return;
	
    
    //Set up blame trace on this thread
    data.setComponentNameAt(componentName, tracerIndex);
    ComponentTracer componentTracer = getComponentTracer();
    componentTracer.addComponent(componentName);

    //Store Program/Server names for later use
    data.put(kServProgName, serverName);
    data.put(kProgramName, programName);
    
    // The id is stored only when found, so finishTrace sees null when extraction failed or was
    // skipped.
    if (userCorrId != null) {
    	data.put(kUserCorrelationID, userCorrId);
    }
    userCorrId = null;
  }

  /**
   * Also returns immediately when both publish flags are false, so changing them between start and
   * finish can leave a component added in startTrace.
   */
  public void ITracer_finishTrace(int tracerIndex, InvocationData data)
    {
	  //short circuit as soon as properties are read
		if (PublishMetrics == false && PublishTranTrace == false ) return;  //quickly bail
				
		//a negative return code is counted as a CICS connect failure
		BlameStackSnapshot snapshot = null;
		snapshot = BlameStackSnapshot.kEmptyBlameStackSnapshot;   //use an empty snapshot

    	// A negative return value is counted under the HLQ alone, e.g. "CTG
    	// Client|Client_to_Server_Details:Errors Per Interval - CICS Connect Failed". This happens
    	// before any program filtering, so even untraced programs are counted. A null return
    	// counts as 0.
    	if (data.hasMethodResultAvailable()) { 
    		Integer retCode = (Integer) data.getInvocationReturnValueAsObject();    		
    		int cics_RetCode;
    		if (retCode != null)   cics_RetCode = retCode.intValue(); else cics_RetCode = 0;
    		if (cics_RetCode < 0 ) {
    			//Publish unique metric to count these instances
				String componentName = Frontend_Client_Metrics_HLQ;
				getConnectFailDataAccumulator(componentName).ILongIntervalCounterDataAccumulator_addSingleIncident(snapshot);
    		}
    	} 
    				
	  	// Stash the invocation data
	    myInvokeData = data;
	    
	    // -1 means startTrace never reached storeWallClockStartTime for this invocation.
	    if (data.getWallClockStartTime() == -1)  return;  //no start time, nothing to close out
	    
	    //dump out if no program found from the start trace
	    String serverName = (String) (data.get(kServProgName)); //this is data stored on InvocationData
	    String programName = (String) (data.get(kProgramName));
	    if (programName == null) return;  //dump out, since not even a Program name on inbound APM request
	    
	    int numParms = data.getInvocationParameterCount();   //localize
	    if (numParms <= 0) { 
	    	if (Debug_Tracer) this.getModuleFeedback().error("CTG APMclnt: finishTrace flow() with 0 parameters. Skipped.");
			return;   //have nothing to do without the parms
		}
	    
	    //take object 0 as the first parm
	    Object ecigwRequest = data.getInvocationParameterAsObject(0);
	    
	      //get PRIOR corridID (if present)
	    String userCorrId = null;	    
	    if (programName != null  && corridLength > 0 ) {
	    	// With ScanCorrIdAtStartTrace the id comes from what startTrace stored and is not
	    	// reread. Otherwise the commarea is scanned now, after the call, so it reflects the
	    	// commarea contents at return.
	    	if (ScanCorrIdAtStartTrace) {
	    		userCorrId = (String) (data.get(kUserCorrelationID));    //get the SAME CORR ID from startTrace method
	    	} else {
	    		userCorrId = extractUserCorrId(data, programName, ecigwRequest);    //extract CorrId from the passed in object
	    	}
	    }
	    	    
	    String componentName = data.getComponentNameAt(tracerIndex);
	    ComponentTracer componentTracer = getComponentTracer();
	    componentTracer.removeComponent(componentName); //remove the component from the componentTracer
	    
	    // Compute the elasped Time 
	    int elaspseTime = data.getWallClockElapsedTimeAsInt();
	    
	    // Check for errors and thresholds
	    boolean foundError = false;
	    if (data.hasInvocationThrownException()) foundError = true;
	   
	   boolean threshholdExceeded = false;
	   // 0 (the default) or a negative value disables the threshold. The comparison is strict:
	   // with a threshold of 500 ms, an elapsed time of 500 is not exceeded but 501 is.
	   if (RSPThreshHoldValue > 0 && elaspseTime > RSPThreshHoldValue) threshholdExceeded = true; 
	  
	   // Allow for extension behavior
	   boolean sendStuff = finishTrace_Extender(data, componentName, serverName, programName, userCorrId, elaspseTime, threshholdExceeded, foundError, snapshot);
	   // An extender returning false suppresses both metrics and the transaction trace. The blame
	   // component has already been removed above.
	   if (sendStuff == false) return;
		   

	   if (PublishMetrics) {
	   			publishMetricsToEM(componentName, elaspseTime, threshholdExceeded, foundError, snapshot);
	   }

	   //OK..write "context" of program information, response duration and result as componenet APM transaction trace	
	   if (PublishTranTrace) {
	    	//If APM property threshholds are set, then check threshold (if enabled) OR 100% trantraces
	    	if ((RSPThreshHoldValue <= 0) || threshholdExceeded  ) {
	    				writeTranTraceToEM(data, componentName, serverName, programName, userCorrId, foundError);     
	    	}
	   }
	    
	    //cleanup and release
	    userCorrId = null;

    } //end ITracer_finishTrace()

	// Allows for extension classes for overriding
	public boolean startTrace_Extender(InvocationData data, String ComponentName, String ServerName, String ProgramName, String UserCorrId) {
		return true;
	}
    // Allows for extension classes for overriding
	public boolean finishTrace_Extender(InvocationData data, String ComponentName, String ServerName, String ProgramName, String UserCorrId, int ElaspsedTime, 
					boolean ThreshholdExceeded, boolean ReportError, BlameStackSnapshot Snapshot) {
		return true;
	}
} //end CLASS
