/*
 * Starts MainActivity under Robolectric and replays a script of Dart calls read from the "calls"
 * system property, printing each call next to DartSide's rendering of its reply. Each argument
 * word is typed before it is sent: integer text becomes a Long, true or false becomes a Boolean,
 * and anything else stays a String.
 */
package ai.komorebi.komorebi_phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The start example (see README): launches MainActivity and plays the Dart side, sending each call
 * of -Dcalls ("channel method key=value ...", calls split by ';', channel update or background)
 * and printing each reply. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no property set, a single "update installed" call is made.
        for (String call : System.getProperty("calls", "update installed").split(";")) {
            String[] words = call.trim().split("\\s+");
            // Any first word other than "update" selects the background channel.
            String channel = words[0].equals("update") ? MainActivity.UPDATE_CHANNEL : MainActivity.BACKGROUND_CHANNEL;
            List<Object> arguments = new ArrayList<>();
            // Words from the third onward are key=value pairs. Each one must contain '=', because
            // pair[1] is read without a check.
            for (int i = 2; i < words.length; i++) {
                String[] pair = words[i].split("=", 2);
                arguments.add(pair[0]);
                // For example "limit=-3" sends Long -3, "force=true" sends Boolean true, and
                // "v=1.5" stays the String "1.5".
                arguments.add(pair[1].matches("-?\\d+") ? (Object) Long.valueOf(pair[1])
                        : pair[1].matches("true|false") ? (Object) Boolean.valueOf(pair[1]) : pair[1]);
            }
            System.out.println(call.trim() + " -> " + DartSide.call(activity, channel, words[1], arguments.toArray()));
        }
    }
}
