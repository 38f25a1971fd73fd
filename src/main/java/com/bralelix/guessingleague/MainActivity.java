/*
 * Prepares the app's lookup helpers and database, builds three action bar tabs, signs the user in
 * and starts an app server login. Each tab shows or hides one fragment from the fragments array,
 * and every fragment is kept alive across tab switches. Control passes through listener callbacks:
 * the user goes to every fragment, a successful login starts the match, prediction and ranking
 * loaders, and each loader's result or failure is routed to the fragments that show it. Matches
 * and predictions arrive independently, so the match tabs are filled only once both loaders report
 * loadingComplete. The progress-only callbacks are left empty; only aggregate, ranking and failure
 * callbacks change what the tabs show.
 */
package com.bralelix.guessingleague;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.bralelix.guessingleague.datahandler.StageHandler;
import com.bralelix.guessingleague.datahandler.TeamHandler;
import com.bralelix.guessingleague.db.DatabaseHandler;
import com.bralelix.guessingleague.entities.Match;
import com.bralelix.guessingleague.entities.User;
import com.bralelix.guessingleague.fragments.BaseFragment;
import com.bralelix.guessingleague.fragments.FinishedMatchesFragment;
import com.bralelix.guessingleague.fragments.RankFragment;
import com.bralelix.guessingleague.fragments.UpcomingMatchesFragment;
import com.bralelix.guessingleague.loader.AppServerLoginLoader;
import com.bralelix.guessingleague.loader.MatchLoader;
import com.bralelix.guessingleague.loader.PredictionLoader;
import com.bralelix.guessingleague.loader.RankingLoader;
import com.bralelix.guessingleague.util.NewUpdateChecker;
import com.bralelix.guessingleague.util.Preferences;

import java.util.ArrayList;

/**
 * Launcher activity: loads the static data, signs in, logs in to the app server and hands what the
 * loaders bring to the three tabs' fragments.
 */
