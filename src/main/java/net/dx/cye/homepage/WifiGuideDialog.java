/*
 * A Wi-Fi guide dialog anchored to the bottom of the screen, with the window at 0.8 alpha, telling
 * the user which network to join. showWifiGuide sets the layout, writes the network name into the
 * step text, and connects the close button to DismissClickListener and the underlined invite text
 * to InviteClickListener. It then positions the window and shows it. The layout is set again on
 * each call, so the views are bound again every time.
 */
package net.dx.cye.homepage;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import net.dx.groupshare.R;

public class WifiGuideDialog extends Dialog {

    private Window window = null;
    /**
     * Kept so that InviteClickListener can start the invite activity from the context that created
     * the dialog.
     */
    Context context;

    public WifiGuideDialog(Context context) {
        super(context, R.style.comm_dialog_style);
        this.context = context;
    }

    private Button closeButton;
    private TextView notInstalledText;
    private TextView connectedWifiText;

    public void showWifiGuide(String wifiName) {
        setContentView(R.layout.dialog_bottom);//关联布局
        notInstalledText = (TextView) findViewById(R.id.dlg_bottom_tv_not_installed);
        closeButton = (Button) findViewById(R.id.dlg_bottom_close_btn);

        notInstalledText.setText(Html.fromHtml("<u>还没有安装传呀？邀请安装>></u>"));
        connectedWifiText = (TextView) findViewById(R.id.connetced_wifi_name);
        connectedWifiText.setText("第2步：连接到名为“" + wifiName + "”的wifi网络，然后点击加入就可以互相分享电影、游戏和音乐啦！");

        closeButton.setOnClickListener(new DismissClickListener(this));//点击按钮消失
        notInstalledText.setOnClickListener(new InviteClickListener(this));
        // With bottom gravity, offsets of 0 and 0 place the dialog flush at the bottom edge.
        setDialogPosition(0, 0);
        setCanceledOnTouchOutside(true);
        show();
    }

    // 动态设置显示位置
    private void setDialogPosition(int x, int y) {
        window = this.getWindow();
        // 设置显示动画
        window.setWindowAnimations(R.style.bottom_view_anim_style);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = x;
        wl.y = y;
        // This alpha applies to the whole dialog window, making it 80 percent opaque.
        wl.alpha = 0.8f;
        wl.gravity = Gravity.BOTTOM;// 设置重力，表示在一个屏幕方向的底部
        window.setAttributes(wl);
    }
}
