/*
 * Full-screen forgot-password screen whose only handled action is the back button, which finishes
 * the activity; the activity itself receives the clicks through BasicActivity's listener type.
 */
package com.miralia.app;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class ForgotPwActivity extends BasicActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_forgot_pw);

        RelativeLayout back_btn_wrapper = findViewById(R.id.back_btn_wrapper);
        back_btn_wrapper.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i== R.id.back_btn_wrapper) {
            finish();
        }
    }
}
