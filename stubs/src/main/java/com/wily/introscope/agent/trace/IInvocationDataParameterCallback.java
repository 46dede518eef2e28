/* Stand-in of the monitoring agent's API (the agent is a host program, not rebuilt here). */
package com.wily.introscope.agent.trace;

import java.util.Map;

public interface IInvocationDataParameterCallback {
  void IInvocationDataParameterCallback_addParameters(InvocationData data, Map paramMap);
}
