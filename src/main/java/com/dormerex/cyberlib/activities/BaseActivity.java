package com.dormerex.cyberlib.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the library's screens.
 */
public abstract class BaseActivity extends AppCompatActivity {
}
