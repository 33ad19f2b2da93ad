/*
 * Parses a search results page on a worker thread, builds clickable title, author and description
 * views for each hit, and reports the page count. ProcessSearch subclasses the task so that
 * onComplete posts the collected SearchInfo list to the UI thread via the first argument's
 * activity, then submits the task to the thread manager. run handles each ProcessArgs in turn and
 * hands every view to that argument's addToView for the activity's SearchResultsLayout. It calls
 * onComplete once, after all arguments.
 */
package ecn.android.CodeProject.Processors;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ecn.android.CodeProject.CodeProjectActivity;
import ecn.android.CodeProject.Spans.ArticleTitleSpan;
import ecn.android.CodeProject.Spans.LinkSpan;
import ecn.android.CodeProject.ThreadManagement.ThreadManager;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class SearchProcessor implements Runnable
{
	public ProcessArgs[] AllArgs;
	
	public static int CodeBlockBgColour = Color.rgb(251, 237, 187);

	// interface
	public interface SearchProcessorCallback
	{
		public void onProcessComplete(ArrayList<SearchInfo> results);
	}
	
	// methods
	public static void ProcessSearch(final SearchProcessorCallback callback, ThreadManager threadManager, ProcessArgs... args)
	{
		try
		{
			SearchProcessor Task = new SearchProcessor(args)
			{
				public void onComplete(final ArrayList<SearchInfo> result)
				{
					AllArgs[0].Actv().runOnUiThread(new Runnable()
					{
						public void run()
						{
							callback.onProcessComplete(result);
						}
					});
				}
			};
			threadManager.submit(Task);
		}
		catch (Exception e)
		{}
	}

	public SearchProcessor(ProcessArgs... args)
	{
		AllArgs = args;
	}

	public void run()
	{
		ArrayList<SearchInfo> result = new ArrayList<SearchInfo>();
		int count = AllArgs.length;
		for (int i = 0; i < count; i++)
		{
			// A parse failure for one argument skips its SearchInfo, but views already handed to
			// addToView stay; the loop then moves on to the next argument.
			try
			{
				ProcessArgs args = AllArgs[i];
				CodeProjectActivity actv=args.Actv();
				final Activity ThisContext = actv.ThisContext;
				
				SearchInfo RetInfo = new SearchInfo();

				// get page
				Document Page = args.search();
				Element ResultsPaneElem = Page.getElementsByClass("results-pane").first();
				// The second child of the results pane holds one child per hit; the third child,
				// read below, holds the page navigation.
				Element SearchContent = ResultsPaneElem.child(1);
				
				// parse out all the useful information
				final LinearLayout SearchView=actv.SearchResultsLayout;

				List<Element> InfoElems = SearchContent.children();
				for(Element AResult: InfoElems)
				{
					// Each hit is reached through its first child, whose children 0 and 2 are the
					// title and description wrappers.
					AResult = AResult.child(0);
					final Element TitleWrapperElem = AResult.child(0);
					final Element DescriptionWrapperElem = AResult.child(2);
					
					// getElementsByAttributeValue matches the whole class attribute, so an element
					// with extra classes besides "title" is not found.
					final Element TitleElem = TitleWrapperElem.getElementsByAttributeValue("class", "title").first().child(0);
					final List<Element> AuthorElems = TitleWrapperElem.getElementsByAttributeValue("class", "author").first().children();
					
					List<String> AuthorNames=new ArrayList<String>();
					List<LinkSpan> AuthorLinkSpans = new ArrayList<LinkSpan>();
					for(Element AuthorElem: AuthorElems)
					{
						String AuthorName;
						String[] AuthorUrlParts=AuthorElem.attr("href").split("\\&");
						AuthorName=AuthorElem.text();
						AuthorNames.add(AuthorName);
						
						// create link
						String AuthorId=AuthorUrlParts[AuthorUrlParts.length-1].split("=")[1];
						// The member id is the value of the last "&"-separated query part, e.g. an
						// href ending "&mid=17" gives "17"; a part with no "=" throws.
						AuthorLinkSpans.add(new LinkSpan(args.Actv(), CodeProjectActivity.MakeURL(CodeProjectActivity.CPUrl + "/Members/Load?mid="+AuthorId)));
					}
					final String Url=TitleElem.attr("href");
					final String Title=TitleElem.text();
					final String Description=DescriptionWrapperElem.text();
					
					final TextView TitleView=new TextView(ThisContext);
					final TextView DescriptionView=new TextView(ThisContext);
					
					LinkSpan ArticleLinkSpan = new LinkSpan(args.Actv(), Url);
					ArticleTitleSpan TheTitleSpan=new ArticleTitleSpan();

					SpannableStringBuilder SpannableBuilder;
					// set title
					SpannableBuilder = new SpannableStringBuilder();
					SpannableBuilder.append(Title);
					// Both spans cover the full title, so the whole title is styled and clickable;
					// MakeClickable is what lets the TextView dispatch those link taps.
					SpannableBuilder.setSpan(TheTitleSpan, 0, Title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					SpannableBuilder.setSpan(ArticleLinkSpan, 0, Title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					TitleView.setText(SpannableBuilder);
					MakeClickable(TitleView);
	
					// add to view
					args.addToView(SearchView,TitleView);

					LinearLayout AuthorsView=CreateHLinearLayout(ThisContext);
					for(int NameNum=0; NameNum<AuthorNames.size(); NameNum++)
					{
						TextView AuthorView=new TextView(ThisContext);
						// A right padding of 5 pixels separates the names in the horizontal author
						// row.
						AuthorView.setPadding(0, 0, 5, 0);
						 SpannableBuilder = new SpannableStringBuilder();
						 SpannableBuilder.append(AuthorNames.get(NameNum));
						SpannableBuilder.setSpan(AuthorLinkSpans.get(NameNum), 0, SpannableBuilder.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
						AuthorView.setText(SpannableBuilder);
						MakeClickable(AuthorView);
						args.addToView(AuthorsView,AuthorView);
					}
		
					// add to view
					args.addToView(SearchView,AuthorsView);

					// set summary
					DescriptionView.setText(Description);
					DescriptionView.setPadding(0, 0, 0, 15);
					
					// add to view
					args.addToView(SearchView,DescriptionView);					
				}
				
				Element NavigationElem=ResultsPaneElem.child(2).getElementsByClass("Navigation").first();
				Element LastLink=NavigationElem.getElementsByTag("a").last();
				String LastPageUrl=LastLink.attr("href");
				String[] LastPageUrlParts=LastPageUrl.split("\\&");
				String PageNumPart=LastPageUrlParts[LastPageUrlParts.length-1];
				String[] PageNumParts = PageNumPart.split("=");
				// The value after the last "=" of the last "&" part of the last navigation link is
				// the page count, e.g. "&page=7" gives 7; a non-numeric value throws and drops
				// this result.
				RetInfo.MaxPages=Integer.valueOf(PageNumParts[PageNumParts.length-1]);				
				
				result.add(RetInfo);				
			}
			catch(Exception e)
			{}
		}

		onComplete(result);
	}

	/**
	 * The base does nothing; the subclass built in ProcessSearch supplies the UI-thread delivery.
	 */
	public void onComplete(ArrayList<SearchInfo> result)
	{}
	
	// interface
	public interface ProcessArgs
	{
	    Document search();
	    
	    void addToView(ViewGroup Parent, View Child);
	    
	    CodeProjectActivity Actv();
	}

	private static void MakeClickable(TextView TheView)
	{
		TheView.setMovementMethod(LinkMovementMethod.getInstance());
	}
	private static LinearLayout CreateHLinearLayout(Context ThisContext)
	{
		LinearLayout TheView = new LinearLayout(ThisContext);
		TheView.setOrientation(LinearLayout.HORIZONTAL);
		return TheView;
	}
}
