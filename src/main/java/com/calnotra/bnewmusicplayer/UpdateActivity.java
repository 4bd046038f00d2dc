/*
 * Shows a "Loading ad..." progress dialog that cannot be cancelled over its layout, then dismisses
 * it and finishes the activity after 2000 ms. Before that, when the app-wide settings report a
 * forced update, it calls isShowUpdate on them.
 */
package com.calnotra.bnewmusicplayer;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.dsfgfgf.vipnewfsmusigfg.R;

public class UpdateActivity extends AppCompatActivity {

    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        if (G_MyApplication.Companion.getMFreeMusic().isForcedUpdate())
        {
            G_MyApplication.Companion.getMFreeMusic().isShowUpdate();
        }

        // If any step here throws, the exception is dropped and no delayed close is scheduled.
        try
        {
            getIntent().getBooleanExtra("isSHOWAD",false);

            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Loading ad...");
            progressDialog.setCancelable(false);
            progressDialog.show();

            // The activity closes itself, with the dialog, 2000 ms after the non-cancelable dialog
            // appears. The user cannot dismiss it earlier.
            new Handler().postDelayed(() -> {
                progressDialog.dismiss();
                finish();
            },2000);
        }
        catch (Exception e)
        {
        }

    }
}
