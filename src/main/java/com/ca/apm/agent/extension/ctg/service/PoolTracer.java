package com.ca.apm.agent.extension.ctg.service;

import com.ca.apm.agent.extension.zos.common.Tracer;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;

/**
 * Traces the gateway daemon's worker and connection manager threads; PoolListener counts those in
 * use under the directive's metric name.
 */
public class PoolTracer extends Tracer {
	public PoolTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	@Override
	protected Class[] getListeners() {
		return new Class[] { PoolListener.class };
	}
}