public class MainActivity extends Activity implements ActionBar.TabListener,
        AppServerLoginLoader.AppServerLoginListener, MatchLoader.MatchLoaderListener,
        PredictionLoader.PredictionLoaderListener, RankingLoader.RankingLoaderListener {

    /**
     * Created in onCreate and handed to the match and prediction loaders; the tests read the same
     * instance through query.
     */
    DatabaseHandler db;
    UpcomingMatchesFragment upcoming = new UpcomingMatchesFragment();
    FinishedMatchesFragment finished = new FinishedMatchesFragment();
    RankFragment rank = new RankFragment();
    /**
     * Array order is the tab order (0 upcoming, 1 finished, 2 ranking), so a tab index given to
     * setSelectedNavigationItem or selectTab names the same fragment as this array's index.
     */
    BaseFragment[] fragments = { upcoming, finished, rank };
    /**
     * Stays null until onAppServerLoginCompleted assigns it, and onMatchesOrPredictionsLoaded
     * reads its loadingComplete flag.
     */
    MatchLoader matchLoader;
    PredictionLoader predictionLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Preferences.load(this);
        TeamHandler.init(this);
        StageHandler.init(this);
        Match.initGroupPrefix(this);
        db = new DatabaseHandler(this);
        setContentView(R.layout.activity_main);
        NewUpdateChecker.init(this);

        // All fragments are added now, so their views exist before any data arrives
        getFragmentManager().beginTransaction()
                .add(R.id.fragmentContainer, upcoming)
                .add(R.id.fragmentContainer, finished).hide(finished)
                .add(R.id.fragmentContainer, rank).hide(rank)
                .commit();

        ActionBar actionBar = getActionBar();
        // Tab mode is set before the tabs are added; the first tab added becomes the selected one
        // and gets onTabSelected, which shows the upcoming fragment.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        addTab(actionBar, R.string.tab_upcoming, upcoming);
        addTab(actionBar, R.string.tab_finished, finished);
        addTab(actionBar, R.string.tab_ranking, rank);

        // The signed-in user reaches every fragment before the app server login starts, so the
        // fragments have it when the login result arrives.
        GraphUser user = Session.signIn();
        for (BaseFragment fragment : fragments) {
            fragment.onUserInfoFetched(user);
        }
        // Only the listener keeps this loader reachable; its outcome arrives through
        // onAppServerLoginCompleted or onAppServerLoginFailed.
        new AppServerLoginLoader(user).setListener(this);
    }

    private void addTab(ActionBar actionBar, int textResId, Fragment fragment) {
        // The fragment rides along as the tab's tag, so the tab callbacks can show or hide it
        // without looking it up by position.
        actionBar.addTab(actionBar.newTab().setText(textResId).setTag(fragment).setTabListener(this));
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // The action bar commits this transaction itself, so no commit is called here.
        ft.show((Fragment) tab.getTag());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Hiding rather than removing keeps the fragment's views and loaded lists, so switching
        // back does not reload anything.
        ft.hide((Fragment) tab.getTag());
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}

    @Override
    public void onAppServerLoginCompleted() {
        // Fragments learn of the login before any loader starts, so they are told ahead of any
        // data the loaders bring.
        for (BaseFragment fragment : fragments) {
            fragment.onAppServerLoginCompleted();
        }
        matchLoader = new MatchLoader(db);
        matchLoader.setListener(this);
        predictionLoader = new PredictionLoader(this, db);
        predictionLoader.setListener(this);
        // No field holds the ranking loader because nothing reads its state; its rankings or
        // failure reach rank only through the two ranking callbacks.
        new RankingLoader().setListener(this);
    }

    @Override
    public void onAppServerLoginFailed() {
        // After a failed login no loader is started, so every tab shows the connection error and
        // no later callback changes that.
        for (BaseFragment fragment : fragments) {
            fragment.onConnectionError();
        }
    }

    // Runs when either aggregate completes; the matches are shown once both have
    private void onMatchesOrPredictionsLoaded() {
        // Either completion order works: if matches finish first the flags are true and false and
        // nothing happens; when predictions finish both are true and all three tabs are filled
        // together.
        if (matchLoader.loadingComplete && predictionLoader.loadingComplete) {
            // The upcoming tab gets the whole prediction loader, while the finished tab gets only
            // its userPredictions map.
            upcoming.loadMatchesAndPredictions(matchLoader.upcomingMatches.values(), predictionLoader);
            finished.loadMatchesAndPredictions(matchLoader.finishedMatches.values(), predictionLoader.userPredictions);
            // The ranking tab receives the finished matches here, separately from the users that
            // onLoadRankingParsingCompleted delivers.
            rank.loadMatches(matchLoader.finishedMatches.values());
        }
    }

    /**
     * Only the two match tabs are marked; the ranking tab has its own failure path in
     * onLoadRankingFailed.
     */
    private void onMatchesConnectionError() {
        upcoming.onConnectionError();
        finished.onConnectionError();
    }

    @Override
    public void onMatchesAggregateLoadCompleted() {
        onMatchesOrPredictionsLoaded();
    }

    @Override
    public void onPredictionAggregateCompleted() {
        onMatchesOrPredictionsLoaded();
    }

    @Override
    public void onMatchesLoadFromNetworkFailed() {
        // A network failure of either loader marks both match tabs, because each tab needs both
        // matches and predictions.
        onMatchesConnectionError();
    }

    @Override
    public void onPredictionLoadFromNetworkFailed() {
        onMatchesConnectionError();
    }

    @Override
    public void onLoadRankingParsingCompleted(ArrayList<User> rankings) {
        // Rankings are shown as soon as they parse, without waiting for matches or predictions.
        rank.loadUsers(rankings);
    }

    @Override
    public void onLoadRankingFailed() {
        rank.onConnectionError();
    }

    /**
     * The progress callbacks from here down are left empty; only the aggregate, ranking and
     * failure callbacks change what the tabs show.
     */
    @Override
    public void onMatchesLoadFromDbCompleted() {}

    @Override
    public void onMatchesLoadFromNetworkCompleted() {}

    @Override
    public void onMatchesSaveToDbCompleted() {}

    @Override
    public void onPredictionLoadFromNetworkCompleted() {}

    @Override
    public void onPredictionLoadFromDbCompleted() {}

    @Override
    public void onPredictionSaveToDbCompleted() {}

    @Override
    public void onLoadRankingCompleted() {}
}
