package com.ixmetia.ralrilor;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.eldenor.ralrilor.R;

/**
 * The help page: how to use devices, messages, calls and settings.
 */
public class HelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_help);
    }

    public void goBack(View view) {
        finish();
    }
}
