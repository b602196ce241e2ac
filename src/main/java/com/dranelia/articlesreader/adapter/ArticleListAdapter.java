/*
 * Lists one server's articles in a RecyclerView, followed by an optional footer row that shows
 * either a load-more button or a progress view. The constructor copies the server's articles from
 * ReaderApp into displayedArticles. Every position below displayedArticles.size() is an article
 * row (view type 1), and the position equal to it is the footer (view type 2). Callers grow the
 * rows with appendArticles, rebuild them with resetItems, and switch the footer with
 * setFooterState. Taps on rows and on the button go to the ArticleListener.
 */
package com.dranelia.articlesreader.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView.Adapter;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranelia.articlesreader.model.Article;
import com.dranelia.articlesreader.app.ReaderApp;
import com.dranelia.articlesreader.network.ArticleSync;
import com.dranelia.cdrdiit.R;

import java.util.ArrayList;
import java.util.List;

public class ArticleListAdapter extends Adapter {
    private final String serverName;
    private final ReaderApp app;
    private Context context;
    private int textColor;
    private ArticleListener listener;
    /**
     * Starts as BUTTON, so a new adapter already reports one footer row after the articles.
     */
    private FooterState footerState = FooterState.BUTTON;
    /**
     * articles is read once in the constructor from this server's collection. displayedArticles is
     * what rows bind to, and its size is always the footer's position.
     */
    private List<Article> articles, displayedArticles;
    public ArticleListAdapter(String serverName, Context context, ArticleListener listener, int textColor) {
        this.context = context;
        this.app = (ReaderApp) context.getApplicationContext();
        this.serverName = serverName;

        this.listener = listener;
        this.textColor = textColor;

        articles = app.getArticles(serverName).getArticles();
        displayedArticles = new ArrayList<Article>();
        displayedArticles.addAll(articles);
    }

    /**
     * Replaces the shown rows with the current contents of articles and reports a full change, so
     * nothing is animated.
     */
    public void resetItems() {
        displayedArticles.clear();
        displayedArticles.addAll(articles);
        notifyDataSetChanged();
    }

    /**
     * Only stores the colour; rows already bound keep their old colour until they are rebound.
     */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    /**
     * The footer's change is reported at index displayedArticles.size(). NOTHING to a visible
     * state inserts that row, a visible state to NOTHING removes it, and BUTTON to PROGRESS or
     * back changes it in place. With animate false only the field changes, so the caller must
     * notify the adapter itself.
     */
    public void setFooterState(FooterState state, boolean animate) {
        if (footerState == FooterState.NOTHING) {
            if (state == FooterState.NOTHING)
                return;
            footerState = state;
            if (animate) {
                notifyItemInserted(displayedArticles.size());
            }
        } else {
            if (state == FooterState.NOTHING) {
                footerState = state;
                if (animate) {
                    notifyItemRemoved(displayedArticles.size());
                }
            }
            else {
                footerState = state;
                if (animate) {
                    notifyItemChanged(displayedArticles.size());
                }
            }
        }
    }

    /**
     * Expects that the last size entries of articles are new and that displayedArticles held
     * exactly articles.size() - size items before the call. For example, with 25 articles and size
     * 5 it copies indices 20 to 24 and reports an insert at 20, just before the footer.
     */
    public void appendArticles(int size) {
        int start = articles.size() - size;
        int end = start + size;
        displayedArticles.addAll(articles.subList(start, end));
        notifyItemRangeInserted(start, size);
    }

    @Override
    public int getItemCount() {
        // One extra row for the footer unless its state is NOTHING.
        return displayedArticles.size() + (footerState == FooterState.NOTHING ? 0 : 1);
    }

    @Override
    public int getItemViewType(int position) {
        // 1 marks an article row and 2 the footer; onCreateViewHolder and onBindViewHolder switch
        // on the same two values.
        return position < displayedArticles.size() ? 1 : 2;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        if (viewHolder.getItemViewType() == 1) {
            final ArticleViewHolder holder = (ArticleViewHolder) viewHolder;
            final TextView titleView = holder.getTitleView(),
                    perexView = holder.getPerexView(),
                    dateView = holder.getDateView();

            final ImageView thumbnailView = holder.getThumbnailView();

            Article article = displayedArticles.get(position);

            titleView.setText(article.getTitle());
            perexView.setText(article.getPerex());
            dateView.setText(article.getTimeLabel(context));

            titleView.setTextColor(textColor);
            perexView.setTextColor(textColor);
            dateView.setTextColor(textColor);

            // Passes the position together with the displayed list so the loader can find this
            // row's article.
            ArticleSync.loadImage(thumbnailView, position, serverName, app, displayedArticles);
        } else if (viewHolder.getItemViewType() == 2) {
            FooterViewHolder holder = (FooterViewHolder) viewHolder;
            holder.moreButton.setTextColor(textColor);
            holder.progressText.setTextColor(textColor);

            // PROGRESS is the only other state that reaches here, because NOTHING leaves no footer
            // row to bind.
            if (footerState == FooterState.BUTTON) {
                holder.moreButton.setVisibility(View.VISIBLE);
                holder.progressView.setVisibility(View.GONE);
            }
            else {
                holder.moreButton.setVisibility(View.GONE);
                holder.progressView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        ViewHolder viewHolder = null;
        if (viewType == 1) {
            // Inflated without attaching to the parent, since RecyclerView adds the row itself.
            View layout = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_article_list, viewGroup, false);
            viewHolder = new ArticleViewHolder(layout);
        } else if (viewType == 2) {
            View layout = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.articles_list_footer_button, viewGroup, false);
            viewHolder = new FooterViewHolder(layout);
        }
        return viewHolder;
    }

    /**
     * Implemented by the hosting screen: one call gets a tapped row's position, the other reacts
     * to the footer's more button.
     */
    public interface ArticleListener {
        void onArticleSelected(int position);
        void onMoreRequested();
    }

    private class ArticleViewHolder extends ViewHolder implements View.OnClickListener {
        private TextView titleView, perexView, dateView;
        private ImageView thumbnailView;

        private ArticleViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.txvTitle);
            perexView = (TextView) itemView.findViewById(R.id.txvPerex);
            dateView = (TextView) itemView.findViewById(R.id.txvDate);
            thumbnailView = (ImageView) itemView.findViewById(R.id.imgThumbnail);
            itemView.setOnClickListener(this);
        }

        public TextView getTitleView() {
            return titleView;
        }

        public TextView getPerexView() {
            return perexView;
        }

        public TextView getDateView() {
            return dateView;
        }

        public ImageView getThumbnailView() {
            return thumbnailView;
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                // The position as currently laid out, which matches an index in displayedArticles
                // while no update is pending.
                int position = getLayoutPosition();
                listener.onArticleSelected(position);
            }
        }
    }

    private class FooterViewHolder extends ViewHolder implements View.OnClickListener {
        public Button moreButton;
        public View progressView;
        public TextView progressText;

        public FooterViewHolder(View view) {
            super(view);
            moreButton = (Button) view.findViewById(R.id.more_articles_button);
            progressView = view.findViewById(R.id.article_progress_view);
            progressText = (TextView) view.findViewById(R.id.article_progress_view_text);
            moreButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onMoreRequested();
            }
        }
    }

    /**
     * BUTTON and PROGRESS both keep a footer row; NOTHING removes it.
     */
    public enum FooterState {BUTTON, PROGRESS, NOTHING}
}
