/*
 * Callback that receives a clicked item as its string value.
 */
package com.calnotra.bnewmusicplayer.searchfragment;

public interface IOnItemClickListener {
    void onItemClick(String item);
}
