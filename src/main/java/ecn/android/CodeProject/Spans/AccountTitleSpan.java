/*
 * Hands its style to ArticleTitleSpan, which scales the surrounding text size by 1.2, e.g. 20 to
 * 24.
 */
package ecn.android.CodeProject.Spans;

import android.graphics.Color;
import android.graphics.Typeface;

/**
 * A member's name on the profile: bold serif, black.
 */
public class AccountTitleSpan extends ArticleTitleSpan {

	public AccountTitleSpan() {
		super(Typeface.create(Typeface.SERIF, Typeface.BOLD), Color.BLACK, 1.2f);
	}
}
