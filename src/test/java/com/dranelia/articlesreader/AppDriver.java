/*
 * Drives the app's lifecycle on the test thread. launch opens an activity, and settle then loops:
 * it idles the main looper and drains Robolectric's records of started services and activities,
 * running each service's onHandleIntent in place and building each activity, until nothing new
 * happens. The open list is a back stack whose last controller is the screen on top. open pauses
 * and stops the screen beneath a new one, and closeFinished destroys finishing screens and resumes
 * whatever they uncover. Every user-action helper reaches its views through current() and the
 * pager's current page, then settles so the screen shows the result before the caller reads it.
 */
package com.dranelia.articlesreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ActivityChooserModel;
import android.widget.SeekBar;
import android.widget.ShareActionProvider;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dranelia.articlesreader.pager.ArticlesViewPager;
import com.dranelia.cdrdiit.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import newsserver.NewsServer;

/**
 * Plays Android's part for the app under Robolectric, as a user's device would: runs each started
 * service's intent through its service, opens each started activity from its intent, lets
 * AsyncTasks, the main looper and the WebView's page loads finish, and closes finished
 * activities. It also does what a user does on a screen and reads what the screen shows.
 */
public class AppDriver {
    /**
     * The application Robolectric built for this run. Started-service and started-activity records
     * and system services are all looked up through it.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Intents that open declined, in the order they were sent, because they name no component or
     * one outside the app's package. Callers read and clear the list themselves.
     */
    public final List<Intent> outsideIntents = new ArrayList<>();
    /**
     * Controllers of open activities, oldest first, so the last one is the screen on top. open is
     * the only place that adds to the list and closeFinished the only place that removes from it.
     */
    private final List<ActivityController<? extends Activity>> open = new ArrayList<>();
    /**
     * WebViews already told that their page finished, keyed by identity. A view gets one
     * onPageFinished call however often it later loads new data.
     */
    private final Set<WebView> loadedPages = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Starts the news server stand-in and points the app at it. */
    public static NewsServer startServer() throws Exception {
        NewsServer server = new NewsServer();
        System.setProperty("articlesreader.server_url", server.serverUrlFormat());
        return server;
    }

    /** Points the app at a loopback port where no server listens. */
    public static void noServer() throws Exception {
        // Starting a server and stopping it at once leaves the property naming a loopback port
        // that had a listener and now has none.
        NewsServer server = new NewsServer();
        System.setProperty("articlesreader.server_url", server.serverUrlFormat());
        server.stop();
    }

