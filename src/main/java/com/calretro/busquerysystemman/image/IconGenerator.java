/*
 * Builds a marker picture by putting Android views together and drawing them into a bitmap. The
 * setters only store the look on the instance and nothing is drawn until makeIcon reads them all,
 * so every setting stays in force for each later icon from the same generator. makeIcon lines up
 * the picture, head, text and badge in a horizontal LinearLayout over the background, and draw
 * measures that row at its natural size and paints it into a new ARGB bitmap.
 */
package com.calretro.busquerysystemman.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

// The picture of a map marker: a label in a bubble coloured by its style, with an optional picture before it, a
// round "head" before the text (a sequence number, a symbol) and a round badge after it (an arrival time)
public class IconGenerator {
	// the bubble colours of the styles 1 to 7: default, white, red, blue, green, purple, orange
	private static final int[] STYLE_COLORS = { Color.WHITE, Color.WHITE, Color.parseColor("#cc0000"), Color.parseColor("#0099cc"),
			Color.parseColor("#669900"), Color.parseColor("#9933cc"), Color.parseColor("#ff8800") };
	/**
	 * every view of an icon is made with this context
	 */
	private final Context context;
	/**
	 * white until setStyle or setBackground replaces it; setStyle always puts in a plain colour
	 * drawable
	 */
	private Drawable background = new ColorDrawable(Color.WHITE);
	private int textColor = Color.BLACK;
	/**
	 * null leaves the main text without a background colour of its own
	 */
	private Integer textBackgroundColor = null;
	private int textSize = 12;
	private int[] padding = { 0, 0, 0, 0 };
	private Drawable textHeadBackground = null;
	/**
	 * 0 means no resource picture; a set imageBitmap wins over it
	 */
	private int imageType = 0;
	private Bitmap imageBitmap = null;
	/**
	 * null leaves the badge out, but an empty string still adds an empty badge view
	 */
	private String circleText = null;
	private int circleTextSize = 12;
	private Drawable circleTextBackground = null;

	public IconGenerator(Context context) {
		this.context = context;
	}

	public void setStyle(int style) {
		// the style is clamped into 1..7 before indexing, so 0 or less takes the default white and
		// 9 takes orange; style 3 gives index 2, red
		background = new ColorDrawable(STYLE_COLORS[Math.max(1, Math.min(style, STYLE_COLORS.length)) - 1]);
		// only styles 1 and 2 keep black text; every other value, clamped ones such as 0 included,
		// gets white
		textColor = style == 1 || style == 2 ? Color.BLACK : Color.WHITE;
	}

	public void setBackground(Drawable background) {
		this.background = background;
	}

	/**
	 * in pixels, the order View.setPadding takes
	 */
	public void setContentPadding(int left, int top, int right, int bottom) {
		padding = new int[] { left, top, right, bottom };
	}

	public void setTextSize(int size) {
		textSize = size;
	}

	public void setTextColor(int color) {
		textColor = color;
	}

	public void setTextBackgroundColor(int color) {
		textBackgroundColor = color;
	}

	public void setTextHeadBackground(Drawable background) {
		textHeadBackground = background;
	}

	public void setImageType(int drawableId) {
		imageType = drawableId;
	}

	public void setImageBitmap(Bitmap bitmap) {
		imageBitmap = bitmap;
	}

	public void setCircleText(String text) {
		circleText = text;
	}

	public void setCircleTextSize(int size) {
		circleTextSize = size;
	}

	public void setCircleTextBackground(Drawable background) {
		circleTextBackground = background;
	}

	public Bitmap makeIcon(CharSequence text) {
		return makeIcon(null, text);
	}

	public Bitmap makeIcon(CharSequence head, CharSequence text) {
		LinearLayout bubble = new LinearLayout(context);
		bubble.setGravity(Gravity.CENTER_VERTICAL);
		bubble.setBackground(background);
		bubble.setPadding(padding[0], padding[1], padding[2], padding[3]);
		// a picture is added when either source is set, and the bitmap is used over the resource
		// id
		if (imageType != 0 || imageBitmap != null) {
			ImageView image = new ImageView(context);
			if (imageBitmap != null)
				image.setImageBitmap(imageBitmap);
			else
				image.setImageResource(imageType);
			bubble.addView(image);
		}
		// an empty head adds nothing, so the text starts the row
		if (head != null && head.length() > 0)
			bubble.addView(label(head, textSize, textHeadBackground, null));
		if (text != null && text.length() > 0)
			bubble.addView(label(text, textSize, null, textBackgroundColor));
		if (circleText != null)
			bubble.addView(label(circleText, circleTextSize, circleTextBackground, null));
		return draw(bubble);
	}

	private TextView label(CharSequence text, int size, Drawable background, Integer backgroundColor) {
		TextView label = new TextView(context);
		label.setText(text);
		label.setTextColor(textColor);
		// scaled pixels, so the label grows with the user's font scale
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		if (background != null)
			label.setBackground(background);
		// set after the drawable, so a colour would replace it; each call here passes only one of
		// the two
		if (backgroundColor != null)
			label.setBackgroundColor(backgroundColor);
		return label;
	}

	private static Bitmap draw(View view) {
		// unspecified specs let the row take the size its content asks for
		int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(unspecified, unspecified);
		// createBitmap rejects a zero size, so an empty row still gives a 1x1 bitmap
		int width = Math.max(1, view.getMeasuredWidth()), height = Math.max(1, view.getMeasuredHeight());
		// layout places the children; without it they would all be drawn at zero size
		view.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
