/*
 * A task on the ThreadManager's pool walks each page's body nodes in order, gathering inline text
 * into one SpannableStringBuilder until a block element flushes it into a TextView. The per-page
 * state lives in instance fields that run() resets before each page, so one instance does its
 * pages one after another. Each view goes to that page's ProcessArgs.addToView, and element ids
 * and a names met before a view are mapped to it in ArticleInfo.Anchors. ProcessArticle wraps the
 * task so the finished list reaches the callback on the UI thread.
 */
package ecn.android.CodeProject.Processors;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ecn.android.CodeProject.CodeProjectActivity;
import ecn.android.CodeProject.Spans.ArticleTitleSpan;
import ecn.android.CodeProject.Spans.LinkSpan;
import ecn.android.CodeProject.ThreadManagement.ThreadManager;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

/**
 * Turns the body (#contentdiv) of article pages into views in the activity's article layout:
 * headings, paragraphs with links and inline styles, code blocks, lists and images, in page order.
 * Returns one ArticleInfo per page that parsed, with the article's id, type and anchors. A block
 * that fails to parse is skipped and the rest still show.
 */
public class ArticleProcessor implements Runnable
{
	/**
	 * Pages in the order given; the result keeps this order, leaving out pages that threw.
	 */
	public ProcessArgs[] AllArgs;

	public static int CodeBlockBgColour = Color.rgb(251, 237, 187);

	// Type codes as the search uses them.
	public static final int TYPE_ARTICLE = 1;
	public static final int TYPE_TECH_BLOG = 2;
	public static final int TYPE_TIP_TRICK = 3;

	/**
	 * Group 1 chooses the type and group 2 is the numeric id, e.g. /Tips/1003/Faster-String-Joins
	 * gives "Tips" and "1003".
	 */
	private static final Pattern ArticlePathPattern = Pattern.compile("/(Articles|Tips)/([0-9]+)/");

	// interfaces
	public interface ArticleProcessorCallback
	{
		public void onProcessComplete(ArrayList<ArticleInfo> result);
	}

	public interface ProcessArgs
	{
		Document article();

		/**
		 * ArticleProcessor always passes the activity's ArticleLayout as Parent.
		 */
		void addToView(ViewGroup Parent, View Child);

		/**
		 * Supplies the context, the image loader and the layout; the first args' activity also
		 * runs the callback.
		 */
		CodeProjectActivity Actv();
	}

	// State of the page being processed.
	private ProcessArgs Args;
	private Context ThisContext;
	private ArticleInfo Info;
	/**
	 * The open paragraph; null while none is open, so whitespace between blocks makes no empty
	 * view.
	 */
	private SpannableStringBuilder Para;
	/**
	 * Counts flushed paragraphs; AddInline compares it to see whether its children closed the
	 * paragraph they started in.
	 */
	private int ParaNum;
	/**
	 * Set when a link span is added, so the paragraph's view is given LinkMovementMethod.
	 */
	private boolean ParaClickable;
	/**
	 * List depth; each level gives new text views 20 more pixels of left padding.
	 */
	private int Indent;
	/**
	 * The last view added, which also takes any anchors still pending at the end of the body.
	 */
	private View LastView;
	/**
	 * Lower-cased anchor names waiting for the next view to be added.
	 */
	private final ArrayList<String> PendingAnchors = new ArrayList<String>();

	// methods
	public static void ProcessArticle(final ArticleProcessorCallback callback, ThreadManager threadManager, ProcessArgs... args)
	{
		try
		{
			ArticleProcessor Task = new ArticleProcessor(args)
			{
				public void onComplete(final ArrayList<ArticleInfo> result)
				{
					// Results are delivered on the UI thread of the first args' activity.
					AllArgs[0].Actv().runOnUiThread(new Runnable()
					{
						public void run()
						{
							callback.onProcessComplete(result);
						}
					});
				}
			};
			// If submit throws, for example because the pool rejects the task, the exception is
			// dropped and the callback is never called.
			threadManager.submit(Task);
		}
		catch (Exception e)
		{}
	}

	public ArticleProcessor(ProcessArgs... args)
	{
		AllArgs = args;
	}

	public void run()
	{
		ArrayList<ArticleInfo> result = new ArrayList<ArticleInfo>();
		for (ProcessArgs args : AllArgs)
		{
			try
			{
				// Every field is reset per page so that nothing, such as a half-built paragraph or
				// list depth, carries over from the previous page.
				Args = args;
				ThisContext = args.Actv().ThisContext;
				Info = new ArticleInfo();
				Para = null;
				ParaClickable = false;
				Indent = 0;
				LastView = null;
				PendingAnchors.clear();

				Document Page = args.article();
				ReadIdAndType(Page);
				// A page with no contentdiv throws on the next line and is left out of the result.
				Element Body = Page.getElementById("contentdiv");
				for (Node Child : Body.childNodes())
				{
					try
					{
						// A failing child drops its half-built paragraph and list depth, and the
						// walk goes on with the next sibling; anchors already pending wait for the
						// next view.
						ProcessNode(Child);
					}
					catch (Exception e)
					{
						Para = null;
						Indent = 0;
					}
				}
				// Closes the paragraph left open by the body's last inline text.
				FlushParagraph();
				// Anchors at the very end of the body point at the last view.
				if (LastView != null)
					for (String Anchor : PendingAnchors)
						Info.Anchors.put(Anchor, LastView);
				result.add(Info);
			}
			catch (Exception e)
			{}
		}
		// Called once after every page, even when all of them failed, in which case the callback
		// gets an empty list.
		onComplete(result);
	}

