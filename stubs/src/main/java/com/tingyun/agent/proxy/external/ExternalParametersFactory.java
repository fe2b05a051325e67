// Stand-in for the monitoring agent's API: the parameters of an external call.
package com.tingyun.agent.proxy.external;

public class ExternalParametersFactory {

    public static ExternalParameters createForGenericExternal(String library, String uri, String procedure) {
        return new ExternalParameters(library, uri, procedure);
    }

    public static class ExternalParameters {
        public final String library, uri, procedure;

        ExternalParameters(String library, String uri, String procedure) {
            this.library = library;
            this.uri = uri;
            this.procedure = procedure;
        }

        @Override
        public String toString() {
            return library + " " + uri + " " + procedure;
        }
    }
}
