// Stand-in for the monitoring agent's API: calls a public method by name.
package com.tingyun.agent.proxy.reflect;

import java.lang.reflect.Method;

public class Invoker {

    public static Object invokeMethodByName(Object target, String name, Object[] args) {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                try {
                    return m.invoke(target, args);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return null;
    }
}
