/*
 * Hands its style to ArticleTitleSpan, whose 0.9 factor turns surrounding text of size 20 into 18.
 */
package ecn.android.CodeProject.Spans;

import android.graphics.Color;
import android.graphics.Typeface;

/**
 * The rating line under an article's title: italic, grey, a little smaller.
 */
public class ArticleRatingSpan extends ArticleTitleSpan {

	public ArticleRatingSpan() {
		super(Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC), Color.DKGRAY, 0.9f);
	}
}
