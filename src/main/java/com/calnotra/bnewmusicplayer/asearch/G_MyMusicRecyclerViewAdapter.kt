/*
 * Shows a list of Music rows in a RecyclerView, each with song name, singer name, a cover and two
 * icons. Rows are backed by the list passed to the constructor, which addAll replaces and addPage
 * extends, and dataList exposes that same list. A tap on a row goes through one shared listener
 * that reads the Music from the row view's tag. Taps on the play or download icon report the bound
 * position to the sub-icon listener. Until a listener is set, its taps are dropped.
 */
package com.calnotra.bnewmusicplayer.asearch

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.calnotra.bnewmusicplayer.GlideApp
import com.calnotra.bnewmusicplayer.model.Music
import com.dsfgfgf.vipnewfsmusigfg.R

/**
 * [RecyclerView.Adapter] that can display a [Music].
 */
class G_MyMusicRecyclerViewAdapter(private var mValues: ArrayList<Music> ) : RecyclerView.Adapter<G_MyMusicRecyclerViewAdapter.ViewHolder>() {

    /**
     * Null until setOnItemClickListener is called; row taps do nothing until then.
     */
    private var mListener: OnItemClickListener? = null

    /**
     * Null until setOnSubIconClickListener is called; icon taps are ignored until then.
     */
    private var musicListItemSubItemClickListener: G_OnMusicListItemSubItemClickListener? = null

    private var mContext: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.g_adapter_search_qq_list, parent, false)
        // Captured here because binding needs a context; RecyclerView always creates a holder
        // before binding it, so mContext!! is set by then.
        mContext = parent.context
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val music = mValues[position]
        val songName = music.songName
        val artist = music.singerName
        val imageUrl = music.imageUrl

        holder.mIdView.text = songName
        holder.mContentView.text = artist

        // Only YT entries get their cover loaded; a recycled row of another song gets the default
        // icon back.
        if (music.platform == Music.Platform.YT) {
            GlideApp.with(mContext!!).load(imageUrl).placeholder(R.drawable.g_ic_album_icon).error(R.drawable.g_ic_album_icon).circleCrop().into(holder.mCoverView)
        } else {
            GlideApp.with(mContext!!).clear(holder.mCoverView)
            holder.mCoverView.setImageResource(R.drawable.g_ic_album_icon)
        }

        // The tag carries the bound Music so the single mOnClickListener can tell which row was
        // tapped; rebinding a recycled row replaces it.
        with(holder.mView) {
            tag = music
            this.setOnClickListener(mOnClickListener)
        }


        // The position is captured at bind time and indexes mValues, so tapping the third row's
        // play icon passes 2.
        holder.mAuditionView.setOnClickListener {
            musicListItemSubItemClickListener?.onPlayIconClick(it, position)
        }

        holder.mDownloadView.setOnClickListener {
            musicListItemSubItemClickListener?.onDownIconClick(it, position)
        }

        holder.mAuditionView.tag = holder.mAuditionView
    }

    override fun getItemCount(): Int = mValues.size

    /**
     * Clears before adding, so afterwards the list holds exactly the given songs; an empty input
     * leaves it empty.
     */
    fun addAll(list: List<Music>) {
        mValues.clear()
        mValues.addAll(list)

        if (mValues.isEmpty()) {

        }
    }

    /**
     * Appends after the current rows, so 20 shown rows plus a page of 20 gives 40.
     */
    fun addPage(list: List<Music>) {
        mValues.addAll(list)

        if (mValues.isEmpty()) {

        }
    }

    /**
     * Returns the adapter's own ArrayList, so changes made through it change what the adapter
     * binds.
     */
    val dataList: ArrayList<Music>
        get() = mValues


    /**
     * Finds each child view once per holder so binding reuses the references.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mIdView: TextView = mView.findViewById(com.calnotra.bnewmusicplayer.R.id.tv_song_name)
        val mContentView: TextView = mView.findViewById(com.calnotra.bnewmusicplayer.R.id.tv_singer_name)
        val mCoverView: ImageView = mView.findViewById(com.calnotra.bnewmusicplayer.R.id.iv_album)
        val mAuditionView: ImageView = mView.findViewById(com.calnotra.bnewmusicplayer.R.id.iv_music_list_audition)
        val mDownloadView: ImageView = mView.findViewById(com.calnotra.bnewmusicplayer.R.id.iv_music_list_download)

        override fun toString(): String {
            return super.toString() + " '" + mContentView.text + "'"
        }
    }

    /**
     * Shared by all rows; the cast relies on onBindViewHolder having set the row's tag to a Music.
     */
    private val mOnClickListener = View.OnClickListener { v ->
        val music = v.tag as Music
        if (null != mListener) {
            mListener?.onItemClick(music)
        }
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        mListener = listener
    }

    fun setOnSubIconClickListener(listener: G_OnMusicListItemSubItemClickListener) {
        G_MyMusicRecyclerViewAdapter@ this.musicListItemSubItemClickListener = listener
    }

    interface OnItemClickListener {
        fun onItemClick(music: Music?)
    }

}