	/**
	 * Overridden by ProcessArticle; does nothing when run directly.
	 */
	public void onComplete(ArrayList<ArticleInfo> result)
	{}

	/**
	 * The id and type come from the canonical link, /Articles/<id>/... or /Tips/<id>/..., which a
	 * cached copy of the page still carries. An article whose title is marked as a technical blog
	 * is of that type.
	 */
	private void ReadIdAndType(Document Page)
	{
		try
		{
			// With no canonical link selectFirst gives null, the exception is caught, and id and
			// type stay as ArticleInfo set them.
			Matcher M = ArticlePathPattern.matcher(Page.selectFirst("link[rel=canonical]").attr("href"));
			if (M.find())
			{
				Info.ArticleId = M.group(2);
				// The id is set before this test, so a page with no h1 throws here and keeps its
				// id but not its type.
				if (M.group(1).equals("Tips"))
					Info.ArticleType = TYPE_TIP_TRICK;
				else
				if (Page.getElementsByTag("h1").get(0).text().contains("[Technical Blog]"))
					Info.ArticleType = TYPE_TECH_BLOG;
				else
					Info.ArticleType = TYPE_ARTICLE;
			}
		}
		catch (Exception e)
		{}
	}

	private void ProcessNode(Node TheNode)
	{
		if (TheNode instanceof TextNode)
		{
			AppendText(((TextNode)TheNode).text());
			return;
		}
		if (!(TheNode instanceof Element))
			return;
		Element Elem = (Element)TheNode;
		String Tag = Elem.tagName();
		// img counts as a block here so that an image always gets its own view instead of ending
		// up inside a paragraph.
		boolean Block = Elem.isBlock() || Tag.equals("img");
		if (Block)
			FlushParagraph();
		if (Tag.matches("h[1-6]"))
		{
			// Headings and pre blocks are shown whole from text() or wholeText(), so their inner
			// elements are never visited and their anchors must be taken here.
			AddAnchors(Elem, true);
			AddHeading(Elem);
		}
		else if (Tag.equals("pre"))
		{
			AddAnchors(Elem, true);
			AddCode(Elem);
		}
		else if (Tag.equals("img"))
		{
			AddAnchors(Elem, false);
			AddImage(Elem);
		}
		else if (Tag.equals("ul") || Tag.equals("ol"))
		{
			// Only the list's own anchors are taken here; AddList takes each item's before that
			// item's view.
			AddAnchors(Elem, false);
			AddList(Elem, Tag.equals("ol"));
		}
		else if (Tag.equals("br"))
		{
			// A br only adds a line break inside an open paragraph; at the start of one it is
			// dropped, and the trailing trim in FlushParagraph drops a final one.
			if (Para != null)
				Para.append("\n");
		}
		else
		{
			// Anything else, such as p, div, a or b: a block is flushed before and after, so its
			// text becomes one paragraph, while an inline element adds to the open one.
			AddAnchors(Elem, false);
			AddInline(Elem);
			if (Block)
				FlushParagraph();
		}
	}

	private void ProcessChildren(Element Elem)
	{
		for (Node Child : Elem.childNodes())
			ProcessNode(Child);
	}

