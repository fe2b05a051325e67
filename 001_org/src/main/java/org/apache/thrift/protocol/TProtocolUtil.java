/*
 * Instrumented skip that, with the Thrift switch on, reads each skipped string field itself so it
 * can pick up metadata written by the peer's writeFieldStop. Reading the value with readBinary
 * consumes it from the stream, just as the original skip would, so the original is not called on
 * that path. On the client side, received transaction data is attached to the nearest ThriftTracer
 * ancestor; on the server side, request metadata is handed to the transaction state.
 */
package org.apache.thrift.protocol;

import com.zenbevex.agent.plugin.thrift08.ThriftPluginUtil;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.agent.proxy.TracedMethod;
import com.tingyun.agent.proxy.reflect.Invoker;
import com.tingyun.api.agent.TingYun;
import com.tingyun.api.agent.Trace;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;

import java.nio.ByteBuffer;

import org.apache.thrift.ProcessFunction;
import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;

@Inspect
public class TProtocolUtil {

    /**
     * Skip the next item.
     *
     * @param type      Type id of the item to be skipped
     */
    @Trace(excludeFromActionTrace = true)
    public static void skip(TProtocol prot, byte type) throws TException {
        // Any other type, or the switch being off, goes to the original skip; every skipped string
        // is inspected, not only the injected field 0.
        if (ThriftPluginUtil.isThriftTracerEnabled() && type == TType.STRING && prot != null) {  // thrift 探针已经开启
            ByteBuffer binary = prot.readBinary();
            // With a null buffer the value has still been consumed, and nothing else happens.
            if (binary != null) {
                // Decodes the buffer's remaining bytes with the platform default charset.
                String bin = new String(binary.array(), binary.arrayOffset() + binary.position(), binary.remaining());
                TracedMethod tracedMethod = (TracedMethod) AgentProxy.getAgent().getAction().getTracedMethod();
                if (tracedMethod != null) {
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
                            // The search starts at the parent's parent and climbs at most ten
                            // levels; traceMethod stays null if no class name ends in
                            // ThriftTracer.
                            TracedMethod traceMethod = null, ancestor = parentTracedMethod;
                            int callCount = 0;
                            do {
                                callCount++;
                                ancestor = ancestor.getParentTracedMethod();
                                if (ancestor != null && ancestor.getClass().getName().endsWith("ThriftTracer")) {
                                    traceMethod = ancestor;
                                    break;
                                }
                            } while (ancestor != null && callCount < 10);

                            // Without a tracer the method returns here, before the debug log.
                            if (traceMethod == null) {
                                return;
                            }
                            if (bin != null && bin.contains("TingyunTxData")) {  // 包含了txData数据
                                // The marker is 13 characters long, so the value runs from index
                                // 17 up to but not including the last character; for a
                                // 30-character string that is indices 17 to 28.
                                int start = "TingyunTxData".length() + 4, len = bin.length();
                                String txData = bin.substring(start, len - 1);
                                traceMethod.setParametersWithJsonValue("txData", txData);
                                // Records the current transaction id on the same tracer next to
                                // the data.
                                traceMethod.setParameters("txId", AgentProxy.getAgent().getAction().getTransactionState().getTransactionId());
                            }

                            TingYun.getAgent().getLogger().debug("Process thrift response info:{}", new Object[]{bin});
                        } else if (invocationTarget instanceof ProcessFunction || (thriftSide != null && "server".equals(thriftSide))) { // 处理Server端场景
                            // 处理TransactionState数据
                            if (bin != null && bin.contains("TingyunID")) {
                                // Only strings that contain the marker reach here; other strings
                                // are just logged.
                                AgentProxy.getAgent().getAction().getTransactionState().processRequestMetadata(bin);
                            }

                            TingYun.getAgent().getLogger().debug("Process thrift request info:{}", new Object[]{bin});
                        }
                    }
                }
            }
        } else {
            Inspecter.callOriginal();
        }
    }

}
