package ecn.android.CodeProject;

public final class R {
    public static final class array {
        public static final int Discussions_Categories=0x7f040000;
        public static final int Discussions_Categories_DatabaseAndSysAdmin=0x7f040009;
        public static final int Discussions_Categories_DatabaseAndSysAdminUrls=0x7f04000a;
        public static final int Discussions_Categories_FeatureForums=0x7f040001;
        public static final int Discussions_Categories_FeatureForumsUrls=0x7f040002;
        public static final int Discussions_Categories_GeneralDiscussions=0x7f04000b;
        public static final int Discussions_Categories_GeneralDiscussionsUrls=0x7f04000c;
        public static final int Discussions_Categories_GeneralProgramming=0x7f040003;
        public static final int Discussions_Categories_GeneralProgrammingUrls=0x7f040004;
        public static final int Discussions_Categories_ProductLifecycle=0x7f040007;
        public static final int Discussions_Categories_ProductLifecycleUrls=0x7f040008;
        public static final int Discussions_Categories_WebDevelopment=0x7f040005;
        public static final int Discussions_Categories_WebDevelopmentUrls=0x7f040006;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int CPColour=0x7f060000;
    }
    public static final class drawable {
        public static final int account_icon=0x7f020000;
        public static final int articles_icon=0x7f020001;
        public static final int bronze_rounded_rectangle=0x7f020002;
        public static final int cplogo=0x7f020003;
        public static final int forums_icon=0x7f020004;
        public static final int gold_rounded_rectangle=0x7f020005;
        public static final int home_icon=0x7f020006;
        public static final int ic_launcher=0x7f020007;
        public static final int icon=0x7f020008;
        public static final int none_rounded_rectangle=0x7f020009;
        public static final int platinum_rounded_rectangle=0x7f02000a;
        public static final int search_icon=0x7f02000b;
        public static final int silver_rounded_rectangle=0x7f02000c;
        public static final int stub=0x7f02000d;
    }
    public static final class id {
        public static final int BookmarksListView=0x7f070000;
        public static final int CancelButton=0x7f070007;
        public static final int DiscussionsCategoriesListView=0x7f070001;
        public static final int EmailEdit=0x7f070003;
        public static final int LogoImageView=0x7f070009;
        public static final int MainLinearLayoutlayout=0x7f070008;
        public static final int MainTabHost=0x7f07000a;
        public static final int OKButton=0x7f070006;
        public static final int PasswordEdit=0x7f070005;
        public static final int PrefsTabHost=0x7f070015;
        public static final int RatingDialog_CancelButton=0x7f070018;
        public static final int RatingDialog_CommentEdit=0x7f070017;
        public static final int RatingDialog_OKButton=0x7f070019;
        public static final int RatingDialog_RatingBar=0x7f070016;
        public static final int accountMemberDirectoryEdit=0x7f07000d;
        public static final int accountMemberDirectoryTV=0x7f07000c;
        public static final int autoUpdateCheckBox=0x7f070013;
        public static final int baseFontSizeEdit=0x7f070010;
        public static final int clearCachesButton=0x7f070011;
        public static final int fontSizeTextView=0x7f07000f;
        public static final int prefs_accounttab=0x7f07000b;
        public static final int prefs_generaltab=0x7f07000e;
        public static final int rotationEnabledCheckBox=0x7f070012;
        public static final int textView1=0x7f070002;
        public static final int textView2=0x7f070004;
        public static final int updateToDevCheckBox=0x7f070014;
    }
    public static final class layout {
        public static final int bookmarkslayout=0x7f030000;
        public static final int discussionscategorieslayout=0x7f030001;
        public static final int hometabtabhost=0x7f030002;
        public static final int logon_dialog=0x7f030003;
        public static final int main=0x7f030004;
        public static final int prefs_accounttab=0x7f030005;
        public static final int prefs_generaltab=0x7f030006;
        public static final int prefslayout=0x7f030007;
        public static final int rating_dialog=0x7f030008;
    }
    public static final class string {
        public static final int AccountLogonEmailLabel=0x7f050008;
        public static final int AccountLogonPasswordLabel=0x7f050009;
        public static final int AccountMemberDirectoryLabel=0x7f050006;
        public static final int AutoUpdateCheckBoxText=0x7f05000f;
        public static final int CPLogoDescrip=0x7f050002;
        public static final int CheckForUpdatesButtonText=0x7f050010;
        public static final int ClearCachesButtonText=0x7f050005;
        public static final int FontSizeLabel=0x7f050004;
        public static final int RateDialog_CancelButtonText=0x7f05000b;
        public static final int RateDialog_CommentLabelText=0x7f05000c;
        public static final int RateDialog_RateButtonText=0x7f05000a;
        public static final int RotationEnabledCheckBoxText=0x7f050007;
        public static final int UpdateToCheckBoxText=0x7f05000e;
        public static final int app_name=0x7f050001;
        public static final int app_name_bookmarks=0x7f05000d;
        public static final int app_name_settings=0x7f050003;
        public static final int hello=0x7f050000;
    }
}
