/*
 * Turns CTG server ECI requests over IPIC into per-container metrics by reading request, channel
 * and container objects through reflection. getComponentName sorts each traced object by its exact
 * class name. For a ServerECIRequest it only leaves a gateway name in a per-thread slot and
 * produces no name. For an ISCECIRequest it joins that gateway with the program and channel names
 * into a metric path. startTrace resolves the path and stores it on the call's data. finishTrace
 * restores that state, resolves the path again, then walks the saved channel's containers and
 * feeds their sizes and counts into accumulators.
 */
package com.ca.apm.agent.extension.ctg.tracer.server;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.agent.stat.IDataAccumulator;
import com.wily.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.wily.introscope.agent.stat.ILongFluctuatingCounterDataAccumulator;
import com.wily.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.properties.AttributeListing;
import com.wily.wilyassert.Assertion;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;

/**
 * Tracer for CTG server ECI requests over IPIC. A ServerECIRequest records its gateway name on the
 * current thread, and a later ISCECIRequest on that thread uses it to report per-container size
 * and call metrics. Only one instance exists, so startTrace keeps the fields below on the call's
 * data for its finishTrace, and both hold the tracer's lock.
 */
public final class ISCECIRequestTracer extends ASingleInstanceTracerFactoryHC
{
	  
	  /**
	   * Obtained from the agent in the constructor; every accumulator used by finishTrace and
	   * createDataAccumulator is looked up from it by full metric name.
	   */
	  DataAccumulatorFactory dataAccumulatorFactory;
	  
	  /**
	   * Channel returned by getChannel for the current ISCECIRequest, with its class in the next
	   * field; startTrace clears both, getComponentName fills them, and they reach finishTrace
	   * through the stored start state.
	   */
	  Object channelObj; 
	  Class channelObj_Class; 
	  /**
	   * Set whenever getComponentName decides the invocation yields no metrics. It is cleared at
	   * every startTrace, set at finishTrace when startTrace kept no state for the call, and
	   * checked by both startTrace and finishTrace.
	   */
	  private boolean skip_this_class;
	  
	  /**
	   * Metric path in the form kBackend_IPIC_Metrics_HLQ|gateway|program|Channel name; the
	   * globals name is kBackend_Global_Server_Stats_HLQ|gateway, and the gateway is the
	   * normalised form built in getComponentName.
	   */
	  private String eci_ComponentName;
	  private String eci_GlobalsName;
	  private String eci_GatewayName;
	
	  /**
	   * Root of every per-program path; the suffixes below are appended after a container segment
	   * or after the globals name to form each metric's name.
	   */
	  public static final String kBackend_IPIC_Metrics_HLQ = "CTG Server|CTG_to_CICS_ECI_IPIC";
	  public static final String kAggregate_Container_Invokes_Suffix = ":Container Aggregate Invocations Count";
	  public static final String kAggregate_Container_Size_Suffix = ":Container Aggregate Bytes Sent/Received";
	  public static final String kDetail_Container_Size_Suffix = ":Container Current Bytes Sent/Received";
	  public static final String kDetail_Invokes_Per_Interval_Suffix = ":Container Invocations Per Interval";
	  public static final String kAggregate_Error_Count_Suffix = ":Program Aggregate Errors";
	  public static final String kAggregate_Reqs_per_Interval_Suffix = ":Program Invocations Per Interval";
	  public static final String kAggregate_RspTime_Suffix = ":Program Average Response Time(ms)";
	  public static final String kAggregate_Prog_Count_Suffix = ":Aggregate Program Count";
	  public static final String kError_Count_Suffix = ":Aggregate Errors";
	  /**
	   * Root of the per-server path; finishTrace appends the gateway and
	   * kAggregate_Container_Size_Suffix to total container bytes per server.
	   */
	  public static final String kBackend_Global_Server_Stats_HLQ = "CTG Server|CTG_Global_Statistics|Individual_Servers";
	  
	  /**
	   * Replaces any component name ending in :execute, so such calls are filed under one defaults
	   * node.
	   */
	  public static final String AGENT_DEFAULTS_NODE = "CTG Server|CTG_Global_Statistics|Agent_Defaults";
	  /**
	   * Key for the five-element array startTrace puts on the call's data; restoreStartState reads
	   * it by position, so the order component, globals, gateway, channel, channel class must
	   * match on both sides.
	   */
	  private static final String kStartState_Key = "CTG Server IPIC Start State";
	  
