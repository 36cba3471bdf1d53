/*
 * Lets JS start payments with two providers and get the results through promises. Alipay's payV2
 * call runs on an AsyncTask background thread, and the promise resolves with its returned
 * key-value pairs as a map. UnionPay opens an external payment screen. Its promise is held in
 * mPromise and settled later by the activity-result listener registered in the constructor, which
 * reads pay_result and optional result_data from the returned intent.
 */
package com.galrator.react.module;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.unionpay.UPPayAssistEx;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentModule extends ReactContextBaseJavaModule {

    /**
     * Pending UnionPay promise; only one can wait at a time, so a second unionpay call before a
     * result replaces the first, which then never settles.
     */
    private Promise mPromise;
    Activity activity = getCurrentActivity();

    ActivityEventListener activityEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent intent) {
            // Results without a pay_result extra are ignored, so unrelated activity results leave
            // the pending promise untouched.
            if (mPromise != null && intent != null && intent.hasExtra("pay_result")) {
                String code = intent.getStringExtra("pay_result");
                String resultData = intent.getStringExtra("result_data");
                WritableMap map = Arguments.createMap();
                map.putString("code", code);

                if (!TextUtils.isEmpty(resultData)) {
                    try {
                        // result_data is parsed as JSON; if sign or data is absent, getString
                        // throws and the result key is left out, but the promise still resolves
                        // with code.
                        JSONObject result = new JSONObject(resultData);
                        String sign = result.getString("sign");
                        String data = result.getString("data");
                        WritableMap childMap = Arguments.createMap();
                        if (!TextUtils.isEmpty(sign)) childMap.putString("sign", sign);
                        if (!TextUtils.isEmpty(data)) childMap.putString("data", data);
                        map.putMap("result", childMap);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                mPromise.resolve(map);
                // Cleared so that a later activity result cannot resolve the same promise twice.
                mPromise = null;
            }
        }
    };

    public PaymentModule(ReactApplicationContext reactContext) {
        super(reactContext);
        reactContext.addActivityEventListener(activityEventListener);
    }

    @Override
    public String getName() {
        return "PaymentModule";
    }

    @ReactMethod
    public void alipayWithOrder(final String order, final Promise promise) {
        new AsyncTask<Void, Void, WritableMap>() {
            @Override
            protected WritableMap doInBackground(Void... params) {
                PayTask payTask = new PayTask(getCurrentActivity());
                Map<String, String> payResult = payTask.payV2(order, true);

                WritableMap result = Arguments.createMap();
                for (Map.Entry<String, String> entry: payResult.entrySet())
                    result.putString(entry.getKey(), entry.getValue());
                return result;
            }

            @Override
            protected void onPostExecute(WritableMap result) {
                promise.resolve(result);
            }
        }.execute();
    }

    @ReactMethod
    public void unionpay(final String tn, final boolean dev, final Promise promise) {
        mPromise = promise;
        // The last argument picks the UnionPay mode string: dev true sends "01", false sends "00".
        UPPayAssistEx.startPay(getCurrentActivity(), null, null, tn, dev ? "01" : "00");
    }

    @ReactMethod
    public void isUnionpayAppInstalled(Promise promise) {
        promise.resolve(UPPayAssistEx.checkInstalled(getReactApplicationContext()));
    }

}
