// Stand-in for the monitoring agent's API: the agent's node for one traced call.
package com.tingyun.agent.proxy;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TracedMethod {

    private final TracedMethod parent;
    private final Object invocationTarget;
    public List<String> external;
    public final Map<String, Object> parameters = new LinkedHashMap<String, Object>();

    public TracedMethod(TracedMethod parent, Object invocationTarget) {
        this.parent = parent;
        this.invocationTarget = invocationTarget;
    }

    public TracedMethod getParentTracedMethod() {
        return parent;
    }

    public Object getInvocationTarget() {
        return invocationTarget;
    }

    public void reportAsExternal(List<String> params) {
        external = params;
    }

    public void setParameters(String name, Object value) {
        parameters.put(name, value);
    }

    public void setParametersWithJsonValue(String name, String json) {
        parameters.put(name, json);
    }
}
