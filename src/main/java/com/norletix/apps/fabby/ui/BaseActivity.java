/*
 * Empty AppCompatActivity base that the settings, effects and web view screens extend.
 */
package com.norletix.apps.fabby.ui;

import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
