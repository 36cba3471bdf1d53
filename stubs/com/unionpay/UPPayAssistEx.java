package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Stand-in for UnionPay's UPPayAssistEx (a billing service, see README): hands the order to the
 * payment app, whose activity result answers it; it never pays by itself.
 */
public class UPPayAssistEx {
    public static final String PAYMENT_APP_PACKAGE = "com.unionpay.uppay";
    public static final int REQUEST_CODE = 10;

    public static void startPay(Activity activity, String spId, String sysProvider, String orderInfo, String mode) {
        Intent intent = new Intent();
        intent.setPackage(PAYMENT_APP_PACKAGE);
        intent.putExtra("tn", orderInfo);
        intent.putExtra("mode", mode);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public static boolean checkInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PAYMENT_APP_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
