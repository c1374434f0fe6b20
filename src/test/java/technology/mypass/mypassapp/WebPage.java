/*
 * Drives Cordova's native bridge from a JVM test: it creates the activity, fetches the
 * ExposedJsApi that the system web view registers, and obtains the bridge secret through the
 * startup prompt. Calls then go through exec, and the replies come back through poll and read.
 * read splits Cordova's length-prefixed message queue into the messages list, and reply picks out
 * and removes one callback's message. start must run before any other method.
 */
package technology.mypass.mypassapp;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.ExposedJsApi;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the app's web page and cordova.js: starts MainActivity as the app starts, takes the bridge
 * secret as cordova.js does, and calls the plugin through Cordova's bridge. As the README's start,
 * it runs the calls in the file named by -Dcalls, one a line: the action, then its JSON arguments.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPage {

  public MainActivity activity;
  public CordovaWebView webView;
  /** Each message that the page has received, in order, as "S01 callbackId payload". */
  public final List<String> messages = new ArrayList<>();
  private ExposedJsApi bridge;
  /**
   * Every bridge call has to pass this value, or Cordova rejects it.
   */
  private int secret;
  /**
   * Makes callback ids unique: MyPass0, MyPass1, and so on.
   */
  private int calls;

  public void start() {
    // setup() runs the activity through create, start and resume, so MainActivity.onCreate has
    // built Cordova's web view.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    webView = ((CordovaWebViewEngine.EngineView) activity.findViewById(100)).getCordovaWebView();
    webView.stopLoading(); // no page loads here: cancel Cordova's load timeout
    WebView view = (WebView) webView.getView();
    // _cordovaNative is the interface name under which Cordova's system web view engine exposes
    // its bridge.
    bridge = (ExposedJsApi) shadowOf(view).getJavascriptInterface("_cordovaNative");
    JsPromptResult result = new JsPromptResult(r -> { });
    // Cordova's prompt handler answers the gap_init prompt by setting the bridge secret as the
    // result text.
    shadowOf(view).getWebChromeClient().onJsPrompt(view, webView.getUrl(), "", "gap_init:0", result);
    secret = Integer.parseInt(result.getStringResult());
  }

  /** cordova.exec(ok, fail, "MyPass", action, args): returns the callback id. */
  public String exec(String action, String args) throws Exception {
    String callbackId = "MyPass" + calls++;
    // exec can return messages that are already queued, so they are read at once and not lost.
    read(bridge.exec(secret, "MyPass", action, callbackId, args));
    return callbackId;
  }

  /** Takes what the native side has queued for the page since the last call. */
  public void poll() throws Exception {
    // false marks this as a plain poll, not one caused by an online event.
    read(bridge.retrieveJsMessages(secret, false));
  }

  private void read(String encoded) {
    // Messages arrive joined as "<length> <text>". For example, "9 S01 A1 sx" gives space=1 and
    // end=11, so the text is "S01 A1 sx". A '*' means more messages are waiting, and a later poll
    // fetches them.
    for (int at = 0; encoded != null && at < encoded.length() && encoded.charAt(at) != '*'; ) {
      int space = encoded.indexOf(' ', at);
      int end = space + 1 + Integer.parseInt(encoded.substring(at, space));
      messages.add(encoded.substring(space + 1, end));
      at = end;
    }
  }

  /** Waits up to 15 s for the next message to that callback: its status and payload, null if none came. */
  public String reply(String callbackId) throws Exception {
    for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
      poll();
      for (String message : messages) {
        // The limit of 3 keeps any spaces inside the payload.
        String[] parts = message.split(" ", 3);
        if (parts.length == 3 && parts[1].equals(callbackId)) {
          // Removing during the loop is allowed only because the method returns at once, before
          // the iterator moves on.
          messages.remove(message);
          return parts[0] + " " + parts[2];
        }
      }
    }
    return null;
  }

  @Test
  public void run() throws Exception {
    start();
    List<String> callbackIds = new ArrayList<>();
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      // Splitting at the first space only lets the JSON arguments contain spaces; a line with just
      // an action gets "[]".
      String[] call = line.trim().split(" ", 2);
      if (!call[0].isEmpty()) {
        callbackIds.add(exec(call[0], call.length > 1 ? call[1] : "[]"));
      }
    }
    // Stops early once every callback id has at least one message; a message's id is its second
    // space-separated field.
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
        && messages.stream().map(m -> m.split(" ")[1]).distinct().count() < callbackIds.size(); Thread.sleep(20)) {
      poll();
    }
    messages.forEach(System.out::println);
  }
}
