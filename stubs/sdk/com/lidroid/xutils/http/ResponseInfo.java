// Stand-in for xUtils 2 (com.lidroid.xutils.http.ResponseInfo), written from this app's calls.
package com.lidroid.xutils.http;

/** What a successful request hands to RequestCallBack.onSuccess: the response body. */
public class ResponseInfo<T> {

    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
