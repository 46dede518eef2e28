/*
 * Traces an incoming CTG ECI request as a frontend transaction. When a trace starts, it uses
 * reflection to read a correlation ID from a "CorrelationId" container on the request's channel
 * and hands it to `CorrelationId`. It then writes the outgoing correlation ID into an injected
 * field on the request object. The tracer also registers itself as the parameter callback, so the
 * request's public Server and Program fields are recorded with the trace. Whether business
 * transaction metrics are generated also depends on an agent property that is read once, at
 * construction.
 */
package com.ca.apm.agent.extension.ctg.tracer.server;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.FrontendTracer;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.properties.AttributeListing;
import com.wily.util.properties.IndexedProperties;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

public class ApmCTGFrontendTracer extends FrontendTracer implements IInvocationDataParameterCallback {
	public static final String K_COMMAREA_FIELD_KEY = "Commarea";
	public static final String IBM037 = "IBM037"; 
	public static final String INTROSCOPE_AGENT_CTG_FRONTEND_BUZ_ENABLED = "introscope.agent.ctg.first.frontend.biz.enabled";

    /**
     * The field is looked up on the request's runtime class and then on each superclass in turn,
     * by getContextField.
     */
    private String injectedFieldName = "__Wily_txnContext";
    /**
     * Holds false when the agent has no indexed properties or the property is unset.
     */
    private boolean frontendBizEnabled;

