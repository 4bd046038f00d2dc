/*
 * Adapter showing search suggestion strings in the platform's one-line list item layout. It holds
 * the caller's list itself, so row count and text follow that list. Clicking a row sends the text
 * that row currently shows to the click listener, if one is set.
 */
package com.calnotra.bnewmusicplayer.searchfragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Shows the search suggestions. It keeps the caller's list, so refilling that list and notifying
 * is enough to update the rows.
 */
public class SearchHistoryAdapter extends RecyclerView.Adapter<SearchHistoryAdapter.ViewHolder> {
    private final Context mContext;
    /**
     * Not copied; the caller refills this same list and then notifies the adapter.
     */
    private final ArrayList<String> mHistorys;
    /**
     * May be null; clicks are ignored until a listener is set.
     */
    private IOnItemClickListener mListener;

    public SearchHistoryAdapter(Context context, ArrayList<String> historys) {
        mContext = context;
        mHistorys = historys;
    }

    public void setOnItemClickListener(IOnItemClickListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // simple_list_item_1 holds the TextView with id text1 that ViewHolder looks up.
        View view = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.textView.setText(mHistorys.get(position));
        // Replaced on every bind since holders are recycled; reading the text at click time gives
        // the suggestion shown now rather than an old position.
        holder.textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onItemClick(holder.textView.getText().toString());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mHistorys.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView textView;

        ViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(android.R.id.text1);
        }
    }
}
