/*
 * Instrumented Thrift client base: the send step reports the call as an external call and then
 * runs the real send, while the receive step is only traced.
 */
package org.apache.thrift;

import com.zenbevex.agent.plugin.thrift08.ThriftPluginUtil;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.agent.proxy.TracedMethod;
import com.tingyun.agent.proxy.external.ExternalParametersFactory;
import com.tingyun.api.agent.Trace;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;

import java.net.Socket;

import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;

@Inspect
public abstract class TServiceClient {

    public abstract TProtocol getOutputProtocol();

    // thrift client发送数据时使用该方法 - 获取thrift client的访问地址
    @Trace
    protected void sendBase(String methodName, TBase<?, ?> args) throws TException {
        TTransport trans = this.getOutputProtocol().getTransport();
        // Fallback address used when the transport is not a TSocket, so the host cannot be read.
        String address = "thrift:%2F%2FunknownHost%2F" + methodName;
        if (trans instanceof TSocket) {
            Socket tsocket = ((TSocket) trans).getSocket();
            address = ThriftPluginUtil.buildUrl("thrift", tsocket.getInetAddress().getHostAddress(), tsocket.getPort(), methodName);
        }
        // Climbs at most ten parent levels from the current traced method and reports on the first
        // one whose class name ends in ThriftTracer; if there is none, nothing is reported.
        TracedMethod traceMethod = AgentProxy.getAgent().getTracedMethod();
        int callCount = 0;
        do {
            callCount++;
            traceMethod = traceMethod.getParentTracedMethod();
            if (traceMethod != null && traceMethod.getClass().getName().endsWith("ThriftTracer")) {
                traceMethod.reportAsExternal(ExternalParametersFactory.createForGenericExternal("Thrift", address, null));
                break;
            }
        } while (traceMethod != null && callCount < 10);

        // The real send runs after the search, whether or not a tracer was found.
        Inspecter.callOriginal();
    }

    // thrift client接收响应数据
    @Trace
    protected void receiveBase(TBase<?, ?> result, String methodName) throws TException {
        Inspecter.callOriginal();
    }

}
