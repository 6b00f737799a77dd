// Stand-in for part of Flutter's embedding, which no registry here serves: only the members that
// this plug-in calls. The channels keep their handlers; the host (here the example and the tests)
// calls them.
package io.flutter.plugin.common;

public class MethodChannel {
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void notImplemented();
    }

    private MethodCallHandler handler;

    public MethodChannel(BinaryMessenger messenger, String name) {
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        this.handler = handler;
    }
}
