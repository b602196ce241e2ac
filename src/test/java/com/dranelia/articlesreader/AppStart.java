package com.dranelia.articlesreader;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.Spinner;

import com.dranelia.articlesreader.activity.DiitSplashActivity;
import com.dranelia.articlesreader.activity.MainSplashActivity;
import com.dranelia.articlesreader.article.ArticlesListFragment;
import com.dranelia.cdrdiit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import newsserver.NewsServer;

/**
 * The app's start, not one of the tests: launches the app as Android would, under Robolectric,
 * against the news server stand-in on a free loopback port, and prints what each screen shows.
 * <p>
 * mvn -B test -Dtest=AppStart -Dquiet=false [-Dapp=diit] [-Dsteps=open:2,more,...] [-Dnetwork=none|offline]
 * <p>
 * Steps, done in order after the start: open:N (tap list row N), more (the footer button),
 * refresh (pull the list down), page:N (swipe the pager to page N), chapter:N (pick chapter N),
 * save (the save or delete action), night, day, smaller, normal, larger, size:N (the read
 * preferences dialog, then OK), server, list (the list action), up, back, offline (the network
 * goes away), relaunch (close the app and start it again). Each screen shows what the share
 * action holds.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * -Dapp=diit starts the DIIT launcher; any other value, or none, starts CDR.
     */
    private final Class<? extends Activity> launcher = System.getProperty("app", "cdr").equals("diit")
            ? DiitSplashActivity.class : MainSplashActivity.class;
    private AppDriver driver;
    private int toasts;

    @Test
    public void start() throws Exception {
        String network = System.getProperty("network", "");
        NewsServer server = null;
        // "none" points the app at a closed port. "offline" keeps the server running but reports
        // no network.
        if (network.equals("none")) {
            AppDriver.noServer();
        } else {
            server = AppDriver.startServer();
        }
        driver = new AppDriver();
        if (network.equals("offline")) {
            driver.setOnline(false);
        }
        driver.launch(launcher);
        show("start");
        for (String step : System.getProperty("steps", "").split(",")) {
            // An empty steps property splits into one empty string, which is skipped.
            if (!step.isEmpty()) {
                run(step);
                show(step);
            }
        }
        // The server is stopped only when every step has run; a step that throws leaves it
        // running.
        if (server != null) {
            server.stop();
        }
    }

    private void run(String step) {
        String[] parts = step.split(":");
        // A step without ":N" passes 0. Text after the colon that is not a number throws
        // NumberFormatException.
        int n = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        switch (parts[0]) {
            case "open": driver.tapRow(n); break;
            case "more": driver.tapMore(); break;
            case "refresh": driver.pullToRefresh(); break;
            case "page": driver.swipeTo(n); break;
            case "chapter": driver.selectChapter(n); break;
            case "save": driver.tapAction(R.id.action_save_or_delete_article); break;
            case "night": case "day": case "smaller": case "normal": case "larger": case "size": driver.setReadPreferences(parts[0], n); break;
            case "server": driver.tapAction(R.id.action_server); break;
            case "list": driver.tapAction(R.id.action_articles_list); break;
            case "up": driver.up(); break;
            case "back": driver.back(); break;
            case "offline": driver.setOnline(false); break;
            case "relaunch": driver.closeAll(); driver.launch(launcher); break;
            default: throw new IllegalArgumentException("unknown step " + step);
        }
    }

    private void show(String step) {
        System.out.println("==== after " + step);
        // Only a toast newer than the last one printed is shown.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + driver.lastToast());
        }
        for (Intent intent : driver.outsideIntents) {
            System.out.println("sent outside: " + intent);
        }
        // Cleared, so each outside intent is printed after one step only.
        driver.outsideIntents.clear();
        Activity activity = driver.current();
        if (activity == null) {
            System.out.println("no activity open: the app has closed");
            return;
        }
        System.out.println("screen: " + activity.getClass().getSimpleName() + " \"" + driver.title() + "\" toolbar "
                + driver.toolbarColour() + ", page "
                + driver.pager().getCurrentItem() + " of " + driver.pager().getAdapter().getCount());
        Fragment page = driver.page();
        if (page instanceof ArticlesListFragment) {
            for (String row : driver.rows()) {
                System.out.println("  row: " + row);
            }
            // The background is printed only when rows are shown.
            if (!driver.rows().isEmpty()) {
                System.out.println("  background: " + driver.listBackground());
            }
            System.out.println("  footer: " + driver.footer());
        } else {
            Spinner chapters = driver.chapters();
            if (chapters.getAdapter() != null) {
                System.out.println("  chapters: " + chapters.getSelectedItem() + " (" + chapters.getCount() + ")");
            }
            String html = driver.articleHtml();
            // Removes style blocks, then tags, and collapses whitespace, so only the visible text
            // is printed.
            System.out.println("  page: " + (html == null ? "(loading)" : html.replaceAll("(?s)<style.*?</style>", "")
                    .replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim()));
            System.out.println("  text zoom " + driver.textZoom() + ", text colour "
                    + (html != null && html.contains("<font color='white'>") ? "white" : "black"));
            System.out.println("  share: " + driver.shareText());
            System.out.println("  save action: " + driver.saveActionTitle());
        }
    }
}
