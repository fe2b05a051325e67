// Stand-in for the monitoring agent's API: marks a class whose @Trace methods the agent weaves.
package com.tingyun.api.agent.inspect;

public @interface Inspect {

    MatchType type() default MatchType.ExactClass;
}
