/*
 * Makes one blocking HTTP call per invocation. Parameters are URL-encoded once, then placed in the
 * query string or written as the request body depending on the method. The whole reply is read
 * into memory and parsed. No state is kept between calls, and the network work runs on the calling
 * thread, so Android callers must run it off the main thread.
 */
package com.sysadex.amantaxidriver.utils;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends a request with its parameters in the query (GET) or as a form body (POST) and parses the
 * reply as a JSON object; null when the request or the parse fails.
 */
public class JsonParser {

    public JSONObject makeHttpRequest(String url, String method, HashMap<String, String> params) {
        HttpURLConnection connection = null;
        try {
            String query = encode(params);
            // Only the exact string GET uses a query. Any other value, including null or lowercase
            // get, sends a POST.
            if ("GET".equals(method)) {
                // With no parameters the URL is used as is, so no trailing ? is added.
                connection = (HttpURLConnection) new URL(query.isEmpty() ? url : url + "?" + query).openConnection();
            } else {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            }
            // Each limit is 15 s: one for connecting and one for each read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // True only on the POST branch, where setDoOutput was called.
            if (connection.getDoOutput()) {
                OutputStream out = connection.getOutputStream();
                out.write(query.getBytes("UTF-8"));
                out.close();
            }
            // For an error status such as 404, getInputStream throws IOException, and the method
            // returns null.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            in.close();
            // A reply that is a JSON array or plain text fails to parse here, and the method
            // returns null.
            return new JSONObject(body.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            Log.e("JsonParser", "request to " + url + " failed", e);
            return null;
        } finally {
            // Runs on both the success and the failure paths, so the connection is closed either
            // way.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Builds key=value pairs joined by &, encoding both sides as UTF-8 form data; for example, key
     * a with value x y gives a=x+y. Null params give an empty string, a null value is sent as
     * empty, and the pair order follows HashMap iteration.
     */
    private static String encode(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
            }
        }
        return query.toString();
    }
}
