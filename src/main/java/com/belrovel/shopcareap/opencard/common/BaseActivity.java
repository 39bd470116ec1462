package com.belrovel.shopcareap.opencard.common;

import androidx.fragment.app.FragmentActivity;

/**
 * The app's activities; a FragmentActivity so that BiometricPrompt can attach to it.
 */
public class BaseActivity extends FragmentActivity {

    /** Set once the activity is torn down for good. */
    protected boolean shutdown = false;
}
