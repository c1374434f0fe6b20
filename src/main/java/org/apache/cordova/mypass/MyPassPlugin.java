/*
 * Implements a Cordova plugin whose execute method dispatches JavaScript actions by name, running
 * each on the UI thread, on Cordova's thread pool, or inline, and replying through the per-call
 * CallbackContext. The callOp "app-init" sub-operation stores a kept-open callback in the static
 * globCallbackContext; the token reply and the static message handlers then push results through
 * it, and they drop them while it is null. File helpers read and write one text file in public
 * external storage. Network probes fetch plain http URLs and test the body for a substring.
 */
package org.apache.cordova.mypass;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPassPlugin extends CordovaPlugin  {

  /**
   * Static, so it is shared by all plugin instances and the static handlers; only callOp
   * "app-init" assigns it.
   */
  static CallbackContext globCallbackContext;

  private CordovaPlugin activityResultCallback = null;

  private String msginfo;

  protected SharedPreferences sharedPreferences;



  @Override
    public boolean execute(String action, final JSONArray data, final CallbackContext callbackContext) throws JSONException {

        Log.d("Brother Plugin", "Execute " + action);

        if (action.equals("callOp")) {
          Log.d("CALLOP STATE", "");

          // Index 0 selects the sub-operation; a missing element throws JSONException out of
          // execute.
          String opr = data.getString(0);
          data.getString(1);

          if(opr.equals("app-init")) {
            globCallbackContext = callbackContext;

            PluginResult pluginResult = new PluginResult( PluginResult.Status.OK, "INIT");
            // Keeping the callback open lets later token and notification results reuse the same
            // JavaScript callback.
            pluginResult.setKeepCallback(true);
            globCallbackContext.sendPluginResult(pluginResult);
          }

          if(opr.equals("app-token")) {
            Log.d("CALLOP TOKEN", "");
            // A null token is sent as the string "token#null" by the concatenation below.
            String token = FirebaseInstanceId.getInstance().getToken();
            PluginResult pluginResult = new PluginResult( PluginResult.Status.OK, "token#" + token);
            pluginResult.setKeepCallback(true);
            // Before app-init the token is only logged, never delivered.
            if(globCallbackContext != null) globCallbackContext.sendPluginResult(pluginResult);

            Log.d("CALLOP TOKEN", String.valueOf(token));
          }

          // Returns true for any sub-operation, including unrecognized ones, which get no reply.
          return true;
        }


        if (action.equals("print")) {
			    cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // Arguments are parsed inside the Runnable; a JSON error is only printed, and the
                // callback is never answered.
                try {
					      String ip = data.getString(0);
					      String username = data.getString(1);
					      String password = data.getString(2);
                            onInitAndPrint(ip,username,password,callbackContext);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
			return true;
        }

      if (action.equals("init")) {
        cordova.getActivity().runOnUiThread(new Runnable() {
        public void run() {
            try {
            data.getString(0);
            } catch (JSONException e) {
            e.printStackTrace();
            }

          // Runs even when reading the argument failed.
          OnInit(callbackContext);
        }
        });
      return true;
      }


    if (action.equals("devid")) {
     cordova.getActivity().runOnUiThread(new Runnable() {
     public void run() {
    try {
      data.getString(0);
      } catch (JSONException e) {
      e.printStackTrace();
      }

      String strid = getUuid();
      callbackContext.success(strid);
    }
  });
      return true;
    }


      if (action.equals("getfileparams")) {
      // Runs on the thread pool so the storage read stays off the UI thread.
      cordova.getThreadPool().execute(new Runnable() {
        public void run() {
            callbackContext.success(getContentFile());
        }
       });
        return true;
      }

      if (action.equals("putfileparams")) {

      cordova.getActivity().runOnUiThread(new Runnable() {
        public void run() {

        // If the argument is missing, the empty default is written, which replaces the file's
        // contents.
        String strFile = "";

        try {
          strFile = data.getString(0);
        } catch (JSONException e) {
          e.printStackTrace();
        }

        String filestate = putContentFile(strFile);
        callbackContext.success(filestate);
        }
       });

      return true;
      }


      if (action.equals("wifistate")) {

      cordova.getActivity().runOnUiThread(new Runnable() {
        public void run() {

        String wifistate = onWifiState(cordova.getActivity().getApplicationContext());
        callbackContext.success(wifistate);

        }
       });

      return true;
      }

      if (action.equals("inetstate")) {

         // Read synchronously, so missing arguments throw from execute instead of inside a
         // Runnable.
         String IpInet1 = data.getString(0);
         String IpInet2 = data.getString(1);

         // the result is delivered asynchronously through callbackContext
         onINetState(cordova.getActivity().getApplicationContext(),IpInet1,IpInet2,callbackContext);
      return true;
      }

      if (action.equals("bbtohome")) {
       try {
          Intent startMain = new Intent(Intent.ACTION_MAIN);
          startMain.addCategory(Intent.CATEGORY_HOME);
          cordova.getActivity().startActivity(startMain);
          } catch(Exception e) {
            // Failure is reported through success("error"), and execute then returns false.
            callbackContext.success("error");
            return false;
          }
         callbackContext.success("ok");
      return true;
       }

    return false;
    }

/**
 * Wraps the message as "NOTIFICATION#msg" so JavaScript can tell it apart from "INIT" and
 * "token#..." on the shared callback.
 */
public static void onMessageReceived(String msg) {

   PluginResult pluginResult = new PluginResult( PluginResult.Status.OK, "NOTIFICATION#" + msg);
   pluginResult.setKeepCallback(true);

   if (globCallbackContext != null)
                  globCallbackContext.sendPluginResult(pluginResult);

}

public static void onMessageBundleReceived(Bundle bundle)
{

// A null bundle is ignored; otherwise every key and its value are copied into one JSON object.
if(bundle != null)
{
  JSONObject jsonpacks = new JSONObject();
  Set<String> keys = bundle.keySet();

  for(String key: keys)
  {
       try {
           jsonpacks.put(key,bundle.get(key));
       } catch(JSONException e) {
          // The first failing put abandons the whole bundle, so nothing is sent.
          return;
      }
  }

  if (globCallbackContext != null) {
   PluginResult pluginresult = new PluginResult(PluginResult.Status.OK, jsonpacks);
   pluginresult.setKeepCallback(true);
   globCallbackContext.sendPluginResult(pluginresult);
  }

}  // bundle

}

  /**
   * Returns "" immediately; the real answer arrives later: "1" if either response contains "body",
   * else "0". Both URLs are always fetched; e.g. url1 giving "ERROR" and url2 giving
   * "<html><body>" yields "1".
   */
  public String onINetState(final Context context, final String strUrl1 , final String strUrl2,final CallbackContext callbackContext){

        cordova.getThreadPool().execute(new Runnable() {
          public void run() {

          String retmsg = "0";

          Log.d("INET STATE",strUrl1);
          Log.d("INET STATE",strUrl2);

          String content = getHTTPConnection(strUrl1);

          if (content.contains("body")) {
            retmsg = "1";
          }

          content = getHTTPConnection(strUrl2);

          if (content.contains("body")) {
            retmsg = "1";
          }

          callbackContext.success(retmsg);

          }
      });

    return "";
  }

  /**
   * Same pattern as onINetState: replies "OKPRINT" when the fetched page contains keyw, otherwise
   * "NOPRINT", including when the fetch yields "ERROR".
   */
  public String onPrinterState(final Context context, final String strIP , final String keyw,final CallbackContext callbackContext){

    cordova.getThreadPool().execute(new Runnable() {
     public void run() {
      Log.d("PRINTER STATE",strIP);

      String content = getHTTPConnection(strIP);
      String retmsg = "NOPRINT";

      if (content.contains(keyw)) {
        retmsg = "OKPRINT";
      }

      Log.d("PRINTER STATE",content);
      callbackContext.success(retmsg);
      }
    });

    return "";
  }

  /**
   * Replies at once on the calling thread.
   */
  private void OnInit(CallbackContext callbackContext) {
        // This is running on the main thread
        Log.d("Brother Plugin", "Enabling plugin ");
        callbackContext.success("Printer Init!");
  }

    /**
     * Returns the platform's Build.SERIAL value as the device id.
     */
    public String getUuid() {
      return Build.SERIAL;
    }

  static private String toDirUrl(File f) {
      final Uri u = Uri.fromFile(f);
      return u.toString()+'/';
  }

  /**
   * Shares the m-poas2 directory and file name with putContentFile.
   */
  public String getContentFile() {

      File myDir = Environment.getExternalStoragePublicDirectory( "m-poas2/" );
      File file = new File(myDir ,"m-poas2.txt");

    	StringBuilder text = new StringBuilder();

    	try {
    	    BufferedReader br = new BufferedReader(new FileReader(file));
    	    String line;

    	    // readLine strips line terminators, so "a\r\nb" comes back as "a\nb\n", with a newline
    	    // after the last line.
    	    while ((line = br.readLine()) != null) {
    	        text.append(line);
    	        text.append('\n');
    	    }
    	    br.close();
    	}
    	catch (IOException e) {
    	    // a missing or unreadable file yields what was read so far
    	}

      return text.toString();
  }

  /**
   * Overwrites m-poas2.txt with the given string and returns a status message, or "File Error!" on
   * an IOException.
   */
  public String putContentFile(String jsonstring) {

    String retStatus = "File Error!";

    File myDir = Environment.getExternalStoragePublicDirectory( "m-poas2" );

     if (!myDir.exists()) {
        // mkdir creates only the last path level, so the public storage root must already exist.
        myDir.mkdir();
       }

       // The leading slash still resolves inside myDir, which is the file getContentFile reads.
       File file = new File(myDir,"/m-poas2.txt");

      try{
        BufferedWriter out = new BufferedWriter(new FileWriter(file));
        out.write(jsonstring);
        out.close();
        retStatus = "File correttamente salvato in " + myDir.getAbsolutePath();
         }
      catch (IOException e) {
        // keep the error status
            }

      return retStatus;
  }

    /**
     * Ignores its arguments and only replies with a fixed progress string.
     */
    protected void onInitAndPrint(String ip,String username,String password,CallbackContext callbackContext) {
        Log.w("Brother Plugin", "onPrint Start");

        callbackContext.success("onInitAndPrint - STEP 1");

    }

    public String onWifiState(Context context){
      // Get WiFi status
      WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

      String stateVal = "";

      // Reports "Abilitato" when Wi-Fi is enabled, otherwise "Disabilitato".
      if (wifiManager.isWifiEnabled()) {
        stateVal = "Abilitato";
      } else
        stateVal = "Disabilitato";
      return stateVal;
    }

    private String getHTTPConnection( String strHost) {

  HttpURLConnection urlConnection = null;
  String result = "NOLINK";

  try {
    URL url = new URL("http://" + strHost);
    urlConnection = (HttpURLConnection) url.openConnection();
    urlConnection.setConnectTimeout(5000);
    urlConnection.setReadTimeout(10000);
  } catch (IOException e) {
    e.printStackTrace();
    return "ERROR";
  }

  try {
     StringBuilder builder = new StringBuilder();
     InputStream in = new BufferedInputStream(urlConnection.getInputStream());
     BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
     String line;

     while ((line = reader.readLine()) != null) builder.append(line);

    result = builder.toString();

    in.close();
    urlConnection.disconnect();
    return result;

    } catch (IOException e) {
        e.printStackTrace();
        urlConnection.disconnect();
        return "ERROR";
    }

   }





}
