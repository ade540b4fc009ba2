/*
 * Checks and requests runtime permissions for an Activity. checkAllPermission tests a fixed set of
 * five permissions and keeps the denied ones in permissionList. requestPermission then asks for
 * that list under request code 1100, so checkAllPermission must run first. permissionResult reads
 * the grant results that come back for that code, while checkPermission and requestPermissions
 * work on arrays the caller supplies.
 */
package com.jalverel.app.mobile.android.postbox.Support;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 권한 체크
 */

public class PermissionSupport {
    private Activity activity;          // Activity
    private Context ctx;                // Context
    /**
     * Fixed set that checkAllPermission tests; each entry here that is denied also becomes part of
     * the request built by requestPermission.
     */
    private String[] permissions = {
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.CAMERA",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"
    };                                  // 체크 필요한 권한 리스트
    /**
     * Denied subset from the last checkAllPermission call; null until that call, and
     * requestPermission reads it.
     */
    private List<String> permissionList;      // 권한 리스트

    private final int MULTIPLE_PERMISSIONS = 1100;  // 권한 코드
    public final int PERMISSIONS_REQUEST_CAMERA = 1200;  // 권한 코드
    public PermissionSupport(Context _ctx) {
        this.ctx = _ctx;
        // The context is cast to Activity, so passing any other kind of Context throws
        // ClassCastException here.
        this.activity = (Activity) _ctx;
    }

    /**
     * 권한 체크
     */
    public boolean checkPermission(Context _ctx, String[] permission) {
        // Starts true and turns false on any denial, so an empty array gives true and every entry
        // is still checked after one fails.
        boolean result = true;

        for(int i=0; i<permission.length;i++) {
            if (ContextCompat.checkSelfPermission(_ctx, permission[i]) != PackageManager.PERMISSION_GRANTED) {
                result = false;
            }
        }
        return result;
    }
    /**
     * 권한 체크
     */
    public boolean checkAllPermission() {
        // 거부한 권한 리스트 초기화
        permissionList = new ArrayList<String>();

        // 권한 체크 후 거부한 권한 수집
        for (String pm : permissions) {
            int result = ContextCompat.checkSelfPermission(ctx, pm);
            if (result != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(pm);
            }
        }

        // 거부한 권한이 있을 경우
        if (!permissionList.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * 권한 요청
     */
    public void requestPermission() {
        ActivityCompat.requestPermissions(activity, permissionList.toArray(new String[permissionList.size()]), MULTIPLE_PERMISSIONS);
    }

    /**
     * 권한 요청 - 퍼미션을 배열로 받는 경우
     */
     public void requestPermissions(String[] p_cameraPermission) {
          ActivityCompat.requestPermissions(activity, p_cameraPermission, PERMISSIONS_REQUEST_CAMERA);
       }

    /**
     * 권한 요청 결과 콜백
     */
    public boolean permissionResult(int rq, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Only results for code 1100 with at least one entry are inspected; any other request
        // code, or an empty result array, returns true.
        if(rq == MULTIPLE_PERMISSIONS && (grantResults.length > 0)) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    return false;
                }
            }
        }
        return true;
    }
}
