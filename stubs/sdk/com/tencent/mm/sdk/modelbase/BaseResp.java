// Stand-in for the WeChat SDK (com.tencent.mm.sdk.modelbase.BaseResp), written from this app's calls.
package com.tencent.mm.sdk.modelbase;

/** An answer from WeChat, given to IWXAPIEventHandler.onResp. */
public abstract class BaseResp {

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
        int ERR_AUTH_DENIED = -4;
    }

    public int errCode;

    public abstract int getType();
}
