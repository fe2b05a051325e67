/*
 * Instrumented base of all Thrift protocols that appends one extra string field to each struct
 * just before its stop marker. On the client side the field carries request metadata, and on the
 * server side it carries response metadata. The side comes from the invocation target of the
 * parent traced method, or else from a ThriftSide action attribute. The field uses id 0, and a
 * reader that has no field 0 passes it to TProtocolUtil.skip, where the peer picks it up.
 */
package org.apache.thrift.protocol;

import com.zenbevex.agent.plugin.thrift08.ThriftPluginUtil;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.agent.proxy.TracedMethod;
import com.tingyun.agent.proxy.reflect.Invoker;
import com.tingyun.api.agent.Trace;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;
import com.tingyun.api.agent.inspect.MatchType;

import java.nio.ByteBuffer;

import org.apache.thrift.ProcessFunction;
import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.transport.TTransport;

@Inspect(type = MatchType.BaseClass)
public abstract class TProtocol {

    public abstract TTransport getTransport();

    public abstract void writeString(String inString) throws TException;

    public abstract void writeFieldEnd() throws TException;

    public abstract void writeFieldBegin(TField tField) throws TException;

    public abstract ByteBuffer readBinary() throws TException;


    @Trace(excludeFromActionTrace = true)
    public void writeFieldStop() throws TException {
        TracedMethod tracedMethod = (TracedMethod) AgentProxy.getAgent().getAction().getTracedMethod();
        // Nothing extra is written unless the switch is on and a traced method exists.
        if (ThriftPluginUtil.isThriftTracerEnabled() && tracedMethod != null) {  // thrift 探针已经开启并且在事务中
            TracedMethod parentTracedMethod = tracedMethod.getParentTracedMethod();
            if (parentTracedMethod != null) {
                Object invocationTarget = Invoker.invokeMethodByName(parentTracedMethod, "getInvocationTarget", new Object[0]);
                Object ts = AgentProxy.getAgent().getAction().getAgentAttributes().get("ThriftSide");
                String thriftSide = null;
                if (ts != null && ts instanceof String) {
                    thriftSide = (String) ts;
                }
                // 处理client端场景
                if (invocationTarget instanceof TServiceClient || (thriftSide != null && "client".equals(thriftSide))) {
                    // Reached when the target is a client or the attribute says client; this test
                    // runs before the server one, so it wins when both could match.
                    String reqOption = AgentProxy.getAgent().getAction().getTransactionState().getRequestMetadata();
                    // Null or empty metadata adds no field.
                    if (reqOption != null && reqOption.length() > 0) {
                        TField field = new TField("__x__tingyun__id__", TType.STRING, (short) 0);
                        writeFieldBegin(field);
                        writeString(reqOption);
                        writeFieldEnd();
                    }
                } else if (invocationTarget instanceof ProcessFunction || (thriftSide != null && "server".equals(thriftSide))) { // 处理Server端场景
                    String res = AgentProxy.getAgent().getAction().getTransactionState().getResponseMetadata("thrift");
                    if (res != null && res.length() > 0) {
                        TField field = new TField("__x__tingyun__tx__data__", TType.STRING, (short) 0);
                        writeFieldBegin(field);
                        writeString(res);
                        writeFieldEnd();
                    }
                }
            }
        }

        // The real stop marker is written after the injected field, so that field stays inside the
        // struct.
        Inspecter.callOriginal();
    }


}
