/*
 * Pages through a fixed list of chapters, one ArticleFragment per chapter built from the chapter's
 * nid and index with the true flag. Each time the pager re-checks a page's position, the adapter
 * hands its context back to the existing fragment.
 */
package com.dranelia.articlesreader.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dranelia.articlesreader.model.Section;
import com.dranelia.articlesreader.article.ArticleFragment;

import java.util.List;

public class ArticleListPagerAdapter extends FragmentPagerAdapter {
    private final Context context;
    private final List<Section.Chapter> chapters;

    public ArticleListPagerAdapter(Context context, FragmentManager fragmentManager, List<Section.Chapter> chapters) {
        super(fragmentManager);
        this.context = context;
        this.chapters = chapters;
    }

    @Override
    public int getItemPosition(Object object) {
        // Assumes every page object is an ArticleFragment; the cast throws for any other type.
        ArticleFragment fragment = (ArticleFragment) object;
        if (fragment != null) {
            fragment.attach(context);
        }
        // Left to FragmentPagerAdapter, which keeps the page where it is.
        return super.getItemPosition(object);
    }

    @Override
    public Fragment getItem(int position) {
        return ArticleFragment.newInstance(chapters.get(position).getNid(), position, true);
    }

    @Override
    public int getCount() {
        return chapters.size();
    }

    public interface PositionFilter {
        boolean accepts(int position);
    }
}
