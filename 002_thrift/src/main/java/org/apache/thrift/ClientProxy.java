package org.apache.thrift;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.thrift.transport.TTransport;

/**
 * Binds a generated client to its transport: each call through the proxy opens the transport when
 * it is closed, calls the client and closes the transport again.
 */
public class ClientProxy implements InvocationHandler {

    private Object client;
    private TTransport transport;

    public static ClientProxy newInstance() {
        return new ClientProxy();
    }

    public Object bind(Object client, TTransport transport) {
        this.client = client;
        this.transport = transport;
        return Proxy.newProxyInstance(client.getClass().getClassLoader(), client.getClass().getInterfaces(), this);
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (!transport.isOpen()) {
            transport.open();
        }
        try {
            return method.invoke(client, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        } finally {
            transport.close();
        }
    }
}