    public ApmCTGFrontendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
        // This runs after the super constructor because it needs getAgent().
        initParameters();
    }

	

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData data) {

        // Any failure while extracting the ID is logged and swallowed, so the callback
        // registration and the superclass start below still happen.
        try {
        	getAgent().IAgent_getModuleFeedback().info("CTG ApmCTGFrontendTracer Class name for starttrace: " + data.getInvocationObject().getClass());
            extractCorIdFromChannel(data);
        	
        } catch (Exception e) {
        	e.printStackTrace();
            getAgent().IAgent_getModuleFeedback().error(e);
        }
        data.setParameterCallback(this);
        super.ITracer_startTrace(tracerIndex, data);
    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
        super.ITracer_finishTrace(tracerIndex, data);
    }

    @Override
    protected boolean resolveGenerateBusinessTransactionMetricsProperty() {
        // Metrics are generated only when both checks hold: with the property false, the
        // superclass result is never consulted.
        return frontendBizEnabled && super.resolveGenerateBusinessTransactionMetricsProperty();
    }

    private void initParameters(){
        final IndexedProperties indexedProperties = getAgent().IAgent_getIndexedProperties();
        // The default is false, so metrics stay off unless the property is explicitly true.
        frontendBizEnabled = indexedProperties != null && indexedProperties.getBooleanProperty(INTROSCOPE_AGENT_CTG_FRONTEND_BUZ_ENABLED, false);
    }

    /**
     * Extracts the a CorId from the CorId Channel in the CTG request, If available, and adds that as the 
     * incoming Correlationid.
     */
    private String extractCorIdFromChannel(InvocationData data){
 	   String corId = null;
 	   Object eciRequest = data.getInvocationObject();
 	   // A null invocation object skips extraction entirely.
 	   if (null != eciRequest)
 	   {
 		   fetchAndSetCorId(eciRequest);
 	   }
 	   return corId;
    }
    
    /**
     * Returns null when no class up to Object declares the field, or when a SecurityException
     * stops the lookup partway up.
     */
    private Field getContextField(final Class<?> clazz) {
        try {
            return clazz.getDeclaredField(injectedFieldName);
        } catch (SecurityException e) {
            // field access failed
            getAgent().IAgent_getModuleFeedback().debug("CTG ApmCTGFrontendTracer Couldn't access injected field " + injectedFieldName, e);
        } catch (NoSuchFieldException e) {
            // getDeclaredField only sees fields of this exact class, so a miss recurses into the
            // superclass until the superclass is null.
            Class<?> superClass = clazz.getSuperclass();
            if (superClass != null)
                return getContextField(superClass);
        }
        return null;
    }
    
    private void fetchAndSetCorId(Object request){
   	 Object channelObj = null;
   	 String corId = null;

   	 try {
   		 Method getChannel = null;
   		 try {
   			 // If the request has no public getChannel, the miss is logged and channelObj stays
   			 // null, so the "Channel is null" branch runs.
   			 getChannel = request.getClass().getMethod("getChannel");
   		 } 
   		 catch (NoSuchMethodException e) {
   			 getAgent().IAgent_getModuleFeedback().debug("CTG ApmCTGFrontendTracer.fetchAndSetCorId:"+e.getMessage());
   		 }
   		 if(null != getChannel)
   		 {
   			 getAgent().IAgent_getModuleFeedback().debug("CTG ApmCTGFrontendTracer After getchannel method");
   			 channelObj = getChannel.invoke(request);
   		 }
   		 if(null != channelObj)
   		 {
   			 // A channel without getContainer(String) throws here, and the outer catch logs it.
   			 Method getContainer = channelObj.getClass().getMethod(
   					 "getContainer", new Class[]{String.class});
   			 Object channelContainerObj = null;
   			 try {
   				 // A failure here is only a warning: the container stays null and the flow ends in
   				 // the "channelContainerObj is null" branch.
   				 channelContainerObj = getContainer.invoke(channelObj, new Object[]{"CorrelationId"});
   	           }
   	           catch (Exception e) {
   	        	getAgent().IAgent_getModuleFeedback().warn("CTG ApmCTGFrontendTracer CorrelationId Container Missing");
   	           }
   			 getAgent().IAgent_getModuleFeedback().debug("CTG ApmCTGFrontendTracer After channelContainerObj method");
   			 if(channelContainerObj != null)
   			 {
   				 Method getData = channelContainerObj.getClass().getMethod("getData");
   				 Object data = getData.invoke(channelContainerObj);
   				 if (data != null)
   				 {
   					 // This assumes the container data is a byte array; anything else throws
   					 // ClassCastException to the outer catch. The decode uses the platform default
   					 // charset.
   					 byte[] corIdBytes = (byte[]) data;
   					 corId = new String(corIdBytes);
   				 }
   				 if (null != corId)
   				 {
   					 getAgent().IAgent_getModuleFeedback().debug("CTG ApmCTGFrontendTracer CorID derived is "+corId);
   					 new CorrelationId(corId);
   				 }
   				 else
   				 {
   					 getAgent().IAgent_getModuleFeedback().debug("CTG ApmCTGFrontendTracer CorID derived is NULL");
   				 }
   				// The outgoing ID is computed even when no incoming ID was found.
   				String outCorId = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
   				 Method getChannelName = channelObj.getClass().getMethod("getName");
   				String channelName = (String)getChannelName.invoke(channelObj);
   				
   			getAgent().IAgent_getModuleFeedback().debug("CTG ApmCTGFrontendTracer channel name is "+channelName);
   				
   				// Only a channel named CorIdChannel, in any letter case, is cleared from the
   				// request. setChannel is looked up by the channel's exact runtime class, so a
   				// setter declared with a supertype is not found and only an error is logged.
   				if("CorIdChannel".equalsIgnoreCase(channelName))
   				{
   					try
					{
						Method setChannel = request.getClass().getMethod("setChannel",channelObj.getClass());
						setChannel.invoke(request, new Object[]{null});
					}
					catch(Exception e)
					{
						getAgent().IAgent_getModuleFeedback().error("Error in setting channel to null",e);
					}
   					
   				}
   				
   				
   				try
   				{
   					
   					// When getContextField returns null, the next line throws
   					// NullPointerException. That is caught below and logged, so the outgoing ID is
   					// not stored.
   					Field field = getContextField(request.getClass());
                    field.setAccessible(true);
                    field.set(request, outCorId);
                    getAgent().IAgent_getModuleFeedback().debug("CTG ApmCTGFrontendTracer Out CorID set to Wily Context field "+outCorId);
                    // The Commarea bytes are decoded with the IBM037 EBCDIC charset purely for
                    // debug logging. This work is skipped unless debug is enabled.
                    if (getAgent().IAgent_getModuleFeedback().isDebugEnabled())
                    {
                    	byte[] commareaField = (byte[])ReflectionUtils.getFieldValueFromClass(request, request.getClass(), K_COMMAREA_FIELD_KEY, true);
                    	if (null != commareaField)
                    	{
                    		String commareaContent = new String(commareaField,IBM037);
                    		getAgent().IAgent_getModuleFeedback().debug("CTG ApmCTGFrontendTracer commareaContent "+commareaContent);
                    	}
                    }
   				}
   				catch(Exception e)
				{
					getAgent().IAgent_getModuleFeedback().error("Error in setting corr id in field",e);
				}
   				
   				getAgent().IAgent_getModuleFeedback().debug("CTG ApmCTGFrontendTracer Out CorID set to "+outCorId);
   			 }
   			 else
   			 {
   				 getAgent().IAgent_getModuleFeedback().debug("CTG ApmCTGFrontendTracer channelContainerObj is null");
   			 }
   		 }
   		 else
   		 {
   			 getAgent().IAgent_getModuleFeedback().debug("CTG ApmCTGFrontendTracer Channel is  null");
   		 }
   	 } catch (Exception e) {
   		getAgent().IAgent_getModuleFeedback().error("CTG ApmCTGFrontendTracer Error in channel", e);
   	 }
   }
    
    
    /**
     * Invoked through the callback set in ITracer_startTrace. It copies the request's public
     * Server and Program fields into paramMap.
     */
    public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map paramMap) {
    	Object ecigwRequest = data.getInvocationObject();
        if (ecigwRequest == null) {
            return;
        }
    
    try {
                // The fields are public so use getField to access them.
    	   
                Field serverField = ecigwRequest.getClass().getField("Server");
                
                if (serverField != null) {
                    paramMap.put("ATTR_CTG_CICS_SERVER",
                    		serverField.get(ecigwRequest));
                }
                
                Field programField = ecigwRequest.getClass().getField("Program");
                if (programField != null) {
                    paramMap.put("ATTR_CTG_CICS_PROGRAM",
                        programField.get(ecigwRequest));
                }
    	} catch (NoSuchFieldException e) {
            getAgent().IAgent_getModuleFeedback().error("CTG APMclnt: extractServerNameFromClientRequest - failed to extract server names from CommArea. Cause=" + e);
        } catch (IllegalAccessException e) {
        	getAgent().IAgent_getModuleFeedback().error("CTG APMclnt: extractServerNameFromClientRequest - failed to extract server names from CommArea. Cause=" + e);
        }
      }
}
