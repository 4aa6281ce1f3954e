/*
 * Wraps the support-library permission calls. getMissingPermissions keeps only the permissions not
 * yet granted, hasPermissions is true when that list is empty, and requestPermissions passes the
 * array to the system. The activity must forward its own onRequestPermissionsResult here, where
 * the result becomes exactly one listener callback, or none when no listener is set.
 */
package com.velrodex.sms;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions: checks, requests and the result, reported to a PermissionListener.
 */
public class PermissionHelper {

    public interface PermissionListener {
        void onPermissionsGranted();

        void onPermissionsDenied();

        void onPermissionsDeniedPermanently();
    }

    private final Context context;
    private PermissionListener listener;

    public PermissionHelper(Context context) {
        this.context = context;
    }

    public void setListener(PermissionListener listener) {
        this.listener = listener;
    }

    public boolean hasPermissions(String[] permissions) {
        return getMissingPermissions(permissions).length == 0;
    }

    public String[] getMissingPermissions(String[] permissions) {
        List<String> missing = new ArrayList<String>();
        // The input order is kept. An empty input gives an empty array, so hasPermissions is true
        // for it.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[missing.size()]);
    }

    public void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * permissions/grantResults are the arrays of the request's result. A refusal whose rationale
     * may no longer be shown ("don't ask again") is reported as permanent.
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Without a listener the result is dropped.
        if (listener == null) {
            return;
        }
        boolean permanently = false;
        boolean denied = false;
        // The loop stops at the shorter of the two arrays.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied = true;
                // A single permanent refusal marks the whole request as permanent, even if other
                // refused permissions could still be asked for again.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                    permanently = true;
                }
            }
        }
        // Empty grantResults fall through to onPermissionsDenied rather than granted. Results of
        // [granted, refused with rationale still shown] also give onPermissionsDenied.
        if (!denied && grantResults.length > 0) {
            listener.onPermissionsGranted();
        } else if (permanently) {
            listener.onPermissionsDeniedPermanently();
        } else {
            listener.onPermissionsDenied();
        }
    }
}
