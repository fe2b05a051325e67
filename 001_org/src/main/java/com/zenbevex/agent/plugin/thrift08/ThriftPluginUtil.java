/*
 * Helpers for the Thrift instrumentation: a method lookup that walks up the superclasses, an
 * address builder that percent-encodes slashes, a splitter for nested processor class names, and a
 * check of the Thrift config switch. None of them keep state beyond the compiled pattern.
 */
package com.zenbevex.agent.plugin.thrift08;

import com.tingyun.agent.proxy.AgentProxy;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * Thrift 插件工具类
 * </p></br>
 *
 *
 */
public class ThriftPluginUtil {
    private final static Pattern PROCESSOR_PATTERN = Pattern.compile("(.*)\\$Processor\\$(.*)");

    /**
     * Returns the first declared method with that name, checking the object's class and then each
     * superclass but never Object itself; with overloads, the winner depends on getDeclaredMethods
     * order, and null means no match.
     */
    public static Method findMethod(Object object, String name) {
        Class<?> clazz = object.getClass();
        while (!clazz.equals(Object.class)) {
            for (Method m : clazz.getDeclaredMethods()) {
                if (m.getName().equals(name)) {
                    return m;
                }
            }
            clazz = clazz.getSuperclass();
        }
        return null;
    }


    public static String buildUrl(String scheme, String hostname, int port, String uri) {
        StringBuilder builder = new StringBuilder();
        if (scheme != null) {
            builder.append(scheme);
            builder.append(":%2F%2F");
        }
        if (hostname != null) {
            builder.append(hostname);

            // add port?
            if (port >= 0 && port != 80) {
                builder.append(":");
                builder.append(port);
            }
            builder.append("%2F");
        }

        if (uri != null) {
            builder.append(uri.replace("/", "%2F"));
        }

        return builder.toString();
    }

    /**
     * Example: Svc$Processor$get gives {Svc, get}; a name without the marker comes back alone in a
     * one-element array.
     */
    public static String[] splitProcessorName(String processName) {
        Matcher m = PROCESSOR_PATTERN.matcher(processName);
        if (m.matches()) {
            return new String[]{m.group(1), m.group(2)};
        } else {
            return new String[]{processName};
        }
    }

    // 检查探针Thrift开关是否已经打开
    public static boolean isThriftTracerEnabled() {
        boolean isEnabled = false;
        try {
            isEnabled = (Boolean) AgentProxy.getAgent().getConfig().getValue("nbs.transaction_tracer.thrift");
        } catch (Exception e) {
            // A missing setting fails when null is unboxed, and a non-Boolean value fails the
            // cast; both count as disabled.
            isEnabled = false;
        }
        return isEnabled;
    }

}
