// Stand-in for part of Flutter's embedding, which no registry here serves: only the members that
// this plug-in calls. The channels keep their handlers; the host (here the example and the tests)
// calls them.
package io.flutter.plugin.common;

public final class EventChannel {
    public interface EventSink {
        void success(Object event);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    private StreamHandler handler;

    public EventChannel(BinaryMessenger messenger, String name) {
    }

    public void setStreamHandler(StreamHandler handler) {
        this.handler = handler;
    }
}
