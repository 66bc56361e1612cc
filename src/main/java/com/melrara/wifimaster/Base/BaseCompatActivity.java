package com.melrara.wifimaster.Base;

import android.support.v7.app.AppCompatActivity;

/**
 * The base of the screens that host fragments of both fragment managers.
 */
public class BaseCompatActivity extends AppCompatActivity {
}
