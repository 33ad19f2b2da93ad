/*
 * Styles a span of text as a link with a fixed sans-serif face and a fixed colour, and on a click
 * passes its stored URL to the owning activity's HandleLinkClick.
 */
package ecn.android.CodeProject.Spans;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import ecn.android.CodeProject.CodeProjectActivity;

public class LinkSpan extends ClickableSpan {
	
	private static final Typeface LinkTypeface = Typeface.SANS_SERIF;
	static int LinkFontColour = Color.rgb(0, 0, 0x90);
	public String Url = "";
	public CodeProjectActivity Actv;
	
	public LinkSpan(CodeProjectActivity AnActv, String AUrl) {
		super();
		Url = AUrl;		
		Actv = AnActv;
	}
		
	/**
	 * Overriding without calling the base method means this span sets no underline or theme link
	 * colour, only LinkTypeface and LinkFontColour.
	 */
	@Override
	public void updateDrawState(TextPaint ds) {
	    applyCustomTypeFace(ds, LinkTypeface);
	}

	private static void applyCustomTypeFace(Paint paint, Typeface tf) {
	    paint.setTypeface(tf);
	    paint.setColor(LinkFontColour);
	}
	
	@Override
	public void onClick(View widget) {
		Actv.HandleLinkClick(Url);
	}
}
