/*
 * Full-screen screen that draws a MyView instead of an XML layout. It joins the shared activity
 * list on create, so exit and language changes can finish it, and it leaves the list on destroy.
 */
package com.example.administrator.wingcool_gt9_apk;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import java.util.Locale;

public class DemoTools extends AppCompatActivity {

    private Context mAlertContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAlertContext = DemoTools.this;
        ConstantsActivity.activityList.add(DemoTools.this);

        // The title bar has to be removed before any content is set, because the framework rejects
        // requestWindowFeature once setContentView has run.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);//去掉信息栏

        // MyView fills the whole window, which the two calls above have stripped of title and
        // status bars.
        setContentView(new MyView(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A closed screen leaves the list, so the list holds no destroyed activities.
        ConstantsActivity.activityList.remove(this);
    }

    /**
     * Same mapping as the other screens: "zh" gives Chinese, "en" gives English, and any other
     * code gives US English, written into this activity's Resources.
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
