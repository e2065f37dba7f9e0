/*
 * Retained Android fragment that issues runtime permission requests and hands each result to a
 * per-permission PublishSubject. Callers register a subject with putRequest before calling
 * requestPermissionsFor. The system then calls onRequestPermissionsResult, which collects a
 * rationale flag for each permission and passes everything to deliverResults. deliverResults emits
 * one Permission, completes the subject and removes it from the shared requests map.
 */
package com.aldelin.lib.util.rxpermissions;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds results and state across configuration changes
 */
public class RxPermissionsFragment extends Fragment {

    private static final String TAG = "RxPermissions";
    /**
     * Tags this fragment's own requests so that onRequestPermissionsResult can ignore results
     * meant for other code.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 42;

    /**
     * Pending requests keyed by permission name. Each entry lives from putRequest until its result
     * is delivered.
     */
    private Map<String, PublishSubject<Permission>> requests = new HashMap<>();
    private boolean debugEnabled;

    public RxPermissionsFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it the pending subjects, alive across configuration
        // changes so that results arriving after a rotation still find their subjects.
        setRetainInstance(true);
    }

    @TargetApi(Build.VERSION_CODES.M)
    void requestPermissionsFor(String[] permissions) {
        requestPermissions(permissions, PERMISSIONS_REQUEST_CODE);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSIONS_REQUEST_CODE) return;
        // Rationale flags are read after the user has answered, index-aligned with permissions.
        boolean[] shouldShowRequestPermissionRationale = new boolean[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            shouldShowRequestPermissionRationale[i] = shouldShowRequestPermissionRationale(permissions[i]);
        }

        deliverResults(permissions, grantResults, shouldShowRequestPermissionRationale);
    }

    /**
     * 传递权限校验结果的数据
     */
    void deliverResults(String[] permissions, int[] grantResults, boolean[] shouldShowRequestPermissionRationale) {
        for (int i = 0, size = permissions.length; i < size; i++) {
            logDebug("onRequestPermissionsResult  " + permissions[i]);
            // Find the corresponding subject
            PublishSubject<Permission> subject = requests.get(permissions[i]);
            // Uses return rather than continue, so permissions later in the same array receive no
            // result either.
            if (subject == null) {
                // No subject found
                Log.e(TAG, "RxPermissions.onRequestPermissionsResult invoked but didn't find the corresponding permission request.");
                return;
            }
            // The entry is removed before emitting, so during onNext hasRequest already reports
            // false for this permission.
            requests.remove(permissions[i]);
            // grantResults[i] belongs to permissions[i]. Any value other than PERMISSION_GRANTED
            // counts as denied.
            boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            subject.onNext(new Permission(permissions[i], granted, shouldShowRequestPermissionRationale[i]));
            subject.onComplete();
        }
    }

    /**
     * 判断 指定权限是否被授权
     */
    @TargetApi(Build.VERSION_CODES.M)
    boolean isPermissionGranted(String permission) {
        // Needs the fragment to be attached, because getActivity() supplies the context.
        return getActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 判断指定权限是否被设备策略撤销
     */
    @TargetApi(Build.VERSION_CODES.M)
    boolean isPermissionRevoked(String permission) {
        // Checks whether device policy has revoked this permission for this app's package.
        return getActivity().getPackageManager().isPermissionRevokedByPolicy(permission, getActivity().getPackageName());
    }

    public PublishSubject<Permission> getRequest(String permission) {
        return requests.get(permission);
    }

    public boolean hasRequest(String permission) {
        return requests.containsKey(permission);
    }

    public PublishSubject<Permission> putRequest(String permission, PublishSubject<Permission> subject) {
        // Returns the subject previously registered for this permission, or null if there was
        // none.
        return requests.put(permission, subject);
    }

    void logDebug(String message) {
        // Debug logging is silent unless debugEnabled is true.
        if (debugEnabled) {
            Log.d(TAG, message);
        }
    }
}
