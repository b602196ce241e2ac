/*
 * Splash screen with its own layout that selects the server at index 1 before loading.
 */
package com.dranelia.articlesreader.activity;

import com.dranelia.cdrdiit.R;

public class DiitSplashActivity extends SplashActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_diit_screen;
    }

    @Override
    protected int getServerIndex() {
        return 1;
    }

}
