/*
 * RecyclerView holder whose helpers look a child up by id inside the row on every call and return
 * the holder itself. This lets text and click setters be chained in one expression from an
 * adapter's convert().
 */
package com.calnotra.bnewmusicplayer.playlist;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class BaseHolder extends RecyclerView.ViewHolder {

    public BaseHolder(@NonNull View itemView) {
        super(itemView);
    }

    public BaseHolder setText(int viewId, String text) {
        TextView textView = itemView.findViewById(viewId);
        textView.setText(text);
        return this;
    }

    public BaseHolder setViewOnClickListener(int viewId, View.OnClickListener listener) {
        itemView.findViewById(viewId).setOnClickListener(listener);
        return this;
    }
}
