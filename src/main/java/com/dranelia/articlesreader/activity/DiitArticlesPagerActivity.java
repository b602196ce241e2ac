package com.dranelia.articlesreader.activity;

/**
 * Differs from the base class only by type, so it can be declared as its own activity.
 */
public class DiitArticlesPagerActivity extends ArticlesPagerActivity {

   // Intentionally empty class

}
