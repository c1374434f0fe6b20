/*
 * Robolectric tests that call the MyPass plugin's actions through Cordova's bridge, as the web
 * page would. Each reply is checked as "status payload", where the status is Cordova's queue
 * prefix: S or F, the keep-callback flag, then the status code. So S11 is a kept success channel,
 * S01 a one-time success, and F07 an invalid action. A string payload starts with s, and a JSON
 * object with {. A local HttpServer stands in for the printer and internet hosts.
 */
package org.apache.cordova.mypass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import com.google.firebase.iid.FirebaseInstanceId;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import technology.mypass.mypassapp.WebPage;

@RunWith(RobolectricTestRunner.class)
public class MyPassPluginTest {

  private final WebPage page = new WebPage();
  private HttpServer server;
  private String host;

  @Before
  public void startApp() throws Exception {
    page.start();
    // The field is static and outlives a test, so a channel opened by an earlier test would
    // otherwise still receive tokens and pushes.
    MyPassPlugin.globCallbackContext = null;
    // Port 0 lets the system pick a free port, which is read back into host below.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    for (String path : new String[] {"/body", "/plain"}) {
      server.createContext(path, exchange -> {
        // Serves "<html><body>MyPass</html>" for /body and "<html><plain>MyPass</html>" for
        // /plain, so only one path contains a body tag.
        byte[] html = ("<html><" + path.substring(1) + ">MyPass</html>").getBytes();
        exchange.sendResponseHeaders(200, html.length);
        exchange.getResponseBody().write(html);
        exchange.close();
      });
    }
    server.start();
    host = "127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  private String call(String action, String args) throws Exception {
    return page.reply(page.exec(action, args));
  }

  @Test
  public void appInitKeepsTheChannelThatCarriesTheTokenAndPushes() throws Exception {
    String channel = page.exec("callOp", "[\"app-init\",\"\"]");
    assertEquals("S11 sINIT", page.reply(channel));
    // The stub gives the same token on every call, so the expected reply can be built before the
    // plugin asks for it.
    String token = "S11 stoken#" + FirebaseInstanceId.getInstance().getToken();
    page.exec("callOp", "[\"app-token\",\"\"]");
    // Both requests must arrive on the app-init channel, which stays open because its replies keep
    // the callback (S11).
    page.exec("callOp", "[\"app-token\",\"\"]");
    assertEquals(token, page.reply(channel));
    assertEquals(token, page.reply(channel));

    MyPassPlugin.onMessageReceived("hello");
    assertEquals("S11 sNOTIFICATION#hello", page.reply(channel));
    Bundle bundle = new Bundle();
    bundle.putString("title", "Pass");
    bundle.putInt("count", 2);
    // A null bundle must send nothing, because the next reply on the channel is expected to be the
    // two-key object.
    MyPassPlugin.onMessageBundleReceived(null);
    MyPassPlugin.onMessageBundleReceived(bundle);
    String reply = page.reply(channel);
    assertTrue(reply, reply.startsWith("S11 {"));
    // Dropping the four characters "S11 " leaves the JSON text.
    JSONObject json = new JSONObject(reply.substring(4));
    assertEquals(2, json.length());
    assertEquals("Pass", json.getString("title"));
    assertEquals(2, json.getInt("count"));
  }

  @Test
  public void withoutAppInitTokenAndPushesSendNothing() throws Exception {
    page.exec("callOp", "[\"app-token\",\"\"]");
    MyPassPlugin.onMessageReceived("hello");
    MyPassPlugin.onMessageBundleReceived(new Bundle());
    // Drains the queue so that anything sent without a channel would show up in messages.
    page.poll();
    assertTrue(page.messages.toString(), page.messages.isEmpty());
  }

  @Test
  public void printInitAndDevidAnswer() throws Exception {
    // Build.SERIAL is static final, so it is set through reflection; devid is expected to answer
    // with it.
    ReflectionHelpers.setStaticField(Build.class, "SERIAL", "MP-0042");
    assertEquals("S01 sonInitAndPrint - STEP 1", call("print", "[\"" + host + "\",\"user\",\"secret\"]"));
    assertEquals("S01 sPrinter Init!", call("init", "[\"x\"]"));
    assertEquals("S01 sMP-0042", call("devid", "[\"x\"]"));
  }

  @Test
  public void fileParamsAreWrittenAndReadBack() throws Exception {
    // Before anything is saved, the file's contents read back as an empty string.
    assertEquals("S01 s", call("getfileparams", "[]"));
    File folder = Environment.getExternalStoragePublicDirectory("m-poas2");
    assertEquals("S01 sFile correttamente salvato in " + folder.getAbsolutePath(),
        call("putfileparams", "[\"one\\ntwo\"]"));
    assertEquals("S01 sone\ntwo\n", call("getfileparams", "[]"));
  }

  @Test
  public void putFileParamsFailsWhenTheFileCannotBeWritten() throws Exception {
    // Robolectric's Environment makes the folder itself: a folder stands where the file goes instead
    assertTrue(new File(Environment.getExternalStoragePublicDirectory("m-poas2"), "m-poas2.txt").mkdir());
    assertEquals("S01 sFile Error!", call("putfileparams", "[\"one\"]"));
  }

  @Test
  public void wifiStateFollowsTheWifiManager() throws Exception {
    // Robolectric's WifiManager keeps the enabled flag set here, which is the state the plugin
    // reports.
    WifiManager wifi = (WifiManager) page.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    wifi.setWifiEnabled(true);
    assertEquals("S01 sAbilitato", call("wifistate", "[]"));
    wifi.setWifiEnabled(false);
    assertEquals("S01 sDisabilitato", call("wifistate", "[]"));
  }

  @Test
  public void inetStateIsOneWhenEitherHostServesABody() throws Exception {
    // Either order gives 1 as long as one host returns a body tag; with only /plain and a refused
    // port, the result is 0.
    assertEquals("S01 s1", call("inetstate", "[\"" + host + "/body\",\"" + host + "/plain\"]"));
    assertEquals("S01 s1", call("inetstate", "[\"" + host + "/plain\",\"" + host + "/body\"]"));
    assertEquals("S01 s0", call("inetstate", "[\"" + host + "/plain\",\"127.0.0.1:1\"]"));
  }

  @Test
  public void printerStateLooksForTheKeyword() throws Exception {
    MyPassPlugin plugin = (MyPassPlugin) page.webView.getPluginManager().getPlugin("MyPass");
    // The plugin is called directly with its own CallbackContexts, so each answer is queued under
    // the ids printer1 and printer2 and is read like any bridge reply.
    plugin.onPrinterState(page.activity, host + "/body", "MyPass", new CallbackContext("printer1", page.webView));
    plugin.onPrinterState(page.activity, host + "/body", "Offline", new CallbackContext("printer2", page.webView));
    assertEquals("S01 sOKPRINT", page.reply("printer1"));
    assertEquals("S01 sNOPRINT", page.reply("printer2"));
  }

  @Test
  public void bbToHomeStartsTheHomeScreen() throws Exception {
    assertEquals("S01 sok", call("bbtohome", "[]"));
    Intent home = shadowOf(page.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_MAIN, home.getAction());
    assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

    // From here, Robolectric's startActivity throws when no activity resolves the intent, which
    // the plugin is expected to answer with "error".
    shadowOf(page.activity.getApplication()).checkActivities(true);
    assertEquals("S01 serror", call("bbtohome", "[]"));
  }

  @Test
  public void unknownActionGetsCordovasInvalidActionError() throws Exception {
    // Cordova sends status 7, INVALID_ACTION, with this message when the plugin does not handle
    // the action.
    assertEquals("F07 sInvalid action", call("scan", "[]"));
  }
}
