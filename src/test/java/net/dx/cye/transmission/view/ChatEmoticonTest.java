package net.dx.cye.transmission.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.dx.groupshare.R;

/**
 * The chat's emoticon panel: a picked emoticon goes into the input as its tag, drawn as a
 * picture, and the panel's delete cell takes the whole tag out again.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatEmoticonTest {

    @Test
    public void emoticonIsInsertedAndRemovedWhole() {
        ActivityMultiChart chart = Robolectric.buildActivity(ActivityMultiChart.class).setup().get();
        chart.findViewById(R.id.ay_base_chat_input_phiz).performClick();
        assertEquals(View.VISIBLE, chart.emoticonPanel.getVisibility());
        assertTrue(chart.emoticonPanel.getAdapter().getCount() > 1);

        chart.textInput.setText("hi");
        chart.textInput.setSelection(2);
        chart.onSelected(R.drawable.f_1);
        String tag = "{/" + R.drawable.f_1 + "}";
        assertEquals("hi" + tag, chart.textInput.getText().toString());
        ImageSpan[] spans = chart.textInput.getText().getSpans(2, 2 + tag.length(), ImageSpan.class);
        assertEquals(1, spans.length);
        assertEquals(View.VISIBLE, chart.sendButton.getVisibility());

        chart.onRemoved(R.drawable.f_static_cancel);
        assertEquals("hi", chart.textInput.getText().toString());
    }
}
