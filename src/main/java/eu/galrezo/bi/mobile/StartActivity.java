/*
 * Sends the launch to MainActivity when Preferences.isLoggedIn holds and to LoginActivity
 * otherwise, then finishes so that back does not return to this screen.
 */
package eu.galrezo.bi.mobile;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class StartActivity extends AppCompatActivity {
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start);

        Intent intent;
        if (Preferences.isLoggedIn(this)) {
            intent = new Intent(this, MainActivity.class);
        } else {
            intent = new Intent(this, LoginActivity.class);
        }

        startActivity(intent);
        finish();
    }
    
}
