package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for recyclerview-v7's RecyclerView, with its Adapter and ViewHolder: the framework's
 * own copy in com.android.internal.widget does the work.
 */
public class RecyclerView extends com.android.internal.widget.RecyclerView {

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adapter takes no type parameter here, unlike the library's Adapter<VH>, so every holder is
     * this ViewHolder.
     */
    public abstract static class Adapter
            extends com.android.internal.widget.RecyclerView.Adapter<ViewHolder> {

        @Override
        public abstract ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

        @Override
        public abstract void onBindViewHolder(ViewHolder holder, int position);
    }

    public abstract static class ViewHolder
            extends com.android.internal.widget.RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
