// Stand-in for part of Flutter's embedding, which no registry here serves: only the members that
// this plug-in calls. The channels keep their handlers; the host (here the example and the tests)
// calls them.
package io.flutter.plugin.common;

public interface BinaryMessenger {
}
