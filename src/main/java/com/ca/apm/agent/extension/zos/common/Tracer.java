/*
 * Base tracer that hands each traced invocation to a set of Listener classes supplied by the
 * subclass. On every start it creates new listener instances and keeps those that say they are
 * interested. It stores that list in the invocation data under this tracer's key and starts each
 * one. On finish it reads the same list back and finishes each listener in the same order.
 */
package com.ca.apm.agent.extension.zos.common;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
* Principal Tracer listener
*
*/
public abstract class Tracer extends BlamePointTracer {
  private static final String LISTENERS_DATA_KEY = "LISTENERS";

  private String dataKey;
  private Class[] allListeners;

  public Tracer(IAgent agent,
                AttributeListing initialParameters,
                ProbeIdentification probeIdentificartion,
                Object location)
  {
    super(agent, initialParameters, probeIdentificartion, location);
    // getListeners is called from this constructor, before the subclass's field initializers have
    // run, so an implementation must not rely on its own instance fields.
    allListeners = getListeners();
    dataKey = Tools.uniqueDataKey(this);
  }

  protected abstract Class[] getListeners();

  @Override
  public void ITracer_startTrace(int traceType, InvocationData data) {
    List listeners = listenersFor(data);
    // The list is stored before any listener starts; finishTrace relies on finding it under
    // dataKey for the same data.
    data.put(dataKey, listeners);
    for (Iterator i = listeners.iterator(); i.hasNext();) {
      Listener listener = (Listener) i.next();
      listener.start(data);
    }
  }

  @Override
  public void ITracer_finishTrace(int traceType, InvocationData data) {
    List listeners = (List) data.get(dataKey);
    for (Iterator i = listeners.iterator(); i.hasNext();) {
      Listener listener = (Listener) i.next();
      listener.finish(data);
    }
  }

  private List listenersFor(InvocationData data) {
    List interestedListeners = new ArrayList();
    for (int i = 0; i < allListeners.length; i++) {
      Listener listener;
      try {
        listener = Listener.getInstance(allListeners[i], this, data);
        // Listeners that decline are dropped here and never receive start or finish.
        if (listener.isInterested()) {
          interestedListeners.add(listener);
        }
      } catch (Exception exception) {
        // A class that cannot be created or initialized is skipped for this call only, and the
        // remaining listeners are still created.
        exception.printStackTrace();
      }
    }
    return interestedListeners;
  }

  protected DataAccumulatorFactory getFactory() {
    return getAgent().IAgent_getDataAccumulatorFactory();
  }

  protected IModuleFeedbackChannel getFeedback() {
    return getAgent().IAgent_getModuleFeedback();
  }

  protected String pbdMetricNameFor(InvocationData data) {
    return formatParameterizedName(data);
  }
}
