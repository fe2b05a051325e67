// Stand-in for the monitoring agent's API. In the agent, callOriginal() runs the woven method's
// original Thrift body; here it does nothing and answers null.
package com.tingyun.api.agent.inspect;

public class Inspecter {

    public static Object callOriginal() {
        return null;
    }
}
