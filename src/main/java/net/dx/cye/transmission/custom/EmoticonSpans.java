/*
 * Turns emoticon tags of the form "{/<drawable id>}" inside text into ImageSpans, and lists
 * emoticon drawables for a paged picker. Both apply methods share the tag pattern, parseId and a
 * gif check. Each match becomes a resource id, and that resource's string value decides between an
 * animated span built from decoded gif frames and a plain drawable span. Tags with a non-numeric
 * or unknown id are skipped and stay as text.
 */
package net.dx.cye.transmission.custom;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.Resources.NotFoundException;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dx.groupshare.R;
import net.talrolor.utils.Logger;

public class EmoticonSpans {
    private static final String tag = EmoticonSpans.class.getSimpleName();
    /**
     * Cells per picker page: listFrameIds ends every full page with the cancel drawable, so a page
     * holds 20 emoticons plus cancel.
     */
    public static final int pageSize = 21;

    /**
     * Non-greedy, so "{/1}{/2}" gives two matches rather than one spanning both.
     */
    public static final String emoticonPattern = "\\{/.*?\\}";
    public static final String gifSuffix = ".gif";
    public static final String tagFormat = "{/%s}";
    public static final int defaultDrawableId = R.drawable.f_0;
    /**
     * Digit count of the default id plus the three characters "{", "/" and "}".
     */
    public static final int tagLength = String.valueOf(defaultDrawableId).length() + 3;

    /**
     * Get a list of emoticon drawable ids
     * @return list of drawable ids
     */
    public static List<Integer> listFrameIds(Context context) {
        // Names f_0 to f_89, then f_static_0 to f_static_59, are looked up in that order; names
        // with no drawable are logged and skipped.
        List<Integer> drawableIds = new ArrayList<Integer>();

        //emoticons
        for (int i = 0; i < 90; i++) {
            addDrawableId(context, "f_%s", String.valueOf(i), drawableIds);
        }
        //static emoticons
        for (int i = 0; i < 60; i++) {
            addDrawableId(context, "f_static_%s", String.valueOf(i), drawableIds);
        }

        int dSize = drawableIds.size();
        // Closes a final partial page with cancel; e.g. 45 entries give 45 % 21 = 3, so cancel
        // becomes entry 46.
        if (dSize > 0 && dSize % pageSize != 0) {
            addDrawableId(context, "f_static_cancel", "", drawableIds);
        }

        return drawableIds;
    }

    /**
     * Appends the drawable found under the formatted name; always returns false.
     */
    private static boolean addDrawableId(Context context, String resId, String itemId,
                                         List<Integer> drawableIds) {
        String rId = String.format(resId, itemId);
        int id = context.getResources().getIdentifier(rId, "drawable", context.getPackageName());
        if (0 != id) {
            drawableIds.add(id);
            int dSize = drawableIds.size();
            // True at sizes 20, 41, 62, one short of a page end; the recursive cancel brings the
            // size to 21, 42, 63, where this test fails, so recursion goes one level deep.
            if ((dSize + 1) % pageSize == 0) {
                int lastId = drawableIds.get(dSize - 1);
                // Avoids a second cancel, e.g. when the closing cancel from listFrameIds turns 19
                // entries into 20.
                if (lastId != R.drawable.f_static_cancel) {
                    addDrawableId(context, "f_static_cancel", "", drawableIds);
                }
            }
        } else {
            Logger.warn(tag, rId + " PhizDrawble not found ");
        }
        return false;
    }

    /**
     * Strips "{/" and "}", so "{/123}" gives "123" and "{/}" gives an empty string.
     */
    public static String parseId(String tag) {
        return tag.substring(2, tag.length() - 1);
    }

