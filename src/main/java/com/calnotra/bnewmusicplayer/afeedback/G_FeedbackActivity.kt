/*
 * Collects free-text feedback and saves it as a FeedbackInfo record through the Bmob SDK. onCreate
 * wires the views. The back icon leaves through onBackPressed, and the submit button checks the
 * text before postFeedbackToBmob builds and saves the record. The save runs asynchronously, and
 * its outcome arrives in the SaveListener callback, which shows a toast in both cases. At the end
 * of setup, initGoneView hides one text view from the layout.
 */
package com.calnotra.bnewmusicplayer.afeedback

import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import cn.bmob.v3.exception.BmobException
import cn.bmob.v3.listener.SaveListener

import com.calnotra.bnewmusicplayer.R.id
import com.calnotra.bnewmusicplayer.autil.BarUtils
import com.calnotra.bnewmusicplayer.autil.Constants
import com.calnotra.bnewmusicplayer.autil.G_LogHelper
import com.calnotra.bnewmusicplayer.autil.G_ToastUtils
import com.calnotra.bnewmusicplayer.model.FeedbackInfo
import com.dsfgfgf.vipnewfsmusigfg.R

class G_FeedbackActivity: AppCompatActivity(){
    init {
        G_LogHelper.makeLogTag(G_FeedbackActivity::class.java)
    }
    /**
     * Assigned in onCreate after setContentView; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var etFeedbackText: EditText
    private lateinit var ivBack: ImageView
    private lateinit var textView: TextView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.g_activity_feeback)
        BarUtils.setStatusBarLightMode(this, Constants.isLightMode)

        etFeedbackText = findViewById(id.et_feedback)
        ivBack = findViewById(R.id.iv_lf_icon)
        ivBack.setOnClickListener{
            onBackPressed()
        }
        val btnFeedbackSubmit: Button = findViewById(id.btn_submit)
        btnFeedbackSubmit.setOnClickListener{
            val feedbackText = etFeedbackText.text.toString()
            // Only an exactly empty field is refused with a toast. Any other text, including text
            // of only spaces, is submitted.
            if (feedbackText != "") {
                postFeedbackToBmob(feedbackText)
            } else {
                G_ToastUtils.commonToast(this, "Please fill in your specific feedback and we will process it as soon as possible.")
            }
        }
        initGoneView()
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }


    /**
     * Fills the record with the app's package name, Build.PRODUCT, the typed text, the Android
     * release string and a fixed version name, then saves it. Each tap on submit calls this again,
     * so repeated taps can save more than one record.
     */
    private fun postFeedbackToBmob(feedbackText: String) {
        val feedbackInfo = FeedbackInfo()
        feedbackInfo.setApplicationId(this.getApplicationContext().getPackageName())

        feedbackInfo.setDeviceType(Build.PRODUCT)

        feedbackInfo.setFeedbackText(feedbackText)

        feedbackInfo.setSystemVersion(Build.VERSION.RELEASE)

        feedbackInfo.setVersionName("2.7.6")
        // The screen closes once the record is saved. On a failure it stays open with the text,
        // so the user can send it again.
        feedbackInfo.save(object : SaveListener<String>() {
            // The returned objectId is not used. Only whether e is null decides between the
            // success and failure paths.
            override fun done(objectId: String?, e: BmobException?) {
                if (e == null) {
                    G_ToastUtils.commonToast(this@G_FeedbackActivity, "Feedback sent successfully")
                    onBackPressed()
                } else {
                    G_ToastUtils.commonToast(this@G_FeedbackActivity, "Fail, please try again")
                }
            }
        })

    }

    /**
     * Must run after setContentView, because findViewById only finds views in the inflated layout;
     * otherwise the lateinit field gets null and setting visibility fails.
     */
    private fun initGoneView() {
        textView = findViewById(R.id.g_tv_vip_kg_majia_gone)
        textView.visibility = View.GONE
    }

}
