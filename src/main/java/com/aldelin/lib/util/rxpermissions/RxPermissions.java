/*
 * Turns a runtime permission request into a single Observable of Boolean. Each permission becomes
 * an Observable of Permission: granted and revoked answers are emitted at once, and the rest wait
 * on a PublishSubject kept in the headless fragment. The results are joined in the order
 * requested, buffered into one list and mapped to true only if every entry is granted.
 */
package com.aldelin.lib.util.rxpermissions;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.functions.Function;
import io.reactivex.subjects.PublishSubject;

/**
 * Asks for runtime permissions through a headless RxPermissionsFragment and emits whether all of
 * them were granted.
 */
public class RxPermissions {

    private static final String TAG = "RxPermissions";

    private RxPermissionsFragment fragment;

    /**
     * The fragment found under TAG is reused, so several RxPermissions on one activity share
     * pending requests. executePendingTransactions attaches a newly added fragment at once, so
     * request can use it right away.
     */
    public RxPermissions(Activity activity) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        fragment = (RxPermissionsFragment) fragmentManager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RxPermissionsFragment();
            fragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
    }

    public Observable<Boolean> request(final String... permissions) {
        List<Observable<Permission>> results = new ArrayList<>(permissions.length);
        List<String> unrequested = new ArrayList<>();
        for (String permission : permissions) {
            // Below Android 6.0 (M), permissions are granted at install time, so each one counts
            // as granted without asking.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || fragment.isPermissionGranted(permission)) {
                results.add(Observable.just(new Permission(permission, true, false)));
            } else if (fragment.isPermissionRevoked(permission)) {
                results.add(Observable.just(new Permission(permission, false, false)));
            } else {
                PublishSubject<Permission> subject = fragment.getRequest(permission);
                // An existing subject means a request for this permission is still pending; this
                // caller waits on the same subject instead of asking again.
                if (subject == null) {
                    unrequested.add(permission);
                    subject = PublishSubject.create();
                    fragment.putRequest(permission, subject);
                }
                results.add(subject);
            }
        }
        if (!unrequested.isEmpty()) {
            // All the new permissions go out together in one request.
            fragment.requestPermissionsFor(unrequested.toArray(new String[unrequested.size()]));
        }
        // concat keeps the requested order and buffer(permissions.length) collects one entry per
        // permission into a single list. E.g. camera and storage with camera denied give false.
        // Callers must pass at least one permission, because buffer(0) throws
        // IllegalArgumentException.
        return Observable.concat(results).buffer(permissions.length).map(new Function<List<Permission>, Boolean>() {
            @Override
            public Boolean apply(List<Permission> granted) {
                // Returns false at the first entry that is not granted.
                for (Permission permission : granted) {
                    if (!permission.granted) {
                        return false;
                    }
                }
                return true;
            }
        });
    }
}
