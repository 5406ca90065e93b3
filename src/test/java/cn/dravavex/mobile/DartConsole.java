package cn.dravavex.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import com.alibaba.fastjson.JSON;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The start: launches App and MainActivity under Robolectric and plays the Dart side from standard
 * input, one line at a time until its end (blank lines and lines starting with # are skipped):
 * <pre>
 *   &lt;channel&gt; &lt;method&gt; [JSON arguments]   a method call from Dart; prints the reply
 *   view &lt;viewType&gt; [JSON creation args]   creates a platform view of that type; prints its id
 *   key &lt;KEYCODE_NAME or number&gt;           presses a key on the activity; prints what onKeyDown returned
 * </pre>
 * and prints each call the app makes to Dart as "to dart: &lt;channel&gt; &lt;method&gt; &lt;JSON arguments&gt;".
 * Run it with {@code mvn -q test-compile exec:java}.
 */
@RunWith(RobolectricTestRunner.class)
public class DartConsole {
    private DartExecutor dart;
    private int callsPrinted;
    /** Replies not yet printed, with the words to print before each. */
    private final Map<DartExecutor.Reply, String> replies = new LinkedHashMap<>();

    public static void main(String[] args) {
        Result result = new JUnitCore().run(DartConsole.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // Robolectric leaves threads alive, so the JVM is ended here.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Android's runtime sets http.agent as the app's process starts; Robolectric does not, so the host does.
        Method userAgent = Class.forName("com.android.internal.os.RuntimeInit").getDeclaredMethod("getDefaultUserAgent");
        userAgent.setAccessible(true);
        System.setProperty("http.agent", (String) userAgent.invoke(null));
        // A device has an ANDROID_ID (a random 64-bit number in hex); Robolectric's has none.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                Long.toHexString(new Random().nextLong()));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
        settle(null);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] words = line.split("\\s+", 3);
            DartExecutor.Reply reply = null;
            try {
                Object json = words.length > 2 ? JSON.parse(words[2]) : null;
                if (words[0].equals("key")) {
                    int code = words[1].matches("\\d+") ? Integer.parseInt(words[1])
                            : KeyEvent.class.getField(words[1]).getInt(null);
                    System.out.println("returned: " + activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
                } else if (words[0].equals("view")) {
                    System.out.println("view id: " + dart.createPlatformView(words[1], json));
                } else {
                    reply = dart.callFromDart(words[0], words[1], json);
                    replies.put(reply, "reply: ");
                }
            } catch (Exception e) {
                System.out.println("failed: " + e);
            }
            settle(reply);
            if (replies.containsKey(reply)) {
                System.out.println("reply: none yet");
                replies.put(reply, "reply to " + words[0] + " " + words[1] + ": ");
            }
        }
    }

    /**
     * Idles the main looper, then keeps idling it in short steps for up to ~2 s, while the reply is
     * awaited or calls to Dart keep coming, since some answers come from other threads.
     */
    private void settle(DartExecutor.Reply reply) throws InterruptedException {
        long start = System.currentTimeMillis();
        long lastNews = start;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            long now = System.currentTimeMillis();
            if (printNews()) {
                lastNews = now;
            }
            if (now - start >= 2000 || !replies.containsKey(reply) && now - lastNews >= 300) {
                return;
            }
            Thread.sleep(50);
        }
    }

    /** Prints the replies that came in and the new calls to Dart; true if there was any. */
    private boolean printNews() {
        boolean news = false;
        for (Iterator<Map.Entry<DartExecutor.Reply, String>> it = replies.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<DartExecutor.Reply, String> entry = it.next();
            DartExecutor.Reply reply = entry.getKey();
            if (reply.status != null) {
                String shown = reply.status.equals("success") ? "success " + JSON.toJSONString(reply.value)
                        : reply.status.equals("error") ? "error " + reply.errorCode + " " + reply.errorMessage
                        + (reply.value == null ? "" : " " + JSON.toJSONString(reply.value)) : reply.status;
                System.out.println(entry.getValue() + shown);
                it.remove();
                news = true;
            }
        }
        List<DartExecutor.CallToDart> calls = dart.callsToDart();
        for (; callsPrinted < calls.size(); callsPrinted++, news = true) {
            DartExecutor.CallToDart call = calls.get(callsPrinted);
            System.out.println("to dart: " + call.channel() + " " + call.method() + " " + JSON.toJSONString(call.arguments()));
        }
        return news;
    }
}
