package com.dranelia.articlesreader.activity;

/**
 * Differs from the base class only by type, so it can be declared as its own activity.
 */
public class MainArticlesPagerActivity extends ArticlesPagerActivity {

    // Intentionally empty class

}
