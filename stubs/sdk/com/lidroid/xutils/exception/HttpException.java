// Stand-in for xUtils 2 (com.lidroid.xutils.exception.HttpException), written from this app's calls.
package com.lidroid.xutils.exception;

/** The error a failed request reports to RequestCallBack.onFailure. */
public class HttpException extends Exception {

    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
