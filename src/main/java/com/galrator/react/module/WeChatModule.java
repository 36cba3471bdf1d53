/*
 * Shares text, images and web pages from JS to a WeChat chat session. init must run first to
 * create and register the API client. Every share method then calls checkSupport, which rejects
 * the promise when the client is missing or WeChat is absent or too old. Images are loaded through
 * Fresco's image pipeline into a subscriber that builds the message, and sendReq validates the
 * request and settles the promise.
 */
package com.galrator.react.module;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.galrator.react.ReadableMapWrapper;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.datasource.DataSources;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.SystemClock;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WeChatModule extends ReactContextBaseJavaModule {

    /**
     * Created once by init and reused; while it is null, every share is rejected.
     */
    private IWXAPI wxapi;

    public WeChatModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "WeChatModule";
    }

    @ReactMethod
    public void init(String appId) {
        // Later calls are ignored, even with a different appId.
        if (wxapi == null) {
            wxapi = WXAPIFactory.createWXAPI(getReactApplicationContext(), appId, true);
            wxapi.registerApp(appId);
        }
    }

    /**
     * 分享文本
     */
    @ReactMethod
    public void shareText(final String text, final Promise promise) {

        if (!checkSupport(promise)) return;

        WXMediaMessage msg = new WXMediaMessage();
        msg.description = text;
        msg.mediaObject = new WXTextObject(text);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        // The transaction id is the current time in milliseconds, so two shares in the same
        // millisecond get the same id.
        req.transaction = String.valueOf(SystemClock.currentTimeMillis());
        sendReq(req, promise);
    }

    /**
     * 分享图片
     */
    @ReactMethod
    public void shareImage(final String url, final Promise promise) {

        if (!checkSupport(promise)) return;

        fetchImage(url, null, new BaseBitmapDataSubscriber() {
            @Override
            protected void onNewResultImpl(@Nullable Bitmap bitmap) {
                WXMediaMessage msg = new WXMediaMessage();
                // Fresco's bitmap subscriber only guarantees the bitmap during this callback, so
                // the image object is built here rather than kept for later.
                msg.mediaObject = new WXImageObject(bitmap);

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.message = msg;
                req.scene = SendMessageToWX.Req.WXSceneSession;
                req.transaction = String.valueOf(SystemClock.currentTimeMillis());
                sendReq(req, promise);
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                promise.reject("-1", "获取图片失败");
            }
        });
    }

    /**
     * 分享网页
     */
    @ReactMethod
    public void shareWebpage(ReadableMap params, final Promise promise) {

        if (!checkSupport(promise)) return;

        ReadableMapWrapper options = new ReadableMapWrapper(params);

        final String thumbImageUrl = options.getString("thumbImageUrl", null);
        final String webpageUrl = options.getString("webpageUrl", null);
        final String title = options.getString("title", null);
        final String description = options.getString("description", null);

        // The thumbnail is requested at 48dp square, for example 144x144 pixels on a density-3
        // screen.
        int size = (int) (48 * getCurrentActivity().getResources().getDisplayMetrics().density);
        fetchImage(thumbImageUrl, new ResizeOptions(size, size), new BaseBitmapDataSubscriber() {

            private void actionShare(Bitmap thumbImage) {
                WXMediaMessage msg = new WXMediaMessage();
                msg.title = title;
                msg.description = description;
                msg.setThumbImage(thumbImage);
                msg.mediaObject = new WXWebpageObject(webpageUrl);

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.message = msg;
                req.scene = SendMessageToWX.Req.WXSceneSession;
                req.transaction = String.valueOf(SystemClock.currentTimeMillis());
                sendReq(req, promise);
            }

            @Override
            protected void onNewResultImpl(@Nullable Bitmap bitmap) {
                actionShare(bitmap);
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                // A failed download or an empty thumbnail URL still shares the page, with null
                // passed as the thumbnail.
                actionShare(null);
            }
        });
    }

    /**
     * 使用Fresco下载图片
     */
    private void fetchImage(String url, @Nullable ResizeOptions resizeOptions, @NonNull BaseBitmapDataSubscriber dataSubscriber) {

        // Empty or null URLs go through the subscriber's failure path with an already-failed data
        // source, so callers handle them like a download error.
        if (TextUtils.isEmpty(url)) {
            dataSubscriber.onFailure(DataSources.<CloseableReference<CloseableImage>>immediateFailedDataSource(
                    new IllegalArgumentException("empty url")));
            return;
        }

        ImageRequest imageRequest = ImageRequest.fromUri(url);

        if (resizeOptions != null) {
            imageRequest = ImageRequestBuilder.fromRequest(imageRequest)
                    .setResizeOptions(resizeOptions)
                    .build();
        }

        ImagePipeline imagePipeline = ImagePipelineFactory.getInstance().getImagePipeline();
        // The module is passed as caller context. CallerThreadExecutor runs the subscriber
        // callbacks on whichever thread delivers the result, so the share code may run off the
        // main thread.
        DataSource<CloseableReference<CloseableImage>> dataSource = imagePipeline.fetchDecodedImage(imageRequest, this);
        dataSource.subscribe(dataSubscriber, CallerThreadExecutor.getInstance());
    }

    private boolean checkSupport(Promise promise) {
        // A client that exists while WeChat is missing or lacks API support gets the same
        // not-installed message.
        if (wxapi == null || !wxapi.isWXAppInstalled() || !wxapi.isWXAppSupportAPI()) {
            if (wxapi == null) {
                promise.reject("-1", "微信API初始化，请调用init方法进行初始化");
            } else {
                promise.reject("-1", "您的设备没有安装微信");
            }
            return false;
        }
        return true;
    }

    private void sendReq(SendMessageToWX.Req req, Promise promise) {
        if (req.checkArgs()) {
            wxapi.sendReq(req);
            // Resolves as soon as the request is handed to WeChat; whether the user then sends or
            // cancels is not reported here.
            promise.resolve("分享成功");
        } else {
            promise.reject("-1", "分享失败，分享参数不符合要求");
        }
    }
}
