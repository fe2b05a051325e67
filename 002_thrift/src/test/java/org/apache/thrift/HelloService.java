/*
 * Serves one Thrift method over HTTP. handle undoes the request's Content-Encoding, takes the
 * protocol from the path and reads a call carrying one string. It answers "Hello, " plus that
 * string, or an exception message when the string is empty, and compresses the reply the same way
 * as the request. Client writes exactly that call and reads that reply, and seen keeps each
 * request's headers for the tests to inspect after a call returns.
 */
package org.apache.thrift;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TIOStreamTransport;

/**
 * Stands in for a user's Thrift service over HTTP: hello(name) in the protocol that the path names
 * and the request's Content-Encoding; an empty name throws, any other path answers 500.
 */
public class HelloService implements HttpHandler {

    /** Stands in for the generated service interface. */
    public interface Iface {
        String hello(String name) throws TException;
    }

    /** Stands in for the generated client. */
    public static class Client implements Iface {
        /**
         * The same protocol writes the call and reads the reply, so its transport must carry both
         * directions.
         */
        private final TProtocol prot;

        public Client(TProtocol prot) {
            this.prot = prot;
        }

        public String hello(String name) throws TException {
            prot.writeMessageBegin(new TMessage("hello", TMessageType.CALL, 1));
            prot.writeString(name);
            prot.writeMessageEnd();
            // With THttpClient, as in the tests, this flush sends the POST, and the reads below
            // consume its reply.
            prot.getTransport().flush();
            if (prot.readMessageBegin().type == TMessageType.EXCEPTION) {
                // An EXCEPTION message is decoded and thrown as TApplicationException, as happens
                // for an empty name.
                throw TApplicationException.read(prot);
            }
            String reply = prot.readString();
            prot.readMessageEnd();
            return reply;
        }
    }

    /** The headers of the last request. */
    static Headers seen;

    static HttpServer start() throws IOException {
        // Port 0 takes a free port, and the one context on "/" receives every path.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HelloService());
        server.start();
        return server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        seen = exchange.getRequestHeaders();
        String encoding = seen.getFirst("Content-Encoding");
        // Encoding names are matched case-sensitively here; any other value leaves the body as it
        // is.
        InputStream in = exchange.getRequestBody();
        in = "gzip".equals(encoding) ? new GZIPInputStream(in) : "deflate".equals(encoding) ? new InflaterInputStream(in) : in;
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try {
            // The path minus its slash must name a tfType exactly, so "/Binary" picks Binary and
            // "/missing" throws into the catch below.
            TFClient.tfType type = TFClient.tfType.valueOf(exchange.getRequestURI().getPath().substring(1));
            // The reply is only buffered until the end, so a failure partway through can still be
            // answered with a bare 500.
            TProtocol prot = TFClient.getProtocol(type, new TIOStreamTransport(in, reply));
            TMessage call = prot.readMessageBegin();
            String name = prot.readString();
            prot.readMessageEnd();
            if (name.isEmpty()) {
                prot.writeMessageBegin(new TMessage(call.name, TMessageType.EXCEPTION, call.seqid));
                new TApplicationException("empty name").write(prot);
            } else {
                prot.writeMessageBegin(new TMessage(call.name, TMessageType.REPLY, call.seqid));
                prot.writeString("Hello, " + name);
            }
            prot.writeMessageEnd();
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
            return;
        }
        byte[] body = reply.toByteArray();
        if (encoding != null) {
            reply.reset();
            // Any encoding other than gzip, deflate included, is written with the zlib deflater.
            DeflaterOutputStream out = "gzip".equals(encoding) ? new GZIPOutputStream(reply) : new DeflaterOutputStream(reply);
            out.write(body);
            out.close();
            body = reply.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", encoding);
        }
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
