/*
 * Robolectric tests of the launcher screen. Each test starts from a removed app database, either
 * through TestUtils.startApp or directly, so the first-run set-up runs every time. They then wait
 * on the main looper for the source rows, the intents started from the menu, or the error dialog.
 * Nothing is shared between tests except the database, the files directory and the application
 * singleton.
 */
package com.talvito.news.us;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talvito.news.us.model.ModelManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app as a user opens it on a fresh install: the launcher lists the default sources. Run
 * alone, it prints the rows and saves a picture of the screen as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherListsTopLevelDefaultSources() throws Exception {
        // With no arguments startApp leaves every feed URL as shipped and returns once exactly
        // four rows are laid out.
        MainActivity activity = TestUtils.startApp();
        ListView list = TestUtils.findList(activity);

        List<String> names = new ArrayList<String>();
        // This reads laid-out child views, not adapter items; it sees all four because waitForRows
        // also required getChildCount to be four.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.main_text)).getText().toString());
        }
        System.out.println("Main screen rows: " + names);
        // The order is checked too, so the list must keep the order in which the default sources
        // were stored on first run.
        assertEquals(Arrays.asList("NPR News", "CBS News", "The Verge", "USA.gov"), names);

        // The decor view already has a size from setup, so a bitmap of that width and height holds
        // the whole window.
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist or FileOutputStream throws.
        FileOutputStream out = new FileOutputStream("target/main-screen.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    @Test
    public void rotatingDuringTheFirstStartStillListsTheSources() throws Exception {
        ModelManager.deleteDatabase(RuntimeEnvironment.getApplication());
        // A paused executor queues AsyncTask work instead of running it, so the first-start task
        // is still pending when the activity is recreated.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        // setup drives the activity through create, start and resume, which queues the first-run
        // work on the paused executor.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.recreate();
        // The queued work runs only after the rotation, so its result has to reach the new
        // activity instance; controller.get then returns that instance.
        background.runAll();
        TestUtils.waitForRows(controller.get(), 4);
    }

    @Test
    public void menuOpensEditAndSettings() throws Exception {
        MainActivity activity = TestUtils.startApp();
        // getNextStartedActivity removes the intent it returns, so the second assertion sees only
        // the settings click.
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_edit);
        assertEquals(EditFeedSourceActivity.class.getName(), Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unreadableSourceListShowsAnErrorWhoseOkClosesTheApp() throws Exception {
        ModelManager.deleteDatabase(RuntimeEnvironment.getApplication());
        // The database was removed, so this start runs first-run set-up, and the truncated OPML
        // text here cannot be parsed as a document.
        FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "sources.opml"));
        out.write("<opml><body><outline".getBytes());
        out.close();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The button is checked as well, because AlertDialog.getButton returns null until the
        // dialog's views are created.
        TestUtils.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE) != null);

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing OK must finish the launcher, and the app must still be marked as running for
        // the first time after the failed set-up.
        TestUtils.waitFor(activity::isFinishing);
        assertTrue(NewsApplication.getInstance().isFirstTimeRunning(activity));
    }
}
