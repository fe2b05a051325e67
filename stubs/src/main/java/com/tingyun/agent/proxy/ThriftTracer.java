// Stand-in for the monitoring agent's API: the tracer the agent puts around a Thrift client call.
package com.tingyun.agent.proxy;

public class ThriftTracer extends TracedMethod {

    public ThriftTracer(TracedMethod parent, Object invocationTarget) {
        super(parent, invocationTarget);
    }
}