	/**
	 * Styles the text of an inline element: links, bold, italic and code.
	 */
	private void AddInline(Element Elem)
	{
		// Children may flush the paragraph, as a div inside a span does; ParaNum then changes and
		// Start no longer points into Para, so no span is set.
		int StartParaNum = ParaNum;
		int Start = (Para == null ? 0 : Para.length());
		ProcessChildren(Elem);
		if (StartParaNum != ParaNum || Para == null || Para.length() == Start)
			return;
		Object Span = null;
		String Tag = Elem.tagName();
		if (Tag.equals("a") && Elem.hasAttr("href"))
		{
			Span = new LinkSpan(Args.Actv(), Elem.attr("href"));
			// Without this flag the paragraph's view would not get LinkMovementMethod and taps on
			// the LinkSpan would do nothing.
			ParaClickable = true;
		}
		else if (Tag.equals("b") || Tag.equals("strong"))
			Span = new StyleSpan(Typeface.BOLD);
		else if (Tag.equals("i") || Tag.equals("em"))
			Span = new StyleSpan(Typeface.ITALIC);
		else if (Tag.equals("code") || Tag.equals("tt") || Tag.equals("kbd"))
			Span = new TypefaceSpan("monospace");
		if (Span != null)
			Para.setSpan(Span, Start, Para.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	private void AppendText(String Text)
	{
		// Leading whitespace is dropped at the start of a paragraph or after whitespace, so "Hello
		// " followed by " world" becomes "Hello world".
		if (Para == null || Para.length() == 0 || Character.isWhitespace(Para.charAt(Para.length() - 1)))
			Text = Text.replaceAll("^\\s+", "");
		if (Text.length() == 0)
			return;
		// The paragraph is opened only by the first text that is not empty after trimming.
		if (Para == null)
			Para = new SpannableStringBuilder();
		Para.append(Text);
	}

	private void FlushParagraph()
	{
		if (Para == null)
			return;
		// Drops trailing spaces and line breaks, including those left by br.
		while (Para.length() > 0 && Character.isWhitespace(Para.charAt(Para.length() - 1)))
			Para.delete(Para.length() - 1, Para.length());
		TextView ParaView = NewTextView();
		ParaView.setText(Para);
		if (ParaClickable)
			ParaView.setMovementMethod(LinkMovementMethod.getInstance());
		Para = null;
		ParaClickable = false;
		ParaNum++;
		AddView(ParaView);
	}

	private void AddHeading(Element Elem)
	{
		// text() flattens the heading, so links and inline styles inside it are not kept; the
		// title span covers the whole text.
		SpannableString Title = new SpannableString(Elem.text());
		Title.setSpan(new ArticleTitleSpan(), 0, Title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		TextView TitleView = NewTextView();
		TitleView.setPadding(0, 15, 0, 5);
		TitleView.setText(Title);
		AddView(TitleView);
	}

	private void AddCode(Element Elem)
	{
		TextView CodeView = NewTextView();
		CodeView.setTypeface(Typeface.MONOSPACE);
		// Code is 0.9 of the base size, e.g. 18 for a base of 20.
		CodeView.setTextSize(CodeProjectActivity.BaseFontSize * 0.9f);
		CodeView.setBackgroundColor(CodeBlockBgColour);
		CodeView.setPadding(10, 10, 10, 10);
		// wholeText keeps line breaks and indentation; the pattern drops only leading blank lines
		// and all trailing whitespace, e.g. "\n\npublic class Widget {}\n  " gives "public class
		// Widget {}".
		CodeView.setText(Elem.wholeText().replaceAll("^\\n+|\\s+$", ""));
		AddView(CodeView);
	}

	private void AddList(Element Elem, boolean Ordered)
	{
		// Only li children advance the number, so items are numbered 1, 2, 3 even with other
		// children between them.
		int Number = 1;
		// Raised before the items so their views are padded one level deeper; a nested list raises
		// it again, e.g. depth 2 gives 40 pixels.
		Indent++;
		for (Element Item : Elem.children())
		{
			if (!Item.tagName().equals("li"))
				continue;
			AddAnchors(Item, false);
			// Para is null here because the list, as a block, was flushed in ProcessNode; each
			// item opens its own paragraph with its marker, "1. " or a bullet.
			Para = new SpannableStringBuilder(Ordered ? (Number++) + ". " : "\u2022 ");
			ProcessChildren(Item);
			FlushParagraph();
		}
		// On an exception this line is skipped, but run() then resets Indent to 0.
		Indent--;
	}

	private void AddImage(Element Elem)
	{
		ImageView Image = new ImageView(ThisContext);
		Image.setAdjustViewBounds(true);
		Image.setPadding(0, 5, 0, 5);
		// The src is passed through MakeURL before it goes to the activity's image loader, which
		// is given the view to show it in.
		Args.Actv().articlesImageLoader.DisplayImage(CodeProjectActivity.MakeURL(Elem.attr("src")), Image);
		AddView(Image);
	}

	/**
	 * Anchors (element ids and a names) are kept lower-cased until the next view is added, which
	 * then holds them. A block shown whole takes the anchors inside it too.
	 */
	private void AddAnchors(Element Elem, boolean WithDescendants)
	{
		// Without descendants the Elements holds only this element.
		for (Element AnElem : (WithDescendants ? Elem.getAllElements() : new Elements(Elem)))
		{
			AddAnchor(AnElem.id());
			if (AnElem.tagName().equals("a"))
				AddAnchor(AnElem.attr("name"));
		}
	}

	private void AddAnchor(String Name)
	{
		// Blank names are ignored; others are trimmed and lower-cased, so id="Usage" is stored as
		// "usage" and lookups must use lower case.
		if (Name != null && Name.trim().length() > 0)
			PendingAnchors.add(Name.trim().toLowerCase());
	}

	private TextView NewTextView()
	{
		TextView TheView = new TextView(ThisContext);
		TheView.setTextSize(CodeProjectActivity.BaseFontSize);
		TheView.setTextColor(CodeProjectActivity.FontColour);
		TheView.setPadding(20 * Indent, 5, 0, 5);
		return TheView;
	}

	private void AddView(View TheView)
	{
		// Pending anchors are attached only after the view is handed to addToView, so each anchor
		// points at a view that is already placed.
		Args.addToView(Args.Actv().ArticleLayout, TheView);
		for (String Anchor : PendingAnchors)
			Info.Anchors.put(Anchor, TheView);
		PendingAnchors.clear();
		LastView = TheView;
	}
}
