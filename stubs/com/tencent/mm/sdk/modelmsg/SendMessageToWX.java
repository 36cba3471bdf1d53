package com.tencent.mm.sdk.modelmsg;

/** Stand-in for the WeChat SDK's SendMessageToWX: a request to share a message. */
public class SendMessageToWX {
    public static class Req {
        public static final int WXSceneSession = 0;

        public String transaction;
        public WXMediaMessage message;
        public int scene;

        public boolean checkArgs() {
            return message != null && message.mediaObject != null && message.mediaObject.checkArgs();
        }
    }
}
