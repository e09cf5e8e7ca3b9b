/*
 * Handles taps on system-message items in the chat adapter. It reads the ChatData stored as the
 * view's tag. A PulibcFileMsg opens TaSharedFileActivity at a page index picked from keywords in
 * the message text. A HelpMsg opens HelpActivity with key_from_shortcut set to false. Any other
 * view id, a null tag or any other message type does nothing.
 */
package net.dx.cye.transmission.view;

import android.content.Intent;
import android.view.View;

import net.dx.groupshare.R;
import net.dx.cye.bean.ChatData;
import net.dx.cye.file.tashared.TaSharedFileActivity;
import net.dx.cye.myself.HelpActivity;

class ChatItemClickListener implements View.OnClickListener {
    final ChatChartAdapter owner;

    ChatItemClickListener(ChatChartAdapter owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.item_chart_system_msg:
                // The tag must be set on the view by whatever binds it; without a tag the tap is
                // ignored.
                ChatData tag = (ChatData) v.getTag();
                if (tag != null) {
                    switch (tag.msgType) {
                        case PulibcFileMsg:
                            Intent intent = new Intent(owner.context, TaSharedFileActivity.class);
                            // The keyword checks run in order and the first match wins, so a
                            // message naming two categories opens the earlier one's page; text
                            // with no keyword opens page 0.
                            String msg = tag.getChartMsg().toString();
                            // Opens the page matching the file category named in the message
                            if (msg.contains("应用"))
                                intent.putExtra("key_current_page", 0);
                            else if (msg.contains("音乐"))
                                intent.putExtra("key_current_page", 1);
                            else if (msg.contains("视频"))
                                intent.putExtra("key_current_page", 2);
                            else if (msg.contains("图片"))
                                intent.putExtra("key_current_page", 3);
                            else if (msg.contains("文档"))
                                intent.putExtra("key_current_page", 4);
                            else if (msg.contains("其他"))
                                intent.putExtra("key_current_page", 5);
                            else
                                intent.putExtra("key_current_page", 0);
                            // The adapter's context starts the activity, so no activity reference
                            // is needed here.
                            owner.context.startActivity(intent);
                            break;
                        case HelpMsg:
                            Intent helpIntent = new Intent(owner.context, HelpActivity.class);
                            // Passes false so the help screen is told it was not opened from a
                            // shortcut.
                            helpIntent.putExtra("key_from_shortcut", false);
                            owner.context.startActivity(helpIntent);
                            break;
                    }
                }
                break;
        }
    }
}
