// Stand-in for the monitoring agent's API: marks a method the agent weaves.
package com.tingyun.api.agent;

public @interface Trace {

    boolean excludeFromActionTrace() default false;
}
