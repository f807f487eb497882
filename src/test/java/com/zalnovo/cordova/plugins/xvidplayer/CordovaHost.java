/*
 * Stands in for the Cordova activity and bridge in Robolectric tests. Plugins are loaded from
 * plugin.xml, and each exec gets a fresh callback id with its own list. The overridden
 * sendPluginResult appends every result to that list instead of passing it to JavaScript. Results
 * arrive from the calling thread, the UI thread and Cordova's thread pool, which is why the map
 * and lists are synchronized.
 */
package com.zalnovo.cordova.plugins.xvidplayer;

import android.app.Activity;
import android.util.Xml;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.xmlpull.v1.XmlPullParser;

/**
 * What CordovaActivity and the JavaScript bridge do for a plugin: a WebView with Cordova's PluginManager,
 * the plugins registered by plugin.xml, calls sent as cordova.exec sends them and the results that would
 * go back to JavaScript recorded per call.
 */
public class CordovaHost {
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final CordovaWebViewImpl webView;
    private final Map<String, List<PluginResult>> results = Collections.synchronizedMap(new HashMap<>());

    public CordovaHost() throws Exception {
        ConfigXmlParser config = new ConfigXmlParser();
        XmlPullParser xml = Xml.newPullParser();
        // Read relative to the working directory, so the tests must run from the plugin's root.
        xml.setInput(new FileReader("plugin.xml"));
        config.parse(xml);
        webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, config.getPreferences())) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                // The list always exists here, because exec registers the id before sending the
                // call.
                results.get(callbackId).add(result);
            }
        };
        webView.init(new CordovaInterfaceImpl(activity), config.getPluginEntries(), config.getPreferences());
        // Gives the WebView a parent view, which the player code adds its video views to.
        activity.setContentView(webView.getView());
    }

    /** Calls the plugin; answers the list, growing as they come, of the results sent back to this call. */
    public List<PluginResult> exec(String action, Object... args) {
        // Ids are never removed, so the map's size yields a new id on each call: XvidPlayer0,
        // XvidPlayer1, and so on.
        String callbackId = "XvidPlayer" + results.size();
        List<PluginResult> callResults = Collections.synchronizedList(new ArrayList<>());
        results.put(callbackId, callResults);
        webView.getPluginManager().exec("XvidPlayer", action, callbackId, new JSONArray(Arrays.asList(args)).toString());
        return callResults;
    }

    /** The first result of a call, waiting up to ten seconds for one from Cordova's thread pool. */
    public static PluginResult await(List<PluginResult> callResults) throws InterruptedException {
        for (int i = 0; i < 1000 && callResults.isEmpty(); i++) {
            Thread.sleep(10);
        }
        // If the list is still empty after 1000 waits of 10 ms, get(0) throws
        // IndexOutOfBoundsException.
        return callResults.get(0);
    }
}
