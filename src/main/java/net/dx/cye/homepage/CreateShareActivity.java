/*
 * Shows progress while a Wi-Fi hotspot is created. It animates two ring images and keeps a state
 * field: 0 while creating, 1 when finished and -1 after a failure. onCreate binds the views and
 * calls startCreate, which starts the animations and asks appHelper.createAp to build the hotspot,
 * passing this activity as the callback. Each state change reaches onApStateChanged, which posts
 * the state as message 0 to ShareStateHandler. That handler updates the views and the state field.
 */
package net.dx.cye.homepage;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import net.dx.groupshare.R;
import net.dx.widget.base.BaseActivity;
import net.dx.cye.helper.HotspotEvents;
import net.talrolor.utils.Logger;
import net.talrolor.utils.ZWifiApUtil;

/**
 * 创建共享热点的页面，显示创建进度
 */
public class CreateShareActivity extends BaseActivity implements  View.OnClickListener,HotspotEvents.JoinCallback{
    /**
     * ShareStateHandler writes this field, and onClick and onBackPressed read it; the failed value
     * -1 has no named constant.
     */
    int state = 0;// 当前的状态，0正在创建、-1失败退出、1创建成功完成
    public static final int STATE_CREATING = 0; //创建中
    public static final int STATE_FINISHED = 1; //创建完成

    ImageView outerRingImage;//外圈图片
    private ImageView innerRingImage;//内圈图片
    private View actionButton;//Button
    TextView statusText;//显示“创建成功”或“重新创建“文本
    TextView progressText;//文本进度

    /**
     * Built when the activity is constructed, so its messages run on the main thread.
     * ShareStateHandler also uses this field to post its delayed message 1.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new ShareStateHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_share);
        setTopBar(R.string.create_share, false);
        //初始化视图
        updateNotificationBar();
        //开始创建
        startCreate();
    }

    //初始化视图
    private void updateNotificationBar() {
        actionButton = findViewById(R.id.ay_create_share_btn);
        innerRingImage = (ImageView) findViewById(R.id.ay_create_share_inimg);
        outerRingImage = (ImageView) findViewById(R.id.ay_create_share_outimg);
        statusText = (TextView) findViewById(R.id.ay_create_share_intext);
        progressText = (TextView) findViewById(R.id.ay_create_share_text);
        actionButton.setOnClickListener(this);
    }

    private void startCreateAnimation() {
        Animation scaleAnimation = AnimationUtils.loadAnimation(this, R.anim.create_share_scale);
        scaleAnimation.setRepeatMode(Animation.REVERSE);
        if (scaleAnimation != null) {
            innerRingImage.startAnimation(scaleAnimation);
        }

        outerRingImage.setImageResource(R.drawable.create_share_outer_ring_loading);
        statusText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.create_share_icon_exit, 0, 0);
        statusText.setTextColor(getResources().getColor(R.color.color_text_blue));
        progressText.setText("1% 正在创建...");

        Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.create_share_rotate);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        if (rotateAnimation != null) {
            outerRingImage.startAnimation(rotateAnimation);
        }
    }

    void stopAnimationAndFinish(boolean doFinish) {
        innerRingImage.clearAnimation();
        outerRingImage.clearAnimation();
        if(doFinish)
        {
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        // While the state is 1 the button does nothing, because the handler's delayed message
        // already moves on to PersonalShareActivity.
        if (state == -1) {
            startCreate();
        }
        else if (state == 0) {
            onBackPressed();
        }
    }

    private void startCreate()
    {
        startCreateAnimation();
        // Passing this activity makes it the JoinCallback, so hotspot state changes come back
        // through onApStateChanged.
        appHelper.createAp(crashApp.getApName(), this);
    }

    private void cancelCreate(boolean doFinish)
    {
        // Stops the hotspot before the animations are cleared. onBackPressed passes false because
        // super.onBackPressed closes the activity itself.
        appHelper.stopAp();
        stopAnimationAndFinish(doFinish);
    }

    @Override
    public void onApStateChanged(ZWifiApUtil.WIFI_AP_STATE wifiState)
    {
        Logger.info(tag, wifiState+"");
        // The callback may run off the main thread, so the update is posted to the handler instead
        // of touching views here.
        Message msg = handler.obtainMessage(0);
        Bundle data = new Bundle();
        // A Bundle cannot hold the enum, so its ordinal is sent; the handler rebuilds it with
        // values()[ordinal], so the enum order must not change.
        data.putInt("WIFI_AP_STATE", wifiState.ordinal());
        msg.setData(data);
        handler.sendMessage(msg);
    }

    @Override
    public void onBackPressed()
    {
        // After success, back is ignored, so the hotspot is not stopped while the delayed switch
        // to PersonalShareActivity is pending.
        if(state != STATE_FINISHED)
        {
            //如果是已经完成的则是跳转，不需要取消
            cancelCreate(false);
            super.onBackPressed();
        }
    }
}
