package com.pelmetia.pelmetia;

import java.util.Map;

/**
 * The app's HTTP helper. When the system property "pelmetia.server" holds a base address (for
 * example http://127.0.0.1:8080), every request goes there instead, keeping its path and query.
 */
public class HttpRequest extends com.github.kevinsawicki.http.HttpRequest {

    public HttpRequest(CharSequence url, String method) throws HttpRequestException {
        super(target(url), method);
    }

    static String target(CharSequence url) {
        String server = System.getProperty("pelmetia.server");
        if (server == null || server.isEmpty()) {
            return url.toString();
        }
        return server + url.toString().replaceFirst("^[a-zA-Z]+://[^/]*", "");
    }

    public static HttpRequest get(CharSequence url) throws HttpRequestException {
        return new HttpRequest(url, METHOD_GET);
    }

    /**
     * Posts the params as a form, carrying the session cookie when there is one.
     */
    public static HttpRequest sendUserHttpPostRequest(String url, Map<String, String> params, String cookie) {
        HttpRequest request = new HttpRequest(url, METHOD_POST);
        // The Cookie header has to be set before form() writes the body. An empty cookie sends no
        // header.
        if (cookie != null && !cookie.isEmpty()) {
            request.header("Cookie", cookie);
        }
        request.form(params);
        return request;
    }

    public static String getUserHttpResponseData(HttpRequest request) {
        return request.body();
    }
}
