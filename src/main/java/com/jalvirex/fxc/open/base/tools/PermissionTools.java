package com.jalvirex.fxc.open.base.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

public class PermissionTools {

    private static final String TAG = "PermissionTools";
    private static final int REQUEST_CODE = 0x6014;

    public interface PermissionDialogListener {
        void onClickPositive(List<String> permissions);

        void onClickNegative(List<String> permissions);
    }

    /**
     * 权限都已授予时直接回调 onGrant；否则先弹出说明框，确认后向系统申请，结果交给 callback
     */
    public static void showPermissionDescription(final Activity activity, String[] permissions,
                                                 final AbsPermissionCallback callback,
                                                 final PermissionDialogListener dialogListener) {
        final List<String> denied = deniedOf(activity, permissions);
        if (denied.isEmpty()) {
            callback.onGrant();
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("权限申请")
                .setMessage("为了正常使用此功能，需要您授予" + describe(denied) + "权限")
                .setCancelable(false)
                .setPositiveButton("去授权", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialogListener != null) {
                            dialogListener.onClickPositive(denied);
                        }
                        request(activity, denied, callback);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialogListener != null) {
                            dialogListener.onClickNegative(denied);
                        }
                    }
                })
                .show();
    }

    private static List<String> deniedOf(Context context, String[] permissions) {
        List<String> denied = new ArrayList<String>();
        for (String permission : permissions) {
            if (context.checkPermission(permission, Process.myPid(), Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    private static String describe(List<String> permissions) {
        StringBuilder sb = new StringBuilder();
        for (String permission : permissions) {
            String name = permission.endsWith("CAMERA") ? "相机"
                    : permission.endsWith("EXTERNAL_STORAGE") ? "存储" : permission;
            if (sb.indexOf(name) < 0) {
                sb.append(sb.length() > 0 ? "、" : "").append(name);
            }
        }
        return sb.toString();
    }

    /**
     * 由一个无界面的 Fragment 接收系统的申请结果
     */
    private static void request(Activity activity, List<String> permissions, AbsPermissionCallback callback) {
        RequestFragment fragment = new RequestFragment();
        fragment.callback = callback;
        fragment.permissions = permissions.toArray(new String[0]);
        FragmentManager manager = activity.getFragmentManager();
        manager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        manager.executePendingTransactions();
        fragment.requestPermissions(fragment.permissions, REQUEST_CODE);
    }

    public static class RequestFragment extends Fragment {

        AbsPermissionCallback callback;
        String[] permissions;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] results, int[] grantResults) {
            Activity activity = getActivity();
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (callback == null || permissions == null || activity == null) {
                return;
            }
            // 以申请后的实际授权状态为准（申请被打断时系统返回空结果）
            List<String> denied = deniedOf(activity, permissions);
            if (denied.isEmpty()) {
                callback.onGrant();
            } else {
                callback.onDenied(denied);
            }
        }
    }
}
