package com.selbero.azimov.helper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.selbero.azimov.Controller;

/**
 * Checks and asks for one dangerous (runtime) permission, such as ACCESS_FINE_LOCATION.
 */
public class DangerousPermissionHelper {

    private final String mPermission;

    /**
     * @param permission the permission name, e.g. Manifest.permission.ACCESS_FINE_LOCATION
     */
    public DangerousPermissionHelper(String permission) {
        mPermission = permission;
    }

    /**
     * @return true if the user has granted the permission to the app
     */
    public boolean isPermissionEnabledByUser() {
        return ContextCompat.checkSelfPermission(Controller.getContext(), mPermission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks the user for the permission; the answer comes to the fragment's
     * onRequestPermissionsResult with the request code. When the user turned the permission down
     * before, the message saying why it is needed shows first.
     *
     * @param messageResId the message saying why the app needs the permission
     * @param fragment     the fragment that hears the answer
     * @param requestCode  the code the answer comes with
     */
    public void requestPermission(int messageResId, final Fragment fragment, final int requestCode) {
        if (fragment.shouldShowRequestPermissionRationale(mPermission)) {
            new AlertDialog.Builder(fragment.getActivity())
                    .setMessage(messageResId)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            fragment.requestPermissions(new String[]{mPermission}, requestCode);
                        }
                    })
                    .show();
        } else {
            fragment.requestPermissions(new String[]{mPermission}, requestCode);
        }
    }

    /**
     * @param grantResults the results given to onRequestPermissionsResult for this permission
     * @return true if the permission was granted
     */
    public boolean isPermissionRequestGranted(int[] grantResults) {
        return grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }
}
