// Stand-in for the monitoring agent's API: its public entry point, answering the one agent.
package com.tingyun.api.agent;

import com.tingyun.agent.proxy.Agent;
import com.tingyun.agent.proxy.AgentProxy;

public class TingYun {

    public static Agent getAgent() {
        return AgentProxy.getAgent();
    }
}
