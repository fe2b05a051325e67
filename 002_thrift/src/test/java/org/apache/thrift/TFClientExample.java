/*
 * Starts HelloService on a free loopback port and calls hello for every tfType, plainly, with gzip
 * and with zlib, then once more after TFClient.init, printing each reply with the headers the
 * service recorded.
 */
package org.apache.thrift;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

/** Calls the example HelloService on 127.0.0.1 through TFClient, as a user would. */
public class TFClientExample {

    public static void main(String[] args) throws Exception {
        HttpServer server = HelloService.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            for (TFClient.tfType type : TFClient.tfType.values()) {
                // url ends in a slash, so the path names the type and the service answers in the
                // same protocol.
                call(type + "", TFClient.newInstance(url + type, HelloService.Client.class, type));
                call(type + " gzip", TFClient.newInstanceZip(url + type, HelloService.Client.class, type));
                call(type + " zlib", TFClient.newInstanceZLib(url + type, HelloService.Client.class, type));
            }
            TFClient.init("application/vnd.example.thrift", "application/vnd.example.thrift", "Example/1.0");
            call("after init", TFClient.newInstance(url + "Binary", HelloService.Client.class));
        } finally {
            server.stop(0);
        }
    }

    static void call(String name, TFClient<HelloService.Iface> tf) throws Exception {
        String reply = tf.client().hello(name);
        // seen belongs to this call because calls run one at a time.
        Headers h = HelloService.seen;
        System.out.println(reply + " | Content-Type " + h.getFirst("Content-Type") + ", Accept " + h.getFirst("Accept")
                + ", User-Agent " + h.getFirst("User-Agent") + ", Content-Encoding " + h.getFirst("Content-Encoding"));
    }
}
