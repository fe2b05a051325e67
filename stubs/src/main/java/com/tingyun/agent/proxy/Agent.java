// Stand-in for the monitoring agent's API: the one agent, its config, action, transaction state
// and logger. The host (here the example) sets the public fields and reads back what the plug-in did.
package com.tingyun.agent.proxy;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

public class Agent {

    public final Config config = new Config();
    public Action action = new Action();

    public Config getConfig() {
        return config;
    }

    public Action getAction() {
        return action;
    }

    public TracedMethod getTracedMethod() {
        return action.tracedMethod;
    }

    public Logger getLogger() {
        return new Logger();
    }

    public static class Config {
        public final Map<String, Object> values = new HashMap<String, Object>();

        public Object getValue(String key) {
            return values.get(key);
        }
    }

    public static class Action {
        public TracedMethod tracedMethod;
        public final Map<String, Object> agentAttributes = new HashMap<String, Object>();
        public final TransactionState transactionState = new TransactionState();

        public Object getTracedMethod() {
            return tracedMethod;
        }

        public Map<String, Object> getAgentAttributes() {
            return agentAttributes;
        }

        public TransactionState getTransactionState() {
            return transactionState;
        }
    }

    public static class TransactionState {
        public String requestMetadata, responseMetadata, transactionId, processedRequestMetadata;

        public String getRequestMetadata() {
            return requestMetadata;
        }

        public String getResponseMetadata(String library) {
            return responseMetadata;
        }

        public String getTransactionId() {
            return transactionId;
        }

        public void processRequestMetadata(String metadata) {
            processedRequestMetadata = metadata;
        }
    }

    public static class Logger {
        public void debug(String format, Object... args) {
            for (Object arg : args) {
                format = format.replaceFirst("\\{}", Matcher.quoteReplacement(String.valueOf(arg)));
            }
            System.out.println(format);
        }
    }
}
