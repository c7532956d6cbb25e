/*
 * Turns chat text into spannable text with images: smiley texts become their icons, and an image
 * message becomes one thumbnail. One instance, built from the first context given to getInstance,
 * loads the parallel smiley_icons and smiley_texts arrays, compiles one alternation pattern over
 * the texts and maps each text to its icon id. formatMessage depends on that pattern and that map
 * agreeing. Thumbnails that have been loaded are cached by file path behind soft references.
 */
package com.lanbetra.android.chat.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.lanbetra.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 将表情符号转换成图片
 *
 */
public class SmileyParser {

	private static SmileyParser smileyParser = null;
	private Context context;
	private TypedArray smileyIcons;
	private HashMap<String, Integer> smileyMap;
	private String[] smileyText;
	private Pattern pattern;
	private  HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();

	private SmileyParser(Context context) {
		this.context = context;
		this.smileyIcons = this.context.getResources().obtainTypedArray(R.array.smiley_icons);
		this.smileyText = this.context.getResources().getStringArray(R.array.smiley_texts);
		this.pattern = buildSmileyPattern();
		this.smileyMap = buildSmileyToResourceId();
	}

	/**
	 * Later calls return the first instance and ignore their context argument.
	 */
	public static SmileyParser getInstance(Context context) {
		if (null == smileyParser)
			smileyParser = new SmileyParser(context);
		return smileyParser;
	}

	public HashMap<String, Integer> buildSmileyToResourceId() {
		// smileytext对应的resourceID 
		HashMap<String, Integer> returnMap = new HashMap<String, Integer>();
		int i = this.smileyIcons.length();
		int j = this.smileyText.length;
		// The map is filled only when both arrays have the same length; otherwise it stays empty.
		if (i == j)
			for (i = 0; i < this.smileyIcons.length(); i++) 
				returnMap.put(this.smileyText[i], this.getEmotionResource(i));
		return returnMap;
	}

	public Pattern buildSmileyPattern() {
		if ((this.smileyText == null) || (this.smileyText.length <= 0))
			return null;
		int len = this.smileyText.length;		
		StringBuilder builder = new StringBuilder("(");
		for (int i = 0; i < len; i++) {
			String description = this.smileyText[i];
			// Pattern.quote keeps regex characters in smiley texts literal. Alternatives are tried
			// in array order, so when one text is a prefix of a later one, the earlier text wins
			// at the same position.
			description = Pattern.quote(description);
			builder.append(description);
			if (i < (len - 1))
				builder.append("|");
		}
		builder.append(")");
		SuleLog.println(builder);
		
		// Matching is case-sensitive, as the smileyMap lookups are, so every match has its icon.
		return Pattern.compile(builder.toString());
	}

	/**
	 * 转换表情符号
	 * 输出表情符号
	 *
	 * @param message
	 * @return
	 */
	public CharSequence formatMessage(CharSequence message) {
		// Needs a non-empty smiley_texts array and a map entry for every text the pattern can
		// match.
		Matcher machter = this.pattern.matcher(message); 
		SpannableStringBuilder spannableString = new SpannableStringBuilder(message);

		while (machter.find()) {
			String description = machter.group(); 
			int sourceId = this.smileyMap.get(description.trim()).intValue();
			Drawable d = this.context.getResources().getDrawable(sourceId);
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
			// Each match is covered by an image span at the icon's intrinsic size, while the
			// original text stays in the builder underneath.
			spannableString.setSpan(span, machter.start(), machter.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return spannableString;
	}
	
	public CharSequence formatImageMessage(CharSequence message) {
		if(message == null) {
			return "";
		} 
		SpannableStringBuilder spannableString = new SpannableStringBuilder(message);
		
		Drawable d = null;
		
		JSONObject jsonObject;
		try {
			// The message is read as JSON whose "local" file name is resolved under
			// FileUtils.getImageStorePath(). On a JSON error d stays null and the default
			// attachment picture is shown.
			jsonObject = new JSONObject(String.valueOf(message));
			String local = jsonObject.getString("local");
			String imageStorePath = String.valueOf(FileUtils.getImageStorePath());
			String filePath = new StringBuilder(imageStorePath).append(File.separator).append(local).toString();
			if(isInsideFolder(imageStorePath + File.separator, filePath)) {
				if(!this.imageCache.containsKey(filePath)) {
					d = FileUtils.getImageFromSDCard(filePath, this.context);
				} else {
					d = this.imageCache.get(filePath).get();
					// A soft reference that the garbage collector has cleared returns null; the
					// entry is then loaded again and cached again.
					if(d == null) {
						this.imageCache.remove(filePath);
						d = FileUtils.getImageFromSDCard(filePath, this.context);
					} 
				}
				if(d!=null) {
					this.imageCache.put(filePath, new SoftReference<Drawable>(d));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if(d == null) {
			d = this.context.getResources().getDrawable(R.drawable.attachment_default_pic);
		}
				
		int width = d.getIntrinsicWidth();
		int height = d.getIntrinsicHeight();

		int newWidth = width;
		int newHeight = height;

		int FIXED_THUMBNAIL_WIDTH = 60;
		int FIXED_THUMBNAIL_HEIGHT = 60;  

		// 按比例缩放到60x60以内，小图放大到宽度60
		if ((width > FIXED_THUMBNAIL_WIDTH) || (height > FIXED_THUMBNAIL_HEIGHT)) {
			if (width > height) {	
				newWidth = FIXED_THUMBNAIL_WIDTH;
				double ratio = (double) width / FIXED_THUMBNAIL_WIDTH;
				newHeight = (new Double(height / ratio)).intValue();	
			} else {
				newHeight = FIXED_THUMBNAIL_HEIGHT;
				double ratio = (double) height / FIXED_THUMBNAIL_HEIGHT;
				newWidth = (new Double(width / ratio)).intValue();
			}			
		} else {
			newWidth = FIXED_THUMBNAIL_WIDTH;
			newHeight = (int) ((double) height / width * FIXED_THUMBNAIL_HEIGHT);
		}
		
		d.setBounds(0, 0, newWidth, newHeight);
		ImageSpan span = new ImageSpan(d,ImageSpan.ALIGN_BOTTOM);
		// The span covers the whole message, so the JSON text is drawn as the picture.
		spannableString.setSpan(span, 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannableString;
	}
    
	/**
	 * Compares canonical paths, so ".." segments and symlinks are resolved first. The trailing
	 * separator keeps "/a/img" from accepting "/a/img2/x". Any IOException gives false.
	 */
	private static boolean isInsideFolder(String folder, String filePath) {
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(filePath).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return target.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	public HashMap<String, Integer> getSmileyMap() { 
		return this.smileyMap;
	}

	public int getDefaultSmileyResource() {
		return R.drawable.smiley_colon_close;
	}

	public int getEmotionResource(int index) { 
		// Falls back to the default smiley when the array slot holds no resource.
		return this.smileyIcons.getResourceId(index, getDefaultSmileyResource());
	}

	public int getEmotionResource(String text) { 
		// The map already holds the icon's resource id; an unknown text gets the default smiley.
		Integer i = smileyMap.get(text);
		int j = getDefaultSmileyResource();
		return i == null ? j : i.intValue();
	}
}
