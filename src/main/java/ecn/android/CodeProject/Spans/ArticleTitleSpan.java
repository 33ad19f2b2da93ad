/*
 * As a MetricAffectingSpan it sets the typeface and scaled size both when text is measured and
 * when it is drawn, so line layout matches what is painted. Colour is applied only when drawing,
 * because it does not change measurement. Subclasses pass their own values through the protected
 * constructor.
 */
package ecn.android.CodeProject.Spans;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Article and section titles: bold, dark blue, larger than the text around them. The other title
 * spans are this style with their own typeface, colour and size.
 */
public class ArticleTitleSpan extends MetricAffectingSpan {

	private final Typeface TheTypeface;
	private final int Colour;
	private final float SizeFactor;

	public ArticleTitleSpan() {
		// With the default 1.5 factor, text of size 16 is drawn at 24.
		this(Typeface.DEFAULT_BOLD, Color.rgb(0x20, 0x30, 0x80), 1.5f);
	}

	protected ArticleTitleSpan(Typeface ATypeface, int AColour, float ASizeFactor) {
		super();
		TheTypeface = ATypeface;
		Colour = AColour;
		SizeFactor = ASizeFactor;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		applyStyle(ds);
		ds.setColor(Colour);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		applyStyle(paint);
	}

	private void applyStyle(TextPaint paint) {
		paint.setTypeface(TheTypeface);
		// Scales whatever size the paint already has, so the result depends on the text's own
		// size, e.g. 16 × 1.5 = 24.
		paint.setTextSize(paint.getTextSize() * SizeFactor);
	}
}
