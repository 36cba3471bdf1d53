package com.tencent.mm.sdk.modelmsg;

/** Stand-in for the WeChat SDK's WXTextObject. */
public class WXTextObject implements WXMediaMessage.IMediaObject {
    public String text;

    public WXTextObject(String text) {
        this.text = text;
    }

    @Override
    public boolean checkArgs() {
        // No length cap, unlike the SDK's.
        return text != null && !text.isEmpty();
    }
}
