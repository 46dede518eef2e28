package com.ca.apm.agent.extension.ctg.service;

import com.ca.apm.agent.extension.zos.common.Poller;
import com.ca.apm.agent.extension.zos.common.Service;

/**
 * The service the agent starts to keep the CTG thread metrics reporting.
 */
public class CtgKeepAliveService extends Service {
	public CtgKeepAliveService() {
		super("CTG Keep Alive Service");
	}

	@Override
	protected Poller getPoller() {
		return new CtgKeepAlivePoller(getAgent());
	}
}
