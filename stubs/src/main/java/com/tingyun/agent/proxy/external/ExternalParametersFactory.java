// Stand-in for the monitoring agent's API: the parameters of an external call.
package com.tingyun.agent.proxy.external;

import java.util.Arrays;
import java.util.List;

public class ExternalParametersFactory {

    public static List<String> createForGenericExternal(String library, String uri, String procedure) {
        return Arrays.asList(library, uri, procedure);
    }
}
