// Stand-in for the WeChat SDK (com.tencent.mm.sdk.constants.ConstantsAPI), written from this app's calls.
package com.tencent.mm.sdk.constants;

/** Command types a WeChat answer reports through BaseResp.getType(). */
public interface ConstantsAPI {
    int COMMAND_SENDAUTH = 1;
    int COMMAND_SENDMESSAGE_TO_WX = 2;
    int COMMAND_PAY_BY_WX = 5;
}
