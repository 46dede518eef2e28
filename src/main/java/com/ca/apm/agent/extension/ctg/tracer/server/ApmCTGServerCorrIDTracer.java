package com.ca.apm.agent.extension.ctg.tracer.server;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.stat.IDataAccumulator;
import com.wily.introscope.agent.stat.IIntegerAggregatingDataAccumulator;
import com.wily.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.wily.introscope.agent.trace.ASingleMetricTracerFactory;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.wily.introscope.stat.blame.BlameStackSnapshot;
import com.wily.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class ApmCTGServerCorrIDTracer extends ASingleMetricTracerFactory {

	/**
	 * Holds the superclass of the first invocation object seen. It is static, so every tracer
	 * instance shares it. Program, Server and Commarea are looked up with getDeclaredField, so
	 * they must be declared directly on that superclass.
	 */
	private static Class<? extends Object> classOfEciRequest = null;
	
	public static final String kCommareaFieldKey = "Commarea";
	public static final String kCommareaLength = "Commarea_Length";
	public static final String kProgramField = "Program";
	public static final String kServerField = "Server";
	
	// keys of the values stored in the InvocationData at start for retrieval in finishTrace
	public static final String kServProgName =  "ServerName";
	public static final String kProgramName = "ProgramName";

	public static final String kUserCorrelationID = "CorUserCorrelationID";
	public static final String kCorId = "Cor";

	public static final String IBM037 = "IBM037"; // EBCDIC code page
	
	// program name match criteria
	public static final int kCTG_MATCH_NONE = 0;
	public static final int kCTG_MATCH_FULLNAME = 1;
	public static final int kCTG_MATCH_START = 2;
	public static final int kCTG_MATCH_END = 3;
	
	public static final String kDefault_ECI_IPIC_OMAR_Metrics_HLQ = "Frontends|CTG Server|CTG_to_CICS_ECI_IPIC_Trace";
	public String Backend_Server_Metrics_HLQ = kDefault_ECI_IPIC_OMAR_Metrics_HLQ;
	
	public boolean Properties_Read = false;
	
	// These are values read in from agent property settings during initialization
	public boolean PublishMetrics = true;
	public boolean PublishTranTrace = true;
	public boolean ScanCorrIdAtStartTrace = false;
	public boolean CorrId_Format = true;
	public boolean Debug_Tracer = false;
	
	public boolean CorrId_Parms_Flip = false;
	public boolean CorrId_Underscore_Strip = false; // split on '_' and keep at most the first four tokens
	public boolean CorrId_SpecialChar_Strip = true; // also replace \ / { } | , . ; = ' < > with '_'

	// location of the CORRID within the Commarea
	public int corridOffset = 147;
	public int corridLength = 100;
	
	// response time threshold, 0 disables it
	public int RSPThreshHoldValue = 0;
	
	// for restricting end-to-end tracing
	public int progNameMatchCriteria = kCTG_MATCH_NONE;
	public String progNameMatch = null;
	
	public InvocationData myInvokeData = null;
	
	// introscope property settings
	public static final String PROPERTY_PUBLISH_METRICS =              "introscope.agent.ctg.trantracer.publish.metrics";
	public static final String PROPERTY_PUBLISH_TRANTRACE =            "introscope.agent.ctg.trantracer.publish.trantrace";
	public static final String PROPERTY_CORRIDSCAN_OFFSET =            "introscope.agent.ctg.trantracer.corridscan.offset";
    public static final String PROPERTY_CORRIDSCAN_LENGTH = 		   "introscope.agent.ctg.trantracer.corridscan.length";
	public static final String PROPERTY_CORRID_FORMAT = 			   "introscope.agent.ctg.trantracer.corrid.format.id";
	public static final String PROPERTY_CORRIDSCAN_STARTTRACE =        "introscope.agent.ctg.trantracer.corridscan.starttrace";
    public static final String PROPERTY_RSPTHRESHHOLD_VALUE = 		   "introscope.agent.ctg.trantracer.rspthreshhold.value";
    public static final String PROPERTY_PROGRAM_NAME = 			       "introscope.agent.ctg.trantracer.program.name";
    public static final String PROPERTY_PROGRAM_MATCH_CRITERIA = 	   "introscope.agent.ctg.trantracer.program.match.criteria";
    public static final String PROPERTY_METRIC_HLQ_NAME = 		   	   "introscope.agent.ctg.trantracer.metric.HLQname";
	public static final String PROPERTY_DEBUG_ENABLE =                 "introscope.agent.ctg.trantracer.debug";
	public static final String PROPERTY_CORRID_PARMS_FLIP =            "introscope.agent.ctg.trantracer.corrid.parmsflip";  
	public static final String PROPERTY_CORRID_UNDERSCORE_STRIP =      "introscope.agent.ctg.trantracer.corrid.underscorestrip"; 
	public static final String PROPERTY_CORRID_SPECIALCHAR_STRIP =     "introscope.agent.ctg.trantracer.corrid.specialcharstrip";
	
	
	public ApmCTGServerCorrIDTracer(IAgent agent, AttributeListing tracerParameters,
			ProbeIdentification probeId, Object sampleTracedObject) {
		super(agent, tracerParameters, probeId, sampleTracedObject);
		
		// These properties get set once at agent startup/initialization time
		//*********************************************************************
		if (Properties_Read == false){
						
			PublishMetrics = 		agent.IAgent_getIndexedProperties().getBooleanProperty(PROPERTY_PUBLISH_METRICS, true);
			PublishTranTrace =      agent.IAgent_getIndexedProperties().getBooleanProperty(PROPERTY_PUBLISH_TRANTRACE, true);
			Debug_Tracer =  		agent.IAgent_getIndexedProperties().getBooleanProperty(PROPERTY_DEBUG_ENABLE, false);
			
			corridOffset = 			agent.IAgent_getIndexedProperties().getIntProperty(PROPERTY_CORRIDSCAN_OFFSET, 147);
			corridLength = 			agent.IAgent_getIndexedProperties().getIntProperty(PROPERTY_CORRIDSCAN_LENGTH, 100);
			CorrId_Format = 		agent.IAgent_getIndexedProperties().getBooleanProperty(PROPERTY_CORRID_FORMAT, true);
			ScanCorrIdAtStartTrace = agent.IAgent_getIndexedProperties().getBooleanProperty(PROPERTY_CORRIDSCAN_STARTTRACE, false);
			
			RSPThreshHoldValue =    agent.IAgent_getIndexedProperties().getIntProperty(PROPERTY_RSPTHRESHHOLD_VALUE, 0);
			progNameMatch =         agent.IAgent_getIndexedProperties().getProperty(PROPERTY_PROGRAM_NAME);
			progNameMatchCriteria = agent.IAgent_getIndexedProperties().getIntProperty(PROPERTY_PROGRAM_MATCH_CRITERIA, kCTG_MATCH_NONE);
			// A missing HLQ property falls back to the default prefix. progNameMatch stays null
			// when its property is absent, which turns program filtering off.
			Backend_Server_Metrics_HLQ = agent.IAgent_getIndexedProperties().getProperty(PROPERTY_METRIC_HLQ_NAME);
			if (Backend_Server_Metrics_HLQ == null)
				Backend_Server_Metrics_HLQ = kDefault_ECI_IPIC_OMAR_Metrics_HLQ;
			
			CorrId_Parms_Flip =     agent.IAgent_getIndexedProperties().getBooleanProperty(PROPERTY_CORRID_PARMS_FLIP, false);
			CorrId_Underscore_Strip = agent.IAgent_getIndexedProperties().getBooleanProperty(PROPERTY_CORRID_UNDERSCORE_STRIP, false);
			CorrId_SpecialChar_Strip =  agent.IAgent_getIndexedProperties().getBooleanProperty(PROPERTY_CORRID_SPECIALCHAR_STRIP, true);
			
			Properties_Read = true;
			if (Debug_Tracer){
				getModuleFeedback().warn("CTG APMSrv: constructor completed startup");
			}
		}
		
	}

	public boolean getPublishMetricsEnable(){
		return PublishMetrics;
	}

	public boolean getPublishTranTraceEnable(){
		return PublishTranTrace;
	}
	
	public void setPublishMetricsEnable(boolean enable_it){
		PublishMetrics = enable_it;
	}

	public void setPublishTranTraceEnable(boolean enable_it){
		PublishTranTrace = enable_it;
	}
	
	// *******************************************************************************
	// These values can be queried and updated at run-time
	// *******************************************************************************
	public int getUserCorrIdOffset(){
		return corridOffset;
	}
	public int getUserCorrIdLength(){
		return corridLength;
	}
	public int getMatchProgramNameCriteria(){
		return progNameMatchCriteria;
	}
	public String getMatchProgramNameValue(){
		return progNameMatch;
	}
	public int getRSPTimeThreshhold(){
		return RSPThreshHoldValue;
	}
	public String getMetricHLQ(){
		return Backend_Server_Metrics_HLQ;
	}
	public boolean getScanCorrIdAtStartTrace(){
		return ScanCorrIdAtStartTrace;
	}
	
	/**
	 * Takes effect on the next extraction. The commarea size check uses the new offset from then
	 * on.
	 */
	public void setUserCorrIdOffset(int offsetVal){
		corridOffset = offsetVal;
	}
	public void setUserCorrIdLength(int lengthVal){
		corridLength = lengthVal;
	}
	public void setMatchProgramNameCriteria(int match_criteria){
		progNameMatchCriteria = match_criteria;
	}
	/**
	 * Setting null turns program filtering off whatever the criteria.
	 */
	public void setMatchProgramNameValue(String ProgName){
		progNameMatch = ProgName;
	}
	/**
	 * Zero disables the threshold. The value also decides which calls get a transaction trace.
	 */
	public void setRSPTimeThreshhold(int rspTimeThreshhold){
		RSPThreshHoldValue = rspTimeThreshhold;
	}
	/**
	 * Applies to component names built from the next start onward. Calls already started keep
	 * their stored name.
	 */
	public void setMetricHLQ(String HLQvalue){
		Backend_Server_Metrics_HLQ = HLQvalue;
	}
	public void setScanCorrIdAtStartTrace(boolean scanvalue){
		ScanCorrIdAtStartTrace = scanvalue;
	}

	// *******************************************************************************
	public String getUserCorrId(InvocationData data) {
		return (String)data.get(kUserCorrelationID);
	}
	public String getProgramName(InvocationData data) {
		return (String)data.get(kProgramName);
	}
	public String getServerName(InvocationData data) {
		return (String)data.get(kServProgName);
	}
	
	/**
	 * getCTGInvocationData() - returns the CTG invocation most recently seen by this tracer.
	 * @return current CTG InvocationData. 
	 */
	public InvocationData getCTGInvocationData() {
		return myInvokeData;
	}

	
	/**
	 * Checks the Program Name against the configured value.
	 * Looks for Matches of either using:  equals, startsWith, or endsWith.
	 * @return boolean value on whether Current Program Name matched or not
	 * 
	 */
	public boolean programNameMatches(String rcvdProgName, int matchCriteria){
	
		// Requires a non-null rcvdProgName, and a non-null progNameMatch for criteria 1 to 3. Any
		// other criteria value never matches.
		if (matchCriteria == kCTG_MATCH_FULLNAME){
        	if (rcvdProgName.equals(progNameMatch)) {
        		return true;
        	}
        } else if (matchCriteria == kCTG_MATCH_START){
        	if (rcvdProgName.startsWith(progNameMatch)) {
        		return true;
        	}
        } else if (matchCriteria == kCTG_MATCH_END){
        	if (rcvdProgName.endsWith(progNameMatch)) {
        		return true;
        	}
        }
		
		return false;
	}
	
	/**
	 * Drills down into the application CommArea of the given Program to 
	 * find the correlation ID (user defined value). 
	 * @return user defined correlation ID value
	 */
	public String extractUserCorrId(InvocationData data, String programName){
		
		// A null or empty program name yields null without touching the commarea. Any exception
		// below is swallowed and also gives null; it is logged only when debug is on.
		if ( programName == null || programName.equals(""))
			return null;

		String corrId =null;
		
		try {
			corrId = extractUserCORRIDFromCommArea(data, programName);
			if (Debug_Tracer){
				getModuleFeedback().info("CTG APMSrv: extractUserCorrId() - found in CommArea for Program="+programName+"  CorrId="+corrId);
			}
			if (corrId == null) {
				return null;
			}
			
			// Formatting can itself return null, for example when nothing but separators remains.
			if (CorrId_Format == true){
				corrId = formatCorrelationId(corrId);
				if (Debug_Tracer){
					getModuleFeedback().info("CTG APMSrv: extractUserCorrId() - new formatted CorrId="+corrId);
				}
			}
			
		} catch (Exception exc){
			if (Debug_Tracer){
				getModuleFeedback().error("CTG APMSrv: extractUserCorrId() FAILED to retrieve CORRID from COMMAREA for Program="+programName+
						"  cause=", exc);
			}
			return null;
		}

		return corrId;
	}

	
	/**
	 * internal utility built using java reflections API to drill-down into the
	 * Commarea (byte[]) attribute of the ECI request for a given program.  
	 * assumes content is encoded in the EBCDIC code page IBM037
	 * @return user defined correlation ID value
	 */
	private String extractUserCORRIDFromCommArea(InvocationData data, String programName) throws Exception{

		Object eciRequest = data.getInvocationObject();
		if (eciRequest == null) {
			getModuleFeedback().error("CTG APMSrv: extractUserCORRIDFromCommArea() - got Invocation Object as NULL");
			return null;
		}

		// classOfEciRequest is set only by the server and program lookups, so this method returns
		// null until one of them has run. ITracer_startTrace runs both before it asks for the
		// correlation ID.
		if (classOfEciRequest == null) {
			getModuleFeedback().warn("CTG APMSrv: extractUserCORRIDFromCommArea() - found classOfEciRequest == null.....returning no corrId");
			return null;
		}
		
		Field commareaField = classOfEciRequest.getDeclaredField(kCommareaFieldKey); 
		if (commareaField == null) {
			if (Debug_Tracer){
				getModuleFeedback().error("CTG APMSrv: extractUserCORRIDFromCommArea() - rcvd commarea Field equals to null");
			}
			return null;
		}
		
		// work toward extracting the user ID from the byte[] component
		byte[] commarea = (byte[])commareaField.get(eciRequest);
		if (commarea == null) {
			if (Debug_Tracer){
				getModuleFeedback().info("CTG APMSrv: extractUserCORRIDFromCommArea() - got NULL COMMAREA from \""+kCommareaFieldKey+"\""+" field from Program="+programName);
			}
			return null;
		}
		
		int eci_Commarea_Length = commarea.length;
		
		// the configured OFFSET and LENGTH must fit inside the CommArea
		if (eci_Commarea_Length < corridOffset+corridLength){
			if (Debug_Tracer){
				getModuleFeedback().info("CTG APMSrv: extractUserCORRIDFromCommArea() - Total \""+kCommareaFieldKey+"\""+" is too short from Program="+programName+". CommArea Length="+eci_Commarea_Length+". Configured CorrId_Offset="+corridOffset+". CorrId_Length="+corridLength);
			}
			return null;
		}

		
		byte[] customer_corrid_bytes = new byte[corridLength];
		System.arraycopy(commarea, corridOffset, customer_corrid_bytes, 0, corridLength);
			
		// IBM037 maps each byte to one character, so the result is always exactly corridLength
		// characters long, with nothing trimmed.
		String customer_correlation_id = new String(customer_corrid_bytes, IBM037); // decode from EBCDIC
		
        customer_corrid_bytes = null;
        commarea = null;
		
		return customer_correlation_id;
	}
	

	/**
	 * internal utility built to allow any specific character(s) removal, replacement, or filtering.   
	 * @return new formatted User defined Correlation ID
	 */
	public String formatCorrelationId(String corId) {
		
		 if (corId == null)
			 return null;
		 
		 // An empty ID is reported as null, the same as a missing one.
		 if (corId.equals(""))
			 return null;
		 
		 if (Debug_Tracer){
			 getModuleFeedback().warn("CTG APMclnt: formatCorrelationId RAW input="+corId);
		 }
		 
		 int i =0;
		 int numOfTokens = 4;
		  
		 // These replacements always apply. The next group applies only when
		 // CorrId_SpecialChar_Strip is set.
		 corId=corId.replace(':', '_');
		 corId=corId.replace('-', '_');
		 corId=corId.replace('+', '_');
		 corId=corId.replace('(', '_');
		 corId=corId.replace(')', '_');
		 corId=corId.replace('[', '_');
		 corId=corId.replace(']', '_');
		 corId=corId.replace('*', '_');
		 corId=corId.replace('\"', '_');
		 corId=corId.replace('~', '_');
		 corId=corId.replace('^', '_');
		 corId=corId.replace('?', '_');
		 
		 if (CorrId_SpecialChar_Strip == true){
		     corId=corId.replace('\\', '_');
			 corId=corId.replace('/', '_');
			 corId=corId.replace('{', '_');
			 corId=corId.replace('}', '_');
			 corId=corId.replace('|', '_');
			 corId=corId.replace(',', '_');
			 corId=corId.replace('.', '_');
			 corId=corId.replace(';', '_');
			 corId=corId.replace('=', '_');
			 corId=corId.replace('\'', '_');

			 corId=corId.replace('<', '_');
			 corId=corId.replace('>', '_');

		 }
	     
		 // Without underscore stripping, the replaced string is returned at full length, including
		 // any trailing padding from the commarea.
		 if (CorrId_Underscore_Strip == false){
			 if (Debug_Tracer){
				 getModuleFeedback().warn("CTG APMclnt1: formatCorrelationId final result="+corId);
			 }
			 return corId;
		 }
		 
	     if (Debug_Tracer){
	    	 getModuleFeedback().warn("CTG APMclnt: formatCorrelationId REPLACE results="+corId);
	     }
		 
		 
		 // StringTokenizer skips empty tokens, so runs of '_' collapse. For example,
		 // "AB:CD-EF.GH_IJ" with special-character stripping becomes "AB_CD_EF_GH_IJ" and then
		 // "AB_CD_EF_GH".
		 StringTokenizer st = new StringTokenizer(corId, "_");
	          
	     List<String> listOfTokens = new ArrayList<String>();
	     
	     i=0;
	     while (st.hasMoreTokens()) {
	    	 String token = st.nextToken();
	    	 
	    	 if (token.length() > 0){
	    		 listOfTokens.add(i++, token);
	    	 }
	     }
	     
	     if (listOfTokens.size() < numOfTokens)
	    	 numOfTokens = listOfTokens.size();
	     
	     StringBuffer stBuff = new StringBuffer();
	     for (int j=0; j < numOfTokens; j++){
	    	 stBuff.append(listOfTokens.get(j)).append("_");
	     }
	     
	     String newCorrId  = null;
	     // A single token still leaves at least two characters, e.g. "A_" trims to "A". Only input
	     // that is nothing but '_' after the replacements gives null.
	     if (stBuff.length() > 1)
	        newCorrId  = stBuff.substring(0, stBuff.length() -1);
	     
	     if (Debug_Tracer){
		     getModuleFeedback().warn("CTG APMclnt2: formatCorrelationId final result="+newCorrId);
	     }
	     
	      st = null;
	      listOfTokens = null;
	      stBuff = null;

	      return newCorrId;
	}
    
	
	/**
	 * internal utility built using java reflections API 
	 * to drill-down into the ECI request class for the Program name
	 * @return Program Name value
	 */
	private String extractProgramNameFromRcvdClientRequest(InvocationData data) {
		
		Object invokeObject = data.getInvocationObject();
		if (invokeObject == null) {
			getModuleFeedback().error("CTG APMSrv: extractProgramNameFromRcvdClientRequest() - got Invocation Object as NULL ");
			return null;
		}

		if (classOfEciRequest == null) {
			Class invoke_Class = invokeObject.getClass();
			if (invoke_Class == null){
				getModuleFeedback().error("CTG APMSrv: extractProgramNameFromRcvdClientRequest() - got invokeObject.getClass() == null");
				return null;
			}
			classOfEciRequest = invoke_Class.getSuperclass(); // cached class holding PROGRAM, COMMAREA, etc.
			if (classOfEciRequest == null){
				getModuleFeedback().error("CTG APMSrv: extractProgramNameFromRcvdClientRequest() - got invokeObject.getSuperclass() == null");
				return null;
			}
		}

		String programName = null;

		try {
			
			Field progField = classOfEciRequest.getDeclaredField(kProgramField); 
			if (progField == null) {
				if (Debug_Tracer){
					getModuleFeedback().warn("CTG APMSrv: extractProgramNameFromRcvdClientRequest() - got Program Field equals to null");
				}
	
				return null;
			}
			
			// A null program name makes ITracer_startTrace stop, so the call is not traced.
			programName = (String)progField.get(invokeObject);
			if (programName == null) {
				getModuleFeedback().warn("CTG APMSrv: extractProgramNameFromRcvdClientRequest() - DID NOT find Program Name in \""+kProgramField+"\""+" field");
				programName = null;
			}  
			if (Debug_Tracer){
				getModuleFeedback().info("CTG APMSrv: extractProgramNameFromRcvdClientRequest() - Found  Program="+programName);
			}
			
		} 
		catch (Exception ex){
			if (Debug_Tracer){
				getModuleFeedback().error("CTG APMSrv: extractProgramNameFromRcvdClientRequest - failed to extract program names from CommArea "+ex);
		     }
		}
		
		return programName;
	  		
	}

	/**
	 * internal utility built using java reflections API 
	 * to drill-down into the ECI request class for the Server name
	 * @return Gateway Server Name value
	 */
	private String extractServerNameFromRcvdClientRequest(InvocationData data) {

		Object invokeObject = data.getInvocationObject();
		if (invokeObject == null) {
			getModuleFeedback().error("CTG APMSrv: extractServerNameFromRcvdClientRequest() - got Invocation Object as NULL");
			return null;
		}

		Class invoke_Class = invokeObject.getClass();
		
		if (classOfEciRequest == null) {
			if (invoke_Class == null){
				getModuleFeedback().error("CTG APMSrv: extractServerNameFromRcvdClientRequest() - got invokeObject.getClass() == null");
				return null;
			}
			classOfEciRequest = invoke_Class.getSuperclass(); // cached class holding PROGRAM, COMMAREA, etc.
			if (classOfEciRequest == null){
				getModuleFeedback().error("CTG APMSrv: extractServerNameFromRcvdClientRequest() - got invokeObject.getSuperclass() == null");
				return null;
			}
		}

		String gatewayName = null;
		
		try {
			
			Field serverField = classOfEciRequest.getDeclaredField(kServerField); 
			if (serverField == null) {
				if (Debug_Tracer){
					getModuleFeedback().warn("CTG APMSrv: extractServerNameFromRcvdClientRequest() - got Server Field equals to null");
				}
				return null;
			}
			
	        // A null server name makes ITracer_startTrace stop before the program name is read.
	        gatewayName = (String)serverField.get(invokeObject);
			if (gatewayName == null) {
				if (Debug_Tracer){
					getModuleFeedback().warn("CTG APMSrv: extractServerNameFromRcvdClientRequest() - DID NOT find Server Name in \""+kServerField+"\""+" field");
				}
				gatewayName = null;
		     }  
			if (Debug_Tracer){
				getModuleFeedback().info("CTG APMSrv: extractServerNameFromCommArea() - Found Server="+gatewayName);
			}
			
		} 
		catch (Exception ex){
			if (Debug_Tracer){
				getModuleFeedback().error("CTG APMSrv: extractServerNameFromRcvdClientRequest - failed to extract server names from CommArea. invoke_class="+invoke_Class+"  Cause="+ex);
			}
			gatewayName = null;
		}
		return gatewayName;
	}


	
	/*
	 * ************************************************************
	 * 
	 *              METRICS  UTILITIES
	 * 
	 * ************************************************************
	 */
	
	
	@Override
	  protected final IDataAccumulator createDataAccumulator(String formattedMetricName)
	  {
		// Accumulators are not created through this single-metric hook. publishMetricsToEM looks
		// up its four accumulators by component name on every call.
		return null;
	  }
	
	/**
	 * Avg. RESPONSE TIME
	 * @return IIntegerAggregatingDataAccumulator
	 */
	public IIntegerAggregatingDataAccumulator getAvgeDataAccumulator(String componentName) {
	    
		// For example, component "X|PROG1" gives the metric "X|PROG1:Average Response Time (ms)".
		String respTimeName = componentName + ":"+"Average Response Time (ms)";
		
	    return getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(respTimeName);	
	}
	
	/**
	 * # RESPONSES
	 * @return ILongIntervalCounterDataAccumulator
	 */
	public ILongIntervalCounterDataAccumulator getCounterDataAccumulator(String componentName) {
		
		String counterName = componentName + ":"+"Responses Per Interval";
		
		return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(counterName);
	}
	
	/**
	 * # RESPONSE THRESHOLD exceeded
	 * @return ILongIntervalCounterDataAccumulator
	 */
	public ILongIntervalCounterDataAccumulator getThreshholdDataAccumulator(String componentName) {
		
		String counterName = componentName + ":"+"Threshhold Exceeded Per Interval";
		
		return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(counterName);
	}


	/**
	 * # ERRORS
	 * @return ILongIntervalCounterDataAccumulator
	 */
	public ILongIntervalCounterDataAccumulator getErrorDataAccumulator(String componentName) {
	    
		String counterName = componentName + ":"+"Errors Per Interval";
		
		return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(counterName);
	}


	/**
	 * *************************************************************
	 * Push CTG metrics to EM
	 *  metric 1: CTG to CICS Region ECI|IPIC - Average Response time
	 *  metric 2: CTG to CICS Region ECI|IPIC - Counter (number of invocations)
	 *  metric 3: CTG to CICS Region ECI|IPIC - Threshold exceeded (number of slow invocations)
	 *  metric 4: CTG to CICS Region ECI|IPIC - Errors (number of invocations that resulted with error)
	 * *************************************************************
	 */
	public void publishMetricsToEM(String componentName, int elaspsedTime, boolean threshholdExceeded, boolean reportError, BlameStackSnapshot snapshot){
	
		    // AVG ELAPSED RESPONSE
		    getAvgeDataAccumulator(componentName).IIntegerAggregatingDataAccumulator_recordDataPoint(elaspsedTime, snapshot);
		    
		    // (a) REQ COUNT
		    getCounterDataAccumulator(componentName).ILongIntervalCounterDataAccumulator_addSingleIncident(snapshot);
		    
		    // (b) RSP THRESHOLD 
		    if (threshholdExceeded){
		    	getThreshholdDataAccumulator(componentName).ILongIntervalCounterDataAccumulator_addSingleIncident(snapshot);
		    } 
		    
		    // (c) ERROR COUNT
		    if (reportError == true){      
		    	getErrorDataAccumulator(componentName).ILongIntervalCounterDataAccumulator_addSingleIncident(snapshot);
		    }
	}
	
	
	/**
	 * *********************************************************
	 * PUBLISH - Transaction Trace Details & Events to EM
	 * *********************************************************
	 */
	public void writeTranTraceToEM(InvocationData data, String componentName, String serverName, 
			                       String programName, String userCorrId, boolean foundError){
		

		long startTime = data.getWallClockStartTime();
		// Both values are wall-clock times recorded on the InvocationData, at entry and at exit.
		final long duration = data.getWallClockFinishTime() - startTime;
		
	    Map<String, String> eventData = new HashMap<String, String>();
	    String parm_Name = "httpsession.attribute.ServerName"; // emulate J2EE HTTPSession attribute naming
	    eventData.put(parm_Name, serverName);
	    
	    parm_Name = "httpsession.attribute.ProgramName";  // emulate J2EE HTTPSession attribute naming
	    eventData.put(parm_Name, programName);
	    
	    if (userCorrId != null) {
	    	// As on the client: with flipping on, the id moves into the parameter name.
	    	if (CorrId_Parms_Flip) {
	    		eventData.put(kCorId + userCorrId, kUserCorrelationID);
	    	} else {
	    		eventData.put(kUserCorrelationID, userCorrId);
	    	}
	    }
	    
	    eventData.put("Trace Type", "Normal");
	    
	    // foundError comes from hasInvocationThrownException in ITracer_finishTrace, which keeps
	    // thr non-null here.
	    if (foundError){
	    	Throwable thr = data.getInvocationThrownException();
	    	eventData.put("Error Message", thr.getMessage());
	    }

	    TransactionComponentData tcData = TransactionComponentData.createMicroSecTransactionComponentData(componentName, startTime, duration, eventData);
	    
		// PUBLISH Detail
	    getAgent().IAgent_queueEvent(tcData);
	    if (Debug_Tracer){
	    	getModuleFeedback().info("CTG APMSrv: ITracer_finishTrace() - Completed TranTrace send to EM.  corrid="+userCorrId);
	    }    
	    
        // nullify
	    eventData = null;
	    tcData = null;
	}
	
	/**
	 * CTG APM Server IPIC-ECI Tracer is called on
	 *    Entry & Exit Hooks
	 * Upon exit publish single metric data for resulting Elapsed time.  
	 */
    public void ITracer_startTrace(int tracerIndex, InvocationData data) 
    {	  
    	// validate if matters
    	if ( (PublishMetrics == false) && (PublishTranTrace == false) )
    		return;
    	
    	// Overwritten on every start and finish, so it holds whichever invocation passed last,
    	// from any thread.
    	myInvokeData = data;
    	
    	// **** use standard API to track wallclock start ****
    	data.storeWallClockStartTime();

    	// Get IPIC/ECI Gateway Name of Server
    	String serverName = extractServerNameFromRcvdClientRequest(data);
    	// Returning here leaves no program name in data, so ITracer_finishTrace publishes nothing
    	// for this call even though the start time was already stored.
    	if (serverName == null)
    		return;

		// Get IPIC/ECI CICS Region PROGRAM Name to be Invoked
    	String programName = extractProgramNameFromRcvdClientRequest(data);
    	if (programName == null)
		    return;

    	// check Program Name selectivity
    	if (progNameMatchCriteria != kCTG_MATCH_NONE && progNameMatch != null){
    		
    		boolean name_matches = programNameMatches(programName, progNameMatchCriteria);
        	if (name_matches == false)
        		return;
        	
    	}
    			
		// *************************************
		// ******** Build Metric HLQ *************
		// *************************************
    	String componentName = Backend_Server_Metrics_HLQ + "|" + serverName.replace("|","_").replace(":","_") + "|" + programName.replace("|","_").replace(":","_");
		
		// *************************
		// ******** CORRELATION *****
		// *************************
    	String userCorrId = null;
		// A corridLength of 0 turns correlation off. The early scan reads the commarea as it is at
		// entry. Otherwise ITracer_finishTrace reads it as it is at exit.
		if ( (programName != null) && (corridLength > 0) && (ScanCorrIdAtStartTrace == true) ) {
			userCorrId = extractUserCorrId(data, programName);
		}

		// extension hook for subclasses; no extension implementation by default
		boolean continue_tracing = startTrace_Extender(data, componentName, serverName, programName, userCorrId);
		// A false return also stores nothing, so ITracer_finishTrace skips this call.
		if (continue_tracing == false){
			
			 userCorrId = null;
			 return;
		}
		
    	// save calculated derived name
		data.setComponentNameAt(componentName, tracerIndex);
		
        // stash extraction details for use in ITracer_finishTrace
	    data.put(kServProgName, serverName);
	    data.put(kProgramName, programName);
	    // Stored only when found. ITracer_finishTrace then reads null for it when the early scan
	    // is on.
	    if (userCorrId != null)
	    	data.put(kUserCorrelationID, userCorrId);
		
		// nullify
		userCorrId = null;
    }
	
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		 
		// validate if matters
    	if ( (PublishMetrics == false) && (PublishTranTrace == false) )
    		return;
    	
    	myInvokeData = data;

		// A start time of -1 is treated as no recorded start, and the call publishes nothing.
		if (data.getWallClockStartTime() == -1)
			return;
		
		String serverName = (String)data.get(kServProgName);
		String programName = (String)data.get(kProgramName);
		
		// no Program Name stored - skip metrics and trace pushout
		if (programName == null)
	    	return;
		
    	
    	String userCorrId = null;
		if ( (programName != null) && (corridLength > 0) ) {
			
			// This must match the choice made in ITracer_startTrace. With the early scan the
			// stored value is used; otherwise the commarea is read now.
			if (ScanCorrIdAtStartTrace == true)
			    userCorrId = (String)data.get(kUserCorrelationID);
			else
				userCorrId = extractUserCorrId(data, programName);
			
			if (userCorrId == null){
				getModuleFeedback().info("CTG APMSrv: ITracer_finishTrace() - did NOT find User CorrID");
			}
			else {
				getModuleFeedback().info("CTG APMSrv: ITracer_finishTrace() - found User CorrID: "+userCorrId);
			}
		}
			
		boolean foundError = false;
		
		// The same empty snapshot is passed for every call.
		BlameStackSnapshot snapshot = BlameStackSnapshot.kEmptyBlameStackSnapshot;
		
		String componentName = data.getComponentNameAt(tracerIndex);
		int elaspseTime = data.getWallClockElapsedTimeAsInt();
	    // capture if an error occurred within Entry/Exit for adding to Counter Metrics
		if (data.hasInvocationThrownException()){
		    foundError = true;
	    }
		
		boolean threshholdExceeded = false;
		// A threshold of zero or less disables the check. Otherwise the elapsed time must be
		// strictly greater: with 500, a 500 ms call is not over and a 501 ms call is.
		if ( (RSPThreshHoldValue > 0) && (elaspseTime > RSPThreshHoldValue) ){ 
			threshholdExceeded = true;
		}
		    
		// extension hook decides whether metrics and trace get published
		boolean sendStuff = finishTrace_Extender(data, componentName, serverName, programName, userCorrId, 
				                   elaspseTime, threshholdExceeded, foundError, snapshot);

		// The finish hook can suppress both the metrics and the transaction trace for this call.
		if (sendStuff == true){

			if (PublishMetrics == true)
			     publishMetricsToEM(componentName, elaspseTime, threshholdExceeded, foundError, snapshot);

			if (PublishTranTrace == true){
			    // trace every call, or only those exceeding the threshold when one is set
			     if ( (RSPThreshHoldValue <= 0) ||   threshholdExceeded){
			    	 writeTranTraceToEM(data, componentName, serverName, programName, userCorrId, foundError);
			    	 
			     }
		    }
		}

		// nullify
		userCorrId = null;
	}
	
	
	//************** EXTENSION hooks for customization version of this  ************** 
	
    /**
     * *****************************************************
     * These extension hooks may be overridden, or can be left unimplemented.
     *****************************************************
     */
	public boolean startTrace_Extender(InvocationData data, String ComponentName, String ServerName, String ProgramName, String UserCorrId){
		// implement optional capture steps here
		
		return true;
	}
	
	/**
	 * Return false to suppress publishing for this call. The default publishes everything.
	 */
	public boolean finishTrace_Extender(InvocationData data, String ComponentName, String ServerName, String ProgramName, String UserCorrId,
			                    int ElaspsedTime, boolean ThreshholdExceeded, boolean ReportError, BlameStackSnapshot Snapshot){
		// implement optional capture steps here
		
		return true;
	}
}
