/*
 * Keeps four CTG global thread-pool metrics reporting by writing a zero delta to each on every
 * heartbeat, but only for names the agent already has registered as metrics.
 */
package com.ca.apm.agent.extension.ctg.service;

import com.ca.apm.agent.extension.zos.common.Poller;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.spec.metric.AgentMetric;

public class CtgKeepAlivePoller extends Poller {
	
	private static final String[] METRICS_TO_KEEP_ALIVE = new String[] {
		"CTG Server|CTG_Global_Statistics|Worker Threads:Pool Count",
		"CTG Server|CTG_Global_Statistics|Worker Threads:Currently In Use",
		"CTG Server|CTG_Global_Statistics|ConnectionManager Threads:Pool Count",
		"CTG Server|CTG_Global_Statistics|ConnectionManager Threads:Currently In Use"
	};

	public CtgKeepAlivePoller(IAgent agent) {
		super(agent);
	}

	@Override
	protected void heartbeat() {
		for (String metricName : METRICS_TO_KEEP_ALIVE) {
			if (metricExists(metricName)) {
				writeIntDelta(metricName, 0);
			}
		}
	}

	private boolean metricExists(String metricName) {
		boolean exists = false;
		try {
			// Any lookup failure counts as absent, so heartbeat skips that metric instead of
			// writing to it.
			exists = AgentMetric.lookupUniqueNameAgentMetric(metricName) != null;
		} catch (Exception e) {
			// do nothing
		}
		return exists;
	}

}
