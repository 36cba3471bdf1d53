/*
 * Exposes a signature drawing pad to React Native. JS sets pen width and colour through props,
 * then issues the clear or save command by the ids in the command map. Saving scales the drawn
 * bitmap to a requested width and writes it as PNG into the app's private files directory. It
 * reports the outcome as a change event on the same view, using the result codes exported as view
 * constants.
 */
package com.galrator.react.component;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.LayoutInflater;

import com.galrator.R;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class SignaturePadViewManager extends SimpleViewManager<SignaturePad> {

    /**
     * Result codes carried in the save event's code field; JS reads them from the exported view
     * constants.
     */
    public static final int CODE_FAIL = -1;         //保存失败
    public static final int CODE_EMPTY = 0;         //画布为空
    public static final int CODE_SUCCESS = 1;       //保存成功

    public static final int COMMAND_CLEAR = 1;
    public static final int COMMAND_SAVE = 2;

    @Override
    public String getName() {
        return "RCTSignaturePad";
    }

    @Override
    protected SignaturePad createViewInstance(ThemedReactContext reactContext) {
        return (SignaturePad) LayoutInflater.from(reactContext).inflate(R.layout.signature_pad, null);
    }

    @ReactProp(name = "minWidth")
    public void setMinWidth(SignaturePad view, float width) {
        view.setMinWidth(width);
    }
    @ReactProp(name = "maxWidth")
    public void setMaxWidth(SignaturePad view, float width) {
        view.setMaxWidth(width);
    }
    @ReactProp(name = "penColor")
    public void setPenColor(SignaturePad view, String color) {
        // Color.parseColor accepts #RRGGBB, #AARRGGBB and some colour names; any other string
        // throws IllegalArgumentException out of this prop setter.
        view.setPenColor(Color.parseColor(color));
    }

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        return MapBuilder.of(
                "clear", COMMAND_CLEAR,
                "save", COMMAND_SAVE
        );
    }

    @Nullable
    @Override
    public Map<String, Object> getExportedViewConstants() {
        HashMap<String, Object> code = new HashMap<>();
        code.put("CODE_FAIL", CODE_FAIL);
        code.put("CODE_EMPTY", CODE_EMPTY);
        code.put("CODE_SUCCESS", CODE_SUCCESS);
        return code;
    }

    @Override
    public void receiveCommand(SignaturePad root, int commandId, @Nullable ReadableArray args) {
        switch (commandId) {
            case COMMAND_CLEAR:
                root.clear();
                break;
            case COMMAND_SAVE:

                WritableMap res = Arguments.createMap();
                Bitmap signatureBitmap;

                // An empty pad or a null bitmap skips the file write and reports CODE_EMPTY; the
                // bitmap is fetched only when the pad has strokes.
                if (!root.isEmpty() && (signatureBitmap = root.getSignatureBitmap()) != null ) {

                    try {
                        // args[0] must be a map with fileName, imageWidth and quality; null args
                        // or missing keys throw into the catch below and report CODE_FAIL.
                        ReadableMap parameter = args.getMap(0);
                        String fileName = parameter.getString("fileName");
                        int imageWidth = parameter.getInt("imageWidth");
                        int quality = parameter.getInt("quality");

                        // The name is resolved under the private files directory, and a name with
                        // separators needs its subfolder to exist, or opening the stream fails as
                        // CODE_FAIL.
                        File file = new File(root.getContext().getFilesDir(), fileName);
                        boolean succeed = compressAndSaveToStorage(signatureBitmap, file, imageWidth, quality);

                        if (succeed) {
                            res.putInt("code", CODE_SUCCESS);
                            res.putString("filePath", file.getAbsolutePath());
                            // File size in bytes, sent as a double because the bridge map stores
                            // numbers as int or double.
                            res.putDouble("length", file.length());
                        } else {
                            res.putInt("code", CODE_FAIL);
                            res.putString("message", "bitmap save fail!");
                        }

                    }  catch (Exception e) {
                        e.printStackTrace();
                        res.putInt("code", CODE_FAIL);
                        res.putString("message", "bitmap save fail," + e.getMessage());
                    }

                } else {
                    res.putInt("code", CODE_EMPTY);
                    res.putString("message", "bitmap is empty!");
                }

                // Every save path ends here, so the result reaches JS as a topChange event on this
                // view, not as a command return value.
                dispatchEvent((ThemedReactContext) root.getContext(), root.getId(), res);
                break;
        }
    }

    /**
     * Scales both axes by imageWidth over the source width: a 600x300 pad with imageWidth 300
     * gives scale 0.5 and a 300x150 PNG. The source is recycled, so the caller must not reuse it.
     * PNG ignores quality. If the stream cannot be opened, the exception reaches the caller; once
     * opened, the stream is closed in every case.
     */
    private boolean compressAndSaveToStorage(Bitmap src, File dest, float imageWidth, int quality) throws FileNotFoundException {
        FileOutputStream fileOutputStream = new FileOutputStream(dest);
        try {
            Matrix matrix = new Matrix();
            matrix.setScale(imageWidth / src.getWidth(), imageWidth / src.getWidth());
            Bitmap result = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, false);
            src.recycle();

            boolean success = result.compress(Bitmap.CompressFormat.PNG, quality, fileOutputStream);
            result.recycle();
            return success;
        } finally {
            try {
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void dispatchEvent(final ThemedReactContext reactContext, final int viewID, WritableMap args) {
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(viewID, "topChange", args);
    }
}
