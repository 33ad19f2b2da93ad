/*
 * Builds a member profile screen from parsed account pages. For each ProcessArgs, run() reads the
 * jsoup document, creates text views, images, tables and buttons, and attaches them to the
 * activity's AccountLayout through args.addToView. While doing so it fills an AccountInfo with rep
 * numbers via CreateRepBox. ProcessAccount wraps a task in an anonymous subclass whose onComplete
 * posts the collected list to the callback through runOnUiThread, then submits the task to the
 * ThreadManager. Each page section sits in its own try block whose failure is shown by
 * ProcessException as an error text view, so later sections still get built.
 */
package ecn.android.CodeProject.Processors;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BulletSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import ecn.android.CodeProject.CodeProjectActivity;
import ecn.android.CodeProject.R;
import ecn.android.CodeProject.Spans.AccountTitleSpan;
import ecn.android.CodeProject.Spans.ArticleTitleSpan;
import ecn.android.CodeProject.Spans.LinkSpan;
import ecn.android.CodeProject.ThreadManagement.ThreadManager;
import ecn.android.CodeProject.Utilities.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

public class AccountProcessor implements Runnable {
	
	/**
	 * Receives the list built by run(): one AccountInfo for each args whose processing did not
	 * throw past the per-section catch blocks.
	 */
	public interface AccountProcessorCallback
	{
		void onProcessComplete(ArrayList<AccountInfo> TheAccountInfos);
	}
	
	/**
	 * Processed in array order by run(); the ProcessAccount override reaches the UI thread through
	 * element 0, so the array needs at least one element for the callback to be delivered.
	 */
	public ProcessArgs[] AllArgs;
	static public int CodeBlockBgColour = Color.rgb(251, 237, 187);
	
	/**
	 * Any exception while creating or submitting the task is swallowed here, in which case the
	 * callback is never invoked.
	 */
	public static void ProcessAccount(final AccountProcessorCallback callback, ThreadManager threadManager, ProcessArgs... theArgs)
	{
		try {
			AccountProcessor Task = new AccountProcessor( theArgs )
			{
				@Override
				public void onComplete( final ArrayList<AccountInfo> result)
				{
					// onComplete is called from wherever run() executes, so the result is handed
					// to the callback via the first args' activity runOnUiThread, where touching
					// views is allowed.
					AllArgs[0].Actv().runOnUiThread(new Runnable() {
						public void run() {
							callback.onProcessComplete(result);
						}
					});
				}
			};
			threadManager.submit(Task);
		} catch (Exception e) { }
	}
		
	/**
	 * Keeps the caller's array reference as is; later changes to that array are seen by run().
	 */
	public AccountProcessor(ProcessArgs[] args) {
		AllArgs = args;
	}
	
	/**
	 * Hook called exactly once at the end of run() with all collected results; this base version
	 * does nothing and ProcessAccount supplies the real one.
	 */
	public void onComplete( final ArrayList<AccountInfo> result) { /* override this callback */ }

