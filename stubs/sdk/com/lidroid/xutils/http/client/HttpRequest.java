// Stand-in for xUtils 2 (com.lidroid.xutils.http.client.HttpRequest), written from this app's calls.
package com.lidroid.xutils.http.client;

public class HttpRequest {

    /** The request methods the app sends. */
    public enum HttpMethod {
        GET, POST
    }
}
