package com.ca.apm.agent.extension.ctg.tracer.eci;

import com.wily.introscope.agent.AgentShim;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.blame.ComponentTracer;
import com.wily.introscope.agent.enterprise.EnterpriseAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.introscope.agent.transactiontrace.TransactionTraceController;
import com.wily.introscope.spec.server.transactiontrace.AndTransactionTraceFilter;
import com.wily.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.wily.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class JavaGatewayFlowPerThreadTracer {

    private static final String NEW_CORRELATION_ID = "CorrelationId";
    /**
     * One tracer per thread carries the injection bookkeeping from startTrace to finishTrace of
     * the same request. The initial value is null, so getInstance creates the instance lazily.
     */
    private static final ThreadLocal<JavaGatewayFlowPerThreadTracer> threadUniqueJavaGatewayFlowTracer = new ThreadLocal<JavaGatewayFlowPerThreadTracer>() {
        @Override
        protected JavaGatewayFlowPerThreadTracer initialValue() {
            return null;
        }
    };

    static boolean guidInjectionByTracer = false;
    static boolean restoreOriginalCommarea = true;

	//correlationId
	private static final String COR = "Cor";	// DO NOT CHANGE
	public static final String CorCTGIDValue = "IScopeCTGID" ;

    private static final String FILTER_CHECK = "filterCheck";
    private HashMap<String, String> sourceParameters = null;

    // Note that we use @CA/WILY as the fixed eye catcher that we look for when we readback to interpret a response creation typed TT from a channel container and we use #CA/WILY when we write the commarea
    private static final int GUID_BUFFER_SIZE = 32;
    private static final int SEQUENCE_ID_BUFFER_SIZE = 32;
    private static final int PROP_FLAG_BUFFER_SIZE = 1;
    
    private static final String REMOVABLE_COMMAREA_EYECATCHER = "#CA/WILY";
    private static final String FIXED_COMMAREA_EYECATCHER = "@CA/WILY";
    private static final String IBM037 = "IBM037";
    
    static byte[] EBCDIC_REMOVABLE_COMMAREA_EYECATCHER = null;
    private static byte[] EBCDIC_FIXED_COMMAREA_EYECATCHER = null;
    private static byte[] EBCDIC_SYSVIEW_SEQUENCE_ID_VALUE = null;  // e.g. 1:1 in EBCDIC
    private static byte[] EBCDIC_SYSVIEW_TT_PROP_FLAG_VALUE_TRUE = null;    // here we need EBCDIC 1 chars
    private static byte[] EBCDIC_SYSVIEW_TT_PROP_FLAG_VALUE_FALSE = null;    // here we need EBCDIC 0 chars
    
    /** this is the size at the end of the commarea that we need in the commarea to hold the guid and the sequence id and prop flag fields **/
    static final int CTG_TRACER_REGION_SIZE = (FIXED_COMMAREA_EYECATCHER.length()*2) + GUID_BUFFER_SIZE + SEQUENCE_ID_BUFFER_SIZE + PROP_FLAG_BUFFER_SIZE;
    /** this is the maximum commarea size that all flavours of gateway support. We will only inject a copy of the commarea for commareas up to this size minus the trace buffer **/
    private static final int MAX_COMMAREA_SIZE_ALLOWED_FOR_ALL_PROTOCOLS = 32659;
    /** this is the maximum commarea size that we are willing to inject to **/
    private static final int MAX_COMMAREA_SIZE_TO_INJECT_BUFFER = MAX_COMMAREA_SIZE_ALLOWED_FOR_ALL_PROTOCOLS - CTG_TRACER_REGION_SIZE;
    
    private static final String SYSVIEW_INTEGRATION_CHANNEL = "WILY_CHANNEL";
    private static final String SYSVIEW_INTEGRATION_GUID = "WILY_CTG_GUID";
    private static final String SYSVIEW_SEQUENCE_ID_NAME = "WILY_SEQ_ID";
    private static final String SYSVIEW_SEQUENCE_ID_VALUE = "1:1";
    private static final String SYSVIEW_TT_PROP_FLAG = "WILY_PROP_FLAG";
    private static final String SYSVIEW_TT_PROP_FLAG_VALUE_TRUE = "1";
    private static final String SYSVIEW_TT_PROP_FLAG_VALUE_FALSE = "0";

    private static final String SYSVIEW_LOGGING_MODULE_NAME = "SysviewCTGFlowTracer";
    private static final String kGetContainerMethodKey = "getContainer";
    private static final String kCreateContainerMethodKey = "createContainer";
    private static final String kSetChannelMethodKey = "setChannel";
    private static final String kDeleteContainerMethodKey = "deleteContainer";
    private static final String kCommarea_Length = "Commarea_Length";
    private static final String kGetNameMethodKey = "getName";
    private static final String kisCommareaOutboundLengthMethod = "isCommareaOutboundLength";
    private static final String kgetCommareaOutboundLengthMethod = "getCommareaOutboundLength";
    private static final String ksetCommareaOutboundLengthMethod = "setCommareaOutboundLength";
    private static final String kExtendMode = "Extend_Mode";
    
    // These key/value pairs are more of an OUTPUT of this extension than an INPUT
    private static final String kLaunchSessionWithAgentsKey = "LaunchSessionWithAgents";
    private static final String kLaunchSessionWithAgentsValue = "(SYSVIEW.*|Cross-Enterprise.*)";
    private static final String kLaunchSessionSysviewTransactionName = "LaunchSessionSysviewTransactionName";
    private static final String kLaunchSessionSysviewTime = "LaunchSessionSysviewTime";
    private static final String kLaunchSessionSysviewProgramName = "LaunchSessionSysviewProgramName";
    
    private static IModuleFeedbackChannel feedbackChannel = null; 

    // Fields for our module
    private static Module module =
            new Module(SYSVIEW_LOGGING_MODULE_NAME);

    // PROPERTIES
    private static final String PROPERTY_INJECTION_BY_TRACER = 
            "introscope.agent.ctg.tracer.inject.guid";
    
    /** for IPIC tracing, the tracer injects into the channel rather that into the commarea **/
    private static final String PROPERTY_IPIC_SUPPORTED = 
            "introscope.agent.ctg.ipic.supported";
    
    /** this tells whether commarea decoration can happen at sampling time as well as during normal tracing **/
    private static final String PROPERTY_COMMAREA_SAMPLING_SUPPORTED = 
            "introscope.agent.ctg.commarea.sampling.supported";
    
    /** this is a regular expression, used to filter the allowed programs for which we will inject into their commareas.  Typically ignore all SYS$ or system program names.
        blank, *, or .* are equivalent and will interpret as any/all  **/
    private static final String PROPERTY_COMMAREA_PROGRAM_NAME_REGEX =
            "introscope.agent.ctg.commarea.program.name.regex";
    
    /** this is a regular expression, used to filter the allowed programs for which we will inject into their channel containers.  Typically ignore all SYS$ or system program names.
        blank, *, or .* are equivalent and will interpret as any/all  **/
    private static final String PROPERTY_CHANNEL_PROGRAM_NAME_REGEX =
            "introscope.agent.ctg.channel.program.name.regex";
    
    /** this is a regular expression, used to filter the allowed programs for which we will inject into their commareas when they have no original commarea.  Typically ignore all SYS$ or system program names.
        blank, *, or .* are equivalent and will interpret as any/all  **/
    private static final String PROPERTY_NODATA_PROGRAM_NAME_REGEX =
            "introscope.agent.ctg.nodata.program.name.regex";
    
    /** this causes the agent to keep a copy of the original commarea content and restore this content when it cleans up its trace injection and its changes calls **/
    private static final String PROPERTY_RESTORE_ORIGINAL_COMMAREA_BYTES =
            "introscope.agent.ctg.commarea.restore.bytes";
    
    // are we initialized?
    private static boolean initializedConfiguration = false;
    private static boolean injectDuringSampling = false;
    private static boolean IPICisSupported = false;
    private static String  commareaProgramNameRegex = null;
    private static String  channelProgramNameRegex = null;
    private static String  nodataProgramNameRegex = null;
    /**
     * A null pattern means every program name passes.
     */
    static Pattern commareaProgramNamePattern = null;        // note that non-null value of this means its active.  Null means any/all programs.
    static Pattern channelProgramNamePattern = null;        // note that non-null value of this means its active.  Null means any/all programs.
    static Pattern nodataProgramNamePattern = null;        // note that non-null value of this means its active.  Null means any/all programs.
    
    private static GUIDGenerator globalIDGenerator = GUIDGenerator.getInstance();
    
    private static boolean reportOldCTGErrorOnlyOnce = false;
    
	// COMMIT Flags
	public static final int ECI_NO_EXTEND    = 0;
	public static final int ECI_EXTENDED     = 1;
	public static final int ECI_COMMIT       = 2;
	public static final int ECI_BACKOUT      = 4;
	
	// COMMIT variables
	int          luwState = ECI_NO_EXTEND;
	private String luwUuid = null;
	/**
	 * -1 means no outbound limit was recorded for the current request.
	 */
	private int originalOutboundDataLength = -1;
	/**
	 * originalCommareaBytes is the caller's array; tracerCommareaBytes is the array placed on the
	 * request. They are the same object when the caller's array had room.
	 */
	byte[] originalCommareaBytes = null;
	byte[] tracerCommareaBytes = null;
	private int originalCommarea_Length = -1;   // the unchanged copy of the commarea length
	private boolean decorationWasInserted = false;
	private boolean weDecorated = false;
	private boolean weAddedAChannel = false;
	private boolean insertedGUIDContainer = false;
	private boolean insertedSeqIDContainer = false;
	private boolean insertedPropFlagContainer = false;
	private boolean insertedCorIdContainer = false;
	

    
    /** find out if we are either not doing it, are doing it in the commarea, the channel, or are being nice to IPIC.
     */
    public static void initialize(IAgent agent) {
        
    	// The feedback channel is set before initializeConstants so that its catch block has a
    	// logger. Configuration is read only once, but the channel is refreshed on every call.
    	feedbackChannel = agent.IAgent_getModuleFeedback();

        if (initializedConfiguration == false) {
            
            initializeConstants();
            
        	guidInjectionByTracer = agent.IAgent_getIndexedProperties().getBooleanProperty(PROPERTY_INJECTION_BY_TRACER);
            injectDuringSampling = agent.IAgent_getIndexedProperties().getBooleanProperty(PROPERTY_COMMAREA_SAMPLING_SUPPORTED);
            IPICisSupported = agent.IAgent_getIndexedProperties().getBooleanProperty(PROPERTY_IPIC_SUPPORTED);
            // The default is true here and in the field initializer, so the caller's commarea is
            // restored unless configured otherwise.
            restoreOriginalCommarea = agent.IAgent_getIndexedProperties().getBooleanProperty(PROPERTY_RESTORE_ORIGINAL_COMMAREA_BYTES, true);
            
            commareaProgramNameRegex = agent.IAgent_getIndexedProperties().getProperty(PROPERTY_COMMAREA_PROGRAM_NAME_REGEX);
            if (commareaProgramNameRegex != null) {
                // Only an absent value, "*" or ".*" leaves the pattern null, meaning any program.
                // Any other value, the empty string included, is compiled and must match the whole
                // program name.
                if (!commareaProgramNameRegex.equals("*") && !commareaProgramNameRegex.equals(".*")) {
                    commareaProgramNamePattern = Pattern.compile(commareaProgramNameRegex);
                }
            }

            channelProgramNameRegex = agent.IAgent_getIndexedProperties().getProperty(PROPERTY_CHANNEL_PROGRAM_NAME_REGEX);
            if (channelProgramNameRegex != null) {
                if (!channelProgramNameRegex.equals("*") && !channelProgramNameRegex.equals(".*")) {
                    channelProgramNamePattern = Pattern.compile(channelProgramNameRegex);
                }
            }

            nodataProgramNameRegex = agent.IAgent_getIndexedProperties().getProperty(PROPERTY_NODATA_PROGRAM_NAME_REGEX);
            if (nodataProgramNameRegex != null) {
                if (!nodataProgramNameRegex.equals("*") && !nodataProgramNameRegex.equals(".*")) {
                    nodataProgramNamePattern = Pattern.compile(nodataProgramNameRegex);
                }
            }
            initializedConfiguration = true;
        }
        
    }
    
    /*
     *  convert all of the string buffer fixed fields to a representation that's easy to insert into a byte array. 
     */
     static void initializeConstants() {
        
        try {
            // If the IBM037 charset is unavailable, the EBCDIC arrays stay null and every later
            // injection fails.
            EBCDIC_REMOVABLE_COMMAREA_EYECATCHER = REMOVABLE_COMMAREA_EYECATCHER.getBytes(IBM037);
            EBCDIC_FIXED_COMMAREA_EYECATCHER = FIXED_COMMAREA_EYECATCHER.getBytes(IBM037);
            EBCDIC_SYSVIEW_SEQUENCE_ID_VALUE = SYSVIEW_SEQUENCE_ID_VALUE.getBytes(IBM037);
            EBCDIC_SYSVIEW_TT_PROP_FLAG_VALUE_TRUE = SYSVIEW_TT_PROP_FLAG_VALUE_TRUE.getBytes(IBM037);
            EBCDIC_SYSVIEW_TT_PROP_FLAG_VALUE_FALSE = SYSVIEW_TT_PROP_FLAG_VALUE_FALSE.getBytes(IBM037);
        }
        catch (Exception ex) {
            feedbackChannel.debug(module, ex.getLocalizedMessage());
        }
    }
    
     private JavaGatewayFlowPerThreadTracer()  {
        
    }

     public static JavaGatewayFlowPerThreadTracer getInstance()  {
        JavaGatewayFlowPerThreadTracer  javaGatewayFlowPerThreadTracer = threadUniqueJavaGatewayFlowTracer.get();
        if (javaGatewayFlowPerThreadTracer == null)
        {
        	javaGatewayFlowPerThreadTracer = new JavaGatewayFlowPerThreadTracer();
        	threadUniqueJavaGatewayFlowTracer.set(javaGatewayFlowPerThreadTracer);
        	// New instances start with every injection flag cleared and both stored lengths at -1.
        	javaGatewayFlowPerThreadTracer.clear();
        }
        return javaGatewayFlowPerThreadTracer;
     }

     /** for external classes that want to share the common logger for this package **/
     public static IModuleFeedbackChannel getFeedbackChannel() {
         return feedbackChannel;
     }

	public String getLuwUuid() {
		return luwUuid;
	}

	/**
	 * @return the weDecorated
	 */
	public boolean isWeDecorated() {
		return weDecorated;
	}

	/**
	 * luwState and luwUuid are deliberately not reset here, so an extended unit of work can span
	 * several requests on the thread.
	 */
	public void clear(){
		originalOutboundDataLength = -1;
		originalCommareaBytes = null;
		tracerCommareaBytes = null;
		originalCommarea_Length = -1;
		decorationWasInserted = false;
		weDecorated = false;
		weAddedAChannel = false;
		insertedGUIDContainer =false;
		insertedSeqIDContainer= false;
		insertedPropFlagContainer = false;
		insertedCorIdContainer = false;
	}

    public static void startTraceThreadSpecific(IAgent agent, int tracerIndex, InvocationData data) {
    	JavaGatewayFlowPerThreadTracer javaGatewayFlowPerThreadTracer = getInstance();
    	if (javaGatewayFlowPerThreadTracer!= null)
    		javaGatewayFlowPerThreadTracer.startTrace(agent, tracerIndex,data);
    }

    public void startTrace(IAgent agent, int tracerIndex, InvocationData data)
    {
        // clear out any state left from any previous creation-type tracing
    	
    	new CorrelationId();
    	
    	// Flags left by a previous request on this thread would otherwise make cleanup undo
    	// changes this request never made.
    	clear();
        
        try
        {
            // Unless sampling-time injection is enabled, decoration happens only when a duration
            // or name filter of a known type is configured. Any failure looking at the filters
            // counts as none.
            if (!injectDuringSampling && !checkForDurationOrCTGFilter())
            {
                return;
            }
            Object gatewayRequest = data.getInvocationParameterAsObject(0);

            Map<String, Object> propertiesMap = JavaGatewayNameFormatter.getPropertiesHashMap(data);

            if ( propertiesMap != null )
            {
				Integer requestCode = (Integer) propertiesMap.get("CTG Code Type");


        		if (requestCode == JavaGatewayNameFormatter.RequestCode_ECI)
                {
					Object channel = null;

					channel = propertiesMap.get("channel");
                    // A missing "channel" key means the installed gateway has no channel support.
                    // This is reported once, and IPIC support is then switched off for the whole
                    // process.
                    if (channel == null) {
                        if (!reportOldCTGErrorOnlyOnce && ! propertiesMap.containsKey("channel")){
                            feedbackChannel.warn("An older version of CTG appears to be installed. Channels are not supported in this version.");
                            feedbackChannel.warn("Programs using the COMMAREA will still be functional but for channels, CTG 7.2.0.0 or higher will have to be used.");
                            setReportOldCtgErrorOnlyOnce(true);
                            setIpicIsSupported(false);
                        }
                    }
					

					Object commarea = null;
					commarea = propertiesMap.get("Commarea");
					String programName = null;
					programName = (String) propertiesMap.get("Program Name");

					boolean propFlagEnable = agent.IAgent_getComponentTracer().shouldCurrentTraceBePropagated();
                    // The request's runtime class is passed on, and all later field lookups are
                    // made against it.
                    insertDecoration(agent, propertiesMap, channel, commarea, gatewayRequest.getClass(), gatewayRequest, propFlagEnable, programName);
			    }
			}
        }
        catch (Exception ex) {
        	feedbackChannel.error(module, "Exception startTrace.  Reason: " + ex.getLocalizedMessage());
        }
    }

    public static void finishTraceThreadSpecific(ComponentTracer componentTracer, int tracerIndex, InvocationData data){
    	JavaGatewayFlowPerThreadTracer javaGatewayFlowPerThreadTracer = getInstance();
    	if (javaGatewayFlowPerThreadTracer!= null)
    		javaGatewayFlowPerThreadTracer.finishTrace(componentTracer,tracerIndex, data);
    }

    public void finishTrace(ComponentTracer componentTracer, int tracerIndex, InvocationData data){
    	try {
    		if(weDecorated){
    			String uuid = getLuwUuid();
				componentTracer.addCorrelationParameter(uuid, CorCTGIDValue);

				componentTracer.addExtraParameter(COR+uuid,CorCTGIDValue);


				long clockElapsedTimeInMicros = data.getWallClockElapsedTime() * 1000;
				// Elapsed milliseconds become microseconds, 500 is taken off and the result
				// halved. For example, 10 ms gives (10000 - 500) / 2 = 4750.
				long estimatedDurationThreshold = (clockElapsedTimeInMicros - 500) / 2;

				// Any non-zero elapsed time is at least 1000 microseconds and gives 250 or more.
				// Only zero would go negative (-250), so it is pinned to 0.
				if (clockElapsedTimeInMicros == 0)
				{
					estimatedDurationThreshold = 0;
				}
				componentTracer.addExtraParameter(kLaunchSessionSysviewTime, String.valueOf(estimatedDurationThreshold));
    		}

			 // Cleanup runs whether or not this call decorated anything; the per-flag checks
			 // inside decide what is undone.
			 cleanupTraceInjections(data);
    	}
    	catch (Exception ex)
    	{
    		feedbackChannel.debug(module, ex.getLocalizedMessage());
    	}
    }

    public void addParameters(InvocationData data, Map<String, String> parameters) {
    	
        try {
            Map<String, Object> propertiesMap = JavaGatewayNameFormatter.getPropertiesHashMap(data);
            if (propertiesMap != null) {
                String classNameOfGatewayRequest = (String) propertiesMap.get("CTG Request Class");
                String ctgRequestType = (String) propertiesMap.get("CTG Request Type");
                String serverName = (String) propertiesMap.get("CTG Server Name");
                String programName = (String) propertiesMap.get("Program Name");
                String transactionName = (String) propertiesMap.get("Transaction Name");
                String extendModeName = (String) propertiesMap.get("CTG Extend Mode");
                String communicationsMethodStr = (String) propertiesMap.get("Communication Method");
                String userID = (String) propertiesMap.get("User ID");
                String xaRequestType = (String) propertiesMap.get("XA Request Type");
                
                // Only non-null values are copied. An exception part way through leaves the
                // entries added so far in place.
                if (classNameOfGatewayRequest != null) {
                    parameters.put("CTG Request Class", classNameOfGatewayRequest);
                }
                
                if (ctgRequestType != null) {
                    parameters.put("CTG Request Type", ctgRequestType);
                }
                
                if (programName != null) {
                    parameters.put("Program Name", programName);
                    parameters.put(kLaunchSessionSysviewProgramName, programName);
                }
                
                if (serverName != null) {
                    parameters.put("CTG Server Name", serverName);
                }
 
                if (transactionName != null) {
                    // A transaction name also tags the trace with the launch-session pattern and
                    // the transaction name for the back end.
                    parameters.put("Transaction Name", transactionName);
                    //if the 'transaction' matches the pattern the backend will treat it as a sysview transaction stitchable by the sysview 'sticky' tokens
                    parameters.put(kLaunchSessionWithAgentsKey, kLaunchSessionWithAgentsValue); 
                    parameters.put(kLaunchSessionSysviewTransactionName, transactionName);
                 }
                
                if (extendModeName != null) {
                    parameters.put("CTG Extend Mode", extendModeName);
                }
                
                if (communicationsMethodStr != null) {
                    parameters.put("Communication Method", communicationsMethodStr);
                }
                
                if (userID != null) {
                    parameters.put("User ID", userID);
                }
                
                if (xaRequestType != null) {
                    parameters.put("XA Request Type", xaRequestType);
                }

            }
        }
        catch (Exception ex) {
        }
    }
    

    private boolean checkForDurationOrCTGFilter()
    {
        try
        {
            TransactionTraceController ttc = 
                ((EnterpriseAgent) AgentShim.getAgent()).getTransactionTraceController();
            
            for (int i = 0; i < ttc.getFilterCount();i++)
            {
                ITransactionTraceFilter filter = ttc.getFilterAt(i);
                
                String filterName = filter.getClass().getName();
                // Filter classes are matched by name, ignoring case. Only one level inside an AND
                // filter is inspected, and nested ANDs are not searched.
                if (filterName.compareToIgnoreCase("com.wily.introscope.spec.server.transactiontrace.AndTransactionTraceFilter") == 0)
                {
                    AndTransactionTraceFilter andTransactionTraceFilter = ((AndTransactionTraceFilter)filter);
                    ITransactionTraceFilter[] andFilters = andTransactionTraceFilter.getContainedTransactionFilters();
                    
                    for (int aFilterIndex = 0;aFilterIndex < andFilters.length;aFilterIndex++)
                    {
                        ITransactionTraceFilter andFilter = andFilters[aFilterIndex];
                        
                        String andFilterName = andFilter.getClass().getName();
                        if (andFilterName.compareToIgnoreCase("com.wily.introscope.ext.sysview.namefilter.TimeTracerFilter") == 0 ||
                              andFilterName.compareToIgnoreCase("com.wily.introscope.spec.server.transactiontrace.ThresholdTransactionTraceFilter") == 0) { return true; }
                        if (andFilterName.compareToIgnoreCase("com.wily.introscope.ext.sysview.namefilter.ProgramNameTracerFilter") == 0 ||
                              andFilterName.compareToIgnoreCase("com.wily.introscope.ext.sysview.namefilter.TransactionNameTracerFilter") == 0 ||
                              andFilterName.compareToIgnoreCase("com.wily.introscope.ext.sysview.namefilter.ServerNameTracerFilter") == 0 ) { return true; }
                    }
                }
                else
                {
                   if (filterName.compareToIgnoreCase("com.wily.introscope.ext.sysview.namefilter.TimeTracerFilter") == 0 ||
                         filterName.compareToIgnoreCase("com.wily.introscope.spec.server.transactiontrace.ThresholdTransactionTraceFilter") == 0) { return true; }
                   if (filterName.compareToIgnoreCase("com.wily.introscope.ext.sysview.namefilter.ProgramNameTracerFilter") == 0 ||
                         filterName.compareToIgnoreCase("com.wily.introscope.ext.sysview.namefilter.TransactionNameTracerFilter") == 0 ||
                         filterName.compareToIgnoreCase("com.wily.introscope.ext.sysview.namefilter.ServerNameTracerFilter") == 0 ) { return true; }
                }
            }
            
            return false;
        }
        catch (Exception ex)
        {
            return false;
        }
    }
    
    private boolean passesFilter(String transactionName, String programName)
    {
        try
        {
            TransactionTraceController ttc = 
                ((EnterpriseAgent) AgentShim.getAgent()).getTransactionTraceController();
            
            // The map is reused across calls on this thread's instance to avoid a new allocation
            // each time.
            if (sourceParameters == null)
            {
                sourceParameters = new HashMap<String, String>();
            }
            else
            {
                sourceParameters.clear();
            }
                        
            sourceParameters.put("Transaction Name", transactionName);
            sourceParameters.put("Program Name", programName);
            
            TransactionComponentData tcde =  TransactionComponentData.createMicroSecTransactionComponentData(FILTER_CHECK, 12345, 123, sourceParameters);
            
            return filterCheck(tcde, ttc);
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * Passes when any single filter passes. With no filters configured it returns false.
     */
    private boolean filterCheck(TransactionComponentData tcde, TransactionTraceController ttc)
    {
        boolean passesFilter = false; 
        
        for (int i = 0; i < ttc.getFilterCount();i++)
        {
            ITransactionTraceFilter filter = ttc.getFilterAt(i);
            if (filter.ITransactionTraceFilter_passesFilter(tcde))
            {
                passesFilter = true;
                break;
            }
        }
            
        return passesFilter;
    }

    // --------------------------------------------------------------------------------------------------------------  
    public void cleanupTraceInjections(InvocationData data)
    {
        Object eciRequest = data.getInvocationParameterAsObject(0);
        cleanupTraceInjectionsOfEciRequest(eciRequest);
    }

    /**
     * Undoes what insertDecoration did, in order: strip the tracer region, hand the reply back in
     * the caller's original array, restore both length fields, delete the containers this tracer
     * created, and detach its own channel.
     */
    void cleanupTraceInjectionsOfEciRequest(Object eciRequest)
    {
        // do it ALL the time in the finish method
    	if (decorationWasInserted || insertedGUIDContainer || insertedSeqIDContainer || insertedPropFlagContainer
    			|| insertedCorIdContainer || weAddedAChannel) {
            try {
                // then we must remove the injection (dont want to leave it on the outside commarea)
                Class<? extends Object> classOfEciRequest = eciRequest.getClass();
                
                // first, set the flag to false, then proceed
                decorationWasInserted = false;
                
                // getDeclaredField looks only at the request's own class, not its superclasses, so
                // the fields must be declared on the exact runtime class.
                Object responseCommarea = classOfEciRequest.getDeclaredField("Commarea").get(eciRequest);
                
                if (responseCommarea != null) {
                    byte[] responseCommareaBytes = (byte[])responseCommarea;
                    
                    int commarea_Length = classOfEciRequest.getDeclaredField(kCommarea_Length).getInt(eciRequest);
                    
                    int eyeCatcherStart = -1;
                    
                    // The removable eyecatcher is searched for, so a region the application
                    // reserved with the fixed eyecatcher is never zeroed here.
                    eyeCatcherStart = FindEyecatcher(responseCommareaBytes, commarea_Length, EBCDIC_REMOVABLE_COMMAREA_EYECATCHER);
                    
                    // null the whole thing out between the original commarea end and the commarea end when searching just for the removable eyecatcher
                    if (eyeCatcherStart >= 0) {
                        // This zeroes from the region start to the end of the data, 81 bytes when
                        // the reply kept the extended length.
                        PadBufferWithZeros(responseCommareaBytes, eyeCatcherStart, commarea_Length);
                    }
                    
                    // originalCommareaBytes is only set when the request had a commarea. For the
                    // no-data path there is nothing to restore: the tracer's array is taken off
                    // again, and the length fields are put back.
                    if (originalCommareaBytes != null && restoreOriginalCommarea) {
                        // The reply is copied back only if the request still holds the array this
                        // tracer installed, as far as it fits the caller's array: a reply that kept
                        // the extended length ends in the tracer region, zeroed above. When the
                        // caller's array was long enough to reuse, both references are the same
                        // array and the copy changes nothing.
                        int replyLength = Math.min(commarea_Length, originalCommareaBytes.length);
                        if (responseCommareaBytes == tracerCommareaBytes && replyLength > 0) {
                            // then we know that the new commarea_length inserted is a little bit larger, and guaranteed to be larger than what was originally there
                            System.arraycopy(responseCommareaBytes, 0, originalCommareaBytes, 0, replyLength);
                            
                            // zero out any remainder of the buffer
                            if (replyLength < originalCommareaBytes.length) {
                                PadBufferWithZeros(originalCommareaBytes, replyLength, originalCommareaBytes.length);
                            }
                            
                            try {
                                classOfEciRequest.getDeclaredField("Commarea").set(eciRequest, originalCommareaBytes);
                            }
                            catch (Exception ex) {
                                feedbackChannel.debug(module, ex.getLocalizedMessage());
                            }
                        }
                    }
                    else if (originalCommareaBytes == null && responseCommareaBytes == tracerCommareaBytes) {
                        classOfEciRequest.getDeclaredField("Commarea").set(eciRequest, null);
                    }
                    // Both array references are dropped even when no restore happened, so a later
                    // cleanup on this thread cannot copy into a stale array.
                    originalCommareaBytes = null;
                    tracerCommareaBytes = null;
                    
                    // -1 marks that Commarea_Length was never changed by this tracer.
                    if (originalCommarea_Length >= 0) {
                        try {
                            classOfEciRequest.getDeclaredField("Commarea_Length").set(eciRequest, originalCommarea_Length);
                        }
                        catch (Exception ex) {
                            feedbackChannel.debug(module, ex.getLocalizedMessage());
                        }
                        originalCommarea_Length = -1; 
                    }
                    
                    // The outbound length is put back only if one was read on the way in. Requests
                    // without an outbound limit keep none.
                    if (originalOutboundDataLength >= 0) {
                        // dont even need to cache the objects and methods here since we did them on the way in (they were therefore also validated and instantiated)
                        try {
                        	Method setCommareaOutboundLengthMethod = classOfEciRequest.getMethod(ksetCommareaOutboundLengthMethod, int.class);
                        	setCommareaOutboundLengthMethod.invoke(eciRequest, originalOutboundDataLength);
                        }
                        catch (Exception ex) {
                            feedbackChannel.debug(module, ex.getLocalizedMessage());
                        }  
                        
                        originalOutboundDataLength = -1;
                    }
                    
                }  // end of removing copy of the commarea
                
            
                
                Object channel = classOfEciRequest.getDeclaredField("channel").get(eciRequest);
                
                if (null !=  channel) { 
                    Method deleteContainerMethod = null;
                    
                    // Only containers this tracer created are deleted. A container that already
                    // existed under the same name is left in place.
                    if (insertedGUIDContainer || insertedSeqIDContainer || insertedPropFlagContainer || insertedCorIdContainer) {
                    	deleteContainerMethod = channel.getClass().getMethod(kDeleteContainerMethodKey, String.class);
                    
                        if (insertedGUIDContainer) {
                            try {
                                deleteContainerMethod.invoke(channel, SYSVIEW_INTEGRATION_GUID);
                            }
                            catch (Exception ex) {
                                feedbackChannel.debug(module, ex.getLocalizedMessage());
                            }
                        }
                        if (insertedSeqIDContainer) {
                            try {
                                deleteContainerMethod.invoke(channel, SYSVIEW_SEQUENCE_ID_NAME);
                            }
                            catch (Exception ex) {
                                feedbackChannel.debug(module, ex.getLocalizedMessage());
                            }
                        }
                        if (insertedPropFlagContainer) {
                            try {
                                deleteContainerMethod.invoke(channel, SYSVIEW_TT_PROP_FLAG);
                            }
                            catch (Exception ex) {
                                feedbackChannel.debug(module, ex.getLocalizedMessage());
                            }
                        }
                        if (insertedCorIdContainer) {
                            try {
                                deleteContainerMethod.invoke(channel, NEW_CORRELATION_ID);
                            }
                            catch (Exception ex) {
                                feedbackChannel.debug(module, ex.getLocalizedMessage());
                            }
                        }
                    }
                    
                    
                    // remove the channel from the request if it is the one we added
                    Method getNameMethod = channel.getClass().getMethod(kGetNameMethodKey);
                    String channelName = (String)getNameMethod.invoke(channel);
                    
                    // The channel is detached when this call attached it, and whenever its name
                    // matches WILY_CHANNEL, ignoring case, whether or not this call created it.
                    if (weAddedAChannel || channelName.compareToIgnoreCase(SYSVIEW_INTEGRATION_CHANNEL)==0) {
                    	Method setChannelMethod = classOfEciRequest.getMethod(kSetChannelMethodKey, channel.getClass());
                    	try {
                        	setChannelMethod.invoke(eciRequest, new Object[] {null});
                        }
                        catch (Exception ex) {
                            feedbackChannel.debug(module, ex.getLocalizedMessage());
                        }
                    }
                }
            }
            catch (Exception ex) {
                feedbackChannel.debug(module, ex.getLocalizedMessage());
            }
        }
    }

    /* this prepares the byte array with a space for the integration guid and depending on the trace request, a sequence id that would be used in either OB call that may need (catinfo and simple correlated catsearch
     *  It is intended to be called from the guid-already-known or  guid-generated method which will drop the uuid into the buffer.
     */
    private boolean CheckAndInsertGUIDAndSequence(IAgent agent, Map<String, Object> propertiesMap, Class<? extends Object> classOfEciRequest, Object eciRequest, Object commarea, String uuid, boolean propFlagEnable) {
        // first check for the eyecatcher
        int commarea_Length = 0;
        byte[] commareaBytes = (byte[])commarea;
        int eyeCatcherStart = -1;
        try {
            commarea_Length = classOfEciRequest.getDeclaredField(kCommarea_Length).getInt(eciRequest);
        }
        catch (Exception ex) {
            feedbackChannel.debug(module, "Failure getting Commarea_Length" + ex.getLocalizedMessage());
            return false;
        }
        
        // if there is a limit of data to send out less than the whole commarea size, then only fill in the guid buffer if the limit is large enough to hold it
        initOriginalOutboundDataLength(classOfEciRequest, eciRequest);
        // The larger of the data length and the outbound limit marks where the tracer region goes.
        if (commarea_Length < originalOutboundDataLength) {
            commarea_Length = originalOutboundDataLength;
        }
        
        // A Commarea_Length of 0 is taken to mean the whole array, so a 100-byte array with length
        // 0 gets its region at offset 100.
        if (commarea_Length == 0) {
            commarea_Length = commareaBytes.length;
        }
        
        // try to find the fixed eye catcher
        eyeCatcherStart = FindEyecatcher(commareaBytes, commarea_Length, EBCDIC_FIXED_COMMAREA_EYECATCHER);
        
        if (eyeCatcherStart  < 0) {
            // Returning false here leaves the request untouched when there is no reserved region
            // and injection is off.
            if (!guidInjectionByTracer) return false;
            InsertBufferAndGuidAndSequence(agent, propertiesMap, classOfEciRequest, eciRequest, commareaBytes, commarea_Length, uuid, propFlagEnable);
        }
        else {
            // simply fill in the found guid buffer and sequence buffer with the uuid and sequence id values
            FillInGuidAndSequence(commareaBytes, eyeCatcherStart, uuid, propFlagEnable);
            if (propertiesMap != null) propertiesMap.put("Communication Method", "CommArea Static");    
        }
        
        // done
        return true;
    }

    private void InsertBufferAndGuidAndSequence(IAgent agent, Map<String, Object> propertiesMap, Class<? extends Object> classOfEciRequest, Object eciRequest, byte[] commarea, int commarea_Length, String uuidString, boolean propFlagEnable) {
    	byte[] newCommarea = null;

        // need enough room for all of the additional data.
        int newCommarea_Length = commarea_Length + CTG_TRACER_REGION_SIZE;
        
        // The limit is checked before anything is allocated or recorded, so an oversized commarea
        // is left exactly as it was.
        if (commarea_Length > MAX_COMMAREA_SIZE_TO_INJECT_BUFFER) {
            // dont do it
            return;
        }
        
        // The no-data path passes null with length 0, giving a fresh 81-byte commarea holding only
        // the tracer region.
        if (commarea == null) {
            newCommarea = new byte[newCommarea_Length];
        }
        else {
            // then we may need to extend it, but most likely not
            originalCommareaBytes = commarea;
            
            // A new array is needed only when the caller's array cannot hold data plus 81 bytes.
            // Otherwise the region is written into the caller's array past commarea_Length.
            if (commarea.length < newCommarea_Length) {
                newCommarea = new byte[newCommarea_Length];
                System.arraycopy(commarea, 0, newCommarea, 0, commarea.length);
            }
            else {
                newCommarea = commarea;
            }
        }

        // Cleanup compares the request's array against this reference to decide whether the reply
        // can be copied back.
        tracerCommareaBytes = newCommarea;
        
        int endOfArray = commarea_Length;
        
        // place the REMOVABLE eyecatcher
        System.arraycopy(EBCDIC_REMOVABLE_COMMAREA_EYECATCHER, 0, newCommarea, endOfArray, REMOVABLE_COMMAREA_EYECATCHER.length());
        endOfArray += REMOVABLE_COMMAREA_EYECATCHER.length();
        
        // place the GUID
        try {
            // IBM037 is a single-byte code page, so the byte count equals uuidString.length(). The
            // field stays 32 bytes wide whatever the uuid length.
            System.arraycopy(uuidString.getBytes(IBM037), 0, newCommarea, endOfArray, uuidString.length());
            endOfArray += GUID_BUFFER_SIZE;
        }
        catch (Exception ex) {
            feedbackChannel.debug(module, ex.getLocalizedMessage());
        }
        
        // place the SEQUENCE id value
        System.arraycopy(EBCDIC_SYSVIEW_SEQUENCE_ID_VALUE, 0, newCommarea, endOfArray, SYSVIEW_SEQUENCE_ID_VALUE.length());
        // The sequence value is 3 bytes, but the write position moves by the full 32-byte field so
        // the flag lands at region offset 72.
        endOfArray += SEQUENCE_ID_BUFFER_SIZE;
        
        // fill in the back of the byte array toward the front for the available space for the sequence id (it may contain nulls or garbage when we get to it)
        int endOfSequenceIDBuffer = endOfArray;
        // The blank fill ends where the flag byte goes, whatever the array length. With
        // commarea_Length 100 it blanks 143..171, after the sequence value at 140..142.
        int startOfSequenceIDBuffer = (endOfSequenceIDBuffer - (SEQUENCE_ID_BUFFER_SIZE-EBCDIC_SYSVIEW_SEQUENCE_ID_VALUE.length));
        
        PadBufferWithBlanks(newCommarea, startOfSequenceIDBuffer, endOfSequenceIDBuffer);
        
        // place the  prop flag value
        if (propFlagEnable) {
            newCommarea[endOfArray] = EBCDIC_SYSVIEW_TT_PROP_FLAG_VALUE_TRUE[0];
        }
        else {
            newCommarea[endOfArray] = EBCDIC_SYSVIEW_TT_PROP_FLAG_VALUE_FALSE[0];           
        }
        endOfArray += PROP_FLAG_BUFFER_SIZE;

        System.arraycopy(EBCDIC_REMOVABLE_COMMAREA_EYECATCHER, 0, newCommarea, endOfArray, REMOVABLE_COMMAREA_EYECATCHER.length());
        endOfArray += REMOVABLE_COMMAREA_EYECATCHER.length();
        
        // fix up that if the original outbound data length was set, then we should zero it out because most likely its larger than the array minus this extra tracer buffer
        initOriginalOutboundDataLength(classOfEciRequest, eciRequest);
        
        // Bytes between the outbound limit and the end of the data were not meant to be sent. They
        // are zeroed before the limit is raised to cover the whole extended commarea.
        if (originalOutboundDataLength > 0 && originalOutboundDataLength < commarea_Length) {
            PadBufferWithZeros(newCommarea, originalOutboundDataLength, commarea_Length);
        }
        
        // place the new commarea byte array on the commarea if we are adding the buffer
        try {
            // The field is replaced only when a new array was built; a reused array is already in
            // place.
            if (newCommarea != commarea) {
            	classOfEciRequest.getDeclaredField("Commarea").set(eciRequest, newCommarea);
            }
            // add the CorId to the request's channel
            setCorIdinChannel(agent,eciRequest,eciRequest.getClass().getClassLoader());
            if(null != agent)
            {
            	// log the commarea copy
            	String logV = new String(newCommarea, IBM037);
            	
            	 getFeedbackChannel().debug("---------");
            	 getFeedbackChannel().debug("--------- newCommarea " + logV);
            	 getFeedbackChannel().debug("---------");
            	 
            }
        }
        catch (Exception ex) {
            if(null != feedbackChannel)
            {
            	  feedbackChannel.debug(module, ex.getLocalizedMessage());
            }
            else
            {
            	ex.printStackTrace();
            }
            return;
        }
        
        // update the outbound length
        try {
            // Commarea_Length is raised only after the array is in place. If either step fails the
            // method returns before the decoration flags are set.
            classOfEciRequest.getDeclaredField(kCommarea_Length).setInt(eciRequest, newCommarea_Length);
            // Remembering the pre-injection length is what lets cleanup shrink the request back.
            originalCommarea_Length = commarea_Length;
        }
        catch (Exception ex) {
            feedbackChannel.debug(module, ex.getLocalizedMessage());
            return;
        }
        
        // also need to update the originalOutboundDataLength in the eci request if necessary
        try {
            // The outbound limit is raised to the new length only if the request had one, so the
            // tracer region is actually sent.
            if (originalOutboundDataLength >= 0) {
                // dont even need to cache the objects and methods here since we did them  while initializing the outbound length on the way in (they were therefore also validated and instantiated)
            	Method setCommareaOutboundLengthMethod = classOfEciRequest.getMethod(ksetCommareaOutboundLengthMethod, int.class);
                setCommareaOutboundLengthMethod.invoke(eciRequest, newCommarea_Length);
            }
        }
        catch (Exception ex) {
            feedbackChannel.debug(module, ex.getLocalizedMessage());
            return;
        }  
        
        // success.  Set the flag to indicate that we put in an injection into the commarea of the call
        decorationWasInserted = true;
        // decorationWasInserted and weDecorated are set only once every step above succeeded.
        weDecorated = true;
        if (propertiesMap != null) propertiesMap.put("Communication Method", "CommArea Dynamic");        
    }
	// add the CorId in a container of the request's channel
	private void setCorIdinChannel(IAgent agent, Object request, ClassLoader loader)
	{
	    // This runs on the commarea path too, so a commarea request also gets a channel carrying a
	    // CorrelationId container.
	    Object channelObject =  fetchChannelInstance(agent,request,loader);

		String corId = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();

	    if (null != channelObject && agent != null  ) {
	        Method creatContiner;
            try {
     	    	creatContiner = channelObject.getClass().getMethod(kCreateContainerMethodKey,String.class,byte[].class);
				agent.IAgent_getModuleFeedback().debug("After create container method");
				if( null != creatContiner )
				{
					// getBytes() with no charset uses the platform default encoding, unlike the
					// IBM037 encoding used for the commarea.
					creatContiner.invoke(channelObject, NEW_CORRELATION_ID , corId.getBytes() );
					insertedCorIdContainer = true;
					agent.IAgent_getModuleFeedback().debug("After set cor id in  container method");
					Method setChannel = request.getClass().getMethod(kSetChannelMethodKey, channelObject.getClass());
					agent.IAgent_getModuleFeedback().debug("After setchannel method");
					// The channel is set on the request even when it was already the request's own
					// channel.
					setChannel.invoke(request, channelObject);
					agent.IAgent_getModuleFeedback().debug("After setting channel into setchannel method");
				}

				feedbackChannel.info("Cor id set to channel " +corId);
	        } catch (Exception e) {
				e.printStackTrace();
			}
	    }	
	}	
	
	private Object fetchChannelInstance(IAgent agent, Object request, ClassLoader loader) 
	{
	    Object channelObj = null;
        try {
        	Method getChannel = request.getClass().getMethod("getChannel");    
        	if( null != getChannel )
        	{
        		if( null != agent) {
                    agent.IAgent_getModuleFeedback().debug("After getchannel method");
                }

        		channelObj = getChannel.invoke(request);
        	}
            if(null == channelObj )
            {
                if( null != agent) {
                    agent.IAgent_getModuleFeedback().debug("ChannelObject null so creating default channel object");
                }

            	// The class is loaded through the request's class loader, so it resolves against
            	// the gateway library the request came from.
            	String className = "com.ibm.ctg.client.Channel";
            	Class c = Class.forName(className,true,loader);
			    channelObj = c.getConstructor(String.class).newInstance("CorIdChannel" );
			    weAddedAChannel = true;
				if(null != channelObj && null != agent)
				{
				    agent.IAgent_getModuleFeedback().debug("Channel not null");
				}
            }

        } 
        catch (Exception e) {
        	if( null != agent)
                agent.IAgent_getModuleFeedback().error("Error in channel" ,e);
        	else
        		e.printStackTrace();
        }
        return channelObj;
	}
	
    /**
     * Writes the GUID, sequence value and flag into a region the application already reserved
     * after the fixed eyecatcher. It sets weDecorated even if encoding the uuid then fails.
     */
    private void FillInGuidAndSequence(byte[] commarea, int eyeCatcherStart, String uuidString, boolean propFlagEnable) {
        // puts the SYSVIEW_INTEGRATION_GUID and the SYSVIEW_SEQUENCE_ID values into the commarea at the given buffer position
        // the buffer starts right after the fixed eyecatcher
        int bufferStart = eyeCatcherStart + FIXED_COMMAREA_EYECATCHER.length();
        
        byte[] uuid = null;
        
        weDecorated = true;
        
        try {
            uuid = uuidString.getBytes(IBM037);
        }
        catch (Exception ex) {
            feedbackChannel.debug(module, ex.getLocalizedMessage());
            return;
        }
        
        System.arraycopy(uuid, 0, commarea, bufferStart, uuid.length);
        
        // handle the sequence id next, limited to SEQUENCE_ID_BUFFER_SIZE
        byte[] sequence = null;
        int sequenceLength = -1;
        
        try {
            
            sequence = EBCDIC_SYSVIEW_SEQUENCE_ID_VALUE;
            if (sequence.length > SEQUENCE_ID_BUFFER_SIZE) {
                sequenceLength = SEQUENCE_ID_BUFFER_SIZE;
            }
            else {
                sequenceLength = sequence.length;
            }
        }
        catch (Exception ex) {
            feedbackChannel.debug(module, ex.getLocalizedMessage());
        }
        
        // The GUID field is a fixed 32 bytes, so the sequence value always starts 32 bytes after
        // the buffer start.
        System.arraycopy(sequence, 0, commarea, (bufferStart + GUID_BUFFER_SIZE), sequenceLength);
        
        // fill in the back of the byte array toward the front for the available space for the sequence id (it may contain nulls or garbage when we get to it)
        int endOfSequenceIDBuffer = bufferStart + GUID_BUFFER_SIZE + SEQUENCE_ID_BUFFER_SIZE;
        // As in the insert path, the blanked span ends at the flag byte, whatever the array
        // length.
        int startOfSequenceIDBuffer = (endOfSequenceIDBuffer - (SEQUENCE_ID_BUFFER_SIZE-EBCDIC_SYSVIEW_SEQUENCE_ID_VALUE.length));
        
        PadBufferWithBlanks(commarea, startOfSequenceIDBuffer, endOfSequenceIDBuffer);
        
        if (propFlagEnable) {
            // place an EBCDIC '1' in the byte
            commarea[bufferStart + GUID_BUFFER_SIZE + SEQUENCE_ID_BUFFER_SIZE] = EBCDIC_SYSVIEW_TT_PROP_FLAG_VALUE_TRUE[0];
        }
        else {
            // place an EBCDIC '0' in the byte           
            commarea[bufferStart + GUID_BUFFER_SIZE + SEQUENCE_ID_BUFFER_SIZE] = EBCDIC_SYSVIEW_TT_PROP_FLAG_VALUE_FALSE[0];            
        }
        
        return;
        
        
    }

    // look for the given eyecatcher at both ends of the tracer region at the end of the commarea
    private int FindEyecatcher(byte[] mainArray, int commarea_Length, byte[] subSequence) {
        // Both eyecatchers must match at fixed offsets from the end of the commarea data. For
        // commarea_Length 181 the trailing copy sits at 173..180, the leading copy at 100..107,
        // and 100 is returned as the region start.
        if (commarea_Length < CTG_TRACER_REGION_SIZE) return -1;
        if (mainArray.length < commarea_Length) return -1;

        int i, j;
        int endPoint;

        // check the trailing eyecatcher at the end of the commarea
        for (i=commarea_Length-FIXED_COMMAREA_EYECATCHER.length(), j=0, 
                     endPoint=commarea_Length; i<endPoint; i++,j++) {
            if (mainArray[i] != subSequence[j]) return -1; 
        }  
        // now check the leading eyecatcher at the start of the tracer region
        for (i=commarea_Length - CTG_TRACER_REGION_SIZE, j=0, 
                     endPoint=commarea_Length - CTG_TRACER_REGION_SIZE + FIXED_COMMAREA_EYECATCHER.length(); i<endPoint; i++,j++) {
            if (mainArray[i] != subSequence[j]) return -1; 
        }  
        
        // The region start is returned only after both copies matched, so a single stray
        // eyecatcher in application data is not taken as a tracer region.
        return commarea_Length - CTG_TRACER_REGION_SIZE;
    }

    /**
     * Leaves originalOutboundDataLength unchanged, -1 after clear(), when the request has no
     * outbound limit or the reflective calls fail.
     */
    private void initOriginalOutboundDataLength(Class<? extends Object> classOfEciRequest, Object eciRequest) {
        try {
        	Method isCommareaOutboundLengthMethod = classOfEciRequest.getMethod(kisCommareaOutboundLengthMethod);
        	
        	Object result = isCommareaOutboundLengthMethod.invoke(eciRequest);
        	boolean isCommareaOutboundLengthSet = ((Boolean)result).booleanValue();
            if (isCommareaOutboundLengthSet) {
            	Method getCommareaOutboundLengthMethod = classOfEciRequest.getMethod(kgetCommareaOutboundLengthMethod);
                Integer outBoundLen = (Integer) getCommareaOutboundLengthMethod.invoke(eciRequest);
                originalOutboundDataLength = outBoundLen;    
            }
        }
        catch (Exception ex) {
            feedbackChannel.debug(module, ex.getLocalizedMessage());
        }
    }

     private void PadBufferWithBlanks(byte[] commarea, int start, int end) {
        for (int i=start; i<end; i++ ) {
            // EBCDIC space
            commarea[i] = 0x40;
        }
    }

    private void PadBufferWithZeros(byte[] commarea, int start, int end) {
        for (int i=start; i<end; i++ ) {
            commarea[i] = 0;
        }
    }


    String generateUUIDforLUW(IAgent agent, Class<? extends Object> classOfEciRequest, Object eciRequest) {
		// Generate a UUID based on the rules for the mode of the gateway request
    	int extendMode;
    	try {
        	extendMode = classOfEciRequest.getDeclaredField(kExtendMode).getInt(eciRequest);
        }
        catch (Exception ex){
        	// An unreadable Extend_Mode field is treated as a plain request, and any open unit of
        	// work on this thread is dropped.
        	extendMode = ECI_NO_EXTEND;
            luwState = ECI_NO_EXTEND;

        }
		// luwUuid survives clear(), and this instance belongs to one thread. Calls with
		// Extend_Mode EXTENDED, EXTENDED, COMMIT therefore all get the same id, and the next
		// non-extended call gets a fresh one.
		if (luwState == ECI_EXTENDED) {
	        // The mode is compared by equality, not as bit flags. A commit or backout ends the
	        // unit of work, but this call still returns the unit's id.
	        if (extendMode == ECI_COMMIT || extendMode == ECI_BACKOUT) {
	        	luwState = ECI_NO_EXTEND;
	        }
	        if (luwUuid == null) {
	        	luwUuid = agent.IAgent_getComponentTracer().getCrossProcessDataCache().getOutgoingSerializableInstance().getCorId();
	        }
			return luwUuid;
		} else {
			// Flow not active
			if (extendMode==ECI_EXTENDED) {
				// Only the request that opens an extended unit of work switches the state. Its
				// freshly generated id is the one reused until commit or backout.
				luwState = ECI_EXTENDED;
	        }

			if (null == agent) {
				luwUuid = globalIDGenerator.generateKey();
			} else {
				luwUuid = agent.IAgent_getComponentTracer().getCrossProcessDataCache().getOutgoingSerializableInstance().getCorId();
				feedbackChannel.info("JavaGatewayFlowTracer : Correlation Id is : " +luwUuid);
			}
			return luwUuid;
		}
    }

    void insertDecoration(IAgent agent, Map<String, Object> propertiesMap, Object channel, Object commarea, Class<? extends Object> classOfEciRequest, Object eciRequest, boolean propFlagEnable, String programName) {
    	try  {

    		// A missing program name is matched as the empty string, so a configured pattern must
    		// accept "" to let such calls through.
    		if (programName == null) {
    			programName = "";
    		}

            if (commarea != null) {
                
                // The commarea is only logged when injection is off. Nothing is written to it.
                if (guidInjectionByTracer == false) {

                    byte[] commareaBytes = (byte[]) commarea;
                    String logV = new String(commareaBytes, IBM037);
                    
                    getFeedbackChannel().debug("Not injecting GUID in commarea because not turned on");
                    getFeedbackChannel().debug("--------- commarea " + logV);
                	
                
                    // inserting the guid into the commarea data is optional
                	return;
                
                }
                
                if (commareaProgramNamePattern != null)
                {
                	// we need to check if this program's name will be serialized to the commarea
                    if (!commareaProgramNamePattern.matcher(programName).matches()) {
                        return;                    	
                    }
                }
                
                String uuid = generateUUIDforLUW(agent, classOfEciRequest, eciRequest);
                CheckAndInsertGUIDAndSequence(agent, propertiesMap, classOfEciRequest, eciRequest, commarea, uuid, propFlagEnable);
            }
            else {
				if (channel == null) {
					// With no commarea, no channel and no IPIC support, a fresh 81-byte commarea
					// carrying only the tracer region is attached.
					if (!IPICisSupported) {
                        if (guidInjectionByTracer == false) {
                            return;
                        }
                        
                        if (nodataProgramNamePattern != null) {
                        	// we need to check if this program's name will be serialized to the commarea
                            if (!nodataProgramNamePattern.matcher(programName).matches()) {
                                return;                    	
                            }
                        }
						String uuid = generateUUIDforLUW(agent, classOfEciRequest, eciRequest);
						// No original array exists here, so cleanup takes this one off again and
						// puts the length fields back to 0.
						InsertBufferAndGuidAndSequence(agent, propertiesMap, classOfEciRequest, eciRequest, null, 0, uuid, propFlagEnable);

						return;
					} else {
						if (channelProgramNamePattern != null) {
							// we need to check if this program's name will be serialized to the channel
							if (!channelProgramNamePattern.matcher(programName).matches()) {
								return;
							}
						}

						// create a channel and add it to the request
						try {
							// With IPIC, a new channel named WILY_CHANNEL is attached. Cleanup
							// recognises it by that name and detaches it.
							Constructor<?> channelConstructor = JavaGatewayNameFormatter
									.loadChannelConstructor(eciRequest);

							Object newChannelInsertedByTracer = channelConstructor
									.newInstance(SYSVIEW_INTEGRATION_CHANNEL);

							Method setChannelMethod = eciRequest.getClass().getMethod(kSetChannelMethodKey,
									newChannelInsertedByTracer.getClass());
							setChannelMethod.invoke(eciRequest, newChannelInsertedByTracer);

							channel = newChannelInsertedByTracer;
							weAddedAChannel = true;
						} catch (Exception ex) {
							feedbackChannel.debug(module, ex.getLocalizedMessage());
							return;
						} catch (NoClassDefFoundError t) {
							// NoClassDefFoundError is an Error, not an Exception, so the catch
							// above would not stop it when the channel class is absent.
							feedbackChannel.debug(t);
							return;
						}
					}
				} else {
                    if (channelProgramNamePattern != null) {
                        // we need to check if this program's name will be serialized to the channel
                        if (!channelProgramNamePattern.matcher(programName).matches()) {
                            return;                     
                        }
                    }
                }  // at this point, the channel parameter is populated

				// get or create a container and place the guid and the sequence id in the container
				Class<?>[] getContainerParms = new Class[1];
				getContainerParms[0] = String.class;

				// getContainer is treated as throwing when the container is absent. Only in that
				// case is a container created and recorded for removal.
				Method getContainerMethod = channel.getClass().getMethod(kGetContainerMethodKey, getContainerParms);
				Method createContainerMethod = channel.getClass().getMethod(kCreateContainerMethodKey,
						String.class, String.class);

				// --------------------------------------------------------------
				try {
					getContainerMethod.invoke(channel, SYSVIEW_INTEGRATION_GUID);
				} catch (Exception ex) {
					// a null container, and create with the guid
					String uuid = generateUUIDforLUW(agent, classOfEciRequest, eciRequest);
					createContainerMethod.invoke(channel, SYSVIEW_INTEGRATION_GUID, uuid);
					// The LUW id is generated only when the GUID container is created, so an
					// existing container leaves the extended-mode state untouched.
					insertedGUIDContainer = true;
					// weDecorated, which drives the correlation parameters in finishTrace, is set
					// only when the GUID container was created here.
					weDecorated = true;
				}
				// --------------------------------------------------------------
				try {
					getContainerMethod.invoke(channel, SYSVIEW_SEQUENCE_ID_NAME);
				} catch (Exception ex) {
					// a null container, and create with the sequence id
					createContainerMethod.invoke(channel, SYSVIEW_SEQUENCE_ID_NAME, SYSVIEW_SEQUENCE_ID_VALUE);
					insertedSeqIDContainer = true;
				}
				// --------------------------------------------------------------
				try {
					getContainerMethod.invoke(channel, SYSVIEW_TT_PROP_FLAG);
				} catch (Exception ex) {
					// a null container, and create with the prop flag
					if (propFlagEnable) {
						createContainerMethod.invoke(channel, SYSVIEW_TT_PROP_FLAG, SYSVIEW_TT_PROP_FLAG_VALUE_TRUE);
					} else {
						createContainerMethod.invoke(channel, SYSVIEW_TT_PROP_FLAG, SYSVIEW_TT_PROP_FLAG_VALUE_FALSE);
					}
					insertedPropFlagContainer = true;
				}
				// --------------------------------------------------------------
				// correlation id container
				try {
					getContainerMethod.invoke(channel, NEW_CORRELATION_ID);

				} catch (Exception ex) {
					final String corId = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();

					createContainerMethod.invoke(channel, NEW_CORRELATION_ID, corId);
					insertedCorIdContainer = true;
					feedbackChannel.info("Channel Mode :Cor id set to channel " + corId);

				}
				


				if (propertiesMap != null) {
					propertiesMap.put("Communication Method", "CTG Channel");
				}
			} // end of commarea==null branch
        }
        catch (Exception ex) {
            if(null != feedbackChannel)
            {
            	 feedbackChannel.error(module, "Failed to insert decoration: " + ex.getLocalizedMessage(), ex);
            }
            else
            {
            	ex.printStackTrace();
            }
        }
    }

	/**
	 * This is a static switch: turning it off affects every thread for the rest of the process.
	 */
	private static final void setIpicIsSupported(boolean isSupported)
	{
		IPICisSupported = isSupported;
	}

	private static final void setReportOldCtgErrorOnlyOnce(boolean reportOnce)
	{
		reportOldCTGErrorOnlyOnce = reportOnce;
	}
}
