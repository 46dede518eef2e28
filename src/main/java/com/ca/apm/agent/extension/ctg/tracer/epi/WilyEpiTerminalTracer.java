/*
 * Traces EPI terminal calls made through the CICS gateway client as blame points and reports
 * per-terminal and aggregate metrics. ITracer_startTrace asks getComponentName for a metric name.
 * That name is built from the call type shared through WilyJavaGatewayTracer and, for send, from
 * the gateway server name, transaction id and screen read by reflection. The method returns null
 * for ECI types and marks clear-screen sends to be skipped. The flags and names it leaves in
 * instance fields are read back by ITracer_finishTrace, which must follow on the same instance.
 * There they drive request counts, open counts and times, and error counts from CICS return codes
 * or thrown exceptions.
 */
package com.ca.apm.agent.extension.ctg.tracer.epi;

import com.ca.apm.agent.extension.ctg.tracer.client.WilyJavaGatewayTracer;
import com.ca.apm.agent.extension.zos.tools.DebugController;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.wily.introscope.agent.stat.IDataAccumulator;
import com.wily.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.wily.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.introscope.stat.blame.BlameStackSnapshot;
import com.wily.util.properties.AttributeListing;

import java.lang.reflect.Method;
import java.net.URLClassLoader;

/**
 * Fields carry state from ITracer_startTrace to ITracer_finishTrace, so each finish reports
 * against whatever the latest start on this instance left behind.
 */
public final class WilyEpiTerminalTracer extends BlamePointTracer
{
    private static final String CLASS_NAME = WilyEpiTerminalTracer.class.getSimpleName();

    /**
     * Read by reflection from getServerName on send; added to the terminal component name and to
     * error messages.
     */
    private String gatewayName;   
    /**
     * Set on send from getTransID, or else from screen field 1; published through
     * WilyJavaGatewayTracer.set_epi_TranId.
     */
    private String tranId;
    private String cics_ErrMessage;
    private String err_detect_errMessage;
    /**
     * Return value of the last send; a null result counts as 0, and any nonzero value is treated
     * as an error.
     */
    private int    cics_RetCode;
    public String  Eci_HLQ;
    public  String errorInterval_Agg_Stats;


	/**
	 * Name from the last getComponentName; finishTrace reuses it, and null there means the call is
	 * not reported.
	 */
	private String epi_ComponentName;
    /**
     * Aggregate prefix plus API type, set only on send; finishTrace uses it for the second request
     * count of call type 3.
     */
    private String epi_base_name;
    public  long is_open;
    /**
     * Set by connect; makes startTrace store a wall-clock start and finishTrace report open count
     * and response time.
     */
    private boolean request_is_an_open;
    /**
     * Set by send; enables the return-code check and adds the gateway to error messages.
     */
    private boolean request_is_flow;
    /**
     * True on send unless the screen is cleared; enables request counts and TranId in error
     * messages.
     */
    private boolean trace_START_details;
	private boolean error_detected;
	/**
	 * Set on a clear-screen send; both startTrace and finishTrace then return early, so no blame
	 * trace begins or ends.
	 */
	private boolean skip_tracing;
	private final DebugController debugger;
	
    String obj_ClassName;   
    Class  obj_Class;  
    /**
     * One of the instanceof_ codes below, or -1 for other classes; getComponentName overwrites it
     * with instanceof_ECIRequest for ECI call types.
     */
    int    obj_InstanceOf;   
    
    String parm_ClassName;   
    Class  parm_Class;  
    int    parm_InstanceOf;   
    
    String methodName;
    Class   tcpgw_class;
    Class   eciin_class;
    ClassLoader  cloader;
    URLClassLoader   uloader;
    public  String str_API_Type;
    public  Long   curr_Eci_Epi_API_TypeL;
    public  String curr_Epi_TranId;

    public  Thread parentThread;
    public  Thread   curr_Thread;

    /**
     * Call type with 0 raised to 3; finishTrace reads it to decide on the base aggregate count.
     */
    long   curr_Eci_Epi_Call_value;

