/*
 * Shows the contact screen from activity_contact_us. It adds itself to the shared activity list,
 * so the main screen's exit and language change can finish it, and it applies the shared language
 * setting to its resources.
 */
package com.example.administrator.wingcool_gt9_apk;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;

import java.util.Locale;

public class ContactUs extends AppCompatActivity {

    private Context mAlertContext;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        mAlertContext = ContactUs.this;
        ConstantsActivity.activityList.add(ContactUs.this);

        // The layout is already inflated at this point, so its texts were resolved with the locale
        // in force before this call.
        switchLanguage(ConstantsActivity.language);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A closed screen leaves the list, so the list holds no destroyed activities.
        ConstantsActivity.activityList.remove(this);
    }

    /**
     * Maps "zh" to Chinese, "en" to English and any other code to US English, then pushes the
     * changed configuration into this activity's Resources.
     */
    protected void switchLanguage(String language) {
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();

        switch (language) {
            case "zh":
                configuration.locale = Locale.CHINESE;
                resources.updateConfiguration(configuration, dm);
                break;
            case "en":
                configuration.locale = Locale.ENGLISH;
                resources.updateConfiguration(configuration, dm);
                break;
            default:
                configuration.locale = Locale.US;
                resources.updateConfiguration(configuration, dm);
                break;
        }
    }
}
