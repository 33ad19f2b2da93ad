/*
 * Checks for app updates and installs them in two passes that share state through the activity's
 * UpdateFileId field. When an id from an earlier download is stored, CheckForUpdates asks the
 * DownloadManager for its status and either starts installation or reports the failure. Otherwise
 * it fetches a version page through GetWebPageManager, compares the version listed there with the
 * running one and, if they differ, shows the release notes in a dialog. Accepting the dialog
 * enqueues the package download, stores its id and registers a receiver that installs it on
 * completion. InstallPackage hands the finished file to the system installer.
 */
package ecn.android.CodeProject.Updater;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import ecn.android.CodeProject.CodeProjectActivity;
import ecn.android.CodeProject.Web.GetWebPageManager;
import ecn.android.CodeProject.Web.UrlReq;

import java.util.ArrayList;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class UpdateManager {

	// The version page and the package it links to are fetched from this host only, over https.
	private static final String UpdatesUrl = "https://appupdates.example/";

	/**
	 * A value other than -1 in UpdateFileId means a download was started earlier. Checking its
	 * status lets a finished download that the receiver did not install still reach
	 * InstallPackage.
	 */
	public void CheckForUpdates(final CodeProjectActivity rootActv)
	{
		final DownloadManager manager = (DownloadManager) rootActv.getSystemService(Context.DOWNLOAD_SERVICE);
		
		if(rootActv.UpdateFileId != -1)
		{
			DownloadManager.Query q = new DownloadManager.Query();
			final long fileId = rootActv.UpdateFileId;
			q.setFilterById(fileId);
			Cursor c = manager.query(q);
			// An id the DownloadManager no longer knows gives an empty cursor, so nothing happens
			// and UpdateFileId keeps its value.
			if(c.moveToFirst())
			{
				int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
				int status = c.getInt(columnIndex);
				int columnReason = c.getColumnIndex(DownloadManager.COLUMN_REASON);
				int reason = c.getInt(columnReason);
				
				// Pending, running or paused downloads match no case, so the id is kept for a
				// later check.
				switch(status)
				{
				case DownloadManager.STATUS_SUCCESSFUL:
					rootActv.UpdateFileId = -1;
					this.InstallPackage(fileId, manager, rootActv);
					break;
				case DownloadManager.STATUS_FAILED:
					rootActv.UpdateFileId = -1;
					switch(reason)
					{
					// A file already at the destination is treated as the package and handed to
					// the installer.
					case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
						this.InstallPackage(fileId, manager, rootActv);
						break;
						
					default:
						rootActv.ShowLongToast("Failed to download update file(s)!");
						break;
					}
					break;
				}
			}
			c.close();
		}
		else {
			
			GetWebPageManager.GetPageContentCallback CB = new GetWebPageManager.GetPageContentCallback() {
	
				// Set by Cancel, so that a response arriving afterwards is ignored.
				private boolean Cancelled = false;
				
				@Override
				public void onGotPageContent(ArrayList<Document> result) {
					// The callback removes itself first, so it leaves the activity's list even
					// when the result is empty or parsing throws.
					rootActv.GetPageContentCallbacks.remove(this);
					if(result.size() == 0 || Cancelled)
						return;
					
					Document Page = result.get(0);
					if(Page != null)
					{
						try {
							// Version page lists: version, bug fixes, changes, new features, download link
							Element WikiContent = Page.getElementById("WikiContent").child(0);
							Element AppVersionElem = WikiContent.child(0);
							String AppVersion = AppVersionElem.text().trim();
							// Any difference, ignoring case, counts as a new version, including an
							// older one. For example, running 1.2 against a page showing 1.1 still
							// offers 1.1.
							if(!AppVersion.toLowerCase().equals(CodeProjectActivity.AppVersion.toLowerCase()))
							{
								rootActv.ShowLongToast("Currently " + CodeProjectActivity.AppVersion + " : New " + AppVersion);
								Element BugFixesElem = WikiContent.child(1);
								Elements BugFixElems = BugFixesElem.children();
								Element ChangesElem = WikiContent.child(2);
								Elements ChangeElems = ChangesElem.children();
								Element NewFeaturesElem = WikiContent.child(3);
								Elements NewFeatureElems = NewFeaturesElem.children();
								// If any element is missing at these positions, the call throws
								// and the catch below ends the check without a dialog.
								Element DownloadElem = WikiContent.child(4).child(0);
								String[] BugFixes = new String[BugFixElems.size()];
								for(int ii=0; ii<BugFixes.length; ii++)
									BugFixes[ii] = BugFixElems.get(ii).text().trim();
								String[] Changes = new String[ChangeElems.size()];
								for(int ii=0; ii<Changes.length; ii++)
									Changes[ii] = ChangeElems.get(ii).text().trim();
								String[] NewFeatures = new String[NewFeatureElems.size()];
								for(int ii=0; ii<NewFeatures.length; ii++)
									NewFeatures[ii] = NewFeatureElems.get(ii).text().trim();
								final String DownloadUrl = DownloadElem.attr("href");
								// A link outside UpdatesUrl ends the check quietly, after the
								// version toast but before any dialog.
								if(!DownloadUrl.startsWith(UpdatesUrl))
									return;
								// The message lists new features, then bug fixes, then changes,
								// which differs from the order on the page.
								String MessageText = "New version available!\n";
								MessageText += "\nNew features:\n";
								for(int ii=0; ii<NewFeatures.length; ii++)
									MessageText += " - " + NewFeatures[ii] + "\n";
								MessageText += "\nBug fixes:\n";
								for(int ii=0; ii<BugFixes.length; ii++)
									MessageText += " - " + BugFixes[ii] + "\n";
								MessageText += "\nChanges:\n";
								for(int ii=0; ii<Changes.length; ii++)
									MessageText += " - " + Changes[ii] + "\n";
								MessageText += "\nWould you like to download and install?";
								
								DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
								    @Override
								    public void onClick(DialogInterface dialog, int which) {
								        switch (which){
								        case DialogInterface.BUTTON_POSITIVE:
								        	rootActv.Updating = true;
								    		

								    		
								    		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(DownloadUrl));
								    		request.setDescription("CodeProject App Update");
								    		request.setTitle("CodeProject App Update");
								
								    		// The media-scanner and notification settings are
								    		// applied only on Honeycomb and later.
								    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								    		    request.allowScanningByMediaScanner();
								    		    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
								    		}
								    		
								    		// The file is named after the new version: version 2.1
								    		// gives "CodeProject V2.1.apk" in the public Downloads
								    		// folder.
								    		String fileName = "CodeProject V" + AppVersion + ".apk";
								    		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
								    		
								    		// Storing the id lets a later CheckForUpdates query
								    		// this download's status instead of fetching the
								    		// version page again.
								    		final long fileId = manager.enqueue(request);
								    		rootActv.UpdateFileId = fileId;
								    		BroadcastReceiver onComplete = new BroadcastReceiver() {
								    		    public void onReceive(Context ctxt, Intent intent) {
								    		    	// The completion broadcast arrives for every
								    		    	// DownloadManager download, so only the matching id
								    		    	// is handled. The receiver then unregisters itself
								    		    	// and clears UpdateFileId before installing.
								    		    	if(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != fileId)
								    		    		return;
								    		    	rootActv.unregisterReceiver(this);
								    		    	rootActv.UpdateFileId = -1;
								    		    	UpdateManager.this.InstallPackage(fileId, manager, rootActv);
								    		    }
								    		};
								    		
								    		rootActv.registerReceiver(onComplete,
								    			new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
								        	break;

								        case DialogInterface.BUTTON_NEGATIVE:
								        	break;
								        }
								    }
								};
								
								AlertDialog.Builder builder = new AlertDialog.Builder(rootActv);
								builder.setMessage(MessageText)
								    .setPositiveButton("Yes", dialogClickListener)
								    .setNegativeButton("No", dialogClickListener).show();
							}
						}
						catch(Exception e)
						{}
					}
					
				}

				public void Cancel() {
					rootActv.GetPageContentCallbacks.remove(this);
					Cancelled = true;
				}	
				
			};
			// The callback stays in the activity's list until it runs or Cancel removes it.
			rootActv.GetPageContentCallbacks.add(CB);
			// With UpdateToDevBuilds set, the URL ends in "wikipage?title=Dev%20App%20Version";
			// otherwise it ends in "wikipage?title=App%20Version".
			String Url = UpdatesUrl + "wikipage?title=" + 
				(rootActv.UpdateToDevBuilds ? "Dev%20" : "")+ "App%20Version";
			GetWebPageManager.GetPageContent(
					CB,
					new UrlReq(Url, false, rootActv)
			);
			
		}
	}
	
	/**
	 * getUriForDownloadedFile supplies the data URI for the downloaded package. Any exception
	 * while starting the install intent is reported in three toasts.
	 */
	private void InstallPackage(final long fileId, final DownloadManager manager, final CodeProjectActivity rootActv)
	{		
		try { 
		    Intent promptInstall = new Intent(Intent.ACTION_INSTALL_PACKAGE)
		            .setDataAndType(manager.getUriForDownloadedFile(fileId), "application/vnd.android.package-archive");
		    rootActv.startActivity(promptInstall);
		} catch (Exception e1) {
			rootActv.ShowLongToast("Update downloaded. Failed to start installation!");
			rootActv.ShowLongToast("Update file can be found in Downloads folder.");
			rootActv.ShowLongToast("Error:" + e1.getMessage());
		}
	
	}
}
