// Stand-in for the WeChat SDK (com.tencent.mm.sdk.modelmsg.WXMediaMessage), written from this app's calls.
package com.tencent.mm.sdk.modelmsg;

/** The message a share sends: a web page with a title, a description and a thumbnail. */
public class WXMediaMessage {

    public WXWebpageObject mediaObject;
    public String title;
    public String description;
    public byte[] thumbData;

    public WXMediaMessage(WXWebpageObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
