/*
 * Splash screen with its own layout that selects the server at index 0 before loading.
 */
package com.dranelia.articlesreader.activity;

import com.dranelia.cdrdiit.R;

public class MainSplashActivity extends SplashActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main_screen;
    }

    @Override
    protected int getServerIndex() {
        return 0;
    }

}
