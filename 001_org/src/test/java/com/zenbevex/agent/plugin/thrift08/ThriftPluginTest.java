/*
 * Tests the Thrift plug-in through AgentHostExample, either over a loopback socket pair that setUp
 * makes fresh for each test, or over one memory buffer shared by both sides of memory, and then
 * reads what landed in the agent's state. AGENT is static and shared by all tests. A test that
 * turns the switch off or removes it relies on the next setUp, whose overSocket call sets it back
 * to true.
 */
package com.zenbevex.agent.plugin.thrift08;

import static com.zenbevex.agent.plugin.thrift08.AgentHostExample.AGENT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tingyun.agent.proxy.ThriftTracer;
import com.tingyun.agent.proxy.TracedMethod;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.apache.thrift.TServiceClient;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TMemoryBuffer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ThriftPluginTest {

    private static final String SWITCH = "nbs.transaction_tracer.thrift", REQUEST = "TingyunID=app1;x=tx42";
    private final TMemoryBuffer buffer = new TMemoryBuffer(64);
    /**
     * Both sides wrap the same buffer, so each side reads what the other wrote; with no socket,
     * there is no address to report.
     */
    private final AgentHostExample memory = new AgentHostExample(buffer, buffer);
    private ServerSocket serverSocket;
    private AgentHostExample host;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port, and the backlog of 1 holds overSocket's connection until it
        // accepts, so one thread is enough.
        serverSocket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        host = AgentHostExample.overSocket(serverSocket);
    }

    @After
    public void tearDown() throws Exception {
        serverSocket.close();
    }

    @Test
    public void sendBaseReportsTheServerAddressToTheThriftTracer() throws Exception {
        host.send("add");
        // The list is library, URL and procedure: slashes become %2F, the port is the listening
        // socket's, and the procedure is null.
        assertEquals("[Thrift, thrift:%2F%2F127.0.0.1:" + serverSocket.getLocalPort() + "%2Fadd, null]", host.tracer.external.toString());
    }

    @Test
    public void requestMetadataReachesTheServer() throws Exception {
        host.request();
        assertEquals(REQUEST, host.serverAction.transactionState.processedRequestMetadata);
    }

    @Test
    public void responseMetadataReachesTheClientTracer() throws Exception {
        host.respond();
        assertEquals("{txData={\"id\":\"app2\"}, txId=tx42}", host.tracer.parameters.toString());
    }

    @Test
    public void sendBaseWithoutSocketOrNearThriftTracer() throws Exception {
        memory.send("add");
        assertEquals("thrift:%2F%2FunknownHost%2Fadd", memory.tracer.external.get(1));

        ThriftTracer far = new ThriftTracer(null, null);
        // With the loop below, far ends up eleven parents above the client's traced method,
        // against one in enter.
        TracedMethod caller = far;
        for (int i = 0; i < 10; i++) {
            caller = new TracedMethod(caller, null);
        }
        // clientAction is already AGENT's current action from memory.send above; calling
        // client.send directly keeps enter from replacing this chain.
        memory.clientAction.tracedMethod = new TracedMethod(caller, memory.client);
        memory.client.send("far");
        assertNull(far.external);
    }

    @Test
    public void writeFieldStopWritesNothingWhenOffOrEmpty() throws Exception {
        // Empty request metadata, a server side with no response metadata, and real metadata with
        // the switch off must each write nothing; the length counts every byte.
        memory.clientAction.transactionState.requestMetadata = "";
        memory.writeStop(true);
        memory.writeStop(false);
        AGENT.config.values.put(SWITCH, false);
        memory.clientAction.transactionState.requestMetadata = REQUEST;
        memory.writeStop(true);
        assertEquals(0, buffer.length());
    }

    @Test
    public void skipReadsNothingWhenOffOrNotString() throws Exception {
        TFramedTransport frames = new TFramedTransport(buffer);
        AgentHostExample framed = new AgentHostExample(frames, frames);
        framed.server.writeString(REQUEST);
        frames.flush();
        // If either of the first two skips consumed bytes, the last one would start inside the
        // string and would not yield REQUEST.
        framed.skip(false, TType.I32);
        AGENT.config.values.put(SWITCH, false);
        framed.skip(false, TType.STRING);
        AGENT.config.values.put(SWITCH, true);
        framed.skip(false, TType.STRING);
        assertEquals(REQUEST, framed.serverAction.transactionState.processedRequestMetadata);
    }

    @Test
    public void buildUrl() {
        assertEquals("thrift:%2F%2Fhost:9090%2Fa%2Fb", ThriftPluginUtil.buildUrl("thrift", "host", 9090, "a/b"));
        assertEquals("host%2Fadd", ThriftPluginUtil.buildUrl(null, "host", 80, "add"));
        assertEquals("thrift:%2F%2Fhost%2F", ThriftPluginUtil.buildUrl("thrift", "host", -1, null));
    }

    @Test
    public void splitProcessorName() {
        // The name splits at the last $Processor$; a name without one comes back as the only
        // element.
        assertArrayEquals(new String[]{"Calc", "add"}, ThriftPluginUtil.splitProcessorName("Calc$Processor$add"));
        assertArrayEquals(new String[]{"A$Processor$B", "c"}, ThriftPluginUtil.splitProcessorName("A$Processor$B$Processor$c"));
        assertArrayEquals(new String[]{"add"}, ThriftPluginUtil.splitProcessorName("add"));
    }

    @Test
    public void findMethod() {
        assertEquals(AgentHostExample.Client.class, ThriftPluginUtil.findMethod(memory.client, "getOutputProtocol").getDeclaringClass());
        assertEquals(TServiceClient.class, ThriftPluginUtil.findMethod(memory.client, "sendBase").getDeclaringClass());
        assertNull(ThriftPluginUtil.findMethod(memory.client, "toString"));
    }

    @Test
    public void isThriftTracerEnabled() {
        // Only Boolean true counts, not the String "true" or a missing key.
        assertTrue(ThriftPluginUtil.isThriftTracerEnabled());
        AGENT.config.values.put(SWITCH, "true");
        assertFalse(ThriftPluginUtil.isThriftTracerEnabled());
        AGENT.config.values.remove(SWITCH);
        assertFalse(ThriftPluginUtil.isThriftTracerEnabled());
    }
}
