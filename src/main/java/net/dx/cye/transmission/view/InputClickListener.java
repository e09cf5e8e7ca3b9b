/*
 * Routes clicks in the chat input bar: toggling the emoticon panel, switching between text and
 * voice input, sending a text message, and closing the panel when the text field is tapped. The
 * emoticon panel and its dot row are always shown or hidden together. Text mode and voice mode are
 * kept exclusive by flipping textInput, audioButton and the voiceToggle background as one set.
 */
package net.dx.cye.transmission.view;

import android.view.View;

import net.talrolor.utils.Logger;
import net.dx.groupshare.R;
import net.dx.cye.bean.ChatData;

class InputClickListener implements View.OnClickListener {
    final ActivityBaseChart chart;

    InputClickListener(ActivityBaseChart chart) {
        this.chart = chart;
    }

    @Override
    public void onClick(View v) {
        Logger.debug(chart.TAG, "onClick ");
        switch (v.getId()) {
        case R.id.ay_base_chat_input_phiz:
            if (chart.emoticonPanel.getVisibility() == View.VISIBLE) {
                chart.emoticonPanel.setVisibility(View.GONE);
                chart.dotContainer.setVisibility(View.GONE);
            } else {
                chart.emoticonPanel.setVisibility(View.VISIBLE);
                chart.dotContainer.setVisibility(View.VISIBLE);
                // Opening emoticons while in voice mode switches back to text mode; the keyboard
                // is hidden whether the panel opens or closes.
                if (chart.textInput.getVisibility() != View.VISIBLE) {
                    chart.textInput.setVisibility(View.VISIBLE);
                    chart.voiceToggle.setBackgroundResource(R.drawable.btn_audio_bg);
                    chart.audioButton.setVisibility(View.GONE);
                }
            }
            chart.inputHelper.hideKeyboard(chart.inputView);
            break;
        case R.id.ay_base_chat_input_audio:
            // Entering voice mode also closes the emoticon panel and the keyboard; leaving it only
            // restores the text field and does not reopen the keyboard.
            if (chart.textInput.getVisibility() == View.VISIBLE) {
                chart.textInput.setVisibility(View.GONE);
                chart.audioButton.setVisibility(View.VISIBLE);
                chart.voiceToggle.setBackgroundResource(R.drawable.btn_input_bg);
                chart.emoticonPanel.setVisibility(View.GONE);
                chart.dotContainer.setVisibility(View.GONE);
                chart.inputHelper.hideKeyboard(chart.inputView);
            } else {
                chart.textInput.setVisibility(View.VISIBLE);
                chart.voiceToggle.setBackgroundResource(R.drawable.btn_audio_bg);
                chart.audioButton.setVisibility(View.GONE);
            }
            break;
        case R.id.ay_base_chat_input_send:
            final ChatData chatData = new ChatData();
            chatData.msgType = ChatData.Type.TextAndPhizMsg;
            // The current text is sent as it is, with no length or emptiness check in this case.
            String msg = chart.textInput.getText().toString();
            chatData.setChartMsg(false, chart.context, msg);
            chart.sendChatMessage(chatData);
            break;
        case R.id.ay_base_chat_input:
            Logger.debug(chart.TAG, "onClick---ay_base_chat_input");
            chart.emoticonPanel.setVisibility(View.GONE);
            chart.dotContainer.setVisibility(View.GONE);
            break;
        default:
            break;
        }
    }
}
