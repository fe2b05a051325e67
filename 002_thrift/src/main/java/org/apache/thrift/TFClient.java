/*
 * Builds Thrift service clients that talk over HTTP. A factory method fixes the URL, client class,
 * wire protocol and compression flags. Each client call then makes a fresh HTTP client with
 * 10-second connect and read timeouts, wraps it in a THttpClient transport, and picks a protocol
 * with getProtocol. It then constructs the client class around that protocol by reflection and
 * hands the result and transport to ClientProxy. The static header strings are shared by all
 * instances and can be replaced through init.
 */
package org.apache.thrift;

import java.lang.reflect.Constructor;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TJSONProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.THttpClient;
import org.apache.thrift.transport.TTransport;

public class TFClient<T> {

    /**
     * Selects the wire encoding; getProtocol maps each value to its protocol class.
     */
    public enum tfType {

        Binary,
        Compact,
        Json
    }// end tfType

    /**
     * Static and mutable, so these values are process-wide rather than per instance.
     */
    public static String CONTENT_TYPE = "application/x-thrift";
    public static String ACCEPT = "application/x-thrift";
    public static String USER_AGENT = "Java/THttpClient";
    
    private boolean isGzip = false;
    private boolean isZlib = false;
    String url = "";
    Class<?> clientClass = null;

    tfType type = tfType.Binary;

    /**
     * Overwrites all three header values together, and the change is seen by every instance,
     * existing or future.
     */
    public static void init(String contentType, String accept, String userAgent){
        CONTENT_TYPE = contentType;
        ACCEPT = accept;
        USER_AGENT = userAgent;
    }
    
    /**
     * Private, so instances come only from the factories; isGzip and isZlib go unchanged to the
     * transport.
     */
    private TFClient(String url, Class<?> clazz, tfType type, boolean isGzip, boolean isZlib) {
        this.url = url;
        clientClass = clazz;
        this.type = type;
        this.isGzip = isGzip;
        this.isZlib = isZlib;
    }

    public static TFClient newInstance(String url, Class<?> clazz) {
        return new TFClient(url, clazz, tfType.Binary, false, false);
    }
    
    public static TFClient newZLibInstance(String url, Class<?> clazz) {
        return new TFClient(url, clazz, tfType.Binary, false, true);
    }
    
    public static TFClient newZipInstance(String url, Class<?> clazz) {
        return new TFClient(url, clazz, tfType.Binary, true, false);
    }
    /**
     * Same as newZipInstance but with a chosen protocol instead of Binary.
     */
    public static TFClient newInstanceZip(String url, Class<?> clazz, tfType type) {
        return new TFClient(url, clazz, type, true, false);
    }
    public static TFClient newInstanceZLib(String url, Class<?> clazz, tfType type) {
        return new TFClient(url, clazz, type, false, true);
    }
    
    public static TFClient newInstance(String url, Class<?> clazz, tfType type) {
        return new TFClient(url, clazz, type, false, false);
    }

    public T client() throws Exception {
        return client(url, type);
    }

    public T client(String toUrl) throws Exception {
        return client(toUrl, type);
    }

    public T client(tfType type) throws Exception {
        return client(url, type);
    }

    /**
     * Each call builds a new HttpClient and transport, so returned clients share no connection;
     * toUrl and type override the stored values for this call only.
     */
    public T client(String toUrl, tfType type) throws Exception {
        
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        HttpConnectionParams.setSoTimeout(params, 10000);
        HttpClient hc = new DefaultHttpClient(params);
        
        TTransport transport = new THttpClient(toUrl, hc, isGzip, isZlib);
        TProtocol protocol = getProtocol(type, transport);

        // the generated client class is expected to have a (TProtocol) constructor
        Constructor<?> con = clientClass.getConstructor(TProtocol.class);
        // getConstructor throws NoSuchMethodException when the class has no public (TProtocol)
        // constructor; the cast to T is unchecked.
        return (T) ClientProxy.newInstance().bind(con.newInstance(protocol), transport);
    }

    static TProtocol getProtocol(tfType type, TTransport transport) {
        TProtocol protocol = null;
        switch (type) {
            case Binary:
                protocol = new TBinaryProtocol(transport);
                break;
            case Compact:
                protocol = new TCompactProtocol(transport);
                break;
            case Json:
                protocol = new TJSONProtocol(transport);
                break;
            // Unreachable for a non-null value since all three constants are handled; a null type
            // throws NullPointerException at the switch instead.
            default:
                protocol = new TBinaryProtocol(transport);
                break;
        }
        return protocol;
    }
}
