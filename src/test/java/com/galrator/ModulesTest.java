/*
 * Robolectric tests that call the app's native modules and view managers as JS would, on the live
 * React context. startReact writes a 64×32 red PNG into a folder, serves that folder through
 * UpdateServer so imageUrl can be fetched, launches MainActivity through Host and waits for React.
 * stopServer then shuts the server after each test. JSPromise records how a module settles, and
 * await drives the main looper and started services until it does. Helpers fake installed
 * packages, find view managers and read the last event sent to JS.
 */
package com.galrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.views.swiperefresh.SwipeRefreshLayoutManager;
import com.galrator.react.component.RCTSwipeRefreshLayoutManager;
import com.galrator.react.component.SignaturePadViewManager;
import com.galrator.react.module.AESModule;
import com.galrator.react.module.AppInfoModule;
import com.galrator.react.module.PaymentModule;
import com.galrator.react.module.SplashModule;
import com.galrator.react.module.WeChatModule;
import com.github.gcacace.signaturepad.views.SignaturePad;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import updateserver.UpdateServer;

/** The native modules and view managers, called as JS calls them on the running React context. */
@RunWith(RobolectricTestRunner.class)
public class ModulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private UpdateServer server;
    /**
     * Built from the same system property Host reads the server's port from, so it points at the
     * server started in startReact.
     */
    private String imageUrl;
    private MainActivity activity;
    /**
     * Read only after the instance manager exists. Native modules are looked up from it.
     */
    private ReactApplicationContext react;

    /** What JS gets back from a call. */
    static class JSPromise implements Promise {
        /**
         * Volatile because await polls it on the test thread, while a module may settle from a
         * thread that downloads an image.
         */
        volatile boolean done;
        /**
         * Only resolve sets value, and only reject sets code and message. A call that never
         * settles leaves all three null.
         */
        Object value;
        String code;
        String message;

        @Override
        public void resolve(Object value) {
            this.value = value;
            done = true;
        }

        @Override
        public void reject(String code, String message) {
            this.code = code;
            this.message = message;
            done = true;
        }

        @Override
        public void reject(String code, Throwable e) {
            // The Throwable is reduced to its string form, so tests compare only the message text.
            reject(code, String.valueOf(e));
        }

        /**
         * Calls that settle before returning need no await. For the others, Host.runUntil idles
         * the main looper and runs started services until done is set, and fails after 20 seconds.
         */
        JSPromise await() {
            Host.runUntil(() -> done);
            return this;
        }
    }

    @Before
    public void startReact() throws Exception {
        // Files in this cache folder are served under /files/, as imageUrl shows.
        File files = new File(app.getCacheDir(), "served");
        files.mkdirs();
        // The 64 px width is what the image-share test decodes and checks.
        Bitmap image = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(new File(files, "image.png"))) {
            // PNG is lossless, so the quality argument has no effect.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        server = Host.startUpdateServer(files);
        imageUrl = System.getProperty("galrator.update.server") + "/files/image.png";
        activity = Host.launch().get();
        // React is created asynchronously, so the context is read only once the instance manager
        // exists.
        Host.runUntil(() -> activity.reactInstanceManager != null);
        react = activity.reactInstanceManager.getCurrentReactContext();
    }

    @After
    public void stopServer() {
        // Every test starts a new server on the same configured port, so each one must be stopped
        // before the next startReact.
        server.stop();
    }

    /**
     * Registers a bare package with the shadow PackageManager, so a module's lookup by this
     * package name finds it installed. Nothing else about the package is faked.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Returns the first registered manager that is an instance of type, subclasses included, and
     * fails the test if there is none.
     */
    private <T extends ViewManager> T viewManager(Class<T> type) {
        for (ViewManager manager : activity.reactInstanceManager.getViewManagers()) {
            if (type.isInstance(manager)) {
                return type.cast(manager);
            }
        }
        throw new AssertionError(type + " missing");
    }

    @Test
    public void splashHideRemovesTheSplash() {
        // At launch the splash is the fragment held in content_frame.
        assertNotNull(activity.getFragmentManager().findFragmentById(R.id.content_frame));
        // The removal is not immediate, so the looper is driven until content_frame is empty.
        react.getNativeModule(SplashModule.class).hide();
        Host.runUntil(() -> activity.getFragmentManager().findFragmentById(R.id.content_frame) == null);
    }

    @Test
    public void appInfoConstants() {
        // These are the test build's values with no bundle update applied: version code 1, version
        // name 1.0 and the default bundle version 1.
        Map<String, Object> constants = react.getNativeModule(AppInfoModule.class).getConstants();
        assertEquals("YOUR_APP_ID", constants.get("appId"));
        assertEquals(1, constants.get("versionCode"));
        assertEquals("1.0", constants.get("versionName"));
        assertEquals(1, constants.get("bundleVersionCode"));
    }

    @Test
    public void aesRoundTripAndRejections() {
        AESModule aes = react.getNativeModule(AESModule.class);
        JSPromise encrypted = new JSPromise();
        // The text mixes ASCII and Chinese characters to check the UTF-8 round trip. The 16-byte
        // key selects AES-128.
        aes.encrypt("hello 你好", "0123456789abcdef", encrypted);
        JSPromise decrypted = new JSPromise();
        // encrypt settled synchronously, so value already holds the Base64 ciphertext.
        aes.decrypt((String) encrypted.value, "0123456789abcdef", decrypted);
        assertEquals("hello 你好", decrypted.value);

        JSPromise badKey = new JSPromise();
        // A 5-byte key is not a valid AES key length. The module rejects with code -1 instead of
        // throwing.
        aes.encrypt("hello", "short", badKey);
        assertEquals("-1", badKey.code);
        JSPromise badText = new JSPromise();
        // Decoding or decryption of this text fails, and the rejection carries the same code -1.
        aes.decrypt("not a cipher text", "0123456789abcdef", badText);
        assertEquals("-1", badText.code);
    }

    @Test
    public void weChatRejectsBeforeInitAndWithoutWeChat() {
        WeChatModule weChat = react.getNativeModule(WeChatModule.class);
        JSPromise beforeInit = new JSPromise();
        // Before init, sharing rejects with the not-initialised message.
        weChat.shareText("hello", beforeInit);
        assertEquals("微信API初始化，请调用init方法进行初始化", beforeInit.message);

        // After init the module still checks for the client package. It is not installed in this
        // test, so sharing an image rejects with the not-installed message.
        weChat.init("wx-app");
        JSPromise notInstalled = new JSPromise();
        weChat.shareImage(imageUrl, notInstalled);
        assertEquals("您的设备没有安装微信", notInstalled.message);
    }

    @Test
    public void weChatSharesTextImageAndWebpage() {
        // Faking the package lets the installed check pass. Each share then shows up as a started
        // activity aimed at that package.
        install("com.tencent.mm");
        WeChatModule weChat = react.getNativeModule(WeChatModule.class);
        weChat.init("wx-app");

        JSPromise text = new JSPromise();
        weChat.shareText("hello", text);
        assertEquals("分享成功", text.value);
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getPackage());
        assertEquals("hello", sent.getStringExtra("text"));

        JSPromise empty = new JSPromise();
        // Empty text fails the module's argument check and rejects without sending anything.
        weChat.shareText("", empty);
        assertEquals("分享失败，分享参数不符合要求", empty.message);

        JSPromise image = new JSPromise();
        // The image is fetched from the server, so this promise settles later and must be awaited.
        // A decoded imageData width of 64 shows the served bitmap was the one sent.
        weChat.shareImage(imageUrl, image);
        assertEquals("分享成功", image.await().value);
        byte[] imageData = shadowOf(app).getNextStartedActivity().getByteArrayExtra("imageData");
        assertEquals(64, BitmapFactory.decodeByteArray(imageData, 0, imageData.length).getWidth());

        JSPromise noImage = new JSPromise();
        // An empty URL cannot be fetched, so this call rejects with the image-fetch failure
        // message.
        weChat.shareImage("", noImage);
        assertEquals("获取图片失败", noImage.await().message);

        JSPromise page = new JSPromise();
        // The thumbnail is downloaded into thumbData, and the page URL, title and description are
        // copied into extras of the same names.
        weChat.shareWebpage(JavaOnlyMap.of("thumbImageUrl", imageUrl, "webpageUrl", "http://example.org/page",
                "title", "Title", "description", "Text"), page);
        assertEquals("分享成功", page.await().value);
        sent = shadowOf(app).getNextStartedActivity();
        assertEquals("http://example.org/page", sent.getStringExtra("webpageUrl"));
        assertEquals("Title", sent.getStringExtra("title"));
        assertEquals("Text", sent.getStringExtra("description"));
        assertNotNull(sent.getByteArrayExtra("thumbData"));
    }

    @Test
    public void weChatSharesAWebpageWithoutTheThumbnailThatFails() {
        install("com.tencent.mm");
        WeChatModule weChat = react.getNativeModule(WeChatModule.class);
        weChat.init("wx-app");
        // This loop covers a file absent from the served folder and an empty URL. In both cases
        // the thumbnail fetch fails, yet the page is still shared, just without thumbData.
        for (String thumbnail : new String[]{System.getProperty("galrator.update.server") + "/files/missing.png", ""}) {
            JSPromise page = new JSPromise();
            weChat.shareWebpage(JavaOnlyMap.of("thumbImageUrl", thumbnail, "webpageUrl", "http://example.org/page"), page);
            assertEquals("分享成功", page.await().value);
            Intent sent = shadowOf(app).getNextStartedActivity();
            assertEquals("http://example.org/page", sent.getStringExtra("webpageUrl"));
            assertNull(sent.getByteArrayExtra("thumbData"));
        }
    }

    @Test
    public void payments() {
        PaymentModule payment = react.getNativeModule(PaymentModule.class);
        JSPromise alipay = new JSPromise();
        payment.alipayWithOrder("order", alipay);
        // The order call settles asynchronously, hence await. It resolves with a result map rather
        // than rejecting.
        assertEquals("6001", ((ReadableMap) alipay.await().value).getString("resultStatus"));

        JSPromise installed = new JSPromise();
        // The same promise is reused for both checks. Each call overwrites value: false before the
        // package is faked, true after.
        payment.isUnionpayAppInstalled(installed);
        assertEquals(false, installed.value);
        install("com.unionpay.uppay");
        payment.isUnionpayAppInstalled(installed);
        assertEquals(true, installed.value);

        JSPromise paid = new JSPromise();
        // Passing true puts mode 01 in the started intent, and passing false (below) puts mode 00.
        payment.unionpay("tn-1", true, paid);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("tn-1", started.intent.getStringExtra("tn"));
        assertEquals("01", started.intent.getStringExtra("mode"));
        // receiveResult delivers the result through MainActivity.onActivityResult to the module's
        // activity listener, which settles the promise before this call returns.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent()
                .putExtra("pay_result", "success").putExtra("result_data", "{\"sign\":\"s1\",\"data\":\"d1\"}"));
        // result_data is parsed as JSON into the nested result map, so sign becomes s1 and data
        // becomes d1.
        ReadableMap result = (ReadableMap) paid.value;
        assertEquals("success", result.getString("code"));
        assertEquals("s1", result.getMap("result").getString("sign"));
        assertEquals("d1", result.getMap("result").getString("data"));

        JSPromise unparsed = new JSPromise();
        payment.unionpay("tn-2", false, unparsed);
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("00", started.intent.getStringExtra("mode"));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent()
                .putExtra("pay_result", "fail").putExtra("result_data", "not json"));
        assertEquals("fail", ((ReadableMap) unparsed.value).getString("code"));
        assertFalse(((ReadableMap) unparsed.value).hasKey("result"));
    }

    /**
     * The last JS module call must be a receiveEvent of topChange for this view's id. Its fourth
     * element is the event payload.
     */
    private ReadableMap lastEvent(View view) {
        List<Object[]> calls = react.getJSModuleCalls();
        Object[] call = calls.get(calls.size() - 1);
        assertEquals("receiveEvent", call[0]);
        assertEquals(view.getId(), call[1]);
        assertEquals("topChange", call[2]);
        return (ReadableMap) call[3];
    }

    /**
     * Builds one event with downTime 0 at the given time and point, dispatches it, and returns it
     * to the MotionEvent pool.
     */
    private static void touch(View view, int action, float x, float y, long time) {
        MotionEvent event = MotionEvent.obtain(0, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void signaturePad() throws Exception {
        SignaturePadViewManager manager = viewManager(SignaturePadViewManager.class);
        // Exported constants and command ids must equal the public fields they mirror to JS.
        assertEquals(SignaturePadViewManager.CODE_SUCCESS, manager.getExportedViewConstants().get("CODE_SUCCESS"));
        assertEquals(SignaturePadViewManager.CODE_EMPTY, manager.getExportedViewConstants().get("CODE_EMPTY"));
        assertEquals(SignaturePadViewManager.CODE_FAIL, manager.getExportedViewConstants().get("CODE_FAIL"));
        assertEquals((Integer) SignaturePadViewManager.COMMAND_CLEAR, manager.getCommandsMap().get("clear"));
        assertEquals((Integer) SignaturePadViewManager.COMMAND_SAVE, manager.getCommandsMap().get("save"));

        // The themed context wraps the live React context, so events from the pad are recorded in
        // react's JS module calls.
        SignaturePad pad = manager.createView(new ThemedReactContext(react, activity));
        // Id 7 is the tag that lastEvent matches the event against.
        pad.setId(7);
        FrameLayout parent = new FrameLayout(activity);
        parent.addView(pad);
        // The pad is laid out at 600×300 so it has a size to draw and export at.
        parent.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 600, 300);
        manager.setMinWidth(pad, 2);
        manager.setMaxWidth(pad, 6);
        manager.setPenColor(pad, "#0000FF");
        // Save arguments: the file name in the app's files directory, an export width of 300 and a
        // PNG quality of 100.
        JavaOnlyArray save = JavaOnlyArray.of(JavaOnlyMap.of("fileName", "sign.png", "imageWidth", 300, "quality", 100));

        manager.receiveCommand(pad, SignaturePadViewManager.COMMAND_SAVE, save);
        // Saving a blank pad reports CODE_EMPTY instead of writing a file.
        assertEquals(SignaturePadViewManager.CODE_EMPTY, lastEvent(pad).getInt("code"));

        // One stroke from (100,100) in ten 20 ms steps of 40 px right and 10 px down, ending at
        // (500,200) at 220 ms. This leaves ink on the pad.
        touch(pad, MotionEvent.ACTION_DOWN, 100, 100, 0);
        for (int i = 1; i <= 10; i++) {
            touch(pad, MotionEvent.ACTION_MOVE, 100 + 40 * i, 100 + 10 * i, 20 * i);
        }
        touch(pad, MotionEvent.ACTION_UP, 500, 200, 220);
        assertFalse(pad.isEmpty());

        manager.receiveCommand(pad, SignaturePadViewManager.COMMAND_SAVE, save);
        ReadableMap saved = lastEvent(pad);
        assertEquals(SignaturePadViewManager.CODE_SUCCESS, saved.getInt("code"));
        File file = new File(app.getFilesDir(), "sign.png");
        assertEquals(file.getAbsolutePath(), saved.getString("filePath"));
        assertEquals(file.length(), (long) saved.getDouble("length"));
        byte[] png = Files.readAllBytes(file.toPath());
        // Bytes 1 to 3 of a PNG signature spell PNG.
        assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
        // The export is scaled to the requested imageWidth of 300, half the pad's laid-out width
        // of 600.
        assertEquals(300, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());

        // Save with no arguments reports CODE_FAIL.
        manager.receiveCommand(pad, SignaturePadViewManager.COMMAND_SAVE, null);
        assertEquals(SignaturePadViewManager.CODE_FAIL, lastEvent(pad).getInt("code"));

        // clear takes no arguments and empties the pad.
        manager.receiveCommand(pad, SignaturePadViewManager.COMMAND_CLEAR, null);
        assertTrue(pad.isEmpty());
    }

    @Test
    public void swipeRefreshLeavesSidewaysDragsToItsChildren() {
        // instanceof also counts subclasses, so exactly one swipe-refresh manager of any kind may
        // be registered.
        int swipeRefreshManagers = 0;
        for (ViewManager manager : activity.reactInstanceManager.getViewManagers()) {
            if (manager instanceof SwipeRefreshLayoutManager) {
                swipeRefreshManagers++;
            }
        }
        assertEquals(1, swipeRefreshManagers);
        View layout = viewManager(RCTSwipeRefreshLayoutManager.class).createView(new ThemedReactContext(react, activity));
        // The move of 3×slop sideways and 2×slop down passes the slop on both axes, with the
        // horizontal component larger.
        int slop = ViewConfiguration.get(activity).getScaledTouchSlop();
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0);
        MotionEvent drag = MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100 + 3 * slop, 100 + 2 * slop, 0);
        ((FrameLayout) layout).onInterceptTouchEvent(down);
        // After the down primes the gesture, the sideways-dominant drag must not be intercepted,
        // so it is left to the child.
        assertFalse(((FrameLayout) layout).onInterceptTouchEvent(drag));
    }
}
