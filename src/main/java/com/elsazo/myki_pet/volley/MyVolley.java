/*
 * Owns one static Volley RequestQueue and sends JSON requests through it. init creates the queue
 * once, using the application context when there is one. requestJSONObject builds a request that
 * passes its URL through encodeUrl, can add Basic credentials to the headers, and parses the reply
 * body into a JSONObject for the listener. init must run before the first request, since
 * requestJSONObject adds to the queue without checking it.
 */
package com.elsazo.myki_pet.volley;

import android.content.Context;
import android.util.Base64;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.elsazo.myki_pet.Utils;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** One Volley queue for the app; every server call goes through requestJSONObject. */
public class MyVolley {

    private static final String URL_CHARS = "-._~:/?#@!$&'()*+,;=%";
    private static RequestQueue requestQueue;

    public static void init(Context context) {
        // Later calls keep the first queue.
        if (requestQueue == null) {
            // The application context outlives any activity, so the queue does not hold a screen
            // alive.
            Context app = context.getApplicationContext();
            requestQueue = Volley.newRequestQueue(app != null ? app : context);
        }
    }

    /**
     * get: true sends GET, false sends POST with params as form fields. auth: true sends the
     * signed-in account as HTTP Basic credentials. The reply is parsed as a JSON object.
     */
    public static void requestJSONObject(String url, final Response.Listener<JSONObject> listener,
                                         Response.ErrorListener errorListener, final Map<String, String> params,
                                         boolean get, final boolean auth) {
        Request<JSONObject> request = new Request<JSONObject>(get ? Request.Method.GET : Request.Method.POST,
                encodeUrl(url), errorListener) {
            @Override
            protected Map<String, String> getParams() {
                // Volley sends these as the form body for POST; a GET carries no body.
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                if (auth) {
                    // The credentials are read each time headers are built, not when the request
                    // object is created.
                    String credentials = Utils.getUserName() + ":" + Utils.getUserPassword();
                    headers.put("Authorization", "Basic "
                            + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
                }
                return headers;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    // The charset comes from the Content-Type header, with UTF-8 when none is
                    // given.
                    String text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                    return Response.success(new JSONObject(text), HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    // A body that is not a JSON object becomes a ParseError, which reaches
                    // errorListener instead of listener.
                    return Response.error(new ParseError(e));
                }
            }

            @Override
            protected void deliverResponse(JSONObject response) {
                listener.onResponse(response);
            }
        };
        // With caching off, each call goes to the server rather than being answered from a stored
        // reply.
        request.setShouldCache(false);
        requestQueue.add(request);
    }

    /** Percent-encodes what is not legal in a URL ({ } " space, non-ASCII as UTF-8); legal characters stay. */
    static String encodeUrl(String url) {
        StringBuilder sb = new StringBuilder();
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            // Masking makes the byte unsigned, so UTF-8 lead bytes compare as 0x80 and above.
            int c = b & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || (c < 0x80 && URL_CHARS.indexOf(c) >= 0)) {
                sb.append((char) c);
            } else {
                // For example, a space becomes %20, and "é", bytes C3 A9, becomes %C3%A9. "%" is
                // in the kept set, so an already encoded sequence passes through unchanged.
                sb.append(String.format("%%%02X", c));
            }
        }
        return sb.toString();
    }
}
