/*
 * Shows an about screen whose dial action calls a fixed number. On API 23 and above the CALL_PHONE
 * permission is checked at run time. If it is missing, it is requested, and
 * onRequestPermissionsResult places the call once granted or shows a toast on refusal. Older
 * versions dial at once.
 */
package com.ixmetia.ralrilor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.eldenor.ralrilor.R;

public class AboutActivity extends Activity {

    public static final int REQUEST_CODE_ASK_PERMISSION = 123;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView; the platform rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_about);

    }

    public void goBack(View view) {
        finish();
    }

    public void onCall(View v) {
        checkPermissionAndCall();
    }

    /**
     * 拨号
     */
    public void call(){
        // ACTION_CALL dials without user confirmation, so it needs CALL_PHONE granted or starting
        // the activity fails.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "555-0100"));
        startActivity(intent);
    }

    /**
     * android6.0权限管理拨号
     */
    public void checkPermissionAndCall() {
        if (Build.VERSION.SDK_INT >= 23) {
            int checkCallPhonePermission = checkSelfPermission(Manifest.permission.CALL_PHONE);
            if(checkCallPhonePermission != PackageManager.PERMISSION_GRANTED){
                Log.i("url", "申请中...");
                // The request is asynchronous; returning here leaves dialing to
                // onRequestPermissionsResult.
                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CODE_ASK_PERMISSION);
                return;
            }else{
                call();
                Log.i("url", "拨号中...");
            }

        } else {
           call();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case REQUEST_CODE_ASK_PERMISSION: {
                // An empty result array, as from an interrupted request, counts as denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i("url", "Permission Granted");
                    call();
                } else {
                    Toast.makeText(this, getString(R.string.authority_call), Toast.LENGTH_SHORT).show();
                }
            }
            break;
            default:
                // Other request codes go to the platform handler.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