    public AppDriver() {
        // AsyncTasks run their background part when executed, as a device with a free pool would.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Each run is a new process: the support library's broadcast manager starts empty.
        try {
            // Clearing the private static singleton makes the next getInstance build an empty
            // manager. Receivers from an earlier run in the same JVM are then neither counted by
            // receivers nor sent broadcasts, and a missing field fails construction.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns what is on top once settling ends. This can be a later screen the launcher started,
     * or null if every activity finished, as when the splash closes on an error.
     */
    public Activity launch(Class<? extends Activity> launcher) {
        open(new Intent(app, launcher));
        settle();
        return current();
    }

    public void settle() {
        // Each round advances the main looper 20 ms, handles at most one started service or
        // activity, then starts over, so work they trigger is taken in order. Only when neither is
        // pending does it close finished activities and deliver page loads, and it returns when
        // those did nothing too. The 500-round cap bounds a busy app at about 10 seconds of looper
        // time, 500 * 20 ms.
        for (int round = 0; round < 500; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                runService(service);
                continue;
            }
            Intent activity = shadowOf(app).getNextStartedActivity();
            if (activity != null) {
                open(activity);
                continue;
            }
            // The && short-circuits. A round that closed an activity skips page loads and loops,
            // so the uncovered screen is idled before its WebViews are checked.
            if (!closeFinished() && !finishPageLoads()) {
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        // An intent with no component, such as the ACTION_VIEW a link produces, counts as outside
        // too.
        String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        if (name == null || !name.startsWith("com.dranelia.")) {
            outsideIntents.add(intent);
            return;
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            Activity before = current();
            // The old top is paused before the new one runs through setup, which takes it from
            // create to resume. The old top is stopped only afterwards, and only if it has not
            // finished itself meanwhile; a finishing one is left for closeFinished to destroy.
            if (before != null) {
                controller(before).pause();
            }
            open.add(Robolectric.buildActivity(type, intent).setup());
            if (before != null && !before.isFinishing()) {
                controller(before).stop();
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds and creates the IntentService, calls its protected onHandleIntent directly through
     * reflection, then destroys it. The work runs synchronously on the test thread, and any
     * failure, including an intent without a component, ends the run as an IllegalStateException.
     */
    private void runService(Intent intent) {
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            IntentService service = (IntentService) Robolectric.buildService(type.asSubclass(IntentService.class), intent)
                    .create().get();
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
            service.onDestroy();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Finishes every open activity, as leaving the app does. */
    public void closeAll() {
        for (ActivityController<? extends Activity> controller : open) {
            controller.get().finish();
        }
        settle();
    }

    /**
     * Returns whether any activity was closed. It walks a copy because it removes from open while
     * looping. Each finishing activity goes through pause, stop and destroy, then the activity now
     * on top is restarted and resumed. For example, finishing a chapters pager resumes the list
     * pager below it.
     */
    private boolean closeFinished() {
        boolean closed = false;
        for (ActivityController<? extends Activity> controller : new ArrayList<>(open)) {
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
                open.remove(controller);
                closed = true;
                Activity top = current();
                if (top != null) {
                    controller(top).restart().resume();
                }
            }
        }
        return closed;
    }

    /**
     * Robolectric's WebView never loads what it is given. So this calls the WebView client's
     * onPageFinished, with the base URL of the last loadDataWithBaseURL, once for each view in the
     * top activity that has loaded data. Returns whether any view was newly reported.
     */
    private boolean finishPageLoads() {
        boolean finished = false;
        for (WebView webView : views(WebView.class)) {
            ShadowWebView shadow = shadowOf(webView);
            if (shadow.getLastLoadDataWithBaseURL() != null && loadedPages.add(webView)) {
                shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadDataWithBaseURL().baseUrl);
                finished = true;
            }
        }
        return finished;
    }

    /**
     * Finds the controller by identity; asking for an activity that is not open throws.
     */
    private ActivityController<? extends Activity> controller(Activity activity) {
        for (ActivityController<? extends Activity> controller : open) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        throw new IllegalStateException("not open: " + activity);
    }

    /** The activity on top, or null when none is open. */
    public Activity current() {
        return open.isEmpty() ? null : open.get(open.size() - 1).get();
    }

    /**
     * Searches only the current activity's window, from its decor view down, so views in another
     * window, such as a dialog's, are not found. Empty when nothing is open.
     */
    public <T extends View> List<T> views(Class<T> type) {
        List<T> found = new ArrayList<>();
        if (current() != null) {
            collect(current().getWindow().getDecorView(), type, found);
        }
        return found;
    }

    /**
     * Depth-first with the parent before its children, so results come in layout order and a
     * matching ViewGroup precedes its matching descendants.
     */
    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    public ArticlesViewPager pager() {
        return (ArticlesViewPager) current().findViewById(R.id.pager);
    }

    public String title() {
        return String.valueOf(((Toolbar) current().findViewById(R.id.toolbar)).getTitle());
    }

    public String toolbarColour() {
        return colour(current().findViewById(R.id.toolbar));
    }

    public String listBackground() {
        return colour(list());
    }

    private static String colour(View view) {
        // Formats the background's ARGB colour as eight lowercase hex digits with alpha first:
        // opaque black gives #ff000000 and opaque white #ffffffff. A background that is not a
        // ColorDrawable throws ClassCastException.
        return String.format("#%08x", ((ColorDrawable) view.getBackground()).getColor());
    }

    /** The fragment of the pager's current page. */
    public Fragment page() {
        android.support.v4.view.ViewPager pager = pager();
        // Asks the pager's adapter for the item at the current position, which must be a Fragment.
        return (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    public RecyclerView list() {
        return (RecyclerView) page().getView().findViewById(R.id.articles_list);
    }

    /** Each article row as "title | perex | time", in list order. */
    public List<String> rows() {
        List<String> rows = new ArrayList<>();
        RecyclerView list = list();
        // Only rows the RecyclerView has laid out are its children, so this lists what is on
        // screen rather than every adapter item. Children without a title view are skipped. Each
        // row also gets a fourth field from whether its thumbnail holds a BitmapDrawable.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = (TextView) row.findViewById(R.id.txvTitle);
            if (title != null) {
                ImageView thumbnail = (ImageView) row.findViewById(R.id.imgThumbnail);
                rows.add(title.getText() + " | " + ((TextView) row.findViewById(R.id.txvPerex)).getText()
                        + " | " + ((TextView) row.findViewById(R.id.txvDate)).getText() + " | "
                        + (thumbnail.getDrawable() instanceof BitmapDrawable ? "thumbnail" : "no thumbnail"));
            }
        }
        return rows;
    }

    /** The list's footer: "button", "progress" or "none". */
    public String footer() {
        // findViewById on the list searches only its attached rows, so "none" also results when
        // the footer row is scrolled out. A button that is present but not VISIBLE reads as
        // "progress".
        View button = list().findViewById(R.id.more_articles_button);
        if (button == null) {
            return "none";
        }
        return button.getVisibility() == View.VISIBLE ? "button" : "progress";
    }

    /** The HTML page that the current article page shows, or null while it loads. */
    public String articleHtml() {
        WebView webView = (WebView) page().getView().findViewById(R.id.article_webview);
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(webView).getLastLoadDataWithBaseURL();
        return data == null ? null : data.data;
    }

    public int textZoom() {
        return ((WebView) page().getView().findViewById(R.id.article_webview)).getSettings().getTextZoom();
    }

    public Spinner chapters() {
        return (Spinner) page().getView().findViewById(R.id.article_chapters_spinner);
    }

    public void tapRow(int index) {
        RecyclerView list = list();
        // A row has a view holder only once it is laid out, so it is scrolled into view and layout
        // is let run before the tap. An index the adapter lacks leaves the holder null and fails.
        list.scrollToPosition(index);
        settle();
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        settle();
    }

    public void tapMore() {
        RecyclerView list = list();
        // Scrolls to the last adapter position so that row is laid out before the footer button is
        // looked up.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        settle();
        list.findViewById(R.id.more_articles_button).performClick();
        settle();
    }

    /** Pulls the list down by 200 pixels and lets go. */
    public void pullToRefresh() {
        // SwipeRefreshLayout starts a pull only while its list cannot scroll up, so the list goes
        // to its top first.
        list().scrollToPosition(0);
        settle();
        SwipeRefreshLayout layout = (SwipeRefreshLayout) page().getView().findViewById(R.id.swipe_refresh_layout);
        long now = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        float[] ys = {10, 60, 210};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            // Down, move and up follow at 0, 50 and 100 ms after now, at y 10, 60 and 210 on the
            // horizontal centre. Each event is recycled once dispatched.
            MotionEvent event = MotionEvent.obtain(now, now + i * 50, actions[i], x, ys[i], 0);
            layout.dispatchTouchEvent(event);
            event.recycle();
        }
        settle();
    }

    public void swipeTo(int position) {
        pager().setCurrentItem(position);
        settle();
    }

    public void selectChapter(int index) {
        chapters().setSelection(index);
        settle();
    }

    /** Taps an action of the toolbar's menu, as the user does. */
    public void tapAction(int id) {
        Toolbar toolbar = (Toolbar) current().findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(id, 0);
        settle();
    }

    public MenuItem action(int id) {
        return ((Toolbar) current().findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    public String saveActionTitle() {
        MenuItem item = action(R.id.action_save_or_delete_article);
        return item == null || !item.isVisible() ? "(hidden)" : String.valueOf(item.getTitle());
    }

    /** What the share action holds for the chooser: subject and text, or null. */
    public String shareText() {
        MenuItem item = action(R.id.action_share);
        ActivityChooserModel model = ActivityChooserModel.get(current(),
                ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);
        Intent intent = model.getIntent();
        if (item == null || !item.isVisible() || intent == null) {
            return null;
        }
        return intent.getStringExtra(Intent.EXTRA_SUBJECT) + " " + intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Opens the read preferences dialog from its action, picks day or night or a text-size button,
     * or drags the seek bar to a text size, then taps OK.
     */
    public void setReadPreferences(String what, int size) {
        tapAction(R.id.action_text_size);
        // The dialog is found by its tag after tapAction has settled, so it must be showing by
        // then.
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) current()).getSupportFragmentManager()
                .findFragmentByTag("text_size");
        View view = dialog.getView();
        if (what.equals("size")) {
            SeekBar seekBar = (SeekBar) view.findViewById(R.id.text_size_seek_bar);
            SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
            listener.onStartTrackingTouch(seekBar);
            // Seek bar progress is the text size less 40, so size 150 sets progress 110. The start
            // and stop calls around it replay a whole drag to the listener.
            seekBar.setProgress(size - 40);
            listener.onStopTrackingTouch(seekBar);
        } else {
            // Any word other than night, day, smaller or larger picks the normal-size button.
            int id = what.equals("night") ? R.id.read_mode_night : what.equals("day") ? R.id.read_mode_day
                    : what.equals("smaller") ? R.id.text_size_smaller
                    : what.equals("larger") ? R.id.text_size_larger : R.id.text_size_normal;
            view.findViewById(id).performClick();
        }
        // Settles before OK so the choice's effects are done before the dialog confirms.
        settle();
        view.findViewById(R.id.text_size_btn_ok).performClick();
        settle();
    }

    public void up() {
        ((FragmentActivity) current()).onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL,
                new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        settle();
    }

    public void back() {
        current().onBackPressed();
        settle();
    }

    public void setOnline(boolean online) {
        android.net.ConnectivityManager manager = (android.net.ConnectivityManager)
                app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // A null active network is what ConnectivityUtil.isNetworkAvailable reads as offline;
        // online installs a connected Wi-Fi network.
        shadowOf(manager).setActiveNetworkInfo(online ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0,
                true, android.net.NetworkInfo.State.CONNECTED) : null);
    }

    /** How many broadcast receivers that a class declares are registered with the app. */
    public int receivers(Class<?> declaringClass) {
        try {
            Field field = LocalBroadcastManager.class.getDeclaredField("mReceivers");
            field.setAccessible(true);
            int count = 0;
            // Reads the manager's private receiver map and counts the keys whose class is nested
            // in declaringClass. Anonymous and inner receivers of that class count, but an
            // instance of the class itself does not.
            for (Object receiver : ((java.util.Map<?, ?>) field.get(LocalBroadcastManager.getInstance(app))).keySet()) {
                count += receiver.getClass().getEnclosingClass() == declaringClass ? 1 : 0;
            }
            return count;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Text of the latest toast Robolectric recorded; it stays the same until another toast is
     * shown.
     */
    public String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
