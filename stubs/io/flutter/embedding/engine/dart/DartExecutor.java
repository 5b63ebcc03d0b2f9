// Stand-in for the Flutter engine's DartExecutor. In place of a running Dart program it offers
// the Dart side's two needs: deliver a call to a channel's handler, and show what was sent to Dart.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    /** The calls sent toward the Dart side, by channel name, in order. */
    public final Map<String, List<MethodCall>> sent = new HashMap<>();

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    @Override
    public void send(String channel, MethodCall call) {
        // Only recorded here; Flutter encodes the call and posts it to the running Dart isolate.
        sent.computeIfAbsent(channel, name -> new ArrayList<>()).add(call);
    }

    /** Delivers call as the Dart side would; a channel without a handler answers notImplemented. */
    public void deliver(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) result.notImplemented();
        else handler.onMethodCall(call, result);
    }
}
