/*
 * Carries Thrift calls over HTTP for TFClient: write collects bytes in memory, and flush POSTs
 * them with TFClient's header values, compressed when asked. flush then keeps the reply body,
 * decoded by its Content-Encoding, for read. open and close only toggle a flag, and close also
 * drops the reply, so a read works only after a flush and before the next close.
 */
package org.apache.thrift.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;
import org.apache.thrift.TFClient;

/**
 * Thrift over HTTP for TFClient, in place of libthrift's class of this name: writes are buffered,
 * flush() POSTs them, gzip- or zlib-compressed when asked, and read() serves the reply.
 */
public class THttpClient extends TTransport {

    private final String url;
    private final HttpClient client;
    /**
     * When both flags are set, gzip wins.
     */
    private final boolean isGzip;
    private final boolean isZlib;
    private final ByteArrayOutputStream request = new ByteArrayOutputStream();
    private InputStream response;
    private boolean open;

    public THttpClient(String url, HttpClient client, boolean isGzip, boolean isZlib) {
        this.url = url;
        this.client = client;
        this.isGzip = isGzip;
        this.isZlib = isZlib;
    }

    public boolean isOpen() {
        return open;
    }

    public void open() {
        open = true;
    }

    public void close() {
        open = false;
        response = null;
    }

    public int read(byte[] buf, int off, int len) throws TTransportException {
        try {
            return response.read(buf, off, len);
        } catch (IOException e) {
            throw new TTransportException(e);
        }
    }

    public void write(byte[] buf, int off, int len) {
        request.write(buf, off, len);
    }

    public void flush() throws TTransportException {
        // The header values are read from TFClient on every flush, so a later init reaches later
        // calls.
        HttpPost post = new HttpPost(url);
        post.setHeader("Content-Type", TFClient.CONTENT_TYPE);
        post.setHeader("Accept", TFClient.ACCEPT);
        post.setHeader("User-Agent", TFClient.USER_AGENT);
        try {
            byte[] body = request.toByteArray();
            // The buffer is emptied before the POST, so the bytes of a failed call are dropped
            // rather than sent with the next one.
            request.reset();
            if (isGzip || isZlib) {
                ByteArrayOutputStream packed = new ByteArrayOutputStream();
                // A plain DeflaterOutputStream writes the zlib format, which is what HTTP calls
                // deflate.
                DeflaterOutputStream out = isGzip ? new GZIPOutputStream(packed) : new DeflaterOutputStream(packed);
                out.write(body);
                // close finishes the compressed stream, so only after it is packed complete.
                out.close();
                body = packed.toByteArray();
                post.setHeader("Content-Encoding", isGzip ? "gzip" : "deflate");
            }
            post.setEntity(new ByteArrayEntity(body));
            HttpResponse reply = client.execute(post);
            int code = reply.getStatusLine().getStatusCode();
            if (code != 200) {
                // The entity is consumed to free the connection; a 500, for example, becomes
                // TTransportException "HTTP response code: 500".
                EntityUtils.consume(reply.getEntity());
                throw new TTransportException("HTTP response code: " + code);
            }
            InputStream in = new ByteArrayInputStream(EntityUtils.toByteArray(reply.getEntity()));
            Header encoding = reply.getFirstHeader("Content-Encoding");
            String name = encoding == null ? "" : encoding.getValue();
            // Chosen by the reply's own header, case-insensitively, not by the request flags.
            response = "gzip".equalsIgnoreCase(name) ? new GZIPInputStream(in) : "deflate".equalsIgnoreCase(name) ? new InflaterInputStream(in) : in;
        } catch (IOException e) {
            throw new TTransportException(e);
        }
    }
}
