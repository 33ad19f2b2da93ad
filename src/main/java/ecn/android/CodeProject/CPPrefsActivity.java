/*
 * Copies the saved settings from the PREFS_NAME preferences into the two tabs when created, and
 * writes them back only on Back; the clear-caches button acts at once and saves nothing. Keys not
 * yet stored fall back to an empty member directory, CodeProjectActivity.BaseFontSize, rotation
 * and auto-update on, and development updates off.
 */
package ecn.android.CodeProject;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.Toast;

import com.fedorvlasov.lazylist.FileCache;

import ecn.android.CodeProject.Utilities.Utils;

/**
 * The settings screen: the member directory on the account tab; font size, clear caches, rotation
 * and updates on the general tab. Leaving it saves the values and returns RESULT_OK, so that the
 * app restarts with them.
 */
public class CPPrefsActivity extends Activity
{
	private EditText MemberDirectoryEdit = null;
	private EditText BaseFontSizeEdit = null;
	private CheckBox RotationEnabledCheckBox = null;
	private CheckBox AutoUpdateCheckBox = null;
	private CheckBox UpdateToDevCheckBox = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prefslayout);
		setTitle(R.string.app_name_settings);
		TabHost PrefsTabHost = (TabHost)findViewById(R.id.PrefsTabHost);
		// setup() must come before addTab, because this TabHost comes from the layout and is not
		// hosted by a TabActivity.
		PrefsTabHost.setup();
		PrefsTabHost.addTab(PrefsTabHost.newTabSpec("account").setIndicator("Account").setContent(R.id.prefs_accounttab));
		PrefsTabHost.addTab(PrefsTabHost.newTabSpec("general").setIndicator("General").setContent(R.id.prefs_generaltab));

		MemberDirectoryEdit = (EditText)findViewById(R.id.accountMemberDirectoryEdit);
		BaseFontSizeEdit = (EditText)findViewById(R.id.baseFontSizeEdit);
		RotationEnabledCheckBox = (CheckBox)findViewById(R.id.rotationEnabledCheckBox);
		AutoUpdateCheckBox = (CheckBox)findViewById(R.id.autoUpdateCheckBox);
		UpdateToDevCheckBox = (CheckBox)findViewById(R.id.updateToDevCheckBox);

		SharedPreferences sis = getSharedPreferences(CodeProjectActivity.PREFS_NAME, 0);
		MemberDirectoryEdit.setText(sis.getString("CurrentUser_AccountUrl", ""));
		// The float is shown through String.valueOf, so a stored 12 reads back in the box as
		// "12.0".
		BaseFontSizeEdit.setText(String.valueOf(sis.getFloat("BaseFontSize", CodeProjectActivity.BaseFontSize)));
		RotationEnabledCheckBox.setChecked(sis.getBoolean("RotationEnabled", true));
		AutoUpdateCheckBox.setChecked(sis.getBoolean("AutoUpdate", true));
		UpdateToDevCheckBox.setChecked(sis.getBoolean("UpdateToDev", false));

		Button ClearCachesButton = (Button)findViewById(R.id.clearCachesButton);
		ClearCachesButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				new FileCache(getApplicationContext()).clear();
				Toast.makeText(CPPrefsActivity.this, "Caches cleared.", Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		// Saving comes first, before setResult and super.onBackPressed finish the activity, so the
		// caller that gets RESULT_OK reads the new values.
		SavePreferences();
		setResult(RESULT_OK);
		super.onBackPressed();
	}

	private void SavePreferences()
	{
		SharedPreferences.Editor editor = getSharedPreferences(CodeProjectActivity.PREFS_NAME, 0).edit();
		String MemberDirectory = MemberDirectoryEdit.getText().toString().trim();
		// A blank or all-space entry removes the key, so the next read gets the "" default and not
		// a string of spaces.
		if (Utils.IsNullOrEmpty(MemberDirectory))
			editor.remove("CurrentUser_AccountUrl");
		else
			editor.putString("CurrentUser_AccountUrl", MemberDirectory);
		// A value that Float.valueOf rejects, such as "abc", only shows the toast: BaseFontSize
		// keeps its old stored value, while the other settings below are still saved.
		try
		{
			editor.putFloat("BaseFontSize", Float.valueOf(BaseFontSizeEdit.getText().toString()));
		}catch (Exception e)
		{
			Toast.makeText(this, "Font size not saved: not a number.", Toast.LENGTH_LONG).show();
		}
		editor.putBoolean("RotationEnabled", RotationEnabledCheckBox.isChecked());
		editor.putBoolean("AutoUpdate", AutoUpdateCheckBox.isChecked());
		editor.putBoolean("UpdateToDev", UpdateToDevCheckBox.isChecked());
		// commit writes synchronously, so the values are stored by the time the activity finishes.
		editor.commit();
	}
}
