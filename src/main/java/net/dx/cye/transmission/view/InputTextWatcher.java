/*
 * Watches the chat text field to swap the send button and the voice toggle, to warn once the text
 * reaches the maximum length, and to turn inserted emoticon tags into spans. beforeTextChanged
 * records where and how much is inserted, and afterTextChanged consumes that record once, relying
 * on TextWatcher delivering the two calls in pairs.
 */
package net.dx.cye.transmission.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import net.talrolor.utils.Logger;
import net.dx.cye.transmission.custom.EmoticonSpans;

class InputTextWatcher implements TextWatcher {
    final ActivityBaseChart chart;
    private boolean isAdd;
    private int editStart, editCount;

    InputTextWatcher(ActivityBaseChart chart) {
        this.chart = chart;
        isAdd = false;
        editStart = 0;
        editCount = 0;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Logger.info(chart.TAG, "onTextChanged->s: " + s + " // start: " + start + " // before: " + before + " // count: " + count);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        Logger.info(chart.TAG,
                "beforeTextChanged->s: " + s + " // start: " + start + " // count: " + count + " // after: " + after);
        editStart = start;
        editCount = after;
        // An edit counts as an addition only when input is unlocked, nothing is being replaced
        // (count is 0) and at least tagLength characters are inserted.
        isAdd = !chart.inputLocked && after >= EmoticonSpans.tagLength && count == 0;
    }

    @Override
    public void afterTextChanged(Editable s) {
        Logger.info(chart.TAG, "afterTextChanged->s: " + s.toString());
        int length = s.length();
        if (length == 0) {
            chart.sendButton.setVisibility(View.GONE);
            chart.voiceToggle.setVisibility(View.VISIBLE);
        } else {
            chart.sendButton.setVisibility(View.VISIBLE);
            chart.voiceToggle.setVisibility(View.GONE);
            if (length >= chart.maxTextLength) {
                chart.showToast("亲,输入的内容太多了，减少些吧!");
            }
        }
        if (isAdd) {
            // Spans cover only the inserted range: inserting 8 characters at offset 5 covers 5 to
            // 13. Clearing isAdd stops a later change from reusing this range.
            EmoticonSpans.applyEmoticonSpansToEditable(chart.context, s, editStart, editStart + editCount);
            isAdd = false;
        } else {
            Logger.info(chart.TAG, "TextWatcher -> isAdd is false");
        }
    }

}
