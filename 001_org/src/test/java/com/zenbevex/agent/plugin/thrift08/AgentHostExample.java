package com.zenbevex.agent.plugin.thrift08;

import com.tingyun.agent.proxy.Agent;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.agent.proxy.ThriftTracer;
import com.tingyun.agent.proxy.TracedMethod;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;

/**
 * Plays the host that loads the plug-in: as the agent does around each woven call, it sets the
 * action and its tracer chain, then runs the plug-in's methods between a Thrift client and server.
 */
public class AgentHostExample {

    /** Thrift's binary field header and length-prefixed string, over any transport. */
    static class WireProtocol extends TProtocol {
        private final TTransport trans;

        WireProtocol(TTransport trans) {
            this.trans = trans;
        }

        public TTransport getTransport() {
            return trans;
        }

        public void writeFieldBegin(TField field) throws TException {
            trans.write(new byte[]{field.type, (byte) (field.id >> 8), (byte) field.id});
        }

        public void writeString(String str) throws TException {
            byte[] bytes = str.getBytes();
            trans.write(ByteBuffer.allocate(4).putInt(bytes.length).array());
            trans.write(bytes);
        }

        public void writeFieldEnd() {
        }

        public ByteBuffer readBinary() throws TException {
            return readBytes(readBytes(4).getInt());
        }

        /** Reads a field header (3 bytes) or a string's length (4) or bytes. */
        ByteBuffer readBytes(int len) throws TException {
            if (trans.getBytesRemainingInBuffer() >= len) {  // a slice of the read buffer, as binary protocol gives
                ByteBuffer slice = ByteBuffer.wrap(trans.getBuffer(), trans.getBufferPosition(), len);
                trans.consumeBuffer(len);
                return slice;
            }
            byte[] bytes = new byte[len];
            trans.readAll(bytes, 0, len);
            return ByteBuffer.wrap(bytes);
        }
    }

    static class Client extends TServiceClient {
        private final WireProtocol prot;

        Client(WireProtocol prot) {
            this.prot = prot;
        }

        public WireProtocol getOutputProtocol() {
            return prot;
        }

        void send(String methodName) throws TException {
            sendBase(methodName, null);
        }
    }

    static final Agent AGENT = AgentProxy.getAgent();
    final Client client;
    final WireProtocol server;
    final ThriftTracer tracer;
    final Agent.Action clientAction = new Agent.Action(), serverAction = new Agent.Action();

    AgentHostExample(TTransport clientTransport, TTransport serverTransport) {
        client = new Client(new WireProtocol(clientTransport));
        server = new WireProtocol(serverTransport);
        tracer = new ThriftTracer(null, client);
        serverAction.agentAttributes.put("ThriftSide", "server");
    }

    /**
     * Makes the side's action current, with the woven method's tracer under its caller's: on the
     * client side a client method inside the ThriftTracer, on the server side a processor's.
     */
    void enter(boolean clientSide, Object target) {
        Agent.Action action = clientSide ? clientAction : serverAction;
        action.tracedMethod = new TracedMethod(clientSide ? new TracedMethod(tracer, client) : new TracedMethod(null, null), target);
        AGENT.action = action;
    }

    WireProtocol side(boolean clientSide) {
        return clientSide ? client.getOutputProtocol() : server;
    }

    void send(String methodName) throws TException {
        enter(true, client);
        client.send(methodName);
    }

    void writeStop(boolean clientSide) throws TException {
        enter(clientSide, side(clientSide));
        side(clientSide).writeFieldStop();
        side(clientSide).getTransport().flush();
    }

    void skip(boolean clientSide, byte type) throws TException {
        enter(clientSide, side(clientSide));
        TProtocolUtil.skip(side(clientSide), type);
    }

    /** The client writes its request's end; the server reads the extra field and skips it. */
    void request() throws TException {
        writeStop(true);
        skip(false, server.readBytes(3).get());
    }

    /** The server writes its reply's end; the client reads the extra field and skips it. */
    void respond() throws TException {
        writeStop(false);
        skip(true, client.getOutputProtocol().readBytes(3).get());
    }

    /** Turns the switch on and sets the host's state for a client and a server over a socket. */
    static AgentHostExample overSocket(ServerSocket serverSocket) throws Exception {
        AGENT.config.values.put("nbs.transaction_tracer.thrift", true);
        TSocket clientSocket = new TSocket(new Socket(serverSocket.getInetAddress(), serverSocket.getLocalPort()));
        AgentHostExample host = new AgentHostExample(clientSocket, new TSocket(serverSocket.accept()));
        host.clientAction.transactionState.requestMetadata = "TingyunID=app1;x=tx42";
        host.clientAction.transactionState.transactionId = "tx42";
        host.serverAction.transactionState.responseMetadata = "{\"TingyunTxData\":{\"id\":\"app2\"}}";
        return host;
    }

    public static void main(String[] args) throws Exception {
        ServerSocket serverSocket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        AgentHostExample host = overSocket(serverSocket);
        host.send("add");
        System.out.println("external call reported: " + host.tracer.external);
        host.request();
        System.out.println("server got request metadata: " + host.serverAction.transactionState.processedRequestMetadata);
        host.respond();
        System.out.println("client tracer parameters: " + host.tracer.parameters);
        serverSocket.close();
    }
}
