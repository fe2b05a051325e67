// Stand-in for the monitoring agent's API: weave the named class alone, or it and its subclasses.
package com.tingyun.api.agent.inspect;

public enum MatchType {
    ExactClass,
    BaseClass
}
