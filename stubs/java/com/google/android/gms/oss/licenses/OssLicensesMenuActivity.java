package com.google.android.gms.oss.licenses;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in for Play services' open-source licences screen (play-services-oss-licenses, which no
 * registry here serves): an empty screen that shows the title given to setActivityTitle.
 */
public class OssLicensesMenuActivity extends AppCompatActivity {

    private static String sTitle;

    public static void setActivityTitle(String title) {
        sTitle = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (sTitle != null) {
            setTitle(sTitle);
        }
    }
}
