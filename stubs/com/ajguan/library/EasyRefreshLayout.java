// Stand-in for anzaizai's EasyRefreshLayout: a FrameLayout around a RecyclerView. With
// COMMON_MODEL it calls onLoadMore() on its events once the list is scrolled down to its end, and
// again only after closeLoadView(). Pull-to-refresh is not drawn.
package com.ajguan.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class EasyRefreshLayout extends FrameLayout {

    public interface EasyEvent {
        void onRefreshing();

        void onLoadMore();
    }

    private final List<EasyEvent> events = new ArrayList<>();
    private LoadModel loadMoreModel = LoadModel.COMMON_MODEL;
    private boolean loading;

    public EasyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof RecyclerView) {
                ((RecyclerView) child).addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        if (dy > 0 && loadMoreModel == LoadModel.COMMON_MODEL && !loading
                                && !recyclerView.canScrollVertically(1)) {
                            loading = true;
                            // Only onLoadMore is ever called; this stub never calls onRefreshing.
                            for (EasyEvent event : events) {
                                event.onLoadMore();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Ignores the flag, since this stub never refreshes on a pull, whereas the library turns
     * pull-to-refresh on or off here.
     */
    public void setEnablePullToRefresh(boolean enable) {
    }

    public LoadModel getLoadMoreModel() {
        return loadMoreModel;
    }

    public void setLoadMoreModel(LoadModel loadMoreModel) {
        this.loadMoreModel = loadMoreModel;
    }

    public void addEasyEvent(EasyEvent event) {
        events.add(event);
    }

    public void closeLoadView() {
        loading = false;
    }
}
