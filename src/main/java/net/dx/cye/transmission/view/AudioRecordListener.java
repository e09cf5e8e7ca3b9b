/*
 * Turns a finished voice recording into an audio chat message and ends a timed-out recording by
 * faking a release on the audio button. The message is an audio icon padded on the left with
 * spaces in proportion to the duration, followed by the time text, and is sent through the chart.
 */
package net.dx.cye.transmission.view;

import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.view.MotionEvent;

import java.io.File;

import net.dx.groupshare.R;
import net.dx.cye.bean.ChatData;
import net.dx.cye.transmission.custom.EmoticonSpans;

class AudioRecordListener implements VoiceRecordPopup.RecordCallback {
    final ActivityBaseChart chart;
    /**
     * Minus one means not yet computed; onRecordFinished fills it in on the first recording and
     * reuses it afterwards.
     */
    int spacesPerMinute;

    AudioRecordListener(ActivityBaseChart chart) {
        this.chart = chart;
        this.spacesPerMinute = -1;
    }

    @Override
    public void onRecordFinished(final String timeText, final String audioPath, final long duration) {
        CharSequence chatAudioIcon = EmoticonSpans.createGifTag(chart.getResources(), R.drawable.f_audio_send);
        final SpannableStringBuilder chatMessage = new SpannableStringBuilder(chatAudioIcon);
        if (spacesPerMinute == -1) {
            // Integer division: a chat width of 1000 and an icon width of 50 on a 300-wide screen
            // give (1000 - 100) / 300 = 3.
            spacesPerMinute = (chart.chatWidth - 2 * chart.getResources().getDrawable(R.drawable.f_audio_send).getIntrinsicWidth())
                    / chart.getScreenSize().width();
        }
        // Duration is cut to whole seconds first: with 3 spaces per minute, 45500 ms gives 3 * 45
        // / 60 = 2 spaces, plus the one the buffer starts with.
        final int numSpaces = (int) (spacesPerMinute * (duration / 1000) / 60);
        final StringBuffer spaces = new StringBuffer(" ");
        for (int i = 0; i < numSpaces; i++) {
            spaces.append(" ");
        }
        chatMessage.insert(0, spaces.toString());
        chatMessage.append(String.format(" %s", timeText));

        final ChatData chatData = new ChatData();
        chatData.filePath = audioPath;
        chatData.msgType = ChatData.Type.AudioMsg;
        chatData.downUrl = chart.getDownloadUrl(chatData.filePath);
        chatData.name = new File(chatData.filePath).getName();
        chatData.setChartMsg(false, chart.context, chatMessage);
        chart.sendChatMessage(chatData);
    }

    @Override
    public void onTimeout() {
        // A synthetic ACTION_UP makes the button receive the same release as a lifted finger; the
        // event is recycled once it has been dispatched.
        MotionEvent event = MotionEvent
                .obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 100, 1);
        chart.audioButton.dispatchTouchEvent(event);
        event.recycle();
    }
}
