/*
 * Checks TFClient end to end against a HelloService that is started on a free port before each
 * test and stopped after it: every protocol, both compressions, headers set by init, failure
 * paths, and ClientProxy's handling of the transport.
 */
package org.apache.thrift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpServer;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.THttpClient;
import org.apache.thrift.transport.TTransportException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TFClientTest {

    private HttpServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        server = HelloService.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String hello(TFClient<HelloService.Iface> tf, String name) throws Exception {
        return tf.client().hello(name);
    }

    @Test
    public void eachProtocol() throws Exception {
        for (TFClient.tfType type : TFClient.tfType.values()) {
            // The name sent is the type's name, so the reply reads, for example, "Hello, Compact".
            assertEquals("Hello, " + type, hello(TFClient.newInstance(url + type, HelloService.Client.class, type), type + ""));
        }
    }

    @Test
    public void gzipAndZlib() throws Exception {
        assertEquals("Hello, gzip", hello(TFClient.newInstanceZip(url + "Compact", HelloService.Client.class, TFClient.tfType.Compact), "gzip"));
        // seen holds the last request's headers, so each check follows its own call.
        assertEquals("gzip", HelloService.seen.getFirst("Content-Encoding"));
        assertEquals("Hello, zlib", hello(TFClient.newZLibInstance(url + "Binary", HelloService.Client.class), "zlib"));
        assertEquals("deflate", HelloService.seen.getFirst("Content-Encoding"));
    }

    @Test
    public void initHeadersReachTheService() throws Exception {
        TFClient.init("application/vnd.test", "application/json", "Test/1.0");
        try {
            hello(TFClient.newInstance(url + "Binary", HelloService.Client.class), "init");
            assertEquals("application/vnd.test application/json Test/1.0", HelloService.seen.getFirst("Content-Type")
                    + " " + HelloService.seen.getFirst("Accept") + " " + HelloService.seen.getFirst("User-Agent"));
        } finally {
            // init's values outlive the test and would reach every later client, so they are set
            // back here.
            TFClient.init("application/x-thrift", "application/x-thrift", "Java/THttpClient");
        }
    }

    @Test
    public void errorPaths() {
        // "missing" names no tfType, so the service answers 500, which reaches the caller as
        // TTransportException.
        assertThrows(TTransportException.class, () -> hello(TFClient.newInstance(url + "missing", HelloService.Client.class), "x"));
        assertThrows(NoSuchMethodException.class, () -> TFClient.newInstance(url + "Binary", String.class).client());
    }

    @Test
    public void proxyClosesTransportAndLetsServiceExceptionOut() throws Exception {
        // The transport starts closed; each proxied call opens it and closes it again in a
        // finally.
        THttpClient transport = new THttpClient(url + "Binary", new DefaultHttpClient(), false, false);
        HelloService.Iface client = (HelloService.Iface) ClientProxy.newInstance().bind(new HelloService.Client(new TBinaryProtocol(transport)), transport);
        assertEquals("Hello, proxy", client.hello("proxy"));
        assertFalse(transport.isOpen());
        // The empty name makes the service send an exception; ClientProxy unwraps
        // InvocationTargetException, so the test sees TApplicationException itself, and the
        // transport is closed again.
        assertThrows(TApplicationException.class, () -> client.hello(""));
        assertFalse(transport.isOpen());
    }
}
