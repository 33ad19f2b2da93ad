package ecn.android.CodeProject.Spans;

import android.graphics.Color;
import android.graphics.Typeface;

/**
 * The "Search Results" heading: bold, orange, large.
 */
public class SearchTitleSpan extends ArticleTitleSpan {

	public SearchTitleSpan() {
		super(Typeface.DEFAULT_BOLD, Color.rgb(0xC0, 0x60, 0x00), 1.6f);
	}
}
