package ecn.android.CodeProject;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the real TabHost code run: Robolectric's own TabHost shadow leaves the TabWidget empty.
 */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {
}
