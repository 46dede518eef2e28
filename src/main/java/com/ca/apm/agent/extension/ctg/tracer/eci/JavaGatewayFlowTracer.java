/*
 * Wraps a gateway flow's blame-point trace with per-thread work. Start runs the base trace first,
 * then registers this tracer as the parameter callback and hands the request to
 * JavaGatewayFlowPerThreadTracer. Finish runs the per-thread finish before the base finish, so the
 * base trace brackets the per-thread work on both sides.
 */
package com.ca.apm.agent.extension.ctg.tracer.eci;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.util.properties.AttributeListing;

import java.util.Map;

/**
 * The tracer of the gateways' flow: a blame point that has JavaGatewayFlowPerThreadTracer decorate
 * the request around the call and name the request's properties on the flow's trace.
 */
public class JavaGatewayFlowTracer extends BlamePointTracer implements IInvocationDataParameterCallback {

    public JavaGatewayFlowTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
        // Runs on every construction, once per tracer instance the agent builds.
        JavaGatewayFlowPerThreadTracer.initialize(agent);
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
        super.ITracer_startTrace(tracerIndex, data);
        data.setParameterCallback(this);
        JavaGatewayFlowPerThreadTracer.startTraceThreadSpecific(getAgent(), tracerIndex, data);
    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
        JavaGatewayFlowPerThreadTracer.finishTraceThreadSpecific(getComponentTracer(), tracerIndex, data);
        super.ITracer_finishTrace(tracerIndex, data);
    }

    public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map paramMap) {
        // Parameter callbacks go to the per-thread tracer's single shared instance, not to this
        // tracer.
        JavaGatewayFlowPerThreadTracer.getInstance().addParameters(data, paramMap);
    }
}
