// Stand-in for the monitoring agent's API: not the agent, just what the plug-in calls on it.
package com.tingyun.agent.proxy;

public class AgentProxy {

    private static final Agent AGENT = new Agent();

    public static Agent getAgent() {
        return AGENT;
    }
}
