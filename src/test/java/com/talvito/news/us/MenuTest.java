/*
 * Tests of the news screen's menu, the source editor and the settings screen, each starting from
 * TestUtils.startApp's fresh database. The helpers clickMenu and confirm turn a menu click, or a
 * yes to the dialog it opens, into the intent that was started. The tests assert on that intent or
 * hand it to TestUtils.start to open the next screen. The settings test feeds the news screen from
 * a TestServer, and it must stop that server itself.
 */
package com.talvito.news.us;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * The news screen's menu, editing sources, and the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * Returns null when the click only opens a dialog; the callers that open a dialog ignore the
     * result and call confirm instead.
     */
    private static Intent clickMenu(FeedItemActivity activity, int id) {
        Shadows.shadowOf(activity).clickMenuItem(id);
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Answers yes to the dialog the activity shows, and returns the intent that starts.
     */
    private static Intent confirm(FeedItemActivity activity) throws Exception {
        // The latest dialog must be an AlertDialog, or the cast throws.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for dismissal runs the main looper, so work posted by the positive handler is
        // done before the started intent is read.
        TestUtils.waitFor(() -> !dialog.isShowing());
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void newsScreenMenuItemsDoTheirJobs() throws Exception {
        // Only the URL of this category matters: it appears in the error report below, and the
        // feed is never read.
        MainActivity main = TestUtils.startApp("Top Stories", "http://127.0.0.1:9/top");
        // Row 1 is a source with categories, so it opens a tabbed screen whose fragments must
        // exist before its menu can be used.
        FeedItemActivity news = TestUtils.start(FeedItemActivity.class, TestUtils.tap(main, TestUtils.findList(main), 1));
        TestUtils.waitFor(() -> news.getSupportFragmentManager().getFragments().size() > 0);

        // Edit, opened from a source's own screen, scopes the editor to that source, which then
        // lists its three categories.
        Intent edit = clickMenu(news, R.id.menu_edit);
        EditFeedSourceActivity editor = TestUtils.start(EditFeedSourceActivity.class, edit);
        assertEquals("Editing 'CBS News'", editor.getSupportActionBar().getSubtitle());
        TestUtils.waitForRows(editor, 3);

        assertEquals(SettingsActivity.class.getName(), clickMenu(news, R.id.menu_settings).getComponent().getClassName());

        // Report error first asks for confirmation; confirm presses yes and returns the chooser
        // intent.
        clickMenu(news, R.id.menu_report_error);
        Intent mail = confirm(news);
        String text = ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The report text is built from the app name and version, the path of source and category,
        // the category's feed link and the device ID.
        assertEquals("Path: US News 1.0 > CBS News > Top Stories\nLink: http://127.0.0.1:9/top\nDevice: "
                + NewsApplication.getInstance().getDeviceID(), text);

        clickMenu(news, R.id.menu_rate_this_app);
        assertEquals("market://details?id=com.talvito.news.us", confirm(news).getDataString());

        // Share starts its chooser without a dialog, so the inner intent is a send action.
        Intent share = clickMenu(news, R.id.menu_share_this_app);
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // About opens a dialog rather than an activity; its message holds the app name and
        // version.
        clickMenu(news, R.id.menu_about);
        TextView about = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("US News version 1.0", about.getText().toString());

        // Row 0 is a source with no categories, and its toolbar offers no edit item.
        FeedItemActivity leaf = TestUtils.start(FeedItemActivity.class, TestUtils.tap(main, TestUtils.findList(main), 0));
        assertNull(((Toolbar) leaf.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_edit));
    }

    @Test
    public void hidingASourceRemovesItFromTheMainList() throws Exception {
        MainActivity main = TestUtils.startApp();
        // Opened without a source, the editor shows the plain editing subtitle and lists all four
        // top-level sources.
        EditFeedSourceActivity editor = TestUtils.start(EditFeedSourceActivity.class, new Intent(main, EditFeedSourceActivity.class));
        assertEquals(main.getString(R.string.editing), editor.getSupportActionBar().getSubtitle());
        ListView sources = TestUtils.waitForRows(editor, 4);

        ((CheckBox) sources.getChildAt(0).findViewById(R.id.check)).performClick();
        // Unchecking hides the source from the main list, which drops to three rows, but the
        // editor still lists it so it can be shown again.
        TestUtils.waitForRows(main, 3);
        TestUtils.waitForRows(editor, 4);
        ((CheckBox) sources.getChildAt(0).findViewById(R.id.check)).performClick();
        TestUtils.waitForRows(main, 4);

        // Tapping a source with categories in the editor opens a second editor listing its three
        // categories.
        Intent categories = TestUtils.tap(editor, sources, 1);
        TestUtils.waitForRows(TestUtils.start(EditFeedSourceActivity.class, categories), 3);
    }

    @Test
    @SuppressWarnings("deprecation")
    public void settingsChangeWhatTheAppDoes() throws Exception {
        TestServer server = new TestServer();
        // The first source now reads a one-item RSS feed from the local server, so the news screen
        // has a row whose text size can be checked.
        MainActivity main = TestUtils.startApp("NPR News", server.serve("/npr", "text/xml", TestUtils.rss("Story", "/s")));
        SettingsActivity settings = TestUtils.start(SettingsActivity.class, new Intent(main, SettingsActivity.class));
        ((CheckBoxPreference) settings.findPreference("keep_screen_on")).setChecked(true);
        ((CheckBoxPreference) settings.findPreference("use_large_text_size")).setChecked(true);
        // This preference does not change a setting; it holds an intent that opens its own screen.
        assertEquals(AutoDownloadDetailsActivity.class.getName(), settings.findPreference("auto_download_details").getIntent().getComponent().getClassName());

        FeedItemActivity news = TestUtils.start(FeedItemActivity.class, TestUtils.tap(main, TestUtils.findList(main), 0));
        // With keep_screen_on checked, the news screen sets the keep-screen-on window flag.
        assertTrue((news.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        TextView title = (TextView) TestUtils.waitForRows(news, 1).getChildAt(0).findViewById(R.id.textTitle);
        // With large text on, the title is 22 scaled pixels; for example, at a scaledDensity of
        // 1.5 that is 33 pixels, with 0.1 of tolerance.
        assertEquals(22 * news.getResources().getDisplayMetrics().scaledDensity, title.getTextSize(), 0.1);
        server.stop();

        // A source is hidden first, so that restoring the defaults has a change to undo.
        ListView sources = TestUtils.waitForRows(TestUtils.start(EditFeedSourceActivity.class, new Intent(main, EditFeedSourceActivity.class)), 4);
        ((CheckBox) sources.getChildAt(0).findViewById(R.id.check)).performClick();
        TestUtils.waitForRows(main, 3);
        Preference restore = settings.findPreference("restore_default_source");
        // The click listener is called directly, because no preference view is clicked in this
        // test.
        restore.getOnPreferenceClickListener().onPreferenceClick(restore);
        Intent restart = Shadows.shadowOf(settings).getNextStartedActivity();
        // The restart intent clears the task above the launcher, and the launcher it starts lists
        // all four sources again.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        TestUtils.waitForRows(TestUtils.start(MainActivity.class, restart), 4);
    }
}
