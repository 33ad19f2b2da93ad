/*
 * Main screen of a tabbed Android reader for the site at CPUrl. It builds a home tab holding four
 * inner lists of the latest items, plus article, forums, search and account tabs. It fetches pages
 * through GetWebPageManager and hands the parsed jsoup documents to processor classes, which add
 * views back on the UI thread. Every fetch registers a callback in GetPageContentCallbacks, so
 * onPause can cancel pending requests before saving state. Navigation state sits in shared fields:
 * the current article, account and search, one bounded back stack per tab, and a two-list article
 * history. onCreate restores this state from the PREFS_NAME file and onPause writes it back, so
 * the key names and the "index¬value" encodings on both sides must stay in step.
 */
package ecn.android.CodeProject;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.fedorvlasov.lazylist.FileCache;
import com.fedorvlasov.lazylist.ImageLoader;

import ecn.android.CodeProject.Processors.AccountInfo;
import ecn.android.CodeProject.Processors.AccountProcessor;
import ecn.android.CodeProject.Processors.ArticleHistoryList_ItemClickHandler;
import ecn.android.CodeProject.Processors.ArticleInfo;
import ecn.android.CodeProject.Processors.ArticleListProcessor;
import ecn.android.CodeProject.Processors.ArticleProcessor;
import ecn.android.CodeProject.Processors.SearchInfo;
import ecn.android.CodeProject.Processors.SearchProcessor;
import ecn.android.CodeProject.Spans.ArticleRatingSpan;
import ecn.android.CodeProject.Spans.ArticleTitleSpan;
import ecn.android.CodeProject.Spans.SearchTitleSpan;
import ecn.android.CodeProject.ThreadManagement.ThreadManager;
import ecn.android.CodeProject.Updater.UpdateManager;
import ecn.android.CodeProject.Utilities.Utils;
import ecn.android.CodeProject.Web.GetWebPageManager;
import ecn.android.CodeProject.Web.UrlReq;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Outer tab indices follow the order in which LoadTabs adds the tabs: 0 home, 1 articles, 2
 * forums, 3 search, 4 account. The menu, Back-key and tab-change handlers all hard-code these
 * numbers, so reordering the addTab calls means updating every one of them.
 */
public class CodeProjectActivity extends CacheCapableActivity
{
	public static final String AppVersion = "1.1.6 U9";
	
	/**
	 * -1 means no id is known. onPause removes the preference key in that case and stores the
	 * value otherwise, and onCreate reads it back only when the key exists.
	 */
	public long UpdateFileId = -1;
	public boolean AutoUpdate = true;
	/**
	 * Written on every pause. When the stored value is true at the next start, onCreate only shows
	 * an "updated" toast; it does not copy the value into this field.
	 */
	public boolean Updating = false;
	public boolean UpdateToDevBuilds = false;
	private UpdateManager TheUpdateManager = new UpdateManager();
	
	public static final String PREFS_NAME = "CodeProject_Prefs";
	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to route
	 * each result to Restart, BookmarksActivityResult or SelectForumResult.
	 */
	public static final int CP_PREFS_REQUEST = 100;
	public static final int BOOKMARKS_REQUEST = 101;
	public static final int SELECT_FORUM_REQUEST = 102;
	/**
	 * MakeURL prepends this base to site-relative paths. HandleLinkClick uses it to tell site
	 * links from external ones, and Login turns its scheme into https to build the log-on address.
	 */
	public static final String CPUrl = "http://www.codeproject.com";
	
	public TabHost tabHost = null;
	private TabHost HomeTabTabHost = null;
	
	/**
	 * Each list is paired with one of the Hashtables below. The list shows titles, and the table
	 * maps each title to the absolute URL that is loaded when the row is tapped.
	 */
	ListView LatestArticlesList = null;
	ListView LatestTipTricksList = null;
	ListView LatestTechBlogsList = null;
	ListView LatestBestPicksList = null;
	ScrollView ArticleScrollView = null;
	ScrollView AccountScrollView = null;
	ScrollView SearchScrollView = null;
	ScrollView ForumsScrollView = null;
	
	LinearLayout SearchLayout = null;
	public LinearLayout ArticleLayout = null;
	public LinearLayout AccountLayout = null;
	public LinearLayout SearchResultsLayout = null;
	
	private EditText SearchBox = null;
	private Button SearchButton = null;

	public Activity ThisContext = null;
	
	/**
	 * Filled by LoadLatest and keyed by the title text shown in the row. Two items with the same
	 * title keep only the URL put last, so both rows open the same page.
	 */
	final Hashtable<String, String> LatestArticles = new Hashtable<String, String>();
	final Hashtable<String, String> LatestTipTricks = new Hashtable<String, String>();
	final Hashtable<String, String> LatestTechBlogs = new Hashtable<String, String>();
	final Hashtable<String, String> LatestBestPicks = new Hashtable<String, String>();
	
	public Resources resources = null;//For accessing resources.
	
	/**
	 * Static so that other classes can read the colours. The LoadLatest adapters read them each
	 * time a row is drawn, so a change shows on the next redraw.
	 */
	public static int FontColour = Color.BLACK;
	public static int LightFontColour = Color.LTGRAY;
	public static int BgColour = Color.WHITE;
	/**
	 * Stays 0 until LoadResources sets it. The tab-change listeners paint the selected tab with it
	 * and paint the others with BgColour.
	 */
	public static int CPColour = 0;
	/**
	 * Default size for list rows. LoadPreferences replaces it with the stored "BaseFontSize" on
	 * every resume when that key exists.
	 */
	public static float BaseFontSize = 14;
	
	public ImageLoader articlesImageLoader = null;
	public ImageLoader accountsImageLoader = null;
	
	public FileCache fileCache = null;
	
	public ProgressDialog LoadingDlg = null;
	
	/**
	 * After LoadArticle this holds the absolute URL, and it is empty before any article loads.
	 * LoadArticle compares against it to skip reloading the page already shown.
	 */
	public String CurrentArticleUrl = "";
	public String CurrentSearch = "";
	public String CurrentAccountUrl = "";
	private String CurrentUser_AccountUrl = "";
	/**
	 * One-based page number placed in the search URL. PerformSearch resets it to 1 for a new query
	 * and keeps it on refresh, so Next and Prev can change it and then refresh.
	 */
	public int CurrentSearchPage = 1;
	
	/**
	 * Each stack has its most recent entry on top and is capped at 25 by removing index 0, which
	 * is the bottom and oldest entry of a Stack. The article stack can also hold
	 * "#article_position:x:y" entries pushed by ScrollToAnchor.
	 */
	public Stack<String> Articles_BackList = new Stack<String>();
	public Stack<String> Accounts_BackList = new Stack<String>();
	public Stack<String> Searches_BackList = new Stack<String>();
	
	/**
	 * Two parallel lists that share indices: the URL at i goes with the title at i. The oldest
	 * entry is at 0 and the most recently viewed at the end, with at most 25 entries.
	 */
	public ArrayList<String> ArticleHistory_Urls = new ArrayList<String>();
	public ArrayList<String> ArticleHistory_Titles = new ArrayList<String>();
	
	public SearchInfo CurrentSearchInfo = null;
	
	public ArticleInfo CurrentArticleInfo = null;
	private AccountInfo CurrentUser_AccountInfo = new AccountInfo();
	private ArrayList<Integer> SearchTypes = new ArrayList<Integer>();
	
	/**
	 * Requests still in flight. Each callback adds itself before its request starts and removes
	 * itself in both onGotPageContent and Cancel, so the list holds only unfinished work.
	 */
	public ArrayList<GetWebPageManager.GetPageContentCallback> GetPageContentCallbacks = new ArrayList<GetWebPageManager.GetPageContentCallback>();
	
	public boolean LoggedIn = false;
	
	/**
	 * True from onCreate until startup or onResume completes. While it is set, the outer
	 * tab-change listener does not auto-load the user's account as tabs are switched during setup
	 * and restore.
	 */
	private boolean Loading = false;
	
	/**
	 * The ArrayBlockingQueue is created fair with room for four pending tasks. The same manager is
	 * passed to every article, account and search processor.
	 */
	public final ThreadManager threadManager = new ThreadManager(2, 4, 100, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<Runnable>(4, true));
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        // The layout must be set before LoadViews looks up MainTabHost with findViewById.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        Loading = true;
        ThisContext = this;
        
