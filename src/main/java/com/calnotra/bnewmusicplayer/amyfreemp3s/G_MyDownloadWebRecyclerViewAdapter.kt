/*
 * Shows a list of Music entries as rows with the song name and singer name, like
 * G_MyDownloadQqRecyclerViewAdapter but inflated from g_vip_adapter_download_qq_list. The caller
 * supplies the list and registers callbacks through the setters. A row tap goes through the shared
 * mOnClickListener, which reads the Music from the view tag and passes it to OnItemClickListener.
 * The more button reports the Music and its bound position to G_OnMoreClickListener. A callback
 * whose listener is still null is skipped when the click fires.
 */
package com.calnotra.bnewmusicplayer.amyfreemp3s

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.calnotra.bnewmusicplayer.R.id
import com.calnotra.bnewmusicplayer.adownload.G_OnMoreClickListener
import com.calnotra.bnewmusicplayer.asearch.G_OnMusicListItemSubItemClickListener
import com.calnotra.bnewmusicplayer.model.Music
import com.dsfgfgf.vipnewfsmusigfg.R

import java.util.ArrayList

class G_MyDownloadWebRecyclerViewAdapter (
    private var mValues: ArrayList<Music>

) : RecyclerView.Adapter<G_MyDownloadWebRecyclerViewAdapter.ViewHolder>() {

    private var mMoreClickListener: G_OnMoreClickListener? = null
    private var musicListItemSubItemClickListener: G_OnMusicListItemSubItemClickListener? = null
    private var mListener: OnItemClickListener? = null
    private var mContext: Context? = null
    /**
     * One handler serves all rows and recovers the clicked item from the tag set in
     * onBindViewHolder. A view carrying any other tag makes the cast throw.
     */
    private val mOnClickListener: View.OnClickListener = View.OnClickListener { v ->
        val item = v.tag as Music
        if (mListener != null) {
            mListener!!.onItemClick(item)
        }
    }

    interface OnItemClickListener {
        fun onItemClick(music: Music)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.g_vip_adapter_download_qq_list, parent, false)
        mContext = parent.context

        return ViewHolder(view)
    }

    /**
     * Each bind resets the tag and both click handlers, so a recycled holder drops everything tied
     * to its previous item. For example, a holder that showed item 3 and is rebound to item 7
     * reports item 7 on its next tap.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val music = mValues[position]
        val albumPicPath = music.albumLocalPath
        holder.mIdView.text = music.songName
        holder.mContentView.text = music.singerName
        holder.mView.tag = music
        holder.mView.setOnClickListener(mOnClickListener)

        // The position is captured when the row is bound and is not refreshed until the row is
        // bound again.
        holder.ibMore.setOnClickListener{
            if (mMoreClickListener != null) {
                mMoreClickListener!!.onMoreClickListener(music, position)
            }
        }

    }

    /**
     * The count comes straight from mValues, so the adapter must be notified when the list changes
     * for the rows to update.
     */
    override fun getItemCount(): Int {
        return mValues.size
    }


    /**
     * Looks up the row's text views and more button once, when the holder is created, for reuse
     * across binds.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mIdView: TextView = mView.findViewById(id.tv_song_name)
        val mContentView: TextView = mView.findViewById(id.tv_singer_name)

        init {
            val ivAlbum: ImageView = mView.findViewById(id.iv_album)
        }

        val ibMore: ImageButton = mView.findViewById(id.ib_more)

        override fun toString(): String {
            return super.toString() + " '" + mContentView.text + "'"
        }
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        mListener = listener
    }

    fun setOnMoreClickListener(listener: G_OnMoreClickListener) {
        mMoreClickListener = listener
    }

    fun setOnSubIconClickListener(listener: G_OnMusicListItemSubItemClickListener) {
        musicListItemSubItemClickListener = listener
    }
}
