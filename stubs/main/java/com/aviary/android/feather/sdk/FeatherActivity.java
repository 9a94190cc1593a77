/*
 * Stand-in for the photo editor's FeatherActivity (stubs/, see README): it edits nothing, hands
 * back the picture it was started with (RESULT_OK, data = that Uri) and finishes.
 */
package com.aviary.android.feather.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FeatherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().setData(getIntent().getData()));
        finish();
    }
}
