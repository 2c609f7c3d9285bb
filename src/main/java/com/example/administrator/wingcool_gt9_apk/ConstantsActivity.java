/*
 * Holds static state shared by all screens: the chosen language and orientation, flags set once
 * the user picks them, and the open activities.
 */
package com.example.administrator.wingcool_gt9_apk;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class ConstantsActivity extends AppCompatActivity {

    public static String language = "zh";
    public static List<Activity> activityList = new ArrayList<Activity>();

    public static Boolean bHaveChange = false;

    public static String screenview = "landscape";
    public static Boolean bScreenHaveChange = false;


}