    /**
     * Parsing plain text
     * @return CharSequence
     */
    public static CharSequence applyEmoticonSpans(Context c, CharSequence text) {
        // Spans go onto a copy; the passed text is not modified.
        SpannableString ss = new SpannableString(text);

        Pattern p = Pattern.compile(emoticonPattern);
        Matcher m = p.matcher(text);
        Resources res = c.getResources();

        while (m.find()) {
        	try {
	        	String group = m.group();
	        	String resId = parseId(group);
	        	
	        	// An empty or non-numeric id such as "{/abc}" throws NumberFormatException, caught
	        	// below, leaving that tag as text.
	        	int id = Integer.valueOf(resId);
	        	
	        	// An id that is not a resource throws NotFoundException here, also caught, so
	        	// scanning goes on with the next tag.
	        	ImageSpan span = res.getString(id).endsWith(gifSuffix)
	        			? createGifSpan(res, id)
	        			: createDrawableSpan(c, id);
	            ss.setSpan(span, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	            Logger.debug(tag, "group: " + group + " // " + m.start() + " // " + m.end() + " // ");
        	} catch (NotFoundException e) {
        		e.printStackTrace();
        	}catch (NumberFormatException e) {
        		e.printStackTrace();
        	}
        }
        return ss;
    }

    /**
     * Parsing plain text in a editText
     * @return CharSequence
     */
    public static CharSequence applyEmoticonSpansToEditable(Context c, Editable text, int start, int end) {
        Pattern p = Pattern.compile(emoticonPattern);
        // Only the [start, end) slice is searched, so a tag crossing either bound is missed; match
        // offsets are relative to start and are shifted back when the span is set.
        Matcher m = p.matcher(text.subSequence(start, end));
        Resources res = c.getResources();
        while (m.find()) {
        	try {
	        	String group = m.group();
	        	String resId = parseId(group);
	        	
	        	int id = Integer.valueOf(resId);
	        	
	        	ImageSpan span = res.getString(id).endsWith(gifSuffix)
	        			? createGifSpan(res, id)
	        			: createDrawableSpan(c, id);
	            text.setSpan(span, start+m.start(), start+m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	            Logger.debug(tag, "group: " + group + " // " + m.start() + " // " + m.end() + " // ");
            
        	} catch (NotFoundException e) {
        		e.printStackTrace();
        	}catch (NumberFormatException e) {
        		e.printStackTrace();
        	}
        }
        
        return text;
    }
    
    /**
     * adjust the order of the text and picture
     * @return CharSequence
     */
    public static CharSequence rearrangeEmoticon(Context c, CharSequence text) {

		SpannableStringBuilder messageBuilder = new SpannableStringBuilder();

		Pattern p = Pattern.compile(emoticonPattern);
		Matcher m = p.matcher(text);

		Resources res = c.getResources();

		if (m.find()) {//only the first tag is replaced by the audio icon
			try {
				String group = m.group();
				// The icon is always f_audio_rev whatever id the tag holds, while the tag text
				// stays under the span.
				int id = R.drawable.f_audio_rev;

				ImageSpan span = res.getString(id).endsWith(gifSuffix) ? createGifSpan(res, id) : createDrawableSpan(c, id);
				SpannableString ss = new SpannableString(group);
				ss.setSpan(span, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				Logger.debug(tag, "group: " + group + " // " + m.start() + " // " + m.end() + " // ");

				// Result order is: text after the tag with its surrounding whitespace moved to its
				// end, then the icon, then text before the tag. Example: "ab{/7} hi " gives "hi
				// ", icon, "ab".
				String textPart = text.toString().subSequence(m.end(), text.length()).toString();
				CharSequence charMessage = textPart.trim();
				messageBuilder.append(charMessage + textPart.replace(charMessage, ""));
				messageBuilder.append(ss);
				messageBuilder.append(text.toString().subSequence(0, m.start()));

			} catch (NotFoundException e) {
				e.printStackTrace();
			}
		} else {
			messageBuilder.append(text);
		}
		return messageBuilder;
	}

    /**
     * Create gif annotation
     * @return CharSequence
     */
    public static CharSequence createGifTag(Resources res, int id){
    	// E.g. id 42 gives "{/42}", with the span covering the whole tag.
    	SpannableString spannedString = new SpannableString(String.format(tagFormat, id));
    	spannedString.setSpan(createGifSpan(res, id), 0, spannedString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    	return spannedString;
    }

    public static CharSequence makeTag(Resources res, int id){
    	return String.format(tagFormat, id);
    }
  
    /**
     * Create an animated span from a gif resource
     * @return ImageSpan
     */
    public static ImageSpan createGifSpan(Resources res, int id) {
    	// Each decoded frame is added with its own delay, bounds come from the gif size and frame
    	// 0 is shown; nothing here starts the animation.
    	GifDecoder gd= new GifDecoder();
    	gd.read(res.openRawResource(id));
    	AnimationDrawable ad = new AnimationDrawable();
    	for (int i = 0; i< gd.getFrameCount(); i++) {
    		ad.addFrame(new BitmapDrawable(res, gd.getFrame(i)), gd.getDelay(i));
    	}
    	ad.setBounds(0, 0, gd.getWidth(), gd.getHeight());
    	ad.selectDrawable(0);
    	return new ImageSpan(ad, String.valueOf(id));
    }	

    /**
     * Create a emoticon span
     * @return ImageSpan
     */
    public static ImageSpan createDrawableSpan(Context c, int id) {
    	return new ImageSpan(c, id);
    }

    /**
     * Create a emoticon tag
     * @return CharSequence
     */
    public static CharSequence createDrawableTag(Context c, int id){
    	SpannableString spannedString = new SpannableString(String.format(tagFormat, id));
    	spannedString.setSpan(createDrawableSpan(c, id), 0, spannedString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    	return spannedString;
    }
    
    /**
     * The default emoticon's size serves as the size for all emoticons.
     */
    public static int getEmoticonHeight(Resources res){
    	return res.getDrawable(defaultDrawableId).getMinimumHeight();
    }
    
    public static int getEmoticonWidth(Resources res){
    	return res.getDrawable(defaultDrawableId).getMinimumWidth();
    }
}
