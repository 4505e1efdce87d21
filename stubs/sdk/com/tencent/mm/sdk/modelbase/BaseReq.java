// Stand-in for the WeChat SDK (com.tencent.mm.sdk.modelbase.BaseReq), written from this app's calls.
package com.tencent.mm.sdk.modelbase;

/** A request the app hands to IWXAPI.sendReq. */
public abstract class BaseReq {
    public String transaction;
}