       public static final  int    instanceof_ECIInteraction      = 1;
       public static final  int    instanceof_TcpJavaGateway      = 2;
       public static final  int    instanceof_SslJavaGateway      = 3;
       public static final  int    instanceof_ECIRequest           = 4;
       public static final  int    instanceof_EPIRequest           = 5;
       public static final  int    instanceof_GatewayRequest           = 6;
       public static final  int    instanceof_EPIGateway           = 7;
       
    
    /**
     * Metric names join a prefix with one of the suffixes, e.g. "CTG
     * Client|CTG_Aggregates|JCA_EPI:Aggregate Terminal Errors".
     */
    public  static final String kFrontend_Aggregates_Metric_HLQ = "CTG Client|CTG_Aggregates";
	public  static final String kFrontend_Details_Metric_HLQ    = "CTG Client|Client_to_Server_Details";
	public  static final String kAggregate_Request_Count_Suffix = ":Aggregate Request Count";
	public  static final String kAggregate_Open_Count_Suffix    = ":Aggregate Opens";
	public  static final String kAggregate_Open_RspTime_Suffix  = ":open Response Time (ms)";
	public  static final String kAggregate_Error_Count_Suffix   = ":Aggregate Errors";
	public  static final String kAggregate_Term_Error_Count_Suffix   = ":Aggregate Terminal Errors";

    /**
     * Classifies the sample object's class by exact name only, so a subclass of a listed class
     * gets -1.
     */
    public WilyEpiTerminalTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
    {        
	super(agent, parameters, probe, sampleTracedObject);

        this.debugger = new DebugController(agent);
        Eci_HLQ = kFrontend_Details_Metric_HLQ;
        epi_ComponentName  = null;
        epi_base_name      = null;
        gatewayName        = null;
        tranId             = null;
        cics_RetCode       = 0;
        cics_ErrMessage    = null;
        err_detect_errMessage = null;
        is_open            = 0;
        request_is_an_open   = false;
        request_is_flow      = false;
        trace_START_details  = false;
        skip_tracing       = false;
        errorInterval_Agg_Stats = null;
        
        try 
        {
           parentThread      =  Thread.currentThread();
           // A null sample object throws here and is caught, leaving obj_InstanceOf at its default
           // 0 while parentThread is already set.
           obj_Class          =  sampleTracedObject.getClass();
           obj_ClassName      =  obj_Class.getName(); 
           if (obj_ClassName.equals("com.ibm.connector2.cics.ECIInteraction"))
               obj_InstanceOf = instanceof_ECIInteraction;
           else
        	   if (obj_ClassName.equals("com.ibm.ctg.client.TcpJavaGateway"))
                   obj_InstanceOf = instanceof_TcpJavaGateway; 
        	   else
        		   if (obj_ClassName.equals("com.ibm.ctg.client.SslJavaGateway"))
                     obj_InstanceOf = instanceof_SslJavaGateway;
                    else
                        if (obj_ClassName.equals("com.ibm.ctg.client.ECIRequest"))
            		      obj_InstanceOf = instanceof_ECIRequest; 
            	        else
            	           if (obj_ClassName.equals("com.ibm.ctg.client.EPIRequest"))
            		           obj_InstanceOf = instanceof_EPIRequest; 
            	           else
            	        	   obj_InstanceOf = -1;        
        }
        catch (Exception ex)
        {  
     	    printDebugMessage("WilyEpiTerminalTracer: zOS can't find the class: ", ex);
        }
    }

