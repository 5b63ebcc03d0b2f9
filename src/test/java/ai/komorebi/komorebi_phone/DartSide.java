/*
 * Acts as the Dart end of a Flutter method channel in Robolectric tests. call packs alternating
 * arguments into a map and delivers a MethodCall to MainActivity's engine, with a fresh DartSide
 * as the result callback. It then drives the main looper until one of the three
 * MethodChannel.Result callbacks sets done. Afterwards the public fields hold whichever outcome
 * arrived, and toString turns them into a single line for printing.
 */
package ai.komorebi.komorebi_phone;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/** Plays the Dart side: sends a call on a channel of MainActivity's engine and waits for its reply. */
public final class DartSide implements MethodChannel.Result {
    /**
     * Set by every callback, so callers can tell a reply from a timeout; after a timeout it stays
     * false and the other fields keep their defaults.
     */
    public boolean done;
    public Object value;
    public String error;
    public boolean notImplemented;

    @Override
    public void success(Object result) {
        value = result;
        done = true;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        // Only the error code is kept; the message and details are dropped, so assertions compare
        // codes.
        error = errorCode;
        done = true;
    }

    @Override
    public void notImplemented() {
        notImplemented = true;
        done = true;
    }

    /** Arguments alternate key and value. The main looper runs until the reply comes or 5 s pass. */
    public static DartSide call(MainActivity activity, String channel, String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        // Pairs are read two at a time and an odd trailing key is ignored; for example ("path",
        // "/a", "x") yields {path=/a}. A key that is not a String throws ClassCastException.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        DartSide reply = new DartSide();
        activity.getFlutterEngine().getDartExecutor().deliver(channel, new MethodCall(method, arguments), reply);
        // At most 500 rounds of idle plus a 10 ms sleep, which gives the 5 s bound, and the loop
        // stops as soon as a callback has run.
        for (int i = 0; i < 500 && !reply.done; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!reply.done) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        // One more idle runs any work the handler posted after replying, so the asserted side
        // effects have happened by the time call returns.
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    @Override
    public String toString() {
        // Checked in this order: notImplemented, then error, then value. With no reply at all this
        // prints "null".
        return notImplemented ? "notImplemented" : error != null ? "error " + error : String.valueOf(value);
    }
}
