/*
 * Builds the configuration screen and registers the activity in ConstantsActivity.activityList
 * while it is alive. A ConfigFragment holding the config_text string goes into fl_content only on
 * first creation. The ViewPager below gets one inflated fg_content page per string through
 * MyPagerAdapter.
 */
package com.example.administrator.wingcool_gt9_apk;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 配置设置界面：上方由ConfigFragment显示说明，下方ViewPager由MyPagerAdapter提供各页。
 */
public class Config extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);
        ConstantsActivity.activityList.add(Config.this);

        // 重建时由框架恢复原来的ConfigFragment
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.fl_content, new ConfigFragment(getResources().getString(R.string.config_text)))
                    .commit();
        }

        // 每页一段文字，用fg_content布局显示
        ArrayList<View> viewLists = new ArrayList<View>();
        LayoutInflater inflater = getLayoutInflater();
        // Each id yields one page, so there are two pages: GT9 text first, then GT7 text.
        for (int textId : new int[]{R.string.config_gt9, R.string.config_gt7}) {
            View page = inflater.inflate(R.layout.fg_content, null, false);
            ((TextView) page.findViewById(R.id.txt_content)).setText(textId);
            viewLists.add(page);
        }
        ViewPager vpager = (ViewPager) findViewById(R.id.vpager);
        vpager.setAdapter(new MyPagerAdapter(viewLists));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the add made in onCreate.
        ConstantsActivity.activityList.remove(this);
    }
}
