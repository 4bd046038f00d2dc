/*
 * Generic RecyclerView adapter where every row is inflated from the one layout id given at
 * construction and wrapped in a BaseHolder. Each bind passes the position, holder and item at that
 * position to the subclass's convert(). The item count and the binding read the list the adapter
 * holds directly, so they follow whatever list setDatas last put in.
 */
package com.calnotra.bnewmusicplayer.playlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * RecyclerView adapter that inflates one row layout and hands each item to convert().
 */
public abstract class BaseAdapter<T> extends RecyclerView.Adapter<BaseHolder> {
    protected Context mContext;
    protected List<T> mDatas;
    private final int mLayoutId;

    public BaseAdapter(Context context, List<T> datas, int layoutId) {
        mContext = context;
        mDatas = datas;
        mLayoutId = layoutId;
    }

    @NonNull
    @Override
    public BaseHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; passing
        // the parent still lets the layout's own params apply.
        return new BaseHolder(LayoutInflater.from(mContext).inflate(mLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull BaseHolder holder, int position) {
        convert(position, holder, mDatas.get(position));
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    /**
     * Replaces the list. The caller notifies the change.
     */
    public void setDatas(List<T> datas) {
        // The list is kept as given, not copied, so later changes to it show up at the next bind.
        mDatas = datas;
    }

    public abstract void convert(int position, BaseHolder holder, T t);
}