	  /**
	   * Computed once in the constructor from a kNone request and handed back unchanged by
	   * ITracerFactory_getReentrancyLevel.
	   */
	  private final ReentrancyLevel fReentrancyLevel;
	  
	  
	  
	  /**
	   * Starts with no resolved names and the skip flag clear; names are only filled once
	   * getComponentName sees an ISCECIRequest.
	   */
	  public ISCECIRequestTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	  {
	    super(agent, parameters, probe, sampleTracedObject);
	    this.fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
	    this.dataAccumulatorFactory = agent.IAgent_getDataAccumulatorFactory();
	    
	    this.eci_ComponentName = null;
	    this.eci_GlobalsName = null;
	    this.eci_GatewayName = null;
	    
	    this.skip_this_class = false;
	  }
	  
	  /**
	   * Always answers false, so the factory never reports itself shut off.
	   */
	  public boolean ITracerFactory_isShutoff()
	  {
	    return false;
	  }
	  
	  public final ReentrancyLevel ITracerFactory_getReentrancyLevel()
	  {
	    return this.fReentrancyLevel;
	  }
	  
	
	  
	  
	  
	  
	  @Override
	  protected final IDataAccumulator createDataAccumulator(final String formattedMetricName){
	    return this.dataAccumulatorFactory.safeGetLongAverageDataAccumulator(formattedMetricName);
	  }
	  
	  
	  /**
	   * Resolves the metric path for the traced request, or returns null when the call yields no
	   * metrics. A ServerECIRequest only records its gateway for the thread and sets the skip
	   * flag. An ISCECIRequest is read through getProgram, getChannel and the channel's getName,
	   * then joined with the thread's gateway. On success the names, channel and channel class are
	   * written to the instance fields, which both callers read right after the call. On any
	   * failure those fields keep whatever values they held before.
	   */
	  synchronized String getComponentName(InvocationData data, String default_eci_ComponentName)
	  {
		  String stack_eci_ComponentName = default_eci_ComponentName;
		  // The globals name starts equal to the default and only changes once a gateway is known.
		  String stack_eci_GlobalsName = stack_eci_ComponentName;
		  String stack_eci_GatewayName = null;
		  
		  
		  Object invokeObject = data.getInvocationObject();
		  // Without an invocation object nothing can be read, so the call is marked to be skipped.
		  if (invokeObject == null)
		  {
			  getModuleFeedback().info(" ---WILY--- getComponentName()_IPIC: ANOMALY ALERT0 InvocationObject="+invokeObject
					+ " eci_ComponentName="+stack_eci_ComponentName);
			  
			  this.skip_this_class = true;
			  return null;
			  
		  }
		  
		  
		  // This is where we need to get an ECIRequest's context:
		  // a ServerECIRequest supplies the gateway through its Server field,
		  // an ISCECIRequest supplies the program and the channel
		  
		  Class invoke_Class;
		  Class obj_Class;
		  Class eci_SuperClass;
		  String obj_ClassName;
		  String stack_programName=null;
		  Method getprog_method;
		  Method getchanObj_method;
		  Method getchanName_method;
		  Object stack_channelObj;
		  Class stack_channelObj_Class;
		  String stack_channelName;
		  
		    boolean regular_ipic = true;
			Field serverField = null;
			
			//try to get the class
			try
			{
				obj_Class = invokeObject.getClass();
				if (obj_Class == null)
				{
					//no reflection model
					skip_this_class = true;
					return null;
				}
								
				obj_ClassName = obj_Class.getName();
				if (obj_ClassName == null)
				{
					skip_this_class = true;
					return null;
				}
				
				// Only these two exact class names are handled; a subclass or any other type
				// reaches the assertion and returns null without setting the skip flag.
				if (obj_ClassName.equals("com.ibm.ctg.server.ServerECIRequest"))
				{
					
					regular_ipic = false;
				}
				else
				{
					if ( obj_ClassName.equals("com.ibm.ctg.server.ISCECIRequest") )
					{
						regular_ipic = true;
					}
					else
					{
						getModuleFeedback().info(" ---WILY--- getComponentName()_IPIC: ANOMALY ALERT2 - WRONG InvocationObject="+invokeObject
								+ " eci_ComponentName="+stack_eci_ComponentName);
						
						Assertion.wilyAssert("---WILY--- getComponentName()_IPIC: expected a ISCECIRequest object");
						return null;
					}
				}
				
				if (regular_ipic == false) // ServerECIRequest
				{
						// The Server field is looked up on the ServerECIRequest's superclass;
						// getDeclaredField throws NoSuchFieldException when it is absent, and the
						// catch below logs that.
						eci_SuperClass = obj_Class.getSuperclass();
						if (eci_SuperClass != null)
							serverField = eci_SuperClass.getDeclaredField("Server");

						if (serverField != null) 
						{
							stack_eci_GatewayName = (String)serverField.get(invokeObject);
							
							String gatewayName = stack_eci_GatewayName;
							//-------------------------------------------------------
						      // a URL such as "http://host:port" becomes "host__port"
						      int url_Index = gatewayName.indexOf(":");
						      if ( (url_Index > 0) && (gatewayName.charAt(url_Index+1) == '/'))
						      {
						        // this works on a URL
						        int url_End = gatewayName.length();
						        
						        int port_Index = gatewayName.indexOf(":",url_Index+1);
						        if ( (port_Index > 0) && (port_Index < url_End))
						          url_End = port_Index;  
						        if ( port_Index > 0)
						        {
						          String portnum_str = gatewayName.substring(port_Index+1, gatewayName.length());
						          // url_Index + 3 steps past the colon and both slashes; the host
						          // ends at the port's colon.
						          gatewayName = gatewayName.substring(url_Index + 3, url_End);
						          gatewayName = gatewayName + "__" + portnum_str;
						        }
						        else
						          gatewayName = gatewayName.substring(url_Index + 3);
						      }
						      stack_eci_GatewayName = gatewayName;
						      
						     
						}

						// The normalised gateway stays on this thread for the ISCECIRequest that
						// follows; a null field value records zOS_CONTAINERS instead.
						if (stack_eci_GatewayName != null)
							set_ipic_Server_Name(stack_eci_GatewayName);
						else
							set_ipic_Server_Name("zOS_CONTAINERS");
						
						// The ServerECIRequest call itself produces no metrics, so it is marked
						// skipped once its gateway is recorded.
						this.skip_this_class = true;
						return null;
				}
			 	
			}
			catch (Exception ex)
			{
				// Errors here return null without setting the skip flag; startTrace still stops
				// because the name is null.
				getModuleFeedback().error( " ---WILY--- getComponentName()_IPIC: exception1: "+ex.getMessage()
						+" Thread="+ Thread.currentThread());
				return null;
			}   
			
		    
	    	
		  
		  //if we are here, we know the object is a ISCECIRequest
		    
		  
		
			//now get the program name and the channel accessor
		  
	  
			try
			{
					invoke_Class = invokeObject.getClass();
					if (invoke_Class == null)
					{
						//no reflection model
						this.skip_this_class = true;
						return null;
					}
					
					// getDeclaredMethod finds only methods declared on the runtime class itself,
					// not inherited ones, and throws NoSuchMethodException when absent; the catch
					// below logs that and returns null.
					getprog_method = invoke_Class.getDeclaredMethod("getProgram",new Class[0]);
					if (getprog_method == null)
					{
						this.skip_this_class = true;
						return null;
					}
					
					// A null program name leaves no path to build, so the call is skipped.
					stack_programName = (String) getprog_method.invoke(invokeObject, new Object[0]);
					
					if (stack_programName == null)
					{
						this.skip_this_class = true;
						return null;
					}
					
					
					getchanObj_method = invoke_Class.getDeclaredMethod("getChannel",new Class[0]);
					if (getchanObj_method == null)
					{
						this.skip_this_class = true;
						return null;
					}
			 	
			}
			catch (Exception ex)
			{
				getModuleFeedback().error( " ---WILY--- getComponentName()_IPIC: exception1: "+ex.getMessage()
						+ " Thread="+ Thread.currentThread());
				return null;
			}   
			
			try
			{
					// The channel object is kept so finishTrace can later list its containers.
					stack_channelObj = getchanObj_method.invoke(invokeObject, new Object[0]);
					if (stack_channelObj == null)
					{
						//no channel object
						this.skip_this_class = true;
						return null;
					}
					
					stack_channelObj_Class =  stack_channelObj.getClass();
					if (stack_channelObj_Class == null)
					{
						//no channel class object
						this.skip_this_class = true;
						return null;
					}
					
			 	
			}
			catch (Exception ex)
			{
				getModuleFeedback().error( " ---WILY--- getComponentName()_IPIC: exception2: "+ex.getMessage()
						+ " Thread="+ Thread.currentThread());
				return null;
			}  
			
			
			
			
			try
			{
					getchanName_method =  stack_channelObj_Class.getDeclaredMethod("getName",new Class[0]);
					if (getchanName_method == null)
					{
						// no channelname method in java class
						this.skip_this_class = true;
						return null;
					}
					
					// A null channel name is appended to the path as the text null.
					stack_channelName = (String)getchanName_method.invoke(stack_channelObj,new Object[0]);
					
			 	
			}
			catch (Exception ex)
			{
				getModuleFeedback().error( " ---WILY--- getComponentName()_IPIC: exception3: "+ex.getMessage()
						+ " Thread="+ Thread.currentThread());
				return null;
			}  
		  
			
			
			   
			    
			try
			{
				//---------------------------------------------------------------------------
			      // the gateway was recorded by the preceding ServerECIRequest on this thread
			      stack_eci_GatewayName = get_ipic_Server_Name();
					
			      // A null gateway means nothing has been recorded on this thread, so there is no
			      // server to file the metrics under.
			      if (stack_eci_GatewayName == null)
			      {
					  this.skip_this_class = true;
					  return null;
			      }
			      
			      //special case: we need to handle the case where stack_eci_GatewayName is a url
			      
			      //-------------------------------------------------------
			      // a URL such as "http://host:port" becomes "host__port"
			      int url_Index = stack_eci_GatewayName.indexOf(":");
			      // Same normalisation as in the ServerECIRequest branch; an already stored value
			      // such as host__2006 contains no colon and comes out unchanged.
			      if ( (url_Index > 0) && (stack_eci_GatewayName.charAt(url_Index+1) == '/'))
			      {
			        // this works on a URL
			        int url_End = stack_eci_GatewayName.length();
			        
			        int port_Index = stack_eci_GatewayName.indexOf(":",url_Index+1);
			        if ( (port_Index > 0) && (port_Index < url_End))
			          url_End = port_Index;  
			        if ( port_Index > 0)
			        {
			          String portnum_str = stack_eci_GatewayName.substring(port_Index+1, stack_eci_GatewayName.length());
			          String modified_str = stack_eci_GatewayName.substring(url_Index + 3, url_End);
			          stack_eci_GatewayName = modified_str + "__" + portnum_str;
			        }
			        else
			          stack_eci_GatewayName = stack_eci_GatewayName.substring(url_Index + 3);
			      }
			      //---------------------------------------------------------------------------
			      
			      

			      stack_eci_ComponentName = kBackend_IPIC_Metrics_HLQ + "|" + stack_eci_GatewayName + "|" + stack_programName + "|Channel " + stack_channelName;
			      // Example: gateway host__2006, program PROG1 and channel CH1 give CTG
			      // Server|CTG_to_CICS_ECI_IPIC|host__2006|PROG1|Channel CH1, which becomes the
			      // call's component name.
			      data.setComponentName(stack_eci_ComponentName);
			      
			      stack_eci_GlobalsName = kBackend_Global_Server_Stats_HLQ + "|" + stack_eci_GatewayName;
			      
			      
			} 
			catch (Exception ex)
			{
				  getModuleFeedback().error( " ---WILY--- getComponentName()_IPIC: exception4: "+ex.getMessage()
							+ " Thread="+ Thread.currentThread());
				  return null;
			}
			    
			    // The fields are written only after every step has succeeded.
			    this.eci_ComponentName = stack_eci_ComponentName; 
			    this.eci_GlobalsName = stack_eci_GlobalsName;
			    this.eci_GatewayName = stack_eci_GatewayName;
			    
			    this.channelObj = stack_channelObj; 
			    this.channelObj_Class = stack_channelObj_Class; 
			    
			    return stack_eci_ComponentName; 
	  }
	  
	  
	  /**
	   * Resolves the names for a call and, when the call yields metrics, stores them with the
	   * channel on the call's data. Every early return leaves no stored state, and
	   * restoreStartState turns that into a skip at finish.
	   */
	  public synchronized void ITracer_startTrace(int tracerIndex, InvocationData data)
	  {
	    // Per-call state is cleared first because the single instance still holds the previous
	    // call's values.
	    skip_this_class = false;
		  
	    channelObj = null; 
	    channelObj_Class = null;
	    eci_ComponentName = null;
	    
	    String stack_eci_ComponentName = null; 
	    String stack_eci_GlobalsName= null; 
	    String stack_eci_GatewayName = null; 
	    
	    Object invokeObject;
	    
	    
	    try
	    {
	      // The original component name comes first and the formatted parameter name is the
	      // fallback; with neither, the call is left untraced.
	      stack_eci_ComponentName = data.getOriginalComponentName();
	      if (stack_eci_ComponentName == null)
	    	  stack_eci_ComponentName = formatParameterizedName(data);
	      if (stack_eci_ComponentName == null)
	    	  return;
	      
	      stack_eci_GlobalsName = stack_eci_ComponentName;
	      
	      // Names ending in :execute are filed under the defaults node before getComponentName can
	      // replace the name.
	      if (stack_eci_ComponentName.endsWith(":execute") == true)
	    	  stack_eci_ComponentName = AGENT_DEFAULTS_NODE;
	      data.setComponentNameAt(stack_eci_ComponentName, tracerIndex);
	      
	    }
	    catch (Exception ex)
	    {
	    	getModuleFeedback().error( " ---WILY--- startTrace()_IPIC: startTrace exception1: ", ex);
	      return;
	    }
	    
	    
	    try
	    {
	    	
	    	stack_eci_ComponentName = this.getComponentName(data, stack_eci_ComponentName);
	    	// getComponentName leaves its globals and gateway names in the fields, and they are
	    	// copied here while the lock is still held.
	    	stack_eci_GlobalsName = this.eci_GlobalsName;
	    	stack_eci_GatewayName = this.eci_GatewayName;
	    }
	    catch (Exception ex)
	    {
	    	getModuleFeedback().error( " ---WILY--- startTrace()_IPIC: startTrace exception2: ", ex);
	      return;
	    }
	        
	    
	    
	    
	    
	   
	    
	    // A null name here covers a ServerECIRequest, an unsupported type and a reflection
	    // failure; none of them store start state.
	    if (stack_eci_ComponentName == null)
	        return;
	    if (stack_eci_GlobalsName == null)
	        return;
	    	
	    if (this.skip_this_class == true)
	        return;
	    
	    
	    try
	    {
	      invokeObject = data.getInvocationObject();
	      if (invokeObject == null)
	      {
	        Assertion.wilyAssert(" ---WILY--- Tracer_startTrace()_IPIC: unable to obtain InvocationObject");
	        return;
	      }
	      
	      if (stack_eci_ComponentName.endsWith(":execute") == true)
	    	  stack_eci_ComponentName = AGENT_DEFAULTS_NODE;
	      data.setComponentNameAt(stack_eci_ComponentName, tracerIndex);
	      
	      // The wall-clock start is stored only for calls that go on to store state.
	      data.storeWallClockStartTime();
	      
	    } 
	    catch (Exception ex)
	    {
	    	getModuleFeedback().error( " ---WILY--- startTrace()_IPIC: startTrace exception3: ", ex);
	      return;
	    }
	    
	    
	    
	    
	    //---------------------------------------------
	    // preserve all necessary components of the ISCECIRequest object
	    this.eci_ComponentName = stack_eci_ComponentName;
	    this.eci_GlobalsName = stack_eci_GlobalsName;
	    this.eci_GatewayName = stack_eci_GatewayName;
	    // The channel object itself is stored, so finishTrace reads containers from the same
	    // instance startTrace saw, after the request has run.
	    data.put(kStartState_Key, new Object[] {stack_eci_ComponentName, stack_eci_GlobalsName, stack_eci_GatewayName,
	    		this.channelObj, this.channelObj_Class});
	  }
	  
