package com.example.administrator.wingcool_gt9_apk;

import android.support.v7.app.AppCompatActivity;

public class NoiseAnalysis extends AppCompatActivity {
}