        // Startup runs in stages, and each stage runs only if every earlier one returned true. A
        // false result leads to Exit(), which finishes the activity.
        boolean OK = LoadResources();
        if (OK)
    		OK = LoadDialogs();
    	else
    		Exit();
    	if (OK)
    		OK = LoadViews();
        else
    		Exit();
    	if (OK)
    		OK = LoadTabs();
    	else
    		Exit();
    	if (OK)
    		OK = SetEventListeners();
    	else
    		Exit();
    	if (OK)
    	{
        	// Switching away and back makes the change listeners, installed just before by
        	// SetEventListeners, fire for tab 0, so the starting tab receives its highlight
        	// colour. The inner home tabs are toggled the same way.
        	tabHost.setCurrentTab(1);
        	tabHost.setCurrentTab(0);
        	HomeTabTabHost.setCurrentTab(1);
        	HomeTabTabHost.setCurrentTab(0);
    		//Load details from pref file.
    		try
    		{
    			// Mode 0 opens the preference file as private to the app.
    			SharedPreferences sis = getSharedPreferences(PREFS_NAME, 0);
    			OK = (sis != null);
    			if (OK)
    			{
    				// This inner try keeps a failure in the update-related reads or in
    				// CheckForUpdates from skipping the session and account restore below.
    				try
    				{
	    				if (sis.contains("UpdateFileId"))
	    					UpdateFileId = sis.getLong("UpdateFileId", -1);
	    				if (sis.contains("AutoUpdate"))
	    					AutoUpdate = sis.getBoolean("AutoUpdate", true);
	    				if (sis.contains("Updating"))
	    				{
	    					// The local variable hides the field of the same name, so only the
	    					// toast depends on the stored flag.
	    					boolean Updating = sis.getBoolean("Updating", false);
	    					if (Updating)
	    						ShowLongToast("Updated to latest version.");
	    				}
	    				if (sis.contains("UpdateToDev"))
		    				UpdateToDevBuilds = sis.getBoolean("UpdateToDev", false);
	    				if (AutoUpdate)
	    					TheUpdateManager.CheckForUpdates(this);
    				}catch (Exception ex) { }
    				// This order matters. LoadPreviousSession refills Accounts_BackList, and
    				// LoadInitialAccountInfo then pops from that stack and may push back onto it.
    				OK = LoadPreviousSession(sis);
    				if (!OK)
    					ShowLongToast("Failed to load previous session.");
    				OK = LoadInitialAccountInfo(sis);
    				if (!OK)
    					ShowLongToast("Failed to load account info.");
    			}
    			// Clearing Loading here lets later tab changes trigger the account auto-load;
    			// onResume clears it again.
    			Loading = false;
    		}catch (Exception e) { }
    	}
    }
    private boolean LoadResources()
    {
    	try
    	{
    		// rgb(255, 153, 0) is the highlight colour the tab-change listeners paint on the
    		// selected tab.
    		CPColour = Color.rgb(255, 153, 0);
    		resources = this.getResources();
    		// One cache serves both image loaders and also holds page files, which
    		// ClearArticleCache later looks up through the same object.
    		fileCache = new FileCache(getApplicationContext());
			articlesImageLoader = new ImageLoader(fileCache);
			accountsImageLoader = new ImageLoader(fileCache);
    		return true;
    	}catch (Exception e)
    	{
    		return false;
    	}
    }
    private boolean LoadDialogs()
    {
    	try
    	{
    		// Created once and reused: ShowLoadingDialog and HideLoadingDialog show and hide this
    		// same instance around the login request.
    		LoadingDlg = new ProgressDialog(ThisContext);
    		LoadingDlg.setMessage("Loading...");
    		LoadingDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		return true;
    	}catch (Exception ex)
    	{
    		return false;
    	}
    }
    /**
     * Builds every content view in code; only the two TabHosts come from layouts. The tab
     * factories return these prebuilt views, so the content and its scroll position survive tab
     * switches. Any exception makes the method return false, and onCreate then exits.
     */
    private boolean LoadViews()
    {
    	try
    	{
    		//Tabs:
        	tabHost = (TabHost)findViewById(R.id.MainTabHost);
            tabHost.setup();
            tabHost.setBackgroundColor(BgColour);
            
            LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent because the home tab's factory later returns it as that
            // tab's content. setup() must run before any tab is added to it.
            HomeTabTabHost = (TabHost)inflater.inflate(R.layout.hometabtabhost, null);
            HomeTabTabHost.setup();
            ArticleScrollView = new ScrollView(ThisContext);
            ArticleScrollView.setSmoothScrollingEnabled(true);
            ArticleScrollView.setBackgroundColor(BgColour);
            ArticleLayout = new LinearLayout(ThisContext);
            ArticleLayout.setOrientation(LinearLayout.VERTICAL);
            ArticleScrollView.addView(ArticleLayout);
            AccountScrollView = new ScrollView(ThisContext);
            AccountScrollView.setSmoothScrollingEnabled(true);
            AccountScrollView.setBackgroundColor(BgColour);
            AccountLayout = new LinearLayout(ThisContext);
            AccountLayout.setOrientation(LinearLayout.VERTICAL);
            AccountLayout.setPadding(10, 10, 10, 10);
            AccountScrollView.addView(AccountLayout);
            SearchScrollView = new ScrollView(ThisContext);
            SearchScrollView.setSmoothScrollingEnabled(true);
            SearchScrollView.setBackgroundColor(BgColour);
            SearchLayout = new LinearLayout(ThisContext);
            SearchLayout.setOrientation(LinearLayout.VERTICAL);
            SearchLayout.setPadding(10, 10, 10, 10);
            // Sits below the search box and button. PerformSearch clears only this layout, so the
            // input controls stay in place across searches.
            SearchResultsLayout = new LinearLayout(ThisContext);
            SearchResultsLayout.setOrientation(LinearLayout.VERTICAL);
            SearchResultsLayout.setPadding(0, 0, 0, 0);
            SearchScrollView.addView(SearchLayout);
            SearchBox = new EditText(ThisContext);
            SearchButton = new Button(ThisContext);
            SearchBox.setText("Search...");
            SearchButton.setText("Search");
            SearchLayout.addView(SearchBox);
            SearchLayout.addView(SearchButton);
            SearchLayout.addView(SearchResultsLayout);
            ForumsScrollView = new ScrollView(ThisContext);
            ForumsScrollView.setSmoothScrollingEnabled(true);
            ForumsScrollView.setBackgroundColor(BgColour);
            LatestArticlesList = new ListView(ThisContext);
            LatestArticlesList.setEnabled(true);
            LatestArticlesList.setBackgroundColor(BgColour);
            LatestTipTricksList = new ListView(ThisContext);
            LatestTipTricksList.setEnabled(true);
            LatestTipTricksList.setBackgroundColor(BgColour);
            LatestTechBlogsList = new ListView(ThisContext);
            LatestTechBlogsList.setEnabled(true);
            LatestTechBlogsList.setBackgroundColor(BgColour);
            LatestBestPicksList = new ListView(ThisContext);
            LatestBestPicksList.setEnabled(true);
            LatestBestPicksList.setBackgroundColor(BgColour);
    		return true;
    	}catch (Exception ex)
    	{
    		return false;
    	}
    }
    /**
     * Adds the five outer tabs with icon indicators, then styles the indicators of both TabHosts.
     * The home factory adds the four inner tabs when it runs, and the second styling loop can only
     * find indicators once those tabs exist.
     */
    private boolean LoadTabs()
    {
    	try
    	{
    		ImageView IndicatorView = new ImageView(ThisContext); 
    		IndicatorView.setImageDrawable(resources.getDrawable(R.drawable.home_icon));
    		// Inner tab order is Best Picks 0, Articles 1, Tip/Tricks 2, Tech Blogs 3. onCreate
    		// toggles the inner TabHost between indices 1 and 0 based on this order.
    		TabHost.TabSpec spec = tabHost.newTabSpec("home").setIndicator(IndicatorView).setContent(new TabContentFactory()
    		{
				public View createTabContent(String arg0) 
				{
					// Each inner factory wraps a title line and the matching prebuilt ListView in
					// a new vertical LinearLayout. The list object is the one LoadLatest later
					// fills and SetEventListeners wires.
					TabSpec BestPicksTabSpec = HomeTabTabHost.newTabSpec("latest_bestpicks").setIndicator("Best Picks").setContent(new TabContentFactory()
		            {
						public View createTabContent(String tag) 
						{
							LinearLayout WrapperLayout = new LinearLayout(ThisContext);
							WrapperLayout.setOrientation(LinearLayout.VERTICAL);
							TextView LatestBestPicks_TitleText = new TextView(ThisContext);
							SpannableString Text = new SpannableString("Latest Best Picks");
							Text.setSpan(new ArticleTitleSpan(), 0, Text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							LatestBestPicks_TitleText.setText(Text, TextView.BufferType.SPANNABLE);
							LatestBestPicks_TitleText.setTextSize(20);
				            LatestBestPicks_TitleText.setTextColor(FontColour);
				            WrapperLayout.addView(LatestBestPicks_TitleText);
				            WrapperLayout.addView(LatestBestPicksList);
				            WrapperLayout.setBackgroundColor(BgColour);
							return WrapperLayout;
						}
		            });
					HomeTabTabHost.addTab(BestPicksTabSpec);
					
					TabSpec ArticlesTabSpec = HomeTabTabHost.newTabSpec("latest_articles").setIndicator("Articles").setContent(new TabContentFactory()
		            {
						public View createTabContent(String tag) 
						{
							LinearLayout WrapperLayout = new LinearLayout(ThisContext);
							WrapperLayout.setOrientation(LinearLayout.VERTICAL);
							TextView LatestArticles_TitleText = new TextView(ThisContext);
							SpannableString Text = new SpannableString("Latest Articles");
							Text.setSpan(new ArticleTitleSpan(), 0, Text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							LatestArticles_TitleText.setText(Text, TextView.BufferType.SPANNABLE);
							LatestArticles_TitleText.setTextSize(20);
				            LatestArticles_TitleText.setTextColor(FontColour);
				            WrapperLayout.addView(LatestArticles_TitleText);
				            WrapperLayout.addView(LatestArticlesList);
				            WrapperLayout.setBackgroundColor(BgColour);
							return WrapperLayout;
						}
		            });
					HomeTabTabHost.addTab(ArticlesTabSpec);
					
					TabSpec TipTricksTabSpec = HomeTabTabHost.newTabSpec("latest_tiptricks").setIndicator("Tip/Tricks").setContent(new TabContentFactory()
		            {
						public View createTabContent(String tag) 
						{
							LinearLayout WrapperLayout = new LinearLayout(ThisContext);
							WrapperLayout.setOrientation(LinearLayout.VERTICAL);
							TextView LatestTipTricks_TitleText = new TextView(ThisContext);
							SpannableString Text = new SpannableString("Latest Tip/Tricks");
							Text.setSpan(new ArticleTitleSpan(), 0, Text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							LatestTipTricks_TitleText.setText(Text, TextView.BufferType.SPANNABLE);
							LatestTipTricks_TitleText.setTextSize(20);
							LatestTipTricks_TitleText.setTextColor(FontColour);
				            WrapperLayout.addView(LatestTipTricks_TitleText);
				            WrapperLayout.addView(LatestTipTricksList);
				            WrapperLayout.setBackgroundColor(BgColour);
							return WrapperLayout;
						}
		            });
					HomeTabTabHost.addTab(TipTricksTabSpec);
					
					TabSpec TechBlogsTabSpec = HomeTabTabHost.newTabSpec("latest_techblogs").setIndicator("Tech Blogs").setContent(new TabContentFactory()
		            {
						public View createTabContent(String tag) 
						{
							LinearLayout WrapperLayout = new LinearLayout(ThisContext);
							WrapperLayout.setOrientation(LinearLayout.VERTICAL);
							TextView LatestTechBlogs_TitleText = new TextView(ThisContext);
							SpannableString Text = new SpannableString("Latest Tech Blogs");
							Text.setSpan(new ArticleTitleSpan(), 0, Text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							LatestTechBlogs_TitleText.setText(Text, TextView.BufferType.SPANNABLE);
							LatestTechBlogs_TitleText.setTextSize(20);
							LatestTechBlogs_TitleText.setTextColor(FontColour);
				            WrapperLayout.addView(LatestTechBlogs_TitleText);
				            WrapperLayout.addView(LatestTechBlogsList);
				            WrapperLayout.setBackgroundColor(BgColour);
							return WrapperLayout;
						}
		            });
					HomeTabTabHost.addTab(TechBlogsTabSpec);
					
					return HomeTabTabHost;
				}
    		});
    		tabHost.addTab(spec);
    		
    		ImageView IndicatorView1 = new ImageView(ThisContext); 
    		IndicatorView1.setImageDrawable(resources.getDrawable(R.drawable.articles_icon));
    		spec = tabHost.newTabSpec("articles").setIndicator(IndicatorView1).setContent(new TabContentFactory()
    		{
				public View createTabContent(String arg0) 
				{
					return ArticleScrollView;
				}
    		});
    		tabHost.addTab(spec);
            
    		ImageView IndicatorView2 = new ImageView(ThisContext);
    		IndicatorView2.setImageDrawable(resources.getDrawable(R.drawable.forums_icon));
            spec = tabHost.newTabSpec("forums").setIndicator(IndicatorView2).setContent(new TabContentFactory()
    		{
		    	public View createTabContent(String arg0) 
		    	{
		    		// A new "Select Forum" button is built and added to ForumsScrollView each time
		    		// this factory runs. Tapping it opens the forum picker through SelectForum.
		    		Button SelectForumButton = new Button(ThisContext);
		    		SelectForumButton.setWidth(LinearLayout.LayoutParams.FILL_PARENT);
		    		SelectForumButton.setText("Select Forum");
		    		SelectForumButton.setOnClickListener(new View.OnClickListener() 
		    		{
		    			public void onClick(View arg0) { SelectForum(); }
		    		});
		    		ForumsScrollView.addView(SelectForumButton);
		    		return ForumsScrollView;
		    	}
    		});
    		tabHost.addTab(spec);
    		
    		ImageView IndicatorView3 = new ImageView(ThisContext);
    		IndicatorView3.setImageDrawable(resources.getDrawable(R.drawable.search_icon));
    		spec = tabHost.newTabSpec("search").setIndicator(IndicatorView3).setContent(new TabContentFactory()
    		{
    			
				public View createTabContent(String arg0) 
				{
					return SearchScrollView;
				}
    		});
    		tabHost.addTab(spec);
    		
    		ImageView IndicatorView4 = new ImageView(ThisContext);
    		IndicatorView4.setImageDrawable(resources.getDrawable(R.drawable.account_icon));
    		spec = tabHost.newTabSpec("account").setIndicator(IndicatorView4).setContent(new TabContentFactory()
    		{
    			
				public View createTabContent(String arg0) 
				{
					return AccountScrollView;
				}
    		});
    		tabHost.addTab(spec);
    		
    		// Gives every outer indicator a height of 50 pixels and the background colour. The
    		// title TextView is missing for image-only indicators, which is why it is checked for
    		// null.
    		int iCnt = tabHost.getTabWidget().getChildCount();
    		for (int i=0; i<iCnt; i++)
    		{
    			View CWidgetTab = tabHost.getTabWidget().getChildAt(i);
    			CWidgetTab.getLayoutParams().height = 50;
    			CWidgetTab.setBackgroundColor(CodeProjectActivity.BgColour);
    			TextView tv = (TextView)CWidgetTab.findViewById(android.R.id.title);
                if (tv != null)
                {
                	tv.setTextColor(CodeProjectActivity.FontColour);
                	tv.setBackgroundColor(CodeProjectActivity.BgColour);
                }
    		}
    		iCnt = HomeTabTabHost.getTabWidget().getChildCount();
    		for (int i=0; i<iCnt; i++)
    		{
    			View CWidgetTab = HomeTabTabHost.getTabWidget().getChildAt(i);
    			CWidgetTab.getLayoutParams().height = 50;
    			CWidgetTab.setBackgroundColor(CodeProjectActivity.BgColour);
    			// Inner indicators also get a minimum width of 160 pixels, in addition to the
    			// styling applied to the outer ones.
    			CWidgetTab.setMinimumWidth(160);
    			TextView tv = (TextView)CWidgetTab.findViewById(android.R.id.title);
                if (tv != null)
                {
                	tv.setTextColor(CodeProjectActivity.FontColour);
                	tv.setBackgroundColor(CodeProjectActivity.BgColour);
                }
    		}
    		return true;
    	}catch (Exception e)
    	{
    		return false;
    	}
    }
    /**
     * Wires the search button, the four list-item clicks and both tab-change highlight listeners.
     * onCreate calls it after the views and tabs exist, because every listener captures those
     * fields.
     */
    private boolean SetEventListeners()
    {
    	try
    	{
    		SearchButton.setOnClickListener(new View.OnClickListener() 
            {
    			public void onClick(View arg0) 
    			{ 
    				// The search box text goes in as a new search: IsBack false and Refresh false,
    				// so the page resets to 1 and the previous term is pushed onto
    				// Searches_BackList.
    				PerformSearch(SearchBox.getText().toString(), false, false);
    			}
    		});
    		LatestArticlesList.setOnItemClickListener(new ListView.OnItemClickListener() 
    		{
    			@Override
    		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
    		    {
    				// The row text is the title key. It is looked up in the matching Hashtable,
    				// and the resulting URL loads on the articles tab, which is selected first.
    				tabHost.setCurrentTab(1);
    				LoadArticle(MakeURL(LatestArticles.get(((TextView)view).getText())));
    		    }
    		});
    		LatestTipTricksList.setOnItemClickListener(new ListView.OnItemClickListener() 
    		{
    			@Override
    		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
    		    {
    				tabHost.setCurrentTab(1);
    				LoadArticle(MakeURL(LatestTipTricks.get(((TextView)view).getText())));
    		    }
    		});
    		LatestTechBlogsList.setOnItemClickListener(new ListView.OnItemClickListener() 
    		{
    			@Override
    		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
    		    {
    				tabHost.setCurrentTab(1);
    				LoadArticle(MakeURL(LatestTechBlogs.get(((TextView)view).getText())));
    		    }
    		});
    		LatestBestPicksList.setOnItemClickListener(new ListView.OnItemClickListener() 
    		{
    			@Override
    		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
    		    {
    				tabHost.setCurrentTab(1);
    				LoadArticle(MakeURL(LatestBestPicks.get(((TextView)view).getText())));
    		    }
    		});
    		
    		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() 
    		{
    			// Remembers the previously selected tab so its background can be reset. It is -1
    			// until the first change, when there is nothing to reset.
    			int CTabIndex = -1;
    			public void onTabChanged(String tabId) 
    			{
					if (CTabIndex != -1)
						tabHost.getTabWidget().getChildAt(CTabIndex).setBackgroundColor(CodeProjectActivity.BgColour);
					CTabIndex = tabHost.getCurrentTab();
					tabHost.getTabWidget().getChildAt(CTabIndex).setBackgroundColor(CodeProjectActivity.CPColour);
	    			tabHost.getCurrentTabView().requestLayout();//Update the tab.
	    			// After startup, opening tab 4 with no account shown loads the signed-in
	    			// user's page. If CurrentUser_AccountUrl is still empty, LoadAccount returns
	    			// without doing anything.
	    			if (!Loading)
	    			{
						if (CTabIndex == 4)
							if (Utils.IsNullOrEmpty(CurrentAccountUrl))
								LoadAccount(CurrentUser_AccountUrl);
    				}
    			}
        	});
    		// Same highlight scheme as the outer tabs, except that the selected indicator's title
    		// text also takes the highlight background and a deselected title is reset to the
    		// normal colours.
    		HomeTabTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() 
    		{
    			int CTabIndex = -1;
    			public void onTabChanged(String tabId) 
    			{
					if (CTabIndex != -1)
					{
						View CWidgetTab = HomeTabTabHost.getTabWidget().getChildAt(CTabIndex);
						CWidgetTab.setBackgroundColor(CodeProjectActivity.BgColour);
						TextView tv = (TextView)CWidgetTab.findViewById(android.R.id.title);
		                if (tv != null)
		                {
		                	tv.setTextColor(CodeProjectActivity.FontColour);
		                	tv.setBackgroundColor(CodeProjectActivity.BgColour);
		                }
					}
					CTabIndex = HomeTabTabHost.getCurrentTab();
					View CWidgetTab = HomeTabTabHost.getTabWidget().getChildAt(CTabIndex);
					CWidgetTab.setBackgroundColor(CodeProjectActivity.CPColour);
	    			TextView tv = (TextView)CWidgetTab.findViewById(android.R.id.title);
	                if (tv != null)
	                {
	                	tv.setTextColor(CodeProjectActivity.FontColour);
	                	tv.setBackgroundColor(CodeProjectActivity.CPColour);
	                }
	    			HomeTabTabHost.getCurrentTabView().requestLayout();//Update the tab.
    			}
        	});
    		
    		return true;
    	}catch (Exception e)
    	{
    		return false;
    	}
    }
    /**
     * Restores the back stacks, article history, last article, server session and outer tab from
     * the preferences. It is the reader for what SaveSession writes, and it returns false only
     * when an exception escapes the outer try.
     */
    private boolean LoadPreviousSession(SharedPreferences sis)
    {
    	try
    	{
    		//Saved lists are "index¬value", in a set that keeps no order.
    		Comparator<String> ByIndex = new Comparator<String>()
    		{
    			// Compares by the numeric prefix before the first "¬", so "10¬x" sorts after
    			// "2¬y". A plain string sort would put "10" before "2".
    			public int compare(String A, String B) { return Integer.valueOf(A.split("¬")[0]).compareTo(Integer.valueOf(B.split("¬")[0])); }
    		};
    		//Get articles backlist.
	    	if (sis.contains("Articles_BackList"))
	    	{
	    		Set<String> BL = sis.getStringSet("Articles_BackList", new HashSet<String>());
	    		String[] BLS = BL.toArray(new String[0]);
	    		Arrays.sort(BLS, ByIndex);
	    		// The limit of 2 keeps any later "¬" inside the value. Pushing in ascending index
	    		// order puts index 0 at the bottom again, which rebuilds the saved stack as it
	    		// was.
	    		for (int i=0; i<BLS.length; i++)
	    			Articles_BackList.push(BLS[i].split("¬", 2)[1]);
	    	}
    		//Get articles history.
	    	if (sis.contains("ArticleHistory"))
	    	{
	    		Set<String> BL = sis.getStringSet("ArticleHistory", new HashSet<String>());
	    		String[] BLS = BL.toArray(new String[0]);
	    		Arrays.sort(BLS, ByIndex);
	    		for (int i=0; i<BLS.length; i++)
	    		{
	    			// History entries have the form "index¬url¬title". Field 1 goes to
	    			// ArticleHistory_Urls and field 2 to ArticleHistory_Titles, at the same
	    			// position in both lists.
	    			String[] Parts = BLS[i].split("¬");
	    			ArticleHistory_Urls.add(Parts[1]);
	    			ArticleHistory_Titles.add(Parts[2]);
	    		}
	    	}
	    	//Get accounts backlist.
	    	if (sis.contains("Accounts_BackList"))
	    	{
	    		Set<String> BL = sis.getStringSet("Accounts_BackList", new HashSet<String>());
	    		String[] BLS = BL.toArray(new String[0]);
	    		Arrays.sort(BLS, ByIndex);
	    		for (int i=0; i<BLS.length; i++)
	    			Accounts_BackList.push(BLS[i].split("¬", 2)[1]);
	    	}
	    	
    		if (sis.contains("CurrentArticleUrl"))
    		{
    			// Reopens the last article. At startup CurrentArticleUrl is still empty, so
    			// LoadArticle pushes nothing onto the back stack for this load.
    			String Url = sis.getString("CurrentArticleUrl", "");
    			if (!Utils.IsNullOrEmpty(Url))
    				LoadArticle(Url);
    		}
    		//Restore the server session GUID if the app was closed less than 30 minutes ago.
    		if (sis.contains("LoggedIn") && sis.contains("SessionGUID") && sis.contains("CloseTime"))
    		{
    			try
    			{
    				// A CloseTime of 10:00 gives a deadline of 10:30. Starting at 10:20 restores
    				// the GUID and login flag, while starting at 10:45 leaves both at their
    				// defaults.
    				long CloseTime = sis.getLong("CloseTime", 0);
    				Calendar cal = Calendar.getInstance();
    				cal.setTimeInMillis(CloseTime);
    				cal.add(Calendar.MINUTE, 30);
    				if (cal.getTimeInMillis() > System.currentTimeMillis())
    				{
		    			// SessionGUID is a static field on GetWebPageManager, so restoring it here
		    			// affects every request made afterwards.
		    			GetWebPageManager.SessionGUID = sis.getString("SessionGUID", "");
		    			LoggedIn = sis.getBoolean("LoggedIn", false);
		    			if (LoggedIn && !Utils.IsNullOrEmpty(GetWebPageManager.SessionGUID))
		    				ShowLongToast("Logged in.");
    				}
    			}catch (Exception e)
    			{
    				ShowShortToast("Could resume previous session.");
    			}
	    	}
	    	// Get the tab index.
	    	if (sis.contains("Tab"))
	    	{
	    		// Restores the saved outer tab. The change listener fires, but Loading is still
	    		// true, so opening the account tab does not trigger the auto-load.
	    		int Tab = sis.getInt("Tab", 0);
	    		tabHost.setCurrentTab(Tab);
	    	} else
	    		tabHost.setCurrentTab(0);
	    	return true;
    	}catch (Exception e)
    	{
    		return false;
    	}
    }
    /**
     * Rebuilds the user's saved reputation baseline and then loads that user's account page. It
     * must run after LoadPreviousSession because it pops from the restored Accounts_BackList.
     */
    private boolean LoadInitialAccountInfo(SharedPreferences sis)
    {
    	try
    	{
    		if (sis.contains("CurrentUser_AccountInfo"))
    		{
    			try
    			{
    				Set<String> Reps = sis.getStringSet("CurrentUser_AccountInfo", null);
    				Iterator<String> Next = Reps.iterator();
    				while (Next.hasNext())
    				{
    					String RepStr = Next.next();
    					// Entries have the form "value:Name". For example, "1234:Total" sets
    					// TotalRep to 1234. Names that match none of the branches are skipped, and
    					// a malformed entry throws into the empty catch, which leaves Set false.
    					String[] Parts = RepStr.split(":");
    					if (Parts[1].equals("Total"))
    						CurrentUser_AccountInfo.TotalRep = Integer.valueOf(Parts[0]);
    					else
    					if (Parts[1].equals("Author"))
    						CurrentUser_AccountInfo.AuthorRep = Integer.valueOf(Parts[0]);
    					else
    					if (Parts[1].equals("Authority"))
    						CurrentUser_AccountInfo.AuthorityRep = Integer.valueOf(Parts[0]);
    					else
    					if (Parts[1].equals("Debator"))
    						CurrentUser_AccountInfo.DebatorRep = Integer.valueOf(Parts[0]);
    					else
                    	if (Parts[1].equals("Editor"))
                    		CurrentUser_AccountInfo.EditorRep = Integer.valueOf(Parts[0]);
    					else
                    	if (Parts[1].equals("Enquirer"))
                    		CurrentUser_AccountInfo.EnquirerRep = Integer.valueOf(Parts[0]);
    					else
                    	if (Parts[1].equals("Organiser"))
                    		CurrentUser_AccountInfo.OrganiserRep = Integer.valueOf(Parts[0]);
    					else
                    	if (Parts[1].equals("Participant"))
                    		CurrentUser_AccountInfo.ParticipantRep = Integer.valueOf(Parts[0]);
    				}
    				// Set marks a stored baseline. LoadAccount reports reputation gains only when
    				// this is true, and SaveAccountInfo writes the values only when it is true.
    				CurrentUser_AccountInfo.Set = true;
    			}catch (Exception ex)
    			{
    			}
    		}
    		if (sis.contains("CurrentUser_AccountUrl"))
    		{
    			// The top of the account back stack is popped to act as the fallback value. It is
    			// pushed back only when it differs from the URL about to load, so that page is not
    			// also waiting on the stack.
    			boolean HasDefault = Accounts_BackList.size() > 0;
    			String Default = (HasDefault ? Accounts_BackList.pop() : "");
	    		CurrentUser_AccountUrl = "/Members/" + sis.getString("CurrentUser_AccountUrl", Default);
	    		if (HasDefault && !CurrentUser_AccountUrl.equals(Default))
	    			Accounts_BackList.push(Default);
	    		// When this request completes, its account callback compares the fetched
	    		// reputation with the baseline restored above.
	    		LoadAccount(CurrentUser_AccountUrl);
    		}
    		return true;
    	}catch (Exception e)
    	{
    		return false;
    	}
    }
    /**
     * Runs after onCreate and on every return to the activity. It applies the display and search
     * preferences, then refetches the latest-items lists.
     */
    @Override 
    protected void onResume()
    {
    	super.onResume();
    	try
    	{
	    	SharedPreferences sis = getSharedPreferences(PREFS_NAME, 0);
    		boolean OK = (sis != null);
    		if (OK)
    		{
    			OK = LoadPreferences(sis);
    			if (!OK)
    				ShowLongToast("Failed to load preferences.");
    			// Runs on every resume. The "Loading..." placeholders appear only while a list is
    			// empty, so lists filled earlier stay visible until the new results arrive.
    			LoadLatest();
    		}
    		Loading = false;
    	}catch (Exception e) { }
    }
    private boolean LoadPreferences(SharedPreferences sis)
    {
    	try
    	{
    		// A missing key counts as rotation allowed, which gives the sensor orientation. Only
    		// an explicit false locks the screen to portrait.
    		boolean Rotates = sis.getBoolean("RotationEnabled", true);
    		if (!Rotates)
    		{
    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    		}
    		else
    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    		if (sis.contains("BaseFontSize"))
    			BaseFontSize = sis.getFloat("BaseFontSize", BaseFontSize);
    		if (sis.contains("SearchTypes"))
    		{
    			// The stored string uses the format written by SavePreferences, for example "[1,
    			// 3]" for Articles and Tip/Tricks.
    			String SearchTypesStr = sis.getString("SearchTypes", "[1, 2, 3]");
    			SearchTypes = Utils.fromString(SearchTypesStr);
    		}
    		// An empty selection means all three types, which matches the rule enforced by
    		// SelectSearchTypes.
    		if (SearchTypes.size() == 0)
    		{
    			SearchTypes.add(1);
    			SearchTypes.add(2);
    			SearchTypes.add(3);
    		}
    		return true;
    	}catch (Exception e)
    	{
    		return false;
    	}
    }
    /**
     * Cancels pending requests, shuts down the thread manager, then writes update state, session,
     * account baseline and search types, and commits them all at once.
     */
    @Override
    protected void onPause()
    {
    	super.onPause();
		try
		{
			// Iterate over a copy, as Cancel() removes the callback from the list.
			for (GetWebPageManager.GetPageContentCallback CB : new ArrayList<GetWebPageManager.GetPageContentCallback>(GetPageContentCallbacks))
				CB.Cancel();
			// The same final threadManager instance is shut down here.
			threadManager.shutdown();
			// Save CodeProject_Prefs
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
			SharedPreferences.Editor editor = settings.edit();
			try
			{
				if (UpdateFileId != -1)
	        		editor.putLong("UpdateFileId", UpdateFileId);
				else
					editor.remove("UpdateFileId");
				editor.putBoolean("Updating", Updating);
			}catch (Exception ex) { }
			// Each saver returns false instead of throwing, which only produces a toast. The
			// commit below still writes whatever values were put before the failure.
			if (!SaveSession(editor))
				ShowShortToast("Failed to save session.");
			if (!SaveAccountInfo(editor))
				ShowShortToast("Failed to save account info.");
			if (!SavePreferences(editor))
				ShowShortToast("Failed to save preferences.");
			// Commit preferences:
			editor.commit();
		}catch (Exception ex) { }
    }
    /**
     * Writes the data LoadPreviousSession reads back. Stack and list order is encoded as an index
     * prefix because a string set has no order.
     */
    private boolean SaveSession(SharedPreferences.Editor editor)
    {
    	try
    	{
    		// Set the tab index.
			editor.putInt("Tab", tabHost.getCurrentTab());
			// Set the articles back list:
			HashSet<String> ArticlesBackList = new HashSet<String>();
			// Stack.get(0) is the bottom entry. A back stack of [a, b] with b on top is stored as
			// {"0¬a", "1¬b"}, and sorting by index then pushing rebuilds it.
			for (int i=0; i<Articles_BackList.size(); i++)
				ArticlesBackList.add(i + "¬" + Articles_BackList.get(i));
			editor.putStringSet("Articles_BackList", ArticlesBackList);
			// Set the articles history:
			HashSet<String> ArticleHistory = new HashSet<String>();
			for (int i=0; i<ArticleHistory_Urls.size(); i++)
				ArticleHistory.add(i + "¬" + ArticleHistory_Urls.get(i) + "¬" + ArticleHistory_Titles.get(i));
			editor.putStringSet("ArticleHistory", ArticleHistory);
			// Set the accounts back list:
			HashSet<String> AccountsBackList = new HashSet<String>();
			for (int i=0; i<Accounts_BackList.size(); i++)
				AccountsBackList.add(i + "¬" + Accounts_BackList.get(i));
			editor.putStringSet("Accounts_BackList", AccountsBackList);
			// Current article:
			if (!Utils.IsNullOrEmpty(CurrentArticleUrl))
				editor.putString("CurrentArticleUrl", CurrentArticleUrl);
			// Current account:
			if (!Utils.IsNullOrEmpty(CurrentAccountUrl))
				editor.putString("CurrentAccountUrl", CurrentAccountUrl);
			if (!Utils.IsNullOrEmpty(CurrentSearch))
				editor.putString("CurrentSearch", CurrentSearch);
			// Set the session guid for the server:
			editor.putBoolean("LoggedIn", LoggedIn);
			// The GUID and close time feed the 30-minute resume rule in LoadPreviousSession.
			editor.putString("SessionGUID", GetWebPageManager.SessionGUID);
			editor.putLong("CloseTime", System.currentTimeMillis());
    		return true;
    	}catch (Exception ex)
    	{
    		return false;
    	}
    }
    /**
     * Stores the user's reputation as "value:Name" strings, which LoadInitialAccountInfo parses. A
     * TotalRep of 1234, for example, becomes "1234:Total". Nothing is written until a baseline has
     * been Set.
     */
    private boolean SaveAccountInfo(SharedPreferences.Editor editor)
    {
    	try
    	{
	    	// Current user account info:
    		if (CurrentUser_AccountInfo != null && CurrentUser_AccountInfo.Set)
    		{
    			try
    			{
	    			Set<String> Reps = new HashSet<String>();
	    			Reps.add(CurrentUser_AccountInfo.TotalRep + ":Total");
	    			Reps.add(CurrentUser_AccountInfo.AuthorRep + ":Author");
	    			Reps.add(CurrentUser_AccountInfo.AuthorityRep + ":Authority");
	    			Reps.add(CurrentUser_AccountInfo.DebatorRep + ":Debator");
	    			Reps.add(CurrentUser_AccountInfo.EditorRep + ":Editor");
	    			Reps.add(CurrentUser_AccountInfo.EnquirerRep + ":Enquirer");
	    			Reps.add(CurrentUser_AccountInfo.OrganiserRep + ":Organiser");
	    			Reps.add(CurrentUser_AccountInfo.ParticipantRep + ":Participant");
	    			editor.putStringSet("CurrentUser_AccountInfo", Reps);
    			}catch (Exception ex) { }
    		}
    		return true;
    	}catch (Exception ex)
    	{
    		return false;
    	}
    }
    private boolean SavePreferences(SharedPreferences.Editor editor)
    {
    	try
    	{
    		// Arrays.toString produces a form like "[1, 2, 3]", the format LoadPreferences reads
    		// back from "SearchTypes".
    		String SearchTypesStr = Arrays.toString(SearchTypes.toArray());
    		editor.putString("SearchTypes", SearchTypesStr);
    		return true;
    	}catch (Exception e)
    	{
    		return false;
    	}
    }
    /**
     * Rebuilds the menu each time it opens, so the items reflect the current tab, login state and
     * search paging. The ids added here are the cases handled in onOptionsItemSelected.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
    	try
    	{
			menu.clear();
			menu.add(0, 1, 0, "Refresh");
    		int CurrentTab = tabHost.getCurrentTab();
	    	if (LoggedIn)
				menu.add(0, 3, 0, "Logout");
			else
				menu.add(0, 3, 0, "Login");
			// Prev appears only above page 1, and Next only below MaxPages. On page 2 of 5 both
			// appear; on page 1 of 1 neither does.
			if (CurrentSearchInfo != null && tabHost.getCurrentTab() == 3 && CurrentSearch != null)
			{
				if (CurrentSearchPage > 1)
					menu.add(0, 6, 0, "Prev");
			}
	    	if (CurrentTab == 3)
	    		menu.add(0, 8, 0, "Types");
	    		
			if (CurrentSearchInfo != null && CurrentTab == 3 && CurrentSearch != null)
				if (CurrentSearchPage < CurrentSearchInfo.MaxPages)
					menu.add(0, 7, 0, "Next");
			
			// Voting needs both a logged-in session and an ArticleId parsed from the article shown
			// on tab 1.
			if (CurrentArticleInfo != null && CurrentTab == 1 && LoggedIn)
				if (CurrentArticleInfo.ArticleId != null)
					menu.add(0, 5, 0, "Vote");
			if (LoggedIn)
			{
				if (CurrentTab == 1)
					if (CurrentArticleInfo != null)
						if (CurrentArticleInfo.ArticleId != null)
							menu.add(0, 10, 0, "+Bookmark");
		    	menu.add(0, 9, 0, "Bookmarks");
			}
			if (CurrentTab == 1)
		    	menu.add(0, 11, 0, "History");

	    	menu.add(0, 2, 0, "Settings");
			menu.add(0, 4, 0, "Exit");
			
			return true;
    	}catch (Exception e)
    	{
    		return false;
    	}
	}
    /**
     * Each case matches an id added in onPrepareOptionsMenu. Id 0 is never added, and unknown ids
     * go to the superclass.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
    	try
    	{
			switch (item.getItemId()) 
			{
				case 0:
					return true;
				case 1:
					// Refresh depends on the current tab. The forums tab (2) has no case, so
					// Refresh does nothing there.
					switch (tabHost.getCurrentTab())
					{
						case 0:
							LoadLatest();
							break;
						case 1:
		        			RefreshArticle();
		        			break;
						case 3:
							RefreshSearch();
		          			break;
						case 4:
							RefreshAccount();
		        			break;
					}
					return true;
				case 2:
					Intent PrefsIntent = new Intent(this, CPPrefsActivity.class);
					ThisContext.startActivityForResult(PrefsIntent, CodeProjectActivity.CP_PREFS_REQUEST);
		    		return true;
				case 3://Login/Logout
					if (LoggedIn)
						Logout();
					else
						Login(new LoginCallback()
						{
							public void onComplete(boolean result)
							{

							}
						});
					return true;
				case 4://Exit
					ThisContext.finish();
					return true;
				case 5://Vote on article
					RateCurrentArticle();
				 	return true;
				case 6:
					PrevSearchPage();
		        	return true;
				case 7:
					NextSearchPage();
		        	return true;
				case 8:
					SelectSearchTypes();
		        	return true;
				case 9:
					OpenBookmarksActivity();
		        	return true;
				case 10:
					BookmarkCurrentArticle();
		        	return true;
				case 11:
					// The history view reuses the article-list click handler with ARTICLES as its
					// argument.
					ArticleHistoryList_ItemClickHandler ArticleHistoryItemClickHandler = new ArticleHistoryList_ItemClickHandler(this);
					ArticleHistoryItemClickHandler.onClick(ArticleListProcessor.ProcessArgs.ARTICLES);
		        	return true;
				default:
					return super.onOptionsItemSelected(item);
			}
    	}catch (Exception e)
    	{
    		return false;
    	}
	}
    /**
     * Shows the rating dialog and, on OK, sends the rating and comment as a GET request. It
     * depends on CurrentArticleInfo, which the menu guarantees only by offering Vote once an
     * ArticleId exists.
     */
    private void RateCurrentArticle()
    {
    	Dialog dialog = new Dialog(ThisContext);
    	dialog.setContentView(R.layout.rating_dialog);
    	Button okButton = (Button)dialog.findViewById(R.id.RatingDialog_OKButton);
    	Button cancelButton = (Button)dialog.findViewById(R.id.RatingDialog_CancelButton);
    	final CodeProjectActivity ThisActv = this;
		okButton.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{
				try
				{
					RatingBar ratingBar = (RatingBar)dialog.findViewById(R.id.RatingDialog_RatingBar);
					EditText commentEdit = (EditText)dialog.findViewById(R.id.RatingDialog_CommentEdit);
					// A rating of 3 or lower needs a non-empty comment. A rating of 3.5 passes
					// this check without one.
					if (ratingBar.getRating() <= 3.0f && commentEdit.getText().length() == 0)
						Toast.makeText(ThisContext, "Ratings <= 3 must have a comment.", Toast.LENGTH_LONG).show();
					else
					{
						Toast.makeText(ThisContext, "Submitting...", Toast.LENGTH_LONG).show();
		        		String Url = "/Script/Ratings/Ajax/RateItem.aspx?";
		        		Url += "obid=" + CurrentArticleInfo.ArticleId;
		        		Url += "&obtid=2";
		        		Url += "&obstid=" + CurrentArticleInfo.ArticleType;
		        		// The cast truncates the rating, so 4.5 stars is sent as rvv=4.
		        		Url += "&rvv=" + (int)ratingBar.getRating();
		        		Url += "&rvc=" + URLEncoder.encode(commentEdit.getText().toString(), "UTF-8");
		        		// The relative URL gains the CPUrl prefix, and because it already contains
		        		// "?" and does not end with "&", MakeURL appends "&".
		        		Url = CodeProjectActivity.MakeURL(Url);
		        		GetWebPageManager.GetPageContentCallback CB = new GetWebPageManager.GetPageContentCallback()
		        		{
							public void onGotPageContent(ArrayList<Document> result) 
							{
								GetPageContentCallbacks.remove(this);
				    			Toast.makeText(ThisContext, "Submitted.", Toast.LENGTH_SHORT).show();
				    			dialog.dismiss();
				    			try
				    			{
				        			// Reads the updated popularity and rating from the response.
				        			// If either element is missing, the exception is swallowed and
				        			// only the "Submitted." toast remains.
				        			Document resultDoc = result.get(0);
				        			String PopularityStr = resultDoc.getElementById("ItemRating_PopularityLnk").text();
				        			String RatingStr = resultDoc.getElementById("ratingVal").text();
				    				Toast.makeText(ThisContext, PopularityStr + "\n" + RatingStr, Toast.LENGTH_LONG).show();
				    			}catch (Exception ex) { }
							}
							// On failure the dialog is also dismissed, so a retry starts again
							// from the Vote menu item.
							public void Cancel() 
							{
								GetPageContentCallbacks.remove(this);
								Toast.makeText(ThisContext, "Failed to submit.", Toast.LENGTH_LONG).show();
								dialog.dismiss();
							}
						};
						GetPageContentCallbacks.add(CB);
		        		GetWebPageManager.GetPageContent(CB, new UrlReq(Url, false, ThisActv));
					}
				}catch (Exception ex) { }
			}
        });
    	
    	cancelButton.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{
				dialog.dismiss();
			}
        });
    	dialog.show();
    }
    /**
     * Sends the bookmark request for the current article as a GET. The Bookmark menu item is
     * offered only when logged in with an ArticleId.
     */
    private void BookmarkCurrentArticle()
    {
    	try
    	{
			Toast.makeText(ThisContext, "Adding " + CurrentArticleInfo.ArticleId + "...", Toast.LENGTH_LONG).show();
    		String Url = "/script/Bookmarks/Add.aspx?";
    		Url += "obid=" + CurrentArticleInfo.ArticleId;
    		Url += "&obtid=2";
    		Url += "&action=AddBookmark";
    		Url += "&bio=true";
    		Url = MakeURL(Url);
    		GetWebPageManager.GetPageContentCallback CB = new GetWebPageManager.GetPageContentCallback()
    		{
				public void onGotPageContent(ArrayList<Document> result) 
				{
					GetPageContentCallbacks.remove(this);
	    			Toast.makeText(ThisContext, "Added.", Toast.LENGTH_SHORT).show();
				}
				public void Cancel() 
				{
					GetPageContentCallbacks.remove(this);
					Toast.makeText(ThisContext, "Failed to add.", Toast.LENGTH_LONG).show();
				}
			};
			GetPageContentCallbacks.add(CB);
    		GetWebPageManager.GetPageContent(CB, new UrlReq(Url, false, this));
    	}catch (Exception e) { }
    }
    /**
     * Lets the user pick which document types a search includes. Index i in the dialog maps to
     * type i+1: Articles 1, Tech Blogs 2, Tip/Tricks 3.
     */
    private void SelectSearchTypes()
    {
    	final String[] SearchTypesStrs = {"Articles", "Tech Blogs", "Tip/Tricks" };
    	// The dialog updates this array in place as items are toggled, so the OK handler reads the
    	// final checked state from it.
    	final boolean[] SearchTypesSelected = new boolean[] { SearchTypes.contains(1), SearchTypes.contains(2), SearchTypes.contains(3) };
    	new AlertDialog.Builder(this)
	       .setMultiChoiceItems(SearchTypesStrs, SearchTypesSelected, new DialogInterface.OnMultiChoiceClickListener()
	       {
	            public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) 
	            {
	            }
	        })
	       .setPositiveButton("OK", new DialogInterface.OnClickListener() 
	       {
	           public void onClick(DialogInterface dialog, int whichButton) 
	           {
	           		SearchTypes.clear();
	           		for (int i=0; i<SearchTypesSelected.length; i++)
	           		{
	           			// Checking Articles and Tip/Tricks gives SearchTypes [1, 3]. Cancel leaves
	           			// the previous list unchanged.
	           			if (SearchTypesSelected[i])
	           				SearchTypes.add(i+1);
	           		}
	           		if (SearchTypes.size() == 0)
	           		{
	           			ShowLongToast("Cannot select none. All selected.");
	           			SearchTypes.add(1);
	           			SearchTypes.add(2);
	           			SearchTypes.add(3);
	           		}
	           }
	       })
	       .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int whichButton) 
	           {
	
	           }
	        }).show();
    }
    /**
     * Fetches the site's home page and refills the four latest-items lists and their title-to-URL
     * tables. It runs on every resume and from Refresh on tab 0.
     */
    private void LoadLatest()
    {
    	try
    	{
    		// Placeholders go in only when the Articles list has no rows. The check looks only at
    		// that list, and all four placeholder adapters are set together.
    		if (LatestArticlesList.getAdapter() == null || LatestArticlesList.getAdapter().isEmpty())
    		{
    			ArrayList<String> ArticleItems = new ArrayList<String>();
    			ArticleItems.add("Loading...");
	    		LatestArticlesList.setAdapter(new ArrayAdapter<String>(ThisContext, android.R.layout.simple_list_item_1, ArticleItems)
				{
	    			public View getView(int position, View convertView, ViewGroup parent)
	    		    {
	    				View view = super.getView(position, convertView, parent);
	    				TextView textView = (TextView) view.findViewById(android.R.id.text1);
	    				textView.setTextColor(FontColour);
	    				textView.setBackgroundColor(BgColour);
	    				textView.setTextSize(BaseFontSize);
	    		        return view;
	    		    }
		    	});
	    		ArrayList<String> TipTrickItems = new ArrayList<String>();
	    		TipTrickItems.add("Loading...");
	    		LatestTipTricksList.setAdapter(new ArrayAdapter<String>(ThisContext, android.R.layout.simple_list_item_1, TipTrickItems)
				{
	    			public View getView(int position, View convertView, ViewGroup parent)
	    		    {
	    				View view = super.getView(position, convertView, parent);
	    				TextView textView = (TextView) view.findViewById(android.R.id.text1);
	    				textView.setTextColor(FontColour);
	    				textView.setBackgroundColor(BgColour);
	    				textView.setTextSize(BaseFontSize);
	    		        return view;
	    		    }
		    	});
	    		ArrayList<String> TechBlogItems = new ArrayList<String>();
	    		TechBlogItems.add("Loading...");
	    		LatestTechBlogsList.setAdapter(new ArrayAdapter<String>(ThisContext, android.R.layout.simple_list_item_1, TechBlogItems)
				{
	    			public View getView(int position, View convertView, ViewGroup parent)
	    		    {
	    				View view = super.getView(position, convertView, parent);
	    				TextView textView = (TextView) view.findViewById(android.R.id.text1);
	    				textView.setTextColor(FontColour);
	    				textView.setBackgroundColor(BgColour);
	    				textView.setTextSize(BaseFontSize);
	    		        return view;
	    		    }
		    	});
	    		ArrayList<String> BestPickItems = new ArrayList<String>();
	    		BestPickItems.add("Loading...");
	    		LatestBestPicksList.setAdapter(new ArrayAdapter<String>(ThisContext, android.R.layout.simple_list_item_1, BestPickItems)
				{
	    			public View getView(int position, View convertView, ViewGroup parent)
	    		    {
	    				View view = super.getView(position, convertView, parent);
	    				TextView textView = (TextView) view.findViewById(android.R.id.text1);
	    				textView.setTextColor(FontColour);
	    				textView.setBackgroundColor(BgColour);
	    				textView.setTextSize(BaseFontSize);
	    		        return view;
	    		    }
		    	});
    		}
    		// MakeURL turns this into CPUrl + "/?cat=1&": the path contains "?" and does not end
    		// with "&", so "&" is appended.
    		String HomePageUrl = MakeURL("/?cat=1");
    		GetWebPageManager.GetPageContentCallback CB = new GetWebPageManager.GetPageContentCallback()
    		{
    			public void onGotPageContent(ArrayList<Document> result) 
    			{
    				GetPageContentCallbacks.remove(this);
    				try
    				{
	    				// A cancelled request, or one that returned no documents, leaves the lists
	    				// as they are.
	    				if (!Cancelled && result.size() > 0)
	    				{
		    				ArrayList<String> ArticleItems = new ArrayList<String>();
		    				ArrayList<String> TipTrickItems = new ArrayList<String>();
		    				ArrayList<String> TechBlogItems = new ArrayList<String>();
		    				ArrayList<String> BestPickItems = new ArrayList<String>();
		    				Document HomePage = result.get(0);
	    					if (HomePage != null)
	    					{
	    						try
	    						{
		    						// Each section is located by its element id, and each "title"
		    						// element in it gives its first link. The link text becomes a
		    						// row, and its href, resolved through MakeURL, becomes the
		    						// table value.
		    						Element ArticlesDiv = HomePage.getElementById("Articles");
		    						Elements AllTitles = ArticlesDiv.getElementsByClass("title");
		    						// Clearing before refilling drops titles that are no longer on
		    						// the page, so a stale row cannot map to an old URL.
		    						LatestArticles.clear();
		    						for (Element AnArticle : AllTitles)
		    						{
		    							Element ArticleTitle = AnArticle.getElementsByTag("a").first();
		    							String ArticleTitleText = ArticleTitle.text();
		    							ArticleItems.add(ArticleTitleText);
		    							LatestArticles.put(ArticleTitleText, MakeURL(ArticleTitle.attr("href")));
		    						}
		    						Element TipTricksDiv = HomePage.getElementById("Tips");
		    						Elements AllTitles1 = TipTricksDiv.getElementsByClass("title");
		    						LatestTipTricks.clear();
		    						for (Element AnTipTrick : AllTitles1)
		    						{
		    							Element TipTrickTitle = AnTipTrick.getElementsByTag("a").first();
		    							String TipTrickTitleText = TipTrickTitle.text();
		    							TipTrickItems.add(TipTrickTitleText);
		    							LatestTipTricks.put(TipTrickTitleText, MakeURL(TipTrickTitle.attr("href")));
		    						}
		    						Element TechBlogsDiv = HomePage.getElementById("Blogs");
		    						Elements AllTitles2 = TechBlogsDiv.getElementsByClass("title");
		    						LatestTechBlogs.clear();
		    						for (Element AnTechBlog : AllTitles2)
		    						{
		    							Element TechBlogTitle = AnTechBlog.getElementsByTag("a").first();
		    							String TechBlogTitleText = TechBlogTitle.text();
		    							TechBlogItems.add(TechBlogTitleText);
		    							LatestTechBlogs.put(TechBlogTitleText, MakeURL(TechBlogTitle.attr("href")));
		    						}
		    						// Best picks have no id; they are taken from the third child
		    						// of the first "summaries" element.
		    						Element BestPicksDiv = HomePage.getElementsByClass("summaries").get(0).child(2);
		    						Elements AllTitles3 = BestPicksDiv.getElementsByClass("title");
		    						LatestBestPicks.clear();
		    						for (Element AnBestPick : AllTitles3)
		    						{
		    							Element BestPickTitle = AnBestPick.getElementsByTag("a").first();
		    							String BestPickTitleText = BestPickTitle.text();
		    							BestPickItems.add(BestPickTitleText);
		    							LatestBestPicks.put(BestPickTitleText, MakeURL(BestPickTitle.attr("href")));
		    						}
	    						}catch (Exception ex) { }
	    					}
	    					// The adapters are replaced even when parsing failed part way.
	    					// Sections parsed before the failure keep their items, and later
	    					// sections become empty lists.
	    					LatestArticlesList.setAdapter(new ArrayAdapter<String>(ThisContext, android.R.layout.simple_list_item_1, ArticleItems)
		    				{
		    					public View getView(int position, View convertView, ViewGroup parent)
		    				    {
		    						View view = super.getView(position, convertView, parent);
		    						TextView textView = (TextView) view.findViewById(android.R.id.text1);
		    						textView.setTextColor(FontColour);
		    						textView.setBackgroundColor(BgColour);
		    						textView.setTextSize(BaseFontSize);
		    				        return view;
		    				    }
		    				});
	    					LatestTipTricksList.setAdapter(new ArrayAdapter<String>(ThisContext, android.R.layout.simple_list_item_1, TipTrickItems)
		    				{
		    					public View getView(int position, View convertView, ViewGroup parent)
		    				    {
		    						View view = super.getView(position, convertView, parent);
		    						TextView textView = (TextView) view.findViewById(android.R.id.text1);
		    						textView.setTextColor(FontColour);
		    						textView.setBackgroundColor(BgColour);
		    						textView.setTextSize(BaseFontSize);
		    				        return view;
		    				    }
		    				});
	    					LatestTechBlogsList.setAdapter(new ArrayAdapter<String>(ThisContext, android.R.layout.simple_list_item_1, TechBlogItems)
		    				{
		    					public View getView(int position, View convertView, ViewGroup parent)
		    				    {
		    						View view = super.getView(position, convertView, parent);
		    						TextView textView = (TextView) view.findViewById(android.R.id.text1);
		    						textView.setTextColor(FontColour);
		    						textView.setBackgroundColor(BgColour);
		    						textView.setTextSize(BaseFontSize);
		    				        return view;
		    				    }
		    				});
	    					LatestBestPicksList.setAdapter(new ArrayAdapter<String>(ThisContext, android.R.layout.simple_list_item_1, BestPickItems)
		    				{
		    					public View getView(int position, View convertView, ViewGroup parent)
		    				    {
		    						View view = super.getView(position, convertView, parent);
		    						TextView textView = (TextView) view.findViewById(android.R.id.text1);
		    						textView.setTextColor(FontColour);
		    						textView.setBackgroundColor(BgColour);
		    						textView.setTextSize(BaseFontSize);
		    				        return view;
		    				    }
		    				});
	    				}
    				}catch (Exception e) { }
    			}
    			// Set by Cancel, for example from onPause, so that a late response does not
    			// rebuild views.
    			private boolean Cancelled = false;
				public void Cancel() 
				{
					GetPageContentCallbacks.remove(this);
					Cancelled = true;
				}
    		};
    		GetPageContentCallbacks.add(CB);
    		GetWebPageManager.GetPageContent(CB, new UrlReq(HomePageUrl, this));
    	}catch (Exception ex)
    	{
    		return;
    	}
    }
    /**
     * Refresh reloads the current URL without the same-URL guard and without touching the back
     * stack or the history.
     */
    private void RefreshArticle()
    {
    	LoadArticle(CurrentArticleUrl, false, true);
    }
    /**
     * Every overload delegates to the four-argument version with IsBack false, Refresh false and
     * no anchor unless one is given.
     */
    private void LoadArticle(String Url)
    {
    	LoadArticle(Url, false);
    }
    private void LoadArticle(String Url, String anchorToGoTo)
    {
    	LoadArticle(Url, false, false, anchorToGoTo);
    }
    private void LoadArticle(String Url, boolean IsBack)
    {
    	LoadArticle(Url, IsBack, false);
    }
    private void LoadArticle(String Url, boolean IsBack, boolean Refresh)
    {
    	LoadArticle(Url, IsBack, Refresh, "");
    }
    /**
     * Loads an article into ArticleLayout. It handles the back stack and history, then hands the
     * fetched page to ArticleProcessor, and the processor's callback removes the spinner and
     * scrolls to any anchor.
     */
    private void LoadArticle(String Url, boolean IsBack, boolean Refresh, String anchorToGoTo)
    {
    	// An empty URL does nothing. Without Refresh, a URL equal to CurrentArticleUrl also
    	// returns early, so tapping the open article again does not refetch it.
    	if (Utils.IsNullOrEmpty(Url) || (!Refresh && !Utils.IsNullOrEmpty(CurrentArticleUrl) && Url.equals(CurrentArticleUrl)))
    		return;
		// Absolute URLs are kept as they are, and anything else goes through MakeURL to gain the
		// site prefix and query suffix.
		String ArticleURL = (Url.startsWith("http") ? Url : MakeURL(Url));
		final View LoadingView = CreateLoadingView();
		// The spinner goes in at index 0, above the old article, which stays visible until the new
		// page arrives.
		ArticleLayout.addView(LoadingView, 0);
		if (!Refresh && !IsBack)
    	{
    		if (!Utils.IsNullOrEmpty(CurrentArticleUrl))
    		{
    			// Only forward navigation pushes the outgoing article. Back and Refresh skip this,
    			// so going back does not push the page being left.
    			Articles_BackList.push(CurrentArticleUrl);
    			if (Articles_BackList.size() > 25)
    				Articles_BackList.remove(0);
    		}
    	}
    	// Set before the request starts, so a repeated tap for the same URL while the fetch is in
    	// flight is skipped by the guard above.
    	CurrentArticleUrl = ArticleURL;
    	final CodeProjectActivity ThisActv = this;
    	GetWebPageManager.GetPageContentCallback CB = new GetWebPageManager.GetPageContentCallback()
    	{
    		public void onGotPageContent(ArrayList<Document> result) 
			{
				GetPageContentCallbacks.remove(this);
				if (result.size() > 0 && !Cancelled)
				{
					//Remove all old views, then add the loading view again.
					CurrentArticleInfo = null;
					// The old article is cleared and the same spinner is added back. Nulling
					// CurrentArticleInfo hides the Vote and Bookmark menu items until processing
					// finishes.
					ArticleLayout.removeAllViews();
    				ArticleLayout.scrollTo(0, 0);
    				ArticleLayout.addView(LoadingView);
    				Document Page = result.get(0);
    				if (Page != null)
    				{
    					try
    					{
    						articlesImageLoader.ClearQueue();
	    					String TitleStr = Page.getElementsByTag("h1").get(0).text();
	    					if (!Refresh)
	    					{
		    					// History matches ignore the query, so ".../a.aspx?" and
		    					// ".../a.aspx?x=1&" count as the same article ".../a.aspx".
		    					String CurrentArticleUrlWithoutQuery = CurrentArticleUrl.split("\\?")[0];
		    					boolean containsUrl = false;
		    					for (int i = 0; i < ArticleHistory_Urls.size(); i++)
		    					{
		    						if (ArticleHistory_Urls.get(i).split("\\?")[0].equals(CurrentArticleUrlWithoutQuery))
		    						{
		    							containsUrl = true;
		    							String RemovedUrl = ArticleHistory_Urls.remove(i);
		    							String RemovedTitle = ArticleHistory_Titles.remove(i);
		    							// A revisited article moves to the end of both lists,
		    							// keeping the most recent entry last and the two lists
		    							// aligned.
		    							ArticleHistory_Urls.add(RemovedUrl);
		    							ArticleHistory_Titles.add(RemovedTitle);
		    							break;
		    						}
		    					}
		    					if (!containsUrl)
		    					{
		    						ArticleHistory_Urls.add(CurrentArticleUrl);
		                    		ArticleHistory_Titles.add(TitleStr);
		                    		// A 26th entry evicts the oldest URL and title and deletes
		                    		// that page's cached files and images.
		                    		if (ArticleHistory_Urls.size() > 25)
		                    		{
		                    			String RemovedUrl = ArticleHistory_Urls.remove(0);
		                    			ArticleHistory_Titles.remove(0);
		                    			ClearArticleCache(RemovedUrl);
		                    		}
		    					}
	    					}
	    					TextView ArticleTitle = new TextView(ThisContext);
	    					SpannableString Title = new SpannableString(TitleStr);
	    					Title.setSpan(new ArticleTitleSpan(), 0, Title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    					ArticleTitle.setText(Title);
	    					ArticleLayout.addView(ArticleTitle);
	    					TextView ArticleRating = new TextView(ThisContext);
	    					// If the rating element is missing, this throws into the empty catch,
	    					// and the rest of the article, including its processing, is skipped.
	    					SpannableString Rating = new SpannableString("Rating: " + Page.getElementById("ctl00_ArticleRating_VotesR").text());
	    					Rating.setSpan(new ArticleRatingSpan(), 0, Rating.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    					ArticleRating.setText(Rating);
	    					ArticleLayout.addView(ArticleRating);
	    					//Process the article.
	    					ArticleProcessor.ProcessArticle(new ArticleProcessor.ArticleProcessorCallback()
	    					{
	    						public void onProcessComplete(ArrayList<ArticleInfo> result) 
								{
	    							//Remove the loading view.
	    							ArticleLayout.removeView(LoadingView);
									if (result.size() > 0)
									{
										CurrentArticleInfo = result.get(0);
										CurrentArticleInfo.ArticleTitle = TitleStr;
										// An explicit anchor wins. Otherwise the text after the
										// last "#" in the URL is used, so ".../a.aspx#intro"
										// scrolls to "intro".
										if (!Utils.IsNullOrEmpty(anchorToGoTo))
											ScrollToAnchor(anchorToGoTo);
										else
										if (ArticleURL.contains("#"))
										{
											String[] Parts = ArticleURL.split("#");
											ScrollToAnchor(Parts[Parts.length-1]);
										}
									}
								}
	    					}, threadManager, new ArticleProcessor.ProcessArgs() 
	    					{
	    						public Document article() { return Page; }
								public void addToView(final ViewGroup Parent, final View Child) 
								{ 
									// Posts each child to the UI thread, so the processor can call
									// addToView from a worker thread.
									ThisContext.runOnUiThread(new Runnable() 
									{
									    public void run() 
									    {
									    	Parent.addView(Child);
									    }
									});
								}
								public CodeProjectActivity Actv() { return ThisActv; }
							});
	    				}catch (Exception e)
	    				{
	    				}
	    			}
    			} else
    				ArticleLayout.removeView(LoadingView);
    		}
    		private boolean Cancelled = false;
			public void Cancel() 
			{
				GetPageContentCallbacks.remove(this);
				Cancelled = true;
			}
    	};
    	GetPageContentCallbacks.add(CB);
		// This request form also passes the Refresh flag to UrlReq.
		GetWebPageManager.GetPageContent(CB, new UrlReq(ArticleURL, true, Refresh, this));
    }
    /**
     * Deletes a cached page and the cached images it references. The page file is parsed first to
     * find its img tags, then deleted last, since the image list depends on it.
     */
    private void ClearArticleCache(String url)
    {
    	try {
			File CacheFile = fileCache.getPageFile(url);
			if (CacheFile != null)
			{
				if (CacheFile.exists())
				{
					try
					{
						Document Doc = Jsoup.parse(CacheFile, "UTF-8");
						Elements ImageElems = Doc.getElementsByTag("img");
						for (int i=0; i<ImageElems.size(); i++)
						{
							try {
								// Each src is resolved through MakeURL, the same way links were
								// resolved when the page was shown, before looking up its cached
								// image file.
								File ImageFile = fileCache.getImageFile(MakeURL(ImageElems.get(i).attr("src")));
								if (ImageFile != null)
									if (ImageFile.exists())
										ImageFile.delete();
							}catch (Exception e) { }
						}
					}catch (Exception e) { }
					CacheFile.delete();
				}
			}
		} catch (Exception e) { }
    }
    /**
     * Reloads CurrentAccountUrl without the same-URL guard and without pushing onto the back
     * stack.
     */
    private void RefreshAccount()
    {
    	LoadAccount(CurrentAccountUrl, false, true);
    }
    private void LoadAccount(String Url)
    {
    	LoadAccount(Url, false);
    }
    private void LoadAccount(String Url, boolean IsBack)
    {
    	LoadAccount(Url, IsBack, false);
    }
    private void LoadAccount(String Url, boolean IsBack, boolean Refresh)
    {
    	// An empty URL is ignored. Without Refresh, the URL of the account already shown is also
    	// ignored.
    	if (Utils.IsNullOrEmpty(Url) || (!Refresh && !Utils.IsNullOrEmpty(CurrentAccountUrl) && Url.equals(CurrentAccountUrl)))
    		return;//Loading the current account, skip.
    	final String AccountURL = (Url.startsWith("http") ? Url : MakeURL(Url));
		final View LoadingView = CreateLoadingView();
		AccountLayout.addView(LoadingView, 0);
    	if (!Refresh && !IsBack)
    	{
    		// The contains check keeps an account that is already on the back stack from being
    		// pushed a second time.
    		if (!Utils.IsNullOrEmpty(CurrentAccountUrl) && !Accounts_BackList.contains(CurrentAccountUrl))
    		{
    			Accounts_BackList.push(CurrentAccountUrl);
    			if (Accounts_BackList.size() > 25)
    				Accounts_BackList.remove(0);
    		}
    	}
    	CurrentAccountUrl = AccountURL;
    	final CodeProjectActivity ThisActv = this;
    	GetWebPageManager.GetPageContentCallback CB = new GetWebPageManager.GetPageContentCallback()
    	{
    		public void onGotPageContent(ArrayList<Document> result) 
			{
				GetPageContentCallbacks.remove(this);
				if (result.size() > 0 && !Cancelled)
				{
					AccountLayout.removeAllViews();
    				AccountLayout.scrollTo(0, 0);
    				AccountLayout.addView(LoadingView);
    				Document Page = result.get(0);
    				if (Page != null)
    				{
    					try
    					{
    						accountsImageLoader.ClearQueue();
		    				//Process the account.
		    				AccountProcessor.ProcessAccount(new AccountProcessor.AccountProcessorCallback()
		    					{
		    						public void onProcessComplete(ArrayList<AccountInfo> result) 
										{
		    								//Remove the loading view.
		    								try
		    								{
		    									AccountLayout.removeView(LoadingView);
		    									if (!Cancelled && result.size() > 0)
		    									{
		    										// Only the signed-in user's own page is compared
		    										// with the stored baseline; other members' pages
		    										// leave it untouched.
		    										if (AccountURL.equals(MakeURL(CurrentUser_AccountUrl)))
		    										{
			    										AccountInfo NewAccountInfo = result.get(0);
			    										if (CurrentUser_AccountInfo.Set)
			    										{
			    											// With a stored TotalRep of 100 and a fetched 130,
			    											// the dialog shows "Total : 30". A drop shows as a
			    											// negative number.
			    											int RepGain_Total = NewAccountInfo.TotalRep - CurrentUser_AccountInfo.TotalRep;
			    											int RepGain_Author = NewAccountInfo.AuthorRep - CurrentUser_AccountInfo.AuthorRep;
			    											int RepGain_Authority = NewAccountInfo.AuthorityRep - CurrentUser_AccountInfo.AuthorityRep;
			    											int RepGain_Debator = NewAccountInfo.DebatorRep - CurrentUser_AccountInfo.DebatorRep;
			    											int RepGain_Editor = NewAccountInfo.EditorRep - CurrentUser_AccountInfo.EditorRep;
			    											int RepGain_Enquirer = NewAccountInfo.EnquirerRep - CurrentUser_AccountInfo.EnquirerRep;
			    											int RepGain_Organiser = NewAccountInfo.OrganiserRep - CurrentUser_AccountInfo.OrganiserRep;
			    											int RepGain_Participant = NewAccountInfo.ParticipantRep - CurrentUser_AccountInfo.ParticipantRep;
			    											AlertDialog.Builder builder = new AlertDialog.Builder(ThisContext);
										                	builder.setTitle("Reputation Info");
										                	String Text = "You have gained : \n";
										                	Text += "    Total : " + RepGain_Total + "\n";
										                	Text += "        Author : " + RepGain_Author + "\n";
										                	Text += "        Authority : " + RepGain_Authority + "\n";
										                	Text += "        Debator : " + RepGain_Debator + "\n";
										                	Text += "        Editor : " + RepGain_Editor + "\n";
										                	Text += "        Enquirer : " + RepGain_Enquirer + "\n";
										                	Text += "        Organiser : " + RepGain_Organiser + "\n";
										                	Text += "        Participant : " + RepGain_Participant + "\n";
										                	builder.setMessage(Text);
										                	builder.setNeutralButton("OK", null);
										                	builder.create().show();
			    										}
			    										// The fetched values become the new baseline. On the
			    										// first load with no baseline this only stores the
			    										// values and shows no dialog.
			    										CurrentUser_AccountInfo = NewAccountInfo;
		    										}
		    									}
		    								}catch (Exception ex) { }
		    							}
		    					}, threadManager, new AccountProcessor.ProcessArgs() 
	    	    					{
	    	    						public Document account() { return Page; }
	    								public void addToView(final ViewGroup Parent, final View Child) 
	    								{ 
	    									ThisContext.runOnUiThread(new Runnable() 
	    									{
	    									    public void run() 
	    									    {
	    									    	Parent.addView(Child); 
	    									    }
	    									});
	    								}
	    								public CodeProjectActivity Actv() { return ThisActv; }
	    							});
    					}catch (Exception e)
    					{
    					}
    				}
				} else
    				AccountLayout.removeView(LoadingView);
    			
    		}
    		private boolean Cancelled = false;
			public void Cancel() 
			{
				GetPageContentCallbacks.remove(this);
				Cancelled = true;
			}
    	};
    	GetPageContentCallbacks.add(CB);
    	GetWebPageManager.GetPageContent(CB, new UrlReq(AccountURL, false, this));
    }
    private void RefreshSearch()
    {
    	PerformSearch(CurrentSearch, false, true);
    }
    /**
     * Moves one page, clamps, then refreshes, which keeps the page number because PerformSearch
     * does not reset it on refresh.
     */
    private void NextSearchPage()
    {
    	CurrentSearchPage++;
    	ValidateSearchPage();
		RefreshSearch();
    }
    private void PrevSearchPage()
    {
    	CurrentSearchPage--;
    	ValidateSearchPage();
    	RefreshSearch();
    }
    /**
     * Clamps the page only from above, to MaxPages. A page of 0 is left unchanged.
     */
    private void ValidateSearchPage()
    {
    	if (CurrentSearch != null)
    	{
    		if (CurrentSearchPage < 0)
    			CurrentSearchPage = 1;
    		else
    		if (CurrentSearchPage > CurrentSearchInfo.MaxPages)
    			CurrentSearchPage = CurrentSearchInfo.MaxPages;
    	}
    }
    /**
     * Runs a search and shows its results in SearchResultsLayout. It is shared by the search
     * button (new), Back (IsBack) and Refresh, Next and Prev (Refresh).
     */
    public void PerformSearch(final String SearchVal, final boolean IsBack, final boolean Refresh)
    {
    	try
    	{
	    	// An empty query is accepted only on refresh, which reuses CurrentSearch.
	    	if (Utils.IsNullOrEmpty(SearchVal) && !Refresh)
    			return;
	    	if (!Refresh)
	    		CurrentSearchPage = 1;
    		// SearchTypes [1, 3] becomes doctypeid=1%3b3, where %3b is an encoded ";". Page 2 of
    		// the query "a b" gives q=a+b plus pgnum=2, with 25 results per page, newest first.
    		final String SearchURL = CPUrl + "/search.aspx?q=" + URLEncoder.encode(SearchVal, "UTF-8") + "&pgsz=25" + "&doctypeid=" + Arrays.toString(SearchTypes.toArray()).replace("[", "").replace("]", "").replace(", ", "%3b") + "&sort=createddesc" + "&pgnum=" + CurrentSearchPage;
    		final View LoadingView = CreateLoadingView();
			SearchResultsLayout.addView(LoadingView, 0);
    		if (!Refresh && !IsBack)
        	{
        		if (!Utils.IsNullOrEmpty(CurrentSearch))
        		{
        			// Only the previous query text is pushed. Back re-runs it as a non-refresh
        			// search, so it starts again at page 1.
        			Searches_BackList.push(CurrentSearch);
        			if (Searches_BackList.size() > 25)
        				Searches_BackList.remove(0);
        		}
        	}
        	CurrentSearch = SearchVal;
        	final CodeProjectActivity ThisActv = this;
        	GetWebPageManager.GetPageContentCallback CB = new GetWebPageManager.GetPageContentCallback()
        	{
        		public void onGotPageContent(ArrayList<Document> result) 
        		{ 
        			GetPageContentCallbacks.remove(this);
    				if (result.size() > 0 && !Cancelled)
    				{
    					// Nulling CurrentSearchInfo hides Prev and Next until the processor
    					// reports the new page count.
    					CurrentSearchInfo = null;
    					SearchResultsLayout.removeAllViews();
    					SearchResultsLayout.scrollTo(0, 0);
        				SearchResultsLayout.addView(LoadingView);
        				Document Page = result.get(0);
        				if (Page != null)
        				{
        					try
        					{
        						//Add "Search Results" title.
        						TextView SearchTitle = new TextView(ThisContext);
    	    					SpannableString Title = new SpannableString("Search Results");
    	    					Title.setSpan(new SearchTitleSpan(), 0, Title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    	    					SearchTitle.setText(Title);
    	    					SearchResultsLayout.addView(SearchTitle);
        						//Process the search results.
        						SearchProcessor.ProcessSearch(new SearchProcessor.SearchProcessorCallback()
		    					{
		    						public void onProcessComplete(ArrayList<SearchInfo> result) 
									{
		    							//Remove the loading view.
		    							SearchResultsLayout.removeView(LoadingView);
										if (result.size() > 0)
											CurrentSearchInfo = result.get(0);
									}
		    					}, threadManager, new SearchProcessor.ProcessArgs() 
    	    					{
    	    						public Document search() { return Page; }
									public void addToView(final ViewGroup Parent, final View Child) 
									{ 
										ThisContext.runOnUiThread(new Runnable() 
										{
										    public void run() 
										    {
										    	Parent.addView(Child); 
										    }
										});
									}
									public CodeProjectActivity Actv() { return ThisActv; }
    	    					});
        					}catch (Exception e) { }
        				}
    				} else
    					SearchResultsLayout.removeView(LoadingView);
    			}
    			private boolean Cancelled = false;
    			public void Cancel() 
    			{
    				GetPageContentCallbacks.remove(this);
    				Cancelled = true;
    			}
    		};
    		GetPageContentCallbacks.add(CB);
        	GetWebPageManager.GetPageContent(CB, new UrlReq(SearchURL, false, Refresh, this));
    	}catch (Exception e) { }
    }
    /**
     * Opens the forum picker; its result comes back through onActivityResult with
     * SELECT_FORUM_REQUEST.
     */
    private void SelectForum()
    {
    	Intent TheIntent = new Intent(this, DiscussionsCategoriesActivity.class);
    	ThisContext.startActivityForResult(TheIntent, CodeProjectActivity.SELECT_FORUM_REQUEST);
    }
    /**
     * A successful pick that carries a "ForumUrl" extra switches to the forums tab.
     */
    private void SelectForumResult(int resultCode, Intent Result)
    {
    	if (resultCode == RESULT_OK && Result.hasExtra("ForumUrl"))
    	{
    		tabHost.setCurrentTab(2);
    	}
    }
    private void OpenBookmarksActivity()
    {
    	Intent TheIntent = new Intent(this, BookmarksActivity.class);
    	ThisContext.startActivityForResult(TheIntent, CodeProjectActivity.BOOKMARKS_REQUEST);
    }
    /**
     * A chosen bookmark opens on the articles tab through the same LoadArticle path as a tapped
     * link.
     */
    private void BookmarksActivityResult(int resultCode, Intent Result)
    {
    	if (resultCode == RESULT_OK && Result.hasExtra("ArticleUrl"))
    	{
    		tabHost.setCurrentTab(1);
    		LoadArticle((String)Result.getCharSequenceExtra("ArticleUrl"));
    	}
    }
    /**
     * Receives the value of LoggedIn when the login dialog closes, whether that happens through
     * success, Cancel or Back.
     */
    interface LoginCallback {
		void onComplete(boolean result);
	}
    /**
     * Shows the login dialog and posts the email and password as a form. It does nothing when
     * already logged in, in which case the callback is never called.
     */
    public void Login(final LoginCallback callback)
	{
		try
		{
			if (LoggedIn)
				return;
			
			Dialog dialog = new Dialog(ThisContext);
			dialog.setContentView(R.layout.logon_dialog);
			dialog.setTitle("Login");
	    	final EditText emailEdit = (EditText) dialog.findViewById(R.id.EmailEdit);
	    	final EditText passwordEdit = (EditText) dialog.findViewById(R.id.PasswordEdit);
	    	Button OKButton = (Button) dialog.findViewById(R.id.OKButton);
	    	Button CancelButton = (Button) dialog.findViewById(R.id.CancelButton);
	    	final CodeProjectActivity ThisActv = this;
			OKButton.setOnClickListener(new View.OnClickListener()
	        {
				public void onClick(View arg0) 
				{
					ShowLoadingDialog();
					try
					{
						String URLToSubmitTo = CodeProjectActivity.CPUrl.replace("http", "https") + "/script/Membership/LogOn.aspx?rp=%2f";
						Map<String, String> PostData = new HashMap<String, String>();
						PostData.put("FormName", "MenuBarForm");
						PostData.put("Email", emailEdit.getText().toString());
						PostData.put("Password", passwordEdit.getText().toString());
						// This callback is not added to GetPageContentCallbacks, so onPause does
						// not cancel a login in progress.
						GetWebPageManager.GetPageContent(new GetWebPageManager.GetPageContentCallback()
						{
							public void onGotPageContent(ArrayList<Document> result)
							{
				    			GetPageContentCallbacks.remove(this);
								try
								{
									HideLoadingDialog();
					    			Document HomePage = result.get(0);
					    			// Success is judged by the absence of an element with id
					    			// "subForm" in the response page.
					    			if (HomePage.getElementById("subForm") == null)
					    			{
					    				Toast.makeText(ThisContext, "Logged in.", Toast.LENGTH_SHORT).show();
					    				LoggedIn = true;
					    				// The dialog closes only on success, so after a failure
					    				// the entered details stay in place for another try.
					    				dialog.dismiss();
					    			}
					    			else
					    				Toast.makeText(ThisContext, "Failed to log in.", Toast.LENGTH_LONG).show();
								}catch (Exception e) 
								{
									Toast.makeText(ThisContext, "Failed to log in.", Toast.LENGTH_LONG).show();
								}
							}
							public void Cancel() 
							{
				    			GetPageContentCallbacks.remove(this);
								HideLoadingDialog();
								Toast.makeText(ThisContext, "Failed to log in.", Toast.LENGTH_LONG).show();
							}
						}, new UrlReq(URLToSubmitTo, PostData, ThisActv));
					}catch (Exception ex)
					{
						HideLoadingDialog();
						Toast.makeText(ThisContext, "Failed to log in.", Toast.LENGTH_LONG).show();
					}
				}
	        });
			CancelButton.setOnClickListener(new View.OnClickListener()
	        {
				public void onClick(View arg0) 
				{
					dialog.dismiss();
				}
	        });
	        // Reporting from the dismiss listener means the callback runs once, whichever way the
	        // dialog closes.
	        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
	        {
	            @Override
	            public void onDismiss(DialogInterface dialog) 
	            {
	                callback.onComplete(LoggedIn);
	            }
	        });
			dialog.show();
		}catch (Exception ex) { }
	}
	/**
	 * Requests the log-off page. LoggedIn is cleared only when a response arrives; a cancelled
	 * request leaves it true.
	 */
	public void Logout()
	{
		try
		{
			if (LoggedIn)
			{
				GetWebPageManager.GetPageContent(new GetWebPageManager.GetPageContentCallback()
				{
					public void onGotPageContent(ArrayList<Document> result)
					{
	        			GetPageContentCallbacks.remove(this);
						Toast.makeText(ThisContext, "Logged out.", Toast.LENGTH_SHORT).show();
						LoggedIn = false;
					}
					public void Cancel() 
					{
	        			GetPageContentCallbacks.remove(this);
						Toast.makeText(ThisContext, "Failed to logout.", Toast.LENGTH_LONG).show();
					}
				}, new UrlReq(MakeURL("/script/Membership/LogOff.aspx"), this));
			}
		}catch (Exception ex) { }
	}
    /**
     * Routes a link tapped inside content. "#x" scrolls within the article, external links open in
     * a browser, and site links open an article or an account by their path.
     */
    public void HandleLinkClick(String Url)
    {
    	if (Url.startsWith("#"))
    		ScrollToAnchor(Url.substring(1));
    	else
    	{
			Url = MakeURL(Url);
    		// After MakeURL, site-relative paths already contain CPUrl. Any link without it, such
    		// as another domain, goes to the system browser.
    		if (!Url.contains(CPUrl) && !Url.startsWith("/"))
    		{
    			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Url));
        		ThisContext.startActivity(browserIntent);
    		}
    		else
    		{
				String SubSection = Url.replace(CPUrl, "");
				// A link into the open article with a fragment reloads that URL with the fragment
				// passed as the anchor.
				if (Url.contains(CurrentArticleUrl) && Url.contains("#"))
				{
					String[] UrlParts = Url.split("#");
					LoadArticle(MakeURL(UrlParts[0]), UrlParts[UrlParts.length-1]);
				}
				else
				if (SubSection.startsWith("/KB"))
    			{
					// "/KB/a.aspx" becomes ".../KB/a.aspx?" through MakeURL, and splitting at "?"
					// leaves ".../KB/a.aspx", which opens as an article. A path without ".aspx"
					// opens in the browser instead.
					Url = Url.split("\\?")[0];//Chop off anything after the ?.
					if (Url.contains(".aspx"))
					{
						tabHost.setCurrentTab(1);
						LoadArticle(Url);
					}
					else
					{
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Url));
			    		ThisContext.startActivity(browserIntent);
					}
    			}
    			else
				if (SubSection.startsWith("/Articles") || SubSection.startsWith("/Tips"))
    			{
    				// "/Articles/12345/Title" becomes "/12345/Title" and matches, so it opens as
    				// an article. "/Articles/abc" has no second slash, so it is treated as a
    				// member's article list.
    				if (SubSection.startsWith("/Tips") || SubSection.replace("/Articles", "").matches("/[0-9]*/.*"))//Regex check, ensure is an article and not a category.
    				{
    					tabHost.setCurrentTab(1);
        				LoadArticle(Url);
    				}
    				else
    				{
	    				tabHost.setCurrentTab(4);
	    				// The member's page is reached by replacing "Articles" with "Members" in
	    				// the URL without its fragment.
	    				LoadAccount(Url.split("#")[0].replace("Articles", "Members"));
    				}
    			}
				else
				if (SubSection.startsWith("/Members") || SubSection.startsWith("/script/Membership/View.aspx"))
    			{
    				tabHost.setCurrentTab(4);
    				LoadAccount(Url.split("#")[0]);
    			}
    		}
    	}
    }
    /**
     * Sums getTop up the parent chain to get myView's offset inside Root. myView must be a
     * descendant of Root, or the walk climbs past it.
     */
    private int getRelativeTop(View myView, View Root) 
    {
        if (myView.getParent() == Root) return myView.getTop();
        else return myView.getTop() + getRelativeTop((View)myView.getParent(), Root);
    }
    private void ScrollToAnchor(String anchor)
    {
    	ScrollToAnchor(anchor, false);
    }
    /**
     * Scrolls the article to a named anchor or to a saved position, but only while tab 1 shows a
     * processed article.
     */
    private void ScrollToAnchor(String anchor, boolean IsBack)
    {
    	try
    	{
    		// Lower-casing makes anchor lookups ignore case and lets saved position entries match
    		// regardless of case.
    		anchor = anchor.toLowerCase().trim();
	    	if (tabHost.getCurrentTab() == 1 && CurrentArticleInfo != null && !Utils.IsNullOrEmpty(anchor))
	    	{
	    		String PossibleAnchPosition = anchor.split(":")[0];
	    		// Position entries come from the back stack. "#article_position:0:840" splits into
	    		// "0" and "840" and scrolls straight to x 0, y 840.
	    		if (PossibleAnchPosition.equals("#article_position") || PossibleAnchPosition.equals("article_position"))
	    		{
	    			String[] Parts = anchor.split(":");
	    			String X = Parts[1];
	    			String Y = Parts[2];
	    			ArticleScrollView.scrollTo(Integer.valueOf(X), Integer.valueOf(Y));
	    		}
	    		else
	    		{
		    		// Before jumping, the current scroll position is pushed unless this scroll is
		    		// a Back. For example, at y 840 it pushes "#article_position:0:840", so Back
		    		// returns there.
		    		if (!IsBack)
		    			Articles_BackList.push("#article_position:" + ArticleScrollView.getScrollX() + ":" + ArticleScrollView.getScrollY());
		    		//Look up the stored anchor view.
		    		View TheView = CurrentArticleInfo.Anchors.get(anchor);
		    		if (TheView != null)
		    			ArticleScrollView.scrollTo(0, getRelativeTop(TheView, ArticleLayout));
	    		}
	    	}
    	}catch (Exception e) { }
    }
    /**
     * Turns a link into an absolute URL with a query suffix. The suffix is always "?" or "&",
     * which lets callers append parameters directly.
     */
    public static String MakeURL(String ExistingUrl)
    {
		try
		{
			ExistingUrl = ExistingUrl.trim();
			if (Utils.IsNullOrEmpty(ExistingUrl))
	    		return ExistingUrl;
	    	String FinalUrl = "";
			if (ExistingUrl.startsWith("http"))
			 	FinalUrl = ExistingUrl;
			else
			if (ExistingUrl.indexOf('.') > -1 && ExistingUrl.indexOf('.') < ExistingUrl.indexOf('/'))//Detecting a domain.
				FinalUrl = "http://" + ExistingUrl;
			else
			if (ExistingUrl.charAt(0) == '/')
				FinalUrl = CPUrl + ExistingUrl;
			else
				FinalUrl = CPUrl + "/" + ExistingUrl;
			// With no "?", one is added, so "/p" becomes ".../p?". A trailing "&" is dropped and
			// any other query gains "&", so "/s?a=1" becomes ".../s?a=1&". Repeated calls keep
			// changing the result: ".../p?" becomes ".../p?&".
			if (FinalUrl.indexOf('?') == -1)
				FinalUrl += "?";
			else
				if (FinalUrl.endsWith("&"))
					FinalUrl = FinalUrl.substring(0, FinalUrl.length() - 1);
				else
					FinalUrl += "&";
			return FinalUrl;
		}catch (Exception e)
		{
			// On an exception, for example a null input, the input is returned unchanged.
			return ExistingUrl;
		}
    }
    /**
     * Back walks the back stack of the current tab; when that stack is empty it returns to the
     * home tab. Only the articles, search and account tabs are handled here.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
	        if (tabHost.getCurrentTab() == 1)//Articles
			{
				if (Articles_BackList.size() > 0)
				{
					tabHost.setCurrentTab(1);
					String Url = Articles_BackList.pop();
					// A "#" entry is a saved scroll position, which is restored without a reload.
					// Any other entry reloads with IsBack set, so nothing new is pushed.
					if (Url.startsWith("#"))
						ScrollToAnchor(Url, true);
					else
						LoadArticle(Url, true);
				}
				else
					tabHost.setCurrentTab(0);
				return true;
			}
	        else if (tabHost.getCurrentTab() == 3)//Search
			{
				if (Searches_BackList.size() > 0)
				{
					tabHost.setCurrentTab(3);
					PerformSearch(Searches_BackList.pop(), true, false);
				}
				else
					tabHost.setCurrentTab(0);
				return true;
			}
	        else if (tabHost.getCurrentTab() == 4)//Accounts
			{
				if (Accounts_BackList.size() > 0)
				{
					tabHost.setCurrentTab(4);
					LoadAccount(Accounts_BackList.pop(), true);
				}
				else
					tabHost.setCurrentTab(0);
				return true;
			}
	    }
	    // On home, forums and for every other key, the default handling applies.
	    return super.onKeyDown(keyCode, event);
	}
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	super.onActivityResult(requestCode, resultCode, data); 
    	switch(requestCode) 
    	{ 
    		case CP_PREFS_REQUEST:
    			// An OK result from the settings screen restarts the app so every setting is
    			// applied at startup.
    			if (resultCode == RESULT_OK)//Restart to apply settings.
    			{
    				Restart();
    			}
    			break;
    		case BOOKMARKS_REQUEST:
    			BookmarksActivityResult(resultCode, data);
    			break;
    		case SELECT_FORUM_REQUEST:
    			SelectForumResult(resultCode, data);
    			break;
    	}
    }
    public void Exit()
    {
    	ShowShortToast("CodeProject App exiting.");
    	ThisContext.finish();
    }
    /**
     * Finishes this activity and relaunches the package's launch intent. NEW_TASK together with
     * CLEAR_TASK starts it in a fresh task.
     */
    public void Restart()
    {
    	ShowLongToast("CodeProject App restarting...");
    	ThisContext.finish();
    	PackageManager packageManager = ThisContext.getPackageManager();
        Intent i = packageManager.getLaunchIntentForPackage(ThisContext.getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ThisContext.startActivity(i);
    }
    public void ShowLoadingDialog()
    {
    	try
    	{
    		LoadingDlg.show();
    	}catch (Exception e) 
    	{ 
    	}
    }
    /**
     * hide() keeps the dialog object, so ShowLoadingDialog can show the same instance again.
     */
    public void HideLoadingDialog()
    {
    	LoadingDlg.hide();
    }
    
    /**
     * Each load gets its own spinner, so removing one load's spinner leaves another load's spinner
     * in place.
     */
    public View CreateLoadingView()
    {
    	ProgressBar PV = new ProgressBar(ThisContext);
    	PV.setIndeterminate(true);
    	return PV;
    }
    public void ShowShortToast(String Text)
    {
    	Toast.makeText(ThisContext, Text, Toast.LENGTH_SHORT).show();
    }
    public void ShowLongToast(String Text)
    {
    	Toast.makeText(ThisContext, Text, Toast.LENGTH_LONG).show();
    }

	@Override
	public FileCache GetFileCache() 
	{
		return fileCache;
	}
}