	  /**
	   * Puts back the fields startTrace kept on the call's data. Without them, startTrace skipped
	   * the call and so does finishTrace.
	   */
	  private void restoreStartState(InvocationData data)
	  {
		  Object[] state = (Object[]) data.get(kStartState_Key);
		  // A missing array means startTrace stopped early, so finishTrace must skip.
		  this.skip_this_class = (state == null);
		  if (state == null)
			  return;
		  this.eci_ComponentName = (String) state[0];
		  this.eci_GlobalsName = (String) state[1];
		  this.eci_GatewayName = (String) state[2];
		  this.channelObj = state[3];
		  this.channelObj_Class = (Class) state[4];
	  }
	  
	  
	  
	  
	  
	  /**
	   * Restores the call's state, resolves the path again, then reports each container of the
	   * stored channel. For a container C1 of 100 bytes under the example path, it adds 100 under
	   * ...|Container C1 with both byte suffixes. It adds one incident to :Container Invocations
	   * Per Interval and one to :Container Aggregate Invocations Count. It also adds 100 to the
	   * server's globals path with the aggregate bytes suffix.
	   */
	  public synchronized void ITracer_finishTrace(int tracerIndex, InvocationData data)
	  {
	    restoreStartState(data);
	    // local copies of the state kept for the ISCECIRequest object
	    String stack_eci_ComponentName = this.eci_ComponentName;
	    String stack_eci_GlobalsName = this.eci_GlobalsName;
	    String stack_eci_GatewayName = this.eci_GatewayName;
	    // The channel comes from the restored state, so the later getComponentName call, which
	    // overwrites the channel fields, does not change it.
	    Object stack_channelObj = this.channelObj;
	    Class stack_channelObj_Class = this.channelObj_Class;
	    
	    
	    if (this.skip_this_class == true)
	    {
	    	return;
	    	
	    }
	    if (stack_eci_ComponentName == null)
	    {
	    	return;
	    }
	    
		  Object invokeObject = null;
		  Class obj_Class = null;
		  String obj_ClassName = null;
	    
	    
	    	  
	    
	    try
	    {
	      invokeObject = data.getInvocationObject();
	      if (invokeObject == null)
	      {
	        Assertion.wilyAssert(" ---WILY--- finishTrace()_IPIC: unable to obtain InvocationObject");
	        return;
	      }
	      
	      obj_Class = invokeObject.getClass();
		  if (obj_Class == null)
		  {
			//no reflection model
			return;
		  }
							
		  obj_ClassName = obj_Class.getName();
		  if (obj_ClassName == null)
			{
				return;
			}

		  // A ServerECIRequest only records its gateway and never produces container metrics.
		  if ( obj_ClassName.equals("com.ibm.ctg.server.ServerECIRequest"))
			  return;
	      
	    } 
	    catch (Exception ex)
	    {
	    	getModuleFeedback().error( " ---WILY--- finishTrace()_IPIC: exception1: ", ex);
	      return;
	    }
	    
	    
	    Method getcontainerCollection_method = null;
	    Collection containerCollection = null;
	    
	    try
	    {
	        
	    	// The path is resolved again from the live request and the thread's gateway, replacing
	    	// the restored name and gateway.
	    	stack_eci_ComponentName = this.getComponentName(data, stack_eci_ComponentName);
	    	stack_eci_GatewayName = this.eci_GatewayName;
	    }
	    catch (Exception ex)
	    {
	    	getModuleFeedback().error( " ---WILY--- finishTrace()_IPIC: exception2: ", ex);
	      return;
	    }
	    
	   
	    
	    if (stack_eci_ComponentName == null)
	    {
	    	return;
	    }
	    	
	    
	    if (this.skip_this_class == true)
	        return;
	    	

	    
	    try
	    {
	      // If the gateway is still null, the thread's recorded gateway is used; with none,
	      // nothing is reported.
	      if (stack_eci_GatewayName == null)
	      {
	    	  stack_eci_GatewayName = get_ipic_Server_Name();
	      }
	      if (stack_eci_GatewayName == null)
	      {
			return;
		  }
	      
	      // The globals name is rebuilt from the gateway; host__2006 gives CTG
	      // Server|CTG_Global_Statistics|Individual_Servers|host__2006.
	      stack_eci_GlobalsName = kBackend_Global_Server_Stats_HLQ + "|" + stack_eci_GatewayName;
	      
	      // A name still ending in :execute was never resolved to a program and channel, so it is
	      // logged and no metric is written.
	      if ( stack_eci_ComponentName.endsWith(":execute") == true)
	      {
			getModuleFeedback().error(" ---WILY--- finishTrace()_IPIC: ANOMALY alert. BAD NAME1. Bailing. stack_eci_ComponentName="+stack_eci_ComponentName);
			return;
	      }

	      
	                                                                                   	
	      StringBuilder sb = null;
	      
    	  ILongIntervalCounterDataAccumulator pi_counter;                                                                                      	

    	  ILongFluctuatingCounterDataAccumulator agg_accum = null;
    	  IIntegerFluctuatingCounterDataAccumulator counter = null;
    	  
	      
	      // Lets do some container stuff
		    
			String containerName;

	      Object container_Obj;
		  Class container_Class;
		  
		  Method getcontainerName_method = null;  
	      
		  
		  // Without a stored channel there are no containers to report.
		  if ((stack_channelObj == null) || (stack_channelObj_Class == null) )
			  return; 
		  

		    
		  // getContainers must be declared on the channel's own class and return a Collection;
		  // otherwise the lookup or the cast throws, and the catch at the end logs it.
		  getcontainerCollection_method =  stack_channelObj_Class.getDeclaredMethod("getContainers",new Class[0]);
		  if (getcontainerCollection_method == null)
		  {
				//no getContainers
				return;
		   }

		   containerCollection = (Collection)getcontainerCollection_method.invoke(stack_channelObj,new Object[0]);
		    
		   if (containerCollection == null)
		   {
				//no container object
				return;
			}
		    
		    Iterator containerIterator = containerCollection.iterator();
			if (containerIterator == null)
			{
				 //no container iterator
				 return;
			}

			
	      while (containerIterator.hasNext())
	      {
				    container_Obj = containerIterator.next();
				    // A null container, class or name ends the whole method, so containers later
				    // in the iteration are not reported.
				    if (container_Obj == null)
				    	{
				    	  //no container object
						return;
				    	}
				    	container_Class = container_Obj.getClass();
					if (container_Class == null)
					{
						 //no container class object
						return;
					}
					
				    getcontainerName_method = container_Class.getDeclaredMethod("getName",new Class[0]);
				    if (getcontainerName_method == null)
				    {
				    	  //no getName method from container class object
						return;
				    }
				    containerName = (String)getcontainerName_method.invoke(container_Obj,new Object[0]);
				    if (containerName == null)
				    {
				      //no container name
						return;
				    }
				   
				  // The size comes from size() when the class declares one, else from the
				  // container info's getLength; a null size skips only this container.
				  Integer objectContainerSize = containerSizeFrom(container_Obj);
			      if ( (containerName != null) && (objectContainerSize != null))
			      {
			    	
			        int containerSize = objectContainerSize.intValue();
			        
			        sb = new StringBuilder();
			        sb.append(stack_eci_ComponentName).append("|Container ").append(containerName).append(kDetail_Container_Size_Suffix);
			        String formattedMetricName = sb.toString();
			        // Interval counter: the container's bytes go in as a batch of incidents for
			        // the current interval.
			        pi_counter = this.dataAccumulatorFactory.safeGetLongIntervalCounterDataAccumulator(formattedMetricName);
					pi_counter.ILongIntervalCounterDataAccumulator_addBatchIncidents(containerSize);
					
					

					sb = new StringBuilder();
			        sb.append(stack_eci_ComponentName).append("|Container ").append(containerName).append(kAggregate_Container_Size_Suffix);
			        formattedMetricName = sb.toString();
			        // Adds the same bytes to a fluctuating counter kept under this container's
			        // name.
			        agg_accum = this.dataAccumulatorFactory.safeGetLongFluctuatingCounterDataAccumulator(formattedMetricName);
					agg_accum.ILongFluctuatingCounterDataAccumulator_add(containerSize);

					
					sb = new StringBuilder();
					sb.append(stack_eci_ComponentName).append("|Container ").append(containerName).append(kDetail_Invokes_Per_Interval_Suffix);
			        formattedMetricName = sb.toString();
			        pi_counter = this.dataAccumulatorFactory.safeGetLongIntervalCounterDataAccumulator(formattedMetricName);
			        // Counts this container once in the per-interval invocation counter.
			        pi_counter.ILongIntervalCounterDataAccumulator_addSingleIncident();
					
					
			        sb = new StringBuilder();
					sb.append(stack_eci_ComponentName).append("|Container ").append(containerName).append(kAggregate_Container_Invokes_Suffix);
			        formattedMetricName = sb.toString();
			        counter = this.dataAccumulatorFactory.safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
					// Also bumps the container's aggregate invocation count by one.
					counter.IIntegerFluctuatingCounterDataAccumulator_increment();
					
			        //------------------------------------------------------------------------
			        // per-server aggregate of the container sizes
					sb = new StringBuilder();
					// The name has no program or container segment, so every program and channel
					// on this gateway adds into the same server-wide total.
					sb.append(stack_eci_GlobalsName).append(kAggregate_Container_Size_Suffix);
			        formattedMetricName = sb.toString();
			        agg_accum = this.dataAccumulatorFactory.safeGetLongFluctuatingCounterDataAccumulator(formattedMetricName);
					agg_accum.ILongFluctuatingCounterDataAccumulator_add(containerSize);
					
			      }
	      }
		    
	      
	      
	      
	    }
	    catch (Exception ex)
	    {
	    	// A reflection or cast failure stops reporting at that point; metrics already added
	    	// for earlier containers stay recorded.
	    	getModuleFeedback().error( " ---WILY--- ITracer_finishTrace()_IPIC: exception4: ", ex);
	    return;
	    }
	}
	  
	  
	  
	
	/**
	 * Chooses the size source by whether the class declares any method named size, whatever its
	 * parameters; the no-argument size is then looked up, and its absence throws.
	 */
	private Integer containerSizeFrom(Object containerObject) throws Exception {
		return hasSizeMethod(containerObject) ? sizeFromSizeMethod(containerObject): sizeFromInfoObject(containerObject);
	}
	