	@Override
	public void run() {

		ArrayList<AccountInfo> result = new ArrayList<AccountInfo>();
		
		int count = AllArgs.length;
		
		for (int i = 0; i < count; i++) {
			// An exception escaping the section handlers lands in the empty catch below, which
			// drops this args' AccountInfo and continues with the next args.
			try{
				ProcessArgs args = AllArgs[i];
				
				CodeProjectActivity actv = args.Actv();

				final Context ThisContext = actv.ThisContext;
				
				AccountInfo RetInfo = new AccountInfo();
				
				// The screen size is only used later as the bounds passed to measure() for each
				// rep box in the breakdown table.
				Display display = actv.ThisContext.getWindowManager().getDefaultDisplay(); 
				Point displaySize = new Point();
				display.getSize(displaySize);
				
				final Document Page = args.account();
				
				// Root for the sidebar and rep lookups; if the id is missing this is null, and the
				// later calls on it throw into the e2 and e7 handlers.
				Element AccountContent = Page.getElementById("aspnetForm");
				
				LinearLayout AccountView = actv.AccountLayout;
				
				try {
					/// *** Member_Name ***
					
					// create a text view and place in the ui
					final TextView AccountTitle = new TextView(ThisContext);
					// Uses the first h1 text with the profile suffix removed, e.g. "X -
					// Professional Profile" becomes "X"; no h1 makes get(0) throw into e1.
					SpannableString Title = new SpannableString(Page.getElementsByTag("h1").get(0).text().replace(" - Professional Profile", ""));
					Title.setSpan(new AccountTitleSpan(), 0, Title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					
					// Title is twice the base font size, styled across its whole length by
					// AccountTitleSpan.
					AccountTitle.setTextSize(CodeProjectActivity.BaseFontSize * 2);
					AccountTitle.setText(Title);
					
					// add it to the view
					args.addToView(AccountView, AccountTitle);

				} catch (Exception e1) {
					ProcessException("e1", e1, AccountView, args, ThisContext);
				}

				

				// profile bits wrapper, for profile image, skill/job/country info, and list of statuses
				final LinearLayout ProfileBits = new LinearLayout(ThisContext);
				ProfileBits.setOrientation(LinearLayout.HORIZONTAL);
				
				args.addToView(AccountView, ProfileBits);
				
				/// *** Member Details ***
				
				// create the details wrapper and add it to the view
				final LinearLayout ProfileBits_Right = new LinearLayout(ThisContext);
				ProfileBits_Right.setPadding(10, 10, 10, 10); // l, t, r, b
				ProfileBits_Right.setOrientation(LinearLayout.VERTICAL);
				
				try {
					// Only the first element with class sidebar is read; none makes get(0) throw
					// into e2, skipping picture, job and country.
					Element SideBar = AccountContent.getElementsByClass("sidebar").get(0);
					
					List<Node> SideBar_ChildNodes = SideBar.childNodes();
					
					/// *** Member Profile Image ***
					
					try {
						
						// The first img anywhere inside the sidebar is taken as the profile
						// picture; its src is turned into a full URL by MakeURL and loaded into
						// the view by the image loader.
						Element ProfilePicElem = SideBar.getElementsByTag("img").get(0);
						
						// create the image view
						ImageView ProfilePicView = new ImageView(ThisContext);
						actv.accountsImageLoader.DisplayImage(CodeProjectActivity.MakeURL(ProfilePicElem.attr("src")), ProfilePicView);
						
						// add it to the wrapper
						args.addToView(ProfileBits, ProfilePicView);
						
					} catch (Exception e3) {
						ProcessException("e3", e3, AccountView, args, ThisContext);
					}

					// add the details wrapper
					args.addToView(ProfileBits, ProfileBits_Right);
					
					/// *** Member Job/Status ***

					
					// add job to view
					try{
						// Member_Status_Job
						Node JobStatusNode = SideBar_ChildNodes.get(SideBar_ChildNodes.size() - 3);
						
						// The job/status node is the third-last child node of the sidebar,
						// counting text nodes; its raw outerHtml is shown as plain text. With
						// fewer than three child nodes the index is negative and e4 handles it.
						String JobStatus = JobStatusNode.outerHtml();
						
						TextView JobStatusView = new TextView(ThisContext);
						JobStatusView.setTextSize(CodeProjectActivity.BaseFontSize);
						JobStatusView.setText(JobStatus);
						
						args.addToView(ProfileBits_Right, JobStatusView);

					} catch (Exception e4) {
						ProcessException("e4", e4, AccountView, args, ThisContext);
					}
					
					/// *** Member Country ***
					
					LinearLayout ProfileBits_Right_Country = new LinearLayout(ThisContext);
					// Horizontal row for the flag image followed by the country name.
					ProfileBits_Right_Country.setOrientation(LinearLayout.HORIZONTAL);
					
					args.addToView(ProfileBits_Right, ProfileBits_Right_Country);
					
					try{
						Node CountryNode, CountryImgNode;
						
						// Member_Country
						CountryNode = SideBar.children().last();

						// The last child element of the sidebar is taken as the country block, and
						// its first child node is expected to be the flag img: its src loads the
						// flag and its alt text becomes the country label.
						CountryImgNode = CountryNode.childNode(0);
											
						ImageView CountryImgView = new ImageView(ThisContext);
						
						actv.accountsImageLoader.DisplayImage(CodeProjectActivity.MakeURL(CountryImgNode.attr("src")), CountryImgView);
						// Fixed 48 by 33 pixel size for the flag, with 5 pixels of padding inside.
						CountryImgView.setLayoutParams(new ViewGroup.LayoutParams(48, 33)); // width, height
 						CountryImgView.setPadding(5, 5, 5, 5);

						args.addToView(ProfileBits_Right_Country, CountryImgView);
						
						String Country = CountryImgNode.attr("alt");
						
						TextView CountryView = new TextView(ThisContext);
						CountryView.setTextSize(CodeProjectActivity.BaseFontSize);
						CountryView.setText(Country);
						
						args.addToView(ProfileBits_Right_Country, CountryView);

					} catch (Exception e5) {
						ProcessException("e5", e5, AccountView, args, ThisContext);
					}
				} catch (Exception e2) {
					ProcessException("e2", e2, AccountView, args, ThisContext);
				}

				/// *** Rep and Points ***

				final Element MemberRepList;
				
				// try for the rep div
				try
				{
					MemberRepList =  AccountContent.getElementsByClass("member-rep-list").get(0);

					// The siblings of the rep list, including itself, are addressed by position
					// below: index 2 and 3 feed the bio, index 4 the awards and the last one the
					// status list. A missing member-rep-list throws into e7 and skips every
					// section from here on.
					final List<Element> InfoElems = MemberRepList.parent().children();

				/// *** Member Status List ***

					
					try {
						// The status list is the last sibling, used only when it is a class-less
						// div whose first child is an a element; otherwise no status table is
						// added.
						Element MemberStatusElemsWrapper = InfoElems.get(InfoElems.size() - 1);
						
						// if its an empty div and the first element is in <a></a> tags
						if (    MemberStatusElemsWrapper.nodeName().equals("div")
					 		 && Utils.IsNullOrEmpty(MemberStatusElemsWrapper.className()) 
					 		 && MemberStatusElemsWrapper.children().size() > 0 
					 		 && MemberStatusElemsWrapper.child(0).nodeName().equals("a")
					)
						{
							// The table to hold the statuses
							final TableLayout MemStatusesWrapper = new TableLayout(ThisContext);
							args.addToView(ProfileBits_Right, MemStatusesWrapper);
	 
							// Init before use
							int Columns = 3;
							// Statuses fill a table three per row, a new row starting whenever
							// StatusNum is a multiple of 3; e.g. 7 statuses give rows of 3, 3 and
							// 1.
							ArrayList<TableRow> Rows = new ArrayList<TableRow>();
							int StatusNum = 0;
							
							List<Element> MemberStatusElems = MemberStatusElemsWrapper.children();
							
							for(Element StatusNode : MemberStatusElems)
							{
	
								// need a new row?
								if((StatusNum % Columns) == 0)
								{
									Rows.add(new TableRow(ThisContext));
									args.addToView(MemStatusesWrapper, Rows.get(Rows.size() - 1));
								}
	
								
								
								ImageView StatusView = new ImageView(ThisContext);
								// Each status element's first child is expected to be an img whose
								// src is loaded into the cell.
								actv.accountsImageLoader.DisplayImage(CodeProjectActivity.MakeURL(StatusNode.child(0).attr("src")), StatusView);
	
								StatusView.setPadding(5, 5, 5, 5);
	
								args.addToView(Rows.get(Rows.size() - 1), StatusView);
								
								StatusNum++;
							}

							
						} 
						
					} catch (Exception e6) {
						ProcessException("e6", e6, AccountView, args, ThisContext);
					}
					
					// so we can position the box horizontally in the relative layout
					final RelativeLayout PointsWrapper = new RelativeLayout(ThisContext);
					PointsWrapper.setPadding(10, 10, 10, 10); // l, t, r, b
					
					
					/// *** Member Rep Total Box ***
					try {
						// Only the first member-rep-total is used; CreateRepBox also sets
						// RetInfo.TotalRep from its large-text child.
						final Node MemberRepBox = AccountContent.getElementsByClass("member-rep-total").get(0);
						
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
						PointsWrapper.addView(CreateRepBox(MemberRepBox, RetInfo, args), layoutParams);
						
						// One handler is shared by both buttons and given the account page and
						// args; each button passes its own list type constant.
						final ArticleList_ItemClickHandler ListButtonClickHandler = new ArticleList_ItemClickHandler();
						ListButtonClickHandler.AccountPage = Page; 
						ListButtonClickHandler.TheArgs = args;
						
						RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
						
						final Button ArticlesButton = new Button(ThisContext);
						ArticlesButton.setText("Articles");
						PointsWrapper.addView(ArticlesButton, layoutParams1);
						
						ArticlesButton.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View view) {
								ListButtonClickHandler.onClick(view, ArticleListProcessor.ProcessArgs.ARTICLES);
							}
						});				
						
						RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
						
						final Button TipTricksButton = new Button(ThisContext);
						TipTricksButton.setText("Tip/Tricks");
						PointsWrapper.addView(TipTricksButton, layoutParams2);
						
						TipTricksButton.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View view) {
								ListButtonClickHandler.onClick(view, ArticleListProcessor.ProcessArgs.TIPS);
							}
						});				
						
