/*
 * Fills the {server} and {program} placeholders of a metric name from public String fields named
 * Server and Program on the invocation's target object, read by reflection. INameFormatter_format
 * resolves {server} first, then {program}. Each value is passed through replaceCharAndTrim with
 * ':' and '-', then through replaceIllegalChars with ':' and '|' mapped to '_'. The target class
 * is looked up once from the first object seen and kept for later calls. Failures are reported
 * through the agent's module feedback and yield null, which leaves the name partly unresolved.
 */
package com.ca.apm.agent.extension.ctg.formatter;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.StringUtils;

import java.lang.reflect.Field;

public class CTGNameFormatter implements INameFormatter
{
	public static final String PROGRAM_FIELD = "Program";
	public static final String SERVER_FIELD = "Server";
	public static final String PROGRAM = "{program}";
	/**
	 * These characters act as separators in metric names such as "CTG Server|...:Pool Count", so
	 * substituted values have them replaced by '_'.
	 */
	protected static final char[] kIllegalResourceChars =
	{':', '|'};
	private final IAgent agent;
	/**
	 * Set from the first request object and never reset, so every later field lookup uses that
	 * class.
	 */
	private Class<? extends Object> classOfEciRequest = null;
	private static final String SERVER = "{server}";

	public CTGNameFormatter(IAgent pAgent) {
		this.agent = pAgent;
	}

	protected IAgent getAgent() {
		return this.agent;
	}

	public String INameFormatter_format(String pName, InvocationData pInvocationData) {
		String name = pName;
		Object ecigwRequest;
		ecigwRequest = pInvocationData.getInvocationObject();
		// With no name or no target object there is nothing to fill, so the name comes back as
		// given.
		if ((name == null) || (ecigwRequest == null)) {
			return name;
		}
		if ((name.indexOf(SERVER, 0)) >= 0) {
			String serverName = extractServerNameFromClientRequest(ecigwRequest);
			// Returning here leaves {program} unresolved as well, e.g. "CTG|{server}|{program}"
			// with a null Server field comes back unchanged.
			if (serverName == null) {
				return name;
			}
			serverName = StringUtils.replaceIllegalChars(serverName, kIllegalResourceChars, '_');
			name = StringUtils.replace(name, SERVER, serverName);
		}
		if ((name.indexOf(PROGRAM, 0)) >= 0) {
			String programName = extractProgramNameFromCommArea(ecigwRequest);
			if (programName == null) {
				return name;
			}
			programName = StringUtils.replaceIllegalChars(programName, kIllegalResourceChars, '_');
			name = StringUtils.replace(name, PROGRAM, programName);
		}
		return name;
	}

	private String extractProgramNameFromCommArea(Object pEciRequestInstance) {
		if (this.classOfEciRequest == null) {
			this.classOfEciRequest = pEciRequestInstance.getClass();
		}
		String result = null;
		try {
			// getField finds only public fields, so a missing or non-public Program field lands in
			// the catch and the result stays null.
			Field programNameField = this.classOfEciRequest.getField(PROGRAM_FIELD);
			
			String programName = (String) programNameField.get(pEciRequestInstance);
			if (programName == null) {
				getAgent().IAgent_getModuleFeedback().warn("CTG APMclnt: DID NOT find Program Name from \"Program\" field");
			} else {
				result = StringUtils.replaceCharAndTrim(programName, ':', '-');
			}
		}
		catch (Exception ex) {
			getAgent().IAgent_getModuleFeedback().error("CTG APMclnt: extractProgramNameFromCommArea() failed to extract Program Name " + ex);
		}
		return result;
	}

	private String extractServerNameFromClientRequest(Object pEciRequestInstance) {
		if (this.classOfEciRequest == null) {
			this.classOfEciRequest = pEciRequestInstance.getClass();
		}
		String serverName = null;
		try {
			Field serverNameField = this.classOfEciRequest.getField(SERVER_FIELD);
			if (serverNameField == null) {
				getAgent().IAgent_getModuleFeedback().warn("CTG APMclnt: extractServerNameFromClientRequest() - got Server Field equals to null");
				return null;
			}
			serverName = (String) serverNameField.get(pEciRequestInstance);
			if (serverName == null) {
				getAgent().IAgent_getModuleFeedback().warn("CTG APMclnt: extractServerNameFromClientRequest() - DID NOT find Server Name in \"Server\" field");
			} else {
				serverName = StringUtils.replaceCharAndTrim(serverName, ':', '-');
			}
			getAgent().IAgent_getModuleFeedback().info("CTG APMclnt: extractServerNameFromCommArea() - Found Server=" + serverName);
		}
		catch (Exception ex) {
			getAgent().IAgent_getModuleFeedback().error("CTG APMclnt: extractServerNameFromClientRequest - failed to extract server names from CommArea. Cause=" + ex);
		}

		return serverName;
	}
}
