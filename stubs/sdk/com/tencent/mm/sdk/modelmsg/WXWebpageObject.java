// Stand-in for the WeChat SDK (com.tencent.mm.sdk.modelmsg.WXWebpageObject), written from this app's calls.
package com.tencent.mm.sdk.modelmsg;

/** A shared web page. */
public class WXWebpageObject {
    public String webpageUrl;
}