    //  
	//  createDataAccumulator() - returns a long average accumulator for the given metric name
	protected final IDataAccumulator createDataAccumulator(String formattedMetricName)
     {
        return	getDataAccumulatorFactory().safeGetLongAverageDataAccumulator(formattedMetricName);
     } //  end of createDataAccumulator() 

    
     //
     //  getComponentName() - builds the component name from the API type; for send() the gateway
     //       server name and transaction id are appended, for connect() the request is marked as an open
     //
     protected String getComponentName(InvocationData invocationData)
     {
    // Prefers a component name already set on the invocation; only when there is none is one
    // formatted from the probe's parameterized name.
    epi_ComponentName = invocationData.getOriginalComponentName();
    if (epi_ComponentName == null) 
	epi_ComponentName = formatParameterizedName(invocationData);

    Object invokeObject = invocationData.getInvocationObject();
    if (invokeObject == null)        // Skip Static Methods
         return epi_ComponentName;
    
    // The call type read here decides below whether this call is reported at all; ECI types end
    // the method early.
    curr_Eci_Epi_API_TypeL  = WilyJavaGatewayTracer.get_Eci_Epi_Call_Type();  
    curr_Eci_Epi_Call_value = curr_Eci_Epi_API_TypeL; 
    // A call type of 0, none set on this thread, is raised to 3, so it reports as "|BASE_ECI_EPI"
    // and also gets the extra aggregate count in finishTrace. The ECI types 1 and 2 stay.
    if (curr_Eci_Epi_Call_value == 0) 
    	curr_Eci_Epi_Call_value = 3;  
    
    //  ECI call types return null so that this tracer does not report them
    switch((int) curr_Eci_Epi_Call_value) {
    case 0:
    	str_API_Type = "|BASE_ECI_EPI";
    	obj_InstanceOf = instanceof_ECIRequest;
    	return null;
    case 1:
    	str_API_Type = "|JCA_ECI";
    	obj_InstanceOf = instanceof_ECIRequest;
    	return null;
    case 2:
    	str_API_Type = "|CCF_ECI";
    	obj_InstanceOf = instanceof_ECIRequest;
    	return null;
    case 3:
    	str_API_Type = "|BASE_ECI_EPI";
        break;
    case 4:
    	str_API_Type = "|JCA_EPI";
    	break;
    case 5:
        str_API_Type = "|CCF_EPI";
    	 break;
    case 6:
    	str_API_Type = "|LOCAL_ECI";
    	obj_InstanceOf = instanceof_ECIRequest;
    	return null;
    case 7:
    	str_API_Type = "|LOCAL_EPI";
    	break;
    default:
    	str_API_Type = "";
    }
  
    // Everything from the placeholder onward is replaced by the API type, e.g. "CTG
    // Client|X|XXX_XXX_CT|T" with type 4 becomes "CTG Client|X|JCA_EPI". An absent placeholder, or
    // one at index 0, leaves the name as is.
    int i = epi_ComponentName.indexOf("|XXX_XXX_CT");
    if (i > 0)
    {
        StringBuffer strBuf = new StringBuffer(epi_ComponentName.substring(0, i));
        strBuf.append(str_API_Type);
        epi_ComponentName = strBuf.toString();
    }
    
   
    try 
    {
    obj_Class         =  invokeObject.getClass();
    obj_ClassName     =  obj_Class.getName(); 
    skip_tracing = false;
    // Only send and connect change the flags. For any other method they keep the values from the
    // previous call on this instance, and the name is returned as built above.
    methodName        =  invocationData.getProbeInformation().getProbeIdentification().getProbeMethodName();
  
   if (methodName.equals("send"))
   {
     trace_START_details  = true;      
     request_is_flow      = true;
     request_is_an_open   = false;
     
     	 // E.g. call type 4 gives "CTG Client|CTG_Aggregates|JCA_EPI".
     	 epi_base_name = kFrontend_Aggregates_Metric_HLQ+str_API_Type;
     
        Class[]  paramTypes = new Class[0];        
        // The request's getters are called by reflection. A missing method or a null screen or AID
        // throws, and the catch below returns the name built so far, with the send flags already
        // set.
        Method   getServerNameMethod = invokeObject.getClass().getMethod("getServerName", paramTypes);
        Method   getTransIdMethod    = invokeObject.getClass().getMethod("getTransID", paramTypes);
        gatewayName    = (String) getServerNameMethod.invoke(invokeObject, (Object[]) null);
        tranId         = (String) getTransIdMethod.invoke(invokeObject, (Object[]) null);   
        
        Method  getScreenMethod    = invokeObject.getClass().getMethod("getScreen", paramTypes);
        Object  Scrn               = getScreenMethod.invoke(invokeObject, (Object[]) null);
        Class   scrnClass          = Scrn.getClass();
		Method  getClientAidMethod = scrnClass.getMethod("getAID", paramTypes);
		Object  curr_AID           = getClientAidMethod.invoke(Scrn, (Object[]) null);
		//   Note:  for "clear scrn" ONLY, DO NOT COLLECT TRAN Metrics
		Class  AID_Class           = curr_AID.getClass();
		Method    getStringMethod  = AID_Class.getMethod("toString",paramTypes);    
		String    return_String    = (String) getStringMethod.invoke(curr_AID, (Object[]) null);
	    // A clear-screen send is not reported. It returns the base name instead of a terminal name
	    // and resets the shared tran id.
	    if (return_String.startsWith("clear"))
	    {
	       trace_START_details  = false;
	       skip_tracing         = true;
	                 //  reset the shared transaction id back to "_"
	       WilyJavaGatewayTracer.set_epi_TranId("_");
   		   return epi_base_name;   
	    }

       if (tranId == null)
       {  
		//  fall back to the first 4 characters of screen field 1
		Class[]  fld_paramTypes  = {int.class};
		Method getScreenFldMethod  = scrnClass.getMethod("field",fld_paramTypes);

		Integer   fld_num             = new Integer(1);
		Object    fld0             = getScreenFldMethod.invoke(Scrn, fld_num);
		if (fld0 != null)
        {
		   return_String = null;   
		  Class fld0Class           = fld0.getClass();
		  Method    getFieldTextMethod  = fld0Class.getMethod("getText",paramTypes);
		    try
			{	    	              
		        return_String    = (String) getFieldTextMethod.invoke(fld0, (Object[]) null);  
		    } catch (Exception encexcp) 
		    {
		    	printDebugMessage("    ---WILY_WILY--- getComponentName()_EPITerminal  Terminal  START_TRAN flow() blew with unsupported encoding error: ", encexcp); 
		    }
		    
		    if  (return_String != null)
		       tranId = return_String.substring(0, Math.min(return_String.length(), 4));
	    }
		}

        // Cuts the name at "Terminal" and appends gateway and tran id, e.g. "CTG
        // Client|EPI|Terminal" with GW1 and T001 becomes "CTG Client|EPI|GW1|T001". Without
        // "Terminal", substring throws and the catch returns the earlier name.
        i = epi_ComponentName.indexOf("Terminal");
        StringBuffer strBuf = new StringBuffer(epi_ComponentName.substring(0, i));
        strBuf.append(gatewayName);
        strBuf.append("|");
        strBuf.append(tranId);
        epi_ComponentName = strBuf.toString();

        invocationData.setComponentName(epi_ComponentName);

        // Publishes this tran id through WilyJavaGatewayTracer; the clear-screen branch sets it
        // back to "_".
        WilyJavaGatewayTracer.set_epi_TranId(tranId);

        return epi_ComponentName;
    }
    else
    {
    	if (methodName.equals("connect"))
        {
          request_is_an_open = true;    
          request_is_flow    = false;   
          trace_START_details  = false;
          // A connect keeps the API-typed name and is reported only as an open, not as a request.
          invocationData.setComponentName(epi_ComponentName);
          return epi_ComponentName;
        }
    }               
   }
    catch (Exception ex)
    {
    	printDebugMessage("    ---WILY--- EPI getComponentName()_EPITerminal exception: ", ex);
    }
     
    return epi_ComponentName;
}

    
    //  
	//  ITracer_startTrace()
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) 
     {
        try
        {
            epi_ComponentName = getComponentName(invocationData);
                                
            if (skip_tracing)    //  Valid but NON-reporting "Component"
        		return;
            if (epi_ComponentName == null)
            {
              	return;
            }  
            
            invocationData.setComponentNameAt(epi_ComponentName, tracerIndex);
            
        } 
        catch (Exception ex)
        {
        	printDebugMessage("    ---WILY--- EPI getComponentName()_EPITerminal exception: ", ex);
        }                                                     
        
        // The start time must be stored here, since finishTrace reads getWallClockElapsedTimeAsInt
        // for the open response time.
        if (request_is_an_open)
        {
		invocationData.storeWallClockStartTime();
		}
		
        doStartBlamePointTrace(tracerIndex, invocationData);   
     }   //  end of startTrace()


    
    
    	//  
		//  ITracer_finishTrace()
     public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData)
     {
	       // Taken from the field set by startTrace rather than from invocationData, so it belongs
	       // to the latest start on this instance.
	       String                    stack_epi_ComponentName = epi_ComponentName;         	  
	    
    		if (skip_tracing)
    		   return;
            if (epi_ComponentName == null)
            	return;
            		
            // One snapshot for this name is passed to every counter and average updated below.
            BlameStackSnapshot blameStackSnapshot = getComponentTracer().getSnapshot(stack_epi_ComponentName);
            
            // Cleared for each call; either a nonzero return code or a thrown exception sets it.
            error_detected = false;
            if (invocationData.hasMethodResultAvailable())
            {
            	if (request_is_flow)
            	{
            	  // The send result is read as an Integer CICS return code; a null result counts
            	  // as 0, so only nonzero values mark an error.
            	  Integer retCode = (Integer)invocationData.getInvocationReturnValueAsObject();
            	  if (retCode != null)
            		cics_RetCode = retCode.intValue();
            	  else
            	        cics_RetCode = 0;
            	  if (cics_RetCode != 0)
            	  {  
            		error_detected = true;
            	    // A single space stays as the text if getCicsRcString can't be called on
            	    // parameter 0.
            	    cics_ErrMessage       = " ";
            	    try {
            	    Object parmObject     = invocationData.getInvocationParameterAsObject(0);
            	    Class[] paramTypes = new Class[0];
                	Method getCicsRcStringMethod = parmObject.getClass().getMethod("getCicsRcString",paramTypes);
           	        Object  returnValue       = getCicsRcStringMethod.invoke(parmObject , (Object[]) null);
               		cics_ErrMessage = returnValue.toString();
               	    } catch (Exception excp)  {
               	    	printDebugMessage("    ---WILY--- flow()_EPITerminal getCicsRc() failed: ", excp);  
               	    }
 	                // E.g. "Transaction invoke error: 12  <rc text>  TranId=T001  Gateway=GW1";
 	                // the TranId part is left out when trace_START_details is false.
 	                if (trace_START_details)
         	     	   err_detect_errMessage    = "Transaction invoke error: "+cics_RetCode+"  "+cics_ErrMessage+"  TranId=" + tranId+"  Gateway="+gatewayName;
             	    else
             	       err_detect_errMessage    = "Transaction invoke error: "+cics_RetCode+"  "+cics_ErrMessage+"  Gateway="+gatewayName;
            	  
            	    String errorMetricName = stack_epi_ComponentName + ":Errors Per Interval";  	  
           	   	
      	     	   // The boundary error and the per-interval error count are recorded only when
      	     	   // flagErrorInManagedApplication accepts the message.
      	     	   if (ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(err_detect_errMessage))
	    		   {
	    			getAgent().IAgent_getComponentTracer().noteBoundaryError();
	    			try {
	    		    getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(errorMetricName).ILongIntervalCounterDataAccumulator_addSingleIncident();
	    			} catch(Exception e) {
           		printDebugMessage("    ---WILY--- flow() exception Bad name: ", e);
           		}
	    		   }
            	  }
            	}  // end of request_is_flow
            }	//  end of hasMethodResultAvailable()
            	
            
            if (invocationData.hasInvocationThrownException())
            {
            	error_detected = true;
            	// The exception message replaces any return-code message built above; for a send,
            	// tran id and gateway are appended to it.
            	err_detect_errMessage = invocationData.getInvocationThrownException().getMessage();
           	   	if (request_is_flow)
      	     	{
      	     	  if (trace_START_details)
      	     	    err_detect_errMessage    = err_detect_errMessage+"  TranId=" + tranId+"  Gateway="+gatewayName;
      	     	  else
      	     	     err_detect_errMessage    = err_detect_errMessage+"  Gateway="+gatewayName;
            	}
           	    	  	   	
           	   String errorMetricName = stack_epi_ComponentName + ":Errors Per Interval";        	  
           			if (ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(err_detect_errMessage))
         		   {
         		      getAgent().IAgent_getComponentTracer().noteBoundaryError();
         		      try{
         			  getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(errorMetricName).ILongIntervalCounterDataAccumulator_addSingleIncident();
         		      } catch(Exception e) {
           			printDebugMessage("    ---WILY--- EPI exception Bad name: ", e);
           		      }
         		   }
            }
            
            // The per-terminal request count is made only for sends that were not clear-screen.
            if (trace_START_details)
            {
            /*
             * report aggregate transaction count metric
             */
        	 String  formattedMetricName = new String(stack_epi_ComponentName + kAggregate_Request_Count_Suffix);
	          IIntegerFluctuatingCounterDataAccumulator counter = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
	          counter.IIntegerFluctuatingCounterDataAccumulator_increment(blameStackSnapshot);
          
	          // The second count goes under the aggregate base name that send set. Only call type
	          // 3 reaches this branch, including a type of 0 raised to 3.
	          if (curr_Eci_Epi_Call_value == 3) 
              {
          	    formattedMetricName = new String(epi_base_name + kAggregate_Request_Count_Suffix);
	             
          	      counter = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
	             counter.IIntegerFluctuatingCounterDataAccumulator_increment(blameStackSnapshot);
              }
           }
            
            if (request_is_an_open)
            {
            	/*
                 * report aggregate connect metrics
                 */
            	 String  formattedMetricName = new String(stack_epi_ComponentName + kAggregate_Open_RspTime_Suffix);
	             IIntegerAverageDataAccumulator average = getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(formattedMetricName);
	             // Elapsed time since the start stored in ITracer_startTrace, recorded into an
	             // integer average.
	             average.IIntegerAggregatingDataAccumulator_recordDataPoint(invocationData.getWallClockElapsedTimeAsInt() , blameStackSnapshot);
              
            	 formattedMetricName = new String(stack_epi_ComponentName + kAggregate_Open_Count_Suffix);
	             IIntegerFluctuatingCounterDataAccumulator  counter = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
	             counter.IIntegerFluctuatingCounterDataAccumulator_increment(blameStackSnapshot);
            	  
            }
            
            if (error_detected)
            {
            
               // Counted for any errored call under the aggregate prefix, e.g. "CTG
               // Client|CTG_Aggregates|CCF_EPI:Aggregate Terminal Errors". With an unknown call
               // type the API type part is empty.
               String  formattedMetricName = new String(kFrontend_Aggregates_Metric_HLQ + str_API_Type+ kAggregate_Term_Error_Count_Suffix);
	            IIntegerFluctuatingCounterDataAccumulator counter = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
	            counter.IIntegerFluctuatingCounterDataAccumulator_increment(blameStackSnapshot);
                
               if (request_is_flow)
               {
            	   if (trace_START_details)
            	   { 
            	   // Per-terminal error count, made only for sends that also got a request count.
            	   formattedMetricName = new String(stack_epi_ComponentName + kAggregate_Error_Count_Suffix);
 	                counter = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
 	                counter.IIntegerFluctuatingCounterDataAccumulator_increment(blameStackSnapshot);
            	   }
               }  //  end of flow()	    
            } // end of error_detected
            
            //  Finish the blame point trace; skipped above when this invocation is not traced
      super.ITracer_finishTrace(tracerIndex, invocationData);
    }

     private void printDebugMessage(String message)
     {
    	 debugger.printDetail(CLASS_NAME + " : " + message);
     }
       
     /**
      * Adds the exception's message to the detail line, then prints the stack trace to standard
      * error.
      */
     private void printDebugMessage(String message, Exception exception)
     {
    	 printDebugMessage(message + " : " + exception.getMessage());
         exception.printStackTrace();
     }

    public String toString()
    {	 
        // Last error message built by finishTrace, or null if no error has been seen yet.
        return err_detect_errMessage;   	    		
    }
}
