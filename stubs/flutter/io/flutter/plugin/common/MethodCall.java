// Stand-in for part of Flutter's embedding, which no registry here serves: only the members that
// this plug-in calls. The channels keep their handlers; the host (here the example and the tests)
// calls them.
package io.flutter.plugin.common;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
