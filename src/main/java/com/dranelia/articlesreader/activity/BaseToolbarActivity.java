/*
 * Serves as the shared base for the toolbar screens. Subclasses supply the layout and toolbar ids.
 * onCreate applies the current server's theme and colors, installs the toolbar as action bar, sets
 * its title and forces the overflow menu. The text-size menu action opens a preferences dialog.
 * One task fragment is kept under the tag save_or_delete; it is found again after recreation or
 * created on request.
 */
package com.dranelia.articlesreader.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.dranelia.articlesreader.app.ReaderApp;
import com.dranelia.articlesreader.article.ArticleTaskFragment;
import com.dranelia.articlesreader.prefs.ReadPreferencesFragment;
import com.dranelia.cdrdiit.R;

import java.lang.reflect.Field;

public abstract class BaseToolbarActivity extends android.support.v7.app.AppCompatActivity
                                implements ReadPreferencesFragment.ReadPreferencesListener {

    private ArticleTaskFragment cacheFragment;

    protected abstract int getLayoutId();

    protected abstract int getToolbarId();

    /**
     * This overridable hook runs from onCreate after the toolbar is installed; by default it shows
     * the current server's title.
     */
    protected void setupActionBar() {
        ReaderApp app = (ReaderApp) getApplication();
        getSupportActionBar().setTitle(app.getCurrentTitleRes());
    }

    /**
     * Makes the system report that there is no hardware menu key, so the
     * overflow menu is always shown in the toolbar.
     */
    private void forceOverflowMenu() {
        try {
            ViewConfiguration configuration = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class
                    .getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(configuration, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showTextSizeDialog() {
        ReadPreferencesFragment dialogFragment = ReadPreferencesFragment.newInstance();
        dialogFragment.show(getSupportFragmentManager(), "text_size");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReaderApp app = (ReaderApp) getApplication();

        // The theme must be set before setContentView so that the inflated views pick it up.
        setTheme(app.getCurrentThemeRes());

        int api = Build.VERSION.SDK_INT;
        // Coloring the status bar needs API 21; older versions keep the default bar.
        if (api >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(app.getCurrentPrimaryColorDark()));
        }

        setContentView(getLayoutId());

        Toolbar toolbar = (Toolbar) findViewById(getToolbarId());
        toolbar.setBackgroundResource(app.getCurrentPrimaryColor());
        setSupportActionBar(toolbar);
        setupActionBar();
        forceOverflowMenu();

        // After recreation the fragment manager still holds the tagged fragment, so it is reused
        // instead of a second one being added.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("save_or_delete");
        if (fragment != null) {
            cacheFragment = (ArticleTaskFragment) fragment;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_text_size) {
            showTextSizeDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only a call with true creates and adds the fragment; with false and none existing, this
     * returns null. The field holds the fragment at once, because commit runs later and a tag
     * lookup would not yet find it.
     */
    public ArticleTaskFragment getTaskFragment(boolean partOfViewpager) {
        if (cacheFragment == null && partOfViewpager) {
            cacheFragment = ArticleTaskFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(cacheFragment, "save_or_delete").commit();
        }
        return cacheFragment;
    }

    protected void finishActivity() {
        finish();
    }

}
