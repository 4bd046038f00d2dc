/*
 * Searches songs by keyword against the KuGou mobile search API through the shared OkHttp client,
 * asynchronously. The response's data.info array is parsed with Gson into KuGouSearch objects and
 * passed to onSucceed. Network errors and responses that fail to parse both reach onFailed with a
 * null list. Both callbacks run on OkHttp's background thread, not the main thread. An exception
 * while building or enqueuing the request is caught and shown as a toast instead, and the callback
 * is never called.
 */
package com.calnotra.bnewmusicplayer.http

import com.calnotra.bnewmusicplayer.G_MyApplication
import com.calnotra.bnewmusicplayer.autil.Constants
import com.calnotra.bnewmusicplayer.autil.G_GsonUtils
import com.calnotra.bnewmusicplayer.autil.G_LogHelper
import com.calnotra.bnewmusicplayer.autil.G_ToastUtils
import com.calnotra.bnewmusicplayer.kugou.KuGouSearch
import com.google.gson.reflect.TypeToken

import java.io.IOException
import java.net.URLEncoder

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

object HttpClient {

    private val TAG = G_LogHelper.makeLogTag(HttpClient::class.java)


    /**
     * 根据关键字搜索歌曲列表
     *
     * @param keyword
     */
    fun searchKuGouForList(page: Int, pageSize: Int, keyword: String, callback: HttpCallbackForKuGou) {
        // The keyword is URL-encoded as UTF-8 so spaces and non-ASCII text survive; page and
        // pageSize go in unchanged.
        val url = "http://msearchcdn.kugou.com/api/v3/search/song?showtype=14&highlight=em&pagesize=$pageSize&tag_aggr=1&plat=0&sver=5&" +
                "keyword=${URLEncoder.encode(keyword, "UTF-8")}&correct=1&api_ver=1&version=9108&page=$page&area_code=1&tag=1"
        // Each request carries a fixed referer and mobile-browser user-agent header.
        val request = Request.Builder().url(url).addHeader("referer", "http://m.kugou.com/v2/static/html/search.html").addHeader("user-agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13B143 Safari/601.1").build()
        try {
            Constants.getOkhttp().newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    callback.onFailed(e, null)
                }

                override fun onResponse(call: Call, response: Response) {
                    var list = ArrayList<KuGouSearch>()
                    val body = response.body()
                    // The body can be read only once; a null body makes JSONObject throw below,
                    // which ends in onFailed.
                    val json = body?.string()
                    try {
                        val json_data = JSONObject(json).getJSONObject("data").getJSONArray("info").toString()
                        // The !! turns a null Gson result into an exception that ends in onFailed.
                        list = G_GsonUtils.fromJson(json_data, object : TypeToken<ArrayList<KuGouSearch>>() {})!!
                        // Called inside the try, so an exception thrown by the caller's onSucceed
                        // is also caught and reported through onFailed.
                        callback.onSucceed(list)
                    } catch (e: Exception) {
                        // An answer that doesn't parse is reported as a failure.
                        e.printStackTrace()
                        callback.onFailed(e, null)
                    }

                }

            })
        } catch (ex: Exception) {
            ex.printStackTrace()
            G_LogHelper.e(TAG, "getQqSearchList Error")
            G_ToastUtils.commonToast(G_MyApplication.mApplicationContext, "加载列表失败")
        }
    }

    /**
     * Implementations are called off the main thread, so UI work must be posted back by the
     * caller.
     */
    interface HttpCallbackForKuGou {

        /**
         * 请求成功执行此方法
         */
        fun onSucceed(list: ArrayList<KuGouSearch>)

        /**
         * 请求失败执行此方法
         *
         * @param e
         */
        fun onFailed(e: Exception, list: ArrayList<KuGouSearch>?)
    }

}