	private boolean hasSizeMethod(Object containerObject) {
		
		Class containerClass = containerObject.getClass();
		
		// getDeclaredMethods lists only methods declared on the container's own class, not
		// inherited ones.
		Method[] methods = containerClass.getDeclaredMethods();
		for (Method method : methods) {
			if (method.getName().equals("size")){
				return true;
			}
		}
		return false;	
	}
	
	private Integer sizeFromSizeMethod(Object containerObject) throws Exception {
		
		Class containerClass = containerObject.getClass();
		Method sizeMethod =  containerClass.getDeclaredMethod("size");
		return (Integer)sizeMethod.invoke(containerObject);
		
	}
	
	private Integer sizeFromInfoObject(Object containerObject) throws Exception {
		
		Class containerClass = containerObject.getClass();
		// getContainerInfo must be declared on the container's own class; a null info yields a
		// null size, which finishTrace skips.
		Method infoMethod =  containerClass.getDeclaredMethod("getContainerInfo");
		Object containerInfo = infoMethod.invoke(containerObject);
	    
		if (containerInfo == null){
			return null;
		}
		
		Class infoClass = containerInfo.getClass();
		Method lengthMethod = infoClass.getDeclaredMethod("getLength");
		
		if(lengthMethod == null){
			return null;
		}
		
		// setAccessible lets getLength be called even when it is not public; an int result is
		// boxed by invoke, so the cast to Integer succeeds.
		lengthMethod.setAccessible(true);
		return (Integer)lengthMethod.invoke(containerInfo);
		
		
	}
	
	
	/**
	 * Per-thread gateway name shared by every instance. It starts null, is written for a
	 * ServerECIRequest, and keeps its last value on the thread until it is overwritten.
	 */
	private static ThreadLocal<Object> ipic_Server_Name  = new ThreadLocal<Object>() {
        @Override protected synchronized Object initialValue() {
        	
            return null;
        }
	};



	public static String get_ipic_Server_Name() {
		return (String)ipic_Server_Name.get();
	}
	
	/**
	 * Public, so any caller on the thread can replace the gateway that later ISCECIRequests read.
	 */
	public static void set_ipic_Server_Name( String serverName ) {
		ipic_Server_Name.set(serverName);
	}

	
	/**
	 * This method will be called when the method being traced by this tracer factory is finished.
	 */
	public void doOnEndTrace( int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement )
	{

	}
	/**
	 * This method will be called when the method being traced by this tracer factory is started.
	 */
	public void doOnStartTrace( int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement )
	{


	}
	
	
	/**
	 * Empty like the two hooks above; this tracer does all its work in startTrace and finishTrace.
	 */
	protected void doOnAbortedTransactionEndTrace( int stackIndex, IStackElement stackElem )
	{

	}
	
	

	
}
