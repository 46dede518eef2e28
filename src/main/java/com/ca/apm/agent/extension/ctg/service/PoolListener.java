/*
 * Keeps a pool count on method entry for objects whose id starts with "[ConnectionManager-" or
 * "Worker-". Entering run adds one to the metric named by getPbdMetricName, and entering any other
 * traced method subtracts one. Method exit does nothing, and objects with other ids are ignored.
 */
package com.ca.apm.agent.extension.ctg.service;

import com.ca.apm.agent.extension.zos.common.Listener;
import com.wily.introscope.agent.trace.InvocationData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PoolListener extends Listener
{
	private static final List<String> VALID_OBJECT_ID_PREFIXES = validObjectIdPrefixes();
	private static final String INCREMENT_METHOD = "run";
	
	@Override
	public void handleMethodEntry(InvocationData invocationData)
	{
		if (shouldCountFor())
		{
			if (methodNameIs(INCREMENT_METHOD))
			{
				incrementInt(getPbdMetricName());
			}
			else
			{
				decrementInt(getPbdMetricName());
			}
		}
	}
	
	@Override
	public void handleMethodExit(InvocationData invocationData)
	{
	}

	private boolean shouldCountFor()
	{
		for (String prefix : VALID_OBJECT_ID_PREFIXES)
		{
			if (objectIdStartsWith(prefix))
			{
				return true;
			}
		}
		return false;
	}
	
	private static List<String> validObjectIdPrefixes()
	{
		List<String> list = new ArrayList<String>();
		list.add("[ConnectionManager-");
		list.add("Worker-");
		return Collections.unmodifiableList(list);
	}
}
