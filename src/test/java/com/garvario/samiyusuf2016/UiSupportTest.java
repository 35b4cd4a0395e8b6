/*
 * Runs ActionBarHelper.handleOptionsItem on items from the real default options menu, inflated for
 * a small test activity. It then checks each item's effect through Robolectric shadows: the latest
 * dialog, the next started intent and the latest toast. TimeFormatter is checked separately. setUp
 * builds a new activity and menu for each test, so nothing recorded by one test is seen by
 * another.
 */
package com.garvario.samiyusuf2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UiSupportTest {
    // Stands in for a screen: dialog 0 is the About dialog, as in the screens' onCreateDialog.
    public static class Screen extends Activity {
        @Override
        protected Dialog onCreateDialog(int id) {
            // Any id other than 0 gives no dialog.
            return id == 0 ? AboutDialogs.createAboutDialog(this) : null;
        }
    }

    private Screen screen;
    private Menu menu;

    @Before
    public void setUp() {
        // setupActivity takes the activity through create, start and resume.
        screen = Robolectric.setupActivity(Screen.class);
        // Inflating into this ActionBarSherlock MenuBuilder is what lets findItem look items up by
        // their resource ids.
        menu = new MenuBuilder(screen);
        new MenuInflater(screen).inflate(R.menu.default_options_menu, menu);
    }

    private boolean select(int itemId) {
        // findItem returns null for an id the menu does not contain, and the boolean result says
        // whether the helper handled the item.
        return ActionBarHelper.handleOptionsItem(screen, menu.findItem(itemId));
    }

    private static String text(Dialog dialog, int viewId) {
        return ((TextView) dialog.findViewById(viewId)).getText().toString();
    }

    @Test
    public void aboutItemShowsAboutDialog() {
        assertTrue(select(R.id.menu_about));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("About Audio Player", shadowOf(dialog).getTitle().toString());
        // These expected strings depend on the app's resources and build values, so a version
        // change also means changing them here.
        assertEquals("Version 4.6.1", text(dialog, R.id.app_version));
        assertEquals("Developed by exampledev", text(dialog, R.id.app_developer));
        assertEquals("Build 4.6.1/334", text(dialog, R.id.build_version));
        assertEquals("Copyright \u00A9 2016", text(dialog, R.id.copyright));
        assertEquals("Thank you for listening.", text(dialog, R.id.custom_text));
    }

    @Test
    public void screenItemOpensThatScreen() {
        assertTrue(select(R.id.menu_audio62966));
        // The looper is drained first, in case the start is posted rather than made at once.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.garvario.samiyusuf2016.Audio62966", started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // An id the helper does not know must give false, so the caller can go on with its own
        // handling.
        assertFalse(ActionBarHelper.handleOptionsItem(screen, menu.add(0, 12345, 0, "other")));
    }

    @Test
    public void marketItemOpensStoreElseWebPageElseToast() {
        assertTrue(select(R.id.menu_market));
        // Robolectric does not check intents by default, so the store intent is simply recorded as
        // started.
        assertEquals("market://details?id=com.garvario.samiyusuf2016",
                shadowOf(screen).getNextStartedActivity().getDataString());

        // No store installed: the web page opens; with no browser either, a toast tells so.
        shadowOf(screen.getApplication()).checkActivities(true);
        // The registered intent has to match the helper's fallback intent (VIEW with this exact
        // Uri); otherwise it does not resolve.
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=com.garvario.samiyusuf2016"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // With activity checking on, the store URI finds no handler, so only this fake browser
        // lets the web intent resolve.
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(web, browser);
        select(R.id.menu_market);
        assertEquals(web.getData(), shadowOf(screen).getNextStartedActivity().getData());

        // Once the browser entry is removed, neither intent resolves and only the toast is left.
        shadowOf(screen.getPackageManager()).removeResolveInfosForIntent(web, "browser");
        select(R.id.menu_market);
        assertEquals(screen.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void formatsTimes() {
        // The input is in milliseconds and is cut down to whole seconds: 187999 ms is 187 s, or
        // "3:07". 3723000 ms is 3723 s, or 1 h 2 min 3 s, and 0 shows no hours field.
        assertEquals("0:00", TimeFormatter.formatTime(0));
        assertEquals("3:07", TimeFormatter.formatTime(187999));
        assertEquals("1:02:03", TimeFormatter.formatTime(3723000));
    }
}