						// The row is attached only after the box and both buttons were built; any
						// throw before this leaves the whole row out and e8 reports it.
						args.addToView(AccountView, PointsWrapper);
						
					} catch (Exception e8) {
						ProcessException("e8", e8, AccountView, args, ThisContext);
					}

					
					/// *** Rep Breakdown ***
					try {
						
						// Attached before the boxes are built, so it keeps its place in the layout
						// even if a box fails.
						TableLayout PointsBreakDownWrapper = new TableLayout(ThisContext);
						args.addToView(AccountView, PointsBreakDownWrapper);
						// get the list of rep boxes
						List<Element> RepBoxes =  MemberRepList.getElementsByClass("member-rep-box");

						// Init before use
						int Columns;
						final ArrayList<TableRow> Rows = new ArrayList<TableRow>();
						final List<View> RepBoxViews = new ArrayList<View>();
						
						// Widest measured box; every box is later given this as its minimum width
						// so the columns line up.
						int MaxBoxWidth = 0;
						
						// add them to the breakdown list
						for(int BoxNum = 0; BoxNum < RepBoxes.size(); BoxNum++)
						{
							View BoxView = CreateRepBox(RepBoxes.get(BoxNum), RetInfo, args);
							
							RepBoxViews.add(BoxView);
							
							// Measured before layout so its width is known when choosing the
							// column count.
							BoxView.measure(displaySize.x, displaySize.y);
							
							int BoxWidth = BoxView.getMeasuredWidth();
							
							if (BoxWidth > MaxBoxWidth)
							{
								MaxBoxWidth = BoxWidth;
							}
							
						}
						
						// Columns is the usable width (view width minus 10) divided by the widest
						// box, floored, but at least 2. E.g. width 700 and widest 160 give 690/160
						// = 4.31, so 4 columns; width 300 gives 1.81, so 2. Before layout
						// getWidth() is 0, the quotient is negative, and 2 is used.
						Columns = Math.max(2, (int) Math.floor((double)(AccountView.getWidth() - 10) / MaxBoxWidth));
						
						// now we have a max width, let's spread them out
						for(int BoxNum = 0; BoxNum < RepBoxViews.size(); BoxNum++)
						{
							// need a new row?
							if((BoxNum % Columns) == 0)
							{
								Rows.add(new TableRow(ThisContext));
								args.addToView(PointsBreakDownWrapper, Rows.get(Rows.size() - 1));
							}
							
							// Boxes are placed in their original order, with a new row started
							// when BoxNum is a multiple of Columns.
							View TheView = RepBoxViews.get(BoxNum);
							
							// give every box the same width
							TheView.setMinimumWidth(MaxBoxWidth);
							
							args.addToView(Rows.get(Rows.size() - 1), TheView);
						}
						
					} catch (Exception e9) {
						ProcessException("e9", e9, AccountView, args, ThisContext);
					}
							
					/// *** Awards List ***
		
					try {
						// The fifth sibling holds the awards; with no children nothing is shown,
						// not even the title.
						Element AwardsList = InfoElems.get(4);
						
						if (AwardsList.children().size() > 0)
						{
							String AwardTitleText = "Awards";
							SpannableString AwardTitleSpanStr = new SpannableString(AwardTitleText);
							AwardTitleSpanStr.setSpan(new ArticleTitleSpan(), 0, AwardTitleSpanStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							final TextView AwardTitleView = new TextView(ThisContext);
							AwardTitleView.setTextSize(CodeProjectActivity.BaseFontSize);
							AwardTitleView.setText(AwardTitleSpanStr);
							AwardTitleView.setPadding(0, 10, 0, 0);
							
							args.addToView(AccountView, AwardTitleView);
							
							// The award entries are the children of its first child, each shown as
							// a bulleted line.
							AwardsList = AwardsList.children().get(0);
							
							for (Element AnAwardElem : AwardsList.children())
							{
								// The leading space gives the BulletSpan a one-character range, 0
								// to 1, at the start of the line.
								String AwardText = " " + AnAwardElem.text();
									
								SpannableString AwardSpanStr = new SpannableString(AwardText);
								AwardSpanStr.setSpan(new BulletSpan(), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								final TextView AwardView = new TextView(ThisContext);
								// Award lines use 1.2 times the base font size.
								AwardView.setTextSize(CodeProjectActivity.BaseFontSize * 1.2f);
								AwardView.setText(AwardSpanStr);
								AwardView.setTextColor(CodeProjectActivity.FontColour);
								
								args.addToView(AccountView, AwardView);
							}
						}
					} catch (Exception e10) {
						ProcessException("e10", e10, AccountView, args, ThisContext);
					}
					
	
					/// *** Member Bio ***
					try {
						String BioTitleText = "Bio";
						SpannableString BioTitleSpanStr = new SpannableString(BioTitleText);
						BioTitleSpanStr.setSpan(new ArticleTitleSpan(), 0, BioTitleSpanStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						final TextView BioTitleView = new TextView(ThisContext);
						BioTitleView.setTextSize(CodeProjectActivity.BaseFontSize);
						BioTitleView.setText(BioTitleSpanStr);
						BioTitleView.setPadding(0, 10, 0, 0);
						
						args.addToView(AccountView, BioTitleView);
						
						// The bio's child nodes are walked in order: a elements with text become
						// link spans, br becomes a newline, and text nodes or other elements add
						// their trimmed text. Empty text and text starting with "Link" are
						// skipped.
						Element MemberBio = InfoElems.get(2);
						
						// to create our bio
						// added the trim to remove whitespace from the head and the test to remove those "Link" elems
						
						SpannableStringBuilder MemberBioText = new SpannableStringBuilder();
						
						boolean MakeMemberBioClickable = false;
						
						// the bio contains random a tags, the text in which need to be clickable
						for(Node BioElem : MemberBio.childNodes())
						{
							String Tag = BioElem.nodeName();
							
							if (Tag.equals("a"))
							{
								String Text =  ((Element)BioElem).text().trim();

								if (!Utils.IsNullOrEmpty(Text) && !Text.startsWith("Link"))
								{
									// The start offset is taken before appending, so the span
									// covers exactly the link text just added.
									int start = MemberBioText.length();
									
									// add the span
									MemberBioText.append(Text);
									
									String Url = BioElem.attr("href");
									
									MemberBioText.setSpan(new LinkSpan(args.Actv(), Url), 
															start,
															MemberBioText.length(),
															Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
									
									// Records that at least one link span exists, which decides
									// below whether the view gets a movement method.
									MakeMemberBioClickable = true;
								}
							}
							else if (Tag.equals("br"))
							{
								MemberBioText.append("\n");
							}
							else
							{
								// should be a NodeText
								String Text = "";
								
								// Text nodes are cast to TextNode and other elements give their
								// text; comments and other nodes give none.
								if (Tag.equals("#text"))
								{
									Text = ((TextNode)BioElem).text().trim();
								}
								else if (BioElem instanceof Element)
								{
									Text = ((Element)BioElem).text().trim();
								}
								
								if (!Utils.IsNullOrEmpty(Text) && !Text.startsWith("Link"))
								{
									MemberBioText.append(Text);
								}
							}
						}						
						
						
						// The fourth sibling's text is appended after a blank line, as plain text
						// without spans.
						MemberBio = InfoElems.get(3);
		
						MemberBioText.append("\n\n" + MemberBio.text());
						
						final TextView MemberBioView = new TextView(ThisContext);
						// SPANNABLE buffer type keeps the link spans on the text.
						MemberBioView.setText(MemberBioText, TextView.BufferType.SPANNABLE);
						MemberBioView.setTextColor(CodeProjectActivity.FontColour);
						MemberBioView.setTextSize(CodeProjectActivity.BaseFontSize);

						// LinkMovementMethod lets spans in a TextView receive taps; it is
						// installed only when a link span was added.
						if (MakeMemberBioClickable)
						{
							MakeClickable(MemberBioView);
						}
						
						args.addToView(AccountView, MemberBioView);

					} catch (Exception e11) {
						ProcessException("e11", e11, AccountView, args, ThisContext);
					}

				} catch (Exception e7) {
					ProcessException("e7", e7, AccountView, args, ThisContext);
				}
				
				// Set even when some sections failed, because those errors were caught and
				// displayed rather than thrown.
				RetInfo.Set = true;
				
				result.add(RetInfo);
				
			} catch (Exception e) { }
			
		}
		
		// Called once after every args was tried; the list may be shorter than AllArgs when an
		// args hit the outer catch.
		onComplete(result);
	}
	
	private static void MakeClickable(TextView TheView)
	{
		TheView.setMovementMethod(LinkMovementMethod.getInstance()); // Make links in the text clickable!
	}


	/**
	 * Scans only the direct child nodes of RepBox. A large-text node gives the number and sets
	 * Info.TotalRep, a medium-text node gives the number only, and an a node gives the category
	 * name from its first child. Numbers are parsed after removing commas, e.g. "12,345" becomes
	 * 12345. A non-numeric value, or a category without a number, makes Integer.valueOf throw to
	 * the caller's catch. Returns a padded FrameLayout around one centred TextView.
	 */
	public static View CreateRepBox(Node RepBox, AccountInfo Info, ProcessArgs args)
	{
		final CodeProjectActivity actv = args.Actv();
		final Context ThisContext = actv.ThisContext;
 		
		// could be one of many sub-element types and the rep string may not be initialised
		// so we init here so the shared text view can display
		String RepTypeString = "";
		String RepString = "";
		
		// loop thru and find the values
		for (Node ANode : RepBox.childNodes())
		{
			if (ANode.attr("class").equals("large-text"))
			{
				Element Elem = (Element) ANode;
				RepString = Elem.text();
				Info.TotalRep = Integer.valueOf(RepString.replace(",", ""));
			}
			else if (ANode.attr("class").equals("medium-text"))
			{
				Element Elem = (Element) ANode;
				RepString = Elem.text();
			}
			else if (ANode.nodeName().equals("a"))
			{
				RepTypeString = ANode.childNode(0).outerHtml();
			}
		}
		
		// A known category name stores the number in its own AccountInfo field; unknown or empty
		// names store nothing.
		RepTypeString = RepTypeString.trim();
		
		if (!Utils.IsNullOrEmpty(RepTypeString))
		{
			if (RepTypeString.equals("Author"))
			{
				Info.AuthorRep = Integer.valueOf(RepString.replace(",", ""));
			}
			else if (RepTypeString.equals("Authority"))
			{
				Info.AuthorityRep = Integer.valueOf(RepString.replace(",", ""));
			}
			else if (RepTypeString.equals("Debator"))
			{
				Info.DebatorRep = Integer.valueOf(RepString.replace(",", ""));
			}
			else if (RepTypeString.equals("Editor"))
			{
				Info.EditorRep = Integer.valueOf(RepString.replace(",", ""));
			}
			else if (RepTypeString.equals("Enquirer"))
			{
				Info.EnquirerRep = Integer.valueOf(RepString.replace(",", ""));
			}
			else if (RepTypeString.equals("Organiser"))
			{
				Info.OrganiserRep = Integer.valueOf(RepString.replace(",", ""));
			}
			else if (RepTypeString.equals("Participant"))
			{
				Info.ParticipantRep = Integer.valueOf(RepString.replace(",", ""));
			}
		}
		
		
		// get the platinum, gold, silver, or bronze string for the classname
		String ClassString = RepBox.attr("class");
		
		// The background is chosen by substring of the box's class attribute, checked from
		// platinum down to bronze; no match keeps the none drawable.
		Drawable MemberRepBg = actv.resources.getDrawable(R.drawable.none_rounded_rectangle);
		
		if (ClassString.contains("platinum"))
		{
			MemberRepBg = actv.resources.getDrawable(R.drawable.platinum_rounded_rectangle);
		}
		else if (ClassString.contains("gold"))
		{
			MemberRepBg = actv.resources.getDrawable(R.drawable.gold_rounded_rectangle);
		}
		else if (ClassString.contains("silver"))
		{
			MemberRepBg = actv.resources.getDrawable(R.drawable.silver_rounded_rectangle);
		}
		else if (ClassString.contains("bronze"))
		{
			MemberRepBg = actv.resources.getDrawable(R.drawable.bronze_rounded_rectangle);
		}

		final TextView AllPointsView = new TextView(ThisContext);
		AllPointsView.setPadding(15, 15, 15, 15);
		AllPointsView.setBackgroundDrawable(MemberRepBg);
		AllPointsView.setGravity(Gravity.CENTER);
		
		AllPointsView.setTextSize(CodeProjectActivity.BaseFontSize);
		AllPointsView.setTextColor(CodeProjectActivity.FontColour);
		
		// Text is the number, a space, then a newline and the category if one was found, e.g.
		// "1,234 \nAuthor". Bold italic and 1.3 times size cover only the number's characters.
		SpannableString SpanStr = new SpannableString(RepString + " " + (!Utils.IsNullOrEmpty(RepTypeString) ? "\n" + RepTypeString : ""));
		SpanStr.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, RepString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		SpanStr.setSpan(new RelativeSizeSpan(1.3f), 0, RepString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		AllPointsView.setText(SpanStr, TextView.BufferType.SPANNABLE);

		FrameLayout Wrapper = new FrameLayout(ThisContext);
		Wrapper.addView(AllPointsView);
		Wrapper.setPadding(5, 5, 5, 5);
		
		return Wrapper;
	}

	/**
	 * Shows the section label, the exception message and the full stack trace as a text view added
	 * to ParentView, so failures appear in the layout.
	 */
	private static void ProcessException(String errorName,
			Exception error, ViewGroup ParentView, ProcessArgs args, Context ThisContext) {

		TextView ErrorView = new TextView(ThisContext);
		ErrorView.setTextSize(CodeProjectActivity.BaseFontSize);
		ErrorView.setText(errorName + ":\n" + error.getMessage() + "\n" + Arrays.toString(error.getStackTrace()));
		args.addToView(ParentView, ErrorView);
		
	}

	
	/* Interfaces */
	
	public interface ProcessArgs {	
		/**
		 * The parsed account page read by run().
		 */
		Document account();
		/**
		 * Supplies the context, AccountLayout, image loader and resources used while building
		 * views.
		 */
		CodeProjectActivity Actv();
		/**
		 * Most views in run() are attached through this; the points row and the rep box wrapper
		 * add their children directly.
		 */
		void addToView(final ViewGroup parent, final View view);
	}

}
