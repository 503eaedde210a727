/*
 * Runs the app's main tabbed screen: a swipeable pager of chat, contact, dialer and recent-call
 * fragments paired with a tab indicator, plus rating and invitation callouts and an options menu.
 * Tabs are built once in onCreate from a resource-defined order, and the pager adapter and tab
 * controller receive them in the same order. A tab's id is its TabType ordinal, while its pager
 * position is its index among the tabs actually added. Page changes set the action bar mode and
 * title and fade neighbouring pages. Session and file-transfer callbacks post work to a Handler
 * that holds the activity weakly, and the call-log observer and communication listener are
 * registered in onResume and released in onPause.
 */
package st.jibe.sca.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import st.jibe.sca.R;
import st.jibe.sca.listener.CommunicationCallback;
import st.jibe.sca.listener.CommunicationListener;
import st.jibe.sca.app.AppServices;
import st.jibe.sca.app.FeatureSupport;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.app.StatePreferences;
import st.jibe.sca.app.UserPreferences;
import st.jibe.sca.fragments.ContactsTabFragment;
import st.jibe.sca.fragments.ContactsTabFragment.ContactFilter;
import st.jibe.sca.fragments.ConversationsFragment;
import st.jibe.sca.fragments.RecentCallsFragment;
import st.jibe.sca.fragments.ViewCacheFragment;
import st.jibe.sca.fragments.ActionBarTitleHelper;
import st.jibe.sca.fragments.dialer.DialerFragment;
import st.jibe.sca.jsc.dataprovider.history.model.CommunicationItem;
import st.jibe.sca.jsc.dataprovider.history.model.FileTransferItem;
import st.jibe.sca.manager.CallAudioManager;
import st.jibe.sca.manager.CommunicationManager;
import st.jibe.sca.recentcall.MissedCallCountTask;
import st.jibe.sca.sharing.FileTransferTask;
import st.jibe.sca.sharing.HistoryItemListener;
import st.jibe.sca.tabs.PlainBadgeTab;
import st.jibe.sca.tabs.Tab;
import st.jibe.sca.tabs.TabSelectionListener;
import st.jibe.sca.tabs.ViewPagerTabController;
import st.jibe.sca.util.Analytics;
import st.jibe.sca.util.DeviceUtils;
import st.jibe.sca.util.helpers.AppUtils;
import st.jibe.sca.util.helpers.DefaultSmsApp;
import st.jibe.sca.views.JibeViewPager;
import st.jibe.sca.views.ViewPagerIndicator;
import st.jibe.sdk.client.chatsession.GroupChatSessionEvent;
import st.jibe.sdk.client.events.Event;

/**
 * A tab screen.
 */
public class SplashScreenActivity extends BaseActionBarActivity implements DialogInterface.OnDismissListener,
        CommunicationListener, CommunicationCallback, TabSelectionListener, HistoryItemListener {
    private static final String LOG_TAG = SplashScreenActivity.class.getCanonicalName();
    /**
     * Intent extra holding a TabType ordinal, which is a tab id and not a pager position;
     * handleIntent reads it when the intent is not a filter request.
     */
    public static final String EXTRA_TAB = SplashScreenActivity.class.getCanonicalName() + ".extra.tab";

    private CommunicationManager communicationManager;

    /**
     * Font scale captured at creation, so onConfigurationChanged can tell when the system font
     * size changed and relaunch the screen.
     */
    private float fontScale;
    /**
     * Created in onCreate, registered on the call log in onResume and unregistered in onPause, so
     * it only reports changes while the screen is in front.
     */
    private ContentObserver callLogObserver;

    /**
     * Both placeholders are handed to the conversations fragment through setContainers when the
     * chats tab is created.
     */
    private ViewGroup headerPlaceholder;
    private ViewGroup footerPlaceholder;

    /**
     * Shown or hidden on every onResume from feature flags and stored preferences; their buttons
     * are wired once in setupCallouts.
     */
    private ViewGroup ratingReminderCallout;
    private ViewGroup invitationReminderCallout;

    private ViewPagerTabController tabController;
    private ActionBarTitleHelper actionBarHelper;
    private JibeViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    /**
     * Keeps the tab indicator and action bar in step with the pager and cross-fades the outgoing
     * and incoming pages while swiping.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        float minAlpha = 0.2f;
        // The fade runs linearly over offsets 0.3 to 0.7, so the step is (1 - 0.2) / 0.4 = 2.0
        // alpha per unit of offset; at offset 0.5 both pages sit at 0.6.
        float alphaStep = (1.0f - minAlpha) / (0.7f - 0.3f);
        // Scratch references reused on every scroll callback; nothing reads them between calls.
        private View currentView, nextView;

        @Override
        public final void onPageSelected(int position) {
            // Hides any keyboard left open by the previous page before the new page is shown.
            AppUtils.hideSoftInput(getApplicationContext(), viewPager.getWindowToken());
            tabController.selectTab(position);

            // The position is mapped through the adapter because positions are compact while tab
            // ids are enum ordinals.
            TabType tabType = pagerAdapter.getTabType(position);

            switch (tabType) {
            case CHATS:
                showActionBarNavigation(ActionBar.NAVIGATION_MODE_STANDARD);
                actionBarHelper.setTitle(R.string.chats_tab);
                break;
            case CONTACTS:
                // The contacts tab swaps the title for a filter spinner; the stored filter
                // ordinal, defaulting to SHOW_ALL, becomes the selected spinner item.
                showActionBarNavigation(ActionBar.NAVIGATION_MODE_LIST);
                setActionBarSelection(UserPreferences.getContactsTabFilterValue(ContactFilter.SHOW_ALL.ordinal()));
                actionBarHelper.clearTitle();
                break;
            case DIALER:
                showActionBarNavigation(ActionBar.NAVIGATION_MODE_STANDARD);
                actionBarHelper.setTitle(R.string.calls_dialer_tab);
                break;
            case RECENTS:
                showActionBarNavigation(ActionBar.NAVIGATION_MODE_STANDARD);
                // Opening Recents counts as seeing the missed calls: the query time moves to now
                // and the badge, addressed by tab id, is cleared.
                UserPreferences.setLastMissedCallsQueryTime(System.currentTimeMillis());
                tabController.setTabBadge(TabType.RECENTS.ordinal(), 0);
                actionBarHelper.setTitle(R.string.calls_recent_tab);
                break;
            }
        }

        @Override
        public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // The controller moves its indicator with the swipe, whatever the alpha support.
            tabController.onPageScrolled(position, positionOffset);

            // Alpha is only touched when DeviceUtils reports support for it, which is what lets
            // updateFadeAlpha carry the NewApi suppression.
            if (DeviceUtils.supportsViewAlpha()) {
                updateFadeAlpha(position, positionOffset);
            }
        }

        @Override
        public final void onPageScrollStateChanged(int state) {
        }

        /**
         * Adjust tab Fragment's view alpha, depending on scroll offset
         * 
         * @param position Fragment's position
         * @param offset Offset into viewpager, [0..1]
         */
        @SuppressLint("NewApi")
        private void updateFadeAlpha(int position, float offset) {
            final int pageCount = pagerAdapter.getCount();

            // position is the page being left and offset the share of the next page on screen; at
            // offset 0.8 the current page drops to 0.2 and the next reaches 1.0.
            if (position >= 0) {
                // getItem returns the fragment found by its recorded tag, or a freshly created one
                // whose view is still null, hence the null checks.
                currentView = pagerAdapter.getItem(position).getView();
                if (currentView != null) {
                    if (offset > 0.7f) {
                        currentView.setAlpha(minAlpha);
                    } else if (offset > 0.3f) {
                        currentView.setAlpha(1.0f - ((offset - 0.3f) * alphaStep));
                    } else {
                        currentView.setAlpha(1.0f);
                    }
                }
            }

            // The last page has no neighbour to fade in.
            if (position + 1 < pageCount) {
                nextView = pagerAdapter.getItem(position + 1).getView();
                if (nextView != null) {
                    if (offset > 0.7f) {
                        nextView.setAlpha(1.0f);
                    } else if (offset > 0.3f) {
                        nextView.setAlpha(minAlpha + ((offset - 0.3f) * alphaStep));
                    } else {
                        nextView.setAlpha(minAlpha);
                    }
                }
            }
        }
    };

    /**
     * Created during construction on the main thread, so messages are handled there; the activity
     * is only held weakly inside ActivityHandler.
     */
    private Handler handler = new ActivityHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Finishing here returns before any field is set, so later callbacks that can still run
        // must tolerate null members; finish() from onCreate leads straight to onDestroy.
        if (isDuplicateLaunch()) {
            finish();
            return;
        }

        fontScale = getResources().getConfiguration().fontScale;

        setContentView(R.layout.tabs_screen_fragment_content);

        headerPlaceholder = (ViewGroup) findViewById(R.id.header_placeholder);
        footerPlaceholder = (ViewGroup) findViewById(R.id.footer_placeholder);

        setupCallouts();

        // The adapter must exist before addTabs fills it, and addTabs also needs tabController, so
        // these calls keep this order.
        setupViewPager();

        ViewPagerIndicator indicator = (ViewPagerIndicator) findViewById(R.id.tabs_container);
        tabController = new ViewPagerTabController(indicator);
        tabController.setSelectionListener(this);

        actionBarHelper = new ActionBarTitleHelper(this);

        // addTabs ends by calling handleIntent, which selects the initial tab from the launching
        // intent.
        addTabs();

        communicationManager = CommunicationManager.getInstance();
        communicationManager.addSessionEventListener(this);

        // While Recents is not the selected tab, a call-log change recounts missed calls for its
        // badge; while Recents is shown, its badge stays cleared.
        callLogObserver = new ContentObserver(null) {
            @Override
            public final void onChange(boolean selfChange) {
                if (TabType.fromTab(tabController.getSelectedTab()) != TabType.RECENTS) {
                    refreshRecentCount();
                }
            };
        };
    }

    /**
     * Returns true when the activity should finish right away instead of building its UI.
     */
    private boolean isDuplicateLaunch() {
        // Finish while the application isn't ready, or when a launcher start finds
        // this activity not at the root of its task.
        if (!JibeApplication.getInstance().isReady()) {
            return true;
        } else if (isTaskRoot()) {
            return false;
        } else {
            // Intents other than a launcher MAIN start are accepted even when this instance is not
            // the task root.
            final Intent intent = getIntent();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                    && Intent.ACTION_MAIN.equals(intent.getAction())) {
                return true;
            }

            return false;
        }
    }

    /**
     * Wires the two callout panels. Dismissing the rating callout or choosing feedback saves the
     * reminder point count, while rating marks the app as rated; every rating button hides the
     * panel.
     */
    private void setupCallouts() {
        ratingReminderCallout = (ViewGroup) findViewById(R.id.rating_reminder_callout);

        TextView title = (TextView) ratingReminderCallout.findViewById(R.id.title);
        title.setText(getString(R.string.rating_reminder_callout_title, getString(R.string.app_name)));

        ratingReminderCallout.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                Analytics.logEvent("ratings_reminder_dismissed");
                UserPreferences.saveReminderPointCount();
                ratingReminderCallout.setVisibility(View.GONE);
            }
        });
        ratingReminderCallout.findViewById(R.id.rate_app_btn).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                Analytics.logEvent("ratings_has_rated ");
                ratingReminderCallout.setVisibility(View.GONE);
                UserPreferences.markRated();
                // Opens the store listing for this app's own package name.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            }
        });
        ratingReminderCallout.findViewById(R.id.rate_feedback_btn).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                Analytics.logEvent("ratings_needs_work");
                ratingReminderCallout.setVisibility(View.GONE);
                UserPreferences.saveReminderPointCount();
                AppUtils.sendFeedback(SplashScreenActivity.this);
            }
        });

        invitationReminderCallout = (ViewGroup) findViewById(R.id.invitation_reminder_callout);

        invitationReminderCallout.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                Analytics.logEvent("invitation_reminder_dismissed");
                // Dismissing the invitation callout only moves its reminder timestamp; the invite
                // button does the same through openInviteFriends before it navigates.
                UserPreferences.updateInvitationReminderTimestamp();
                invitationReminderCallout.setVisibility(View.GONE);
            }
        });

        invitationReminderCallout.findViewById(R.id.invite_friends_btn).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                Analytics.logEvent("invitation_reminder_navigate_to_contact_picker");
                openInviteFriends();
            }
        });
    }

    /**
     * Hides the invitation reminder and opens the screen for inviting friends.
     */
    public final void openInviteFriends() {
        invitationReminderCallout.setVisibility(View.GONE);
        UserPreferences.updateInvitationReminderTimestamp();

        Analytics.logEvent("navigation_invite_friends");

        startActivity(new Intent(SplashScreenActivity.this, MultipleInviteActivity.class));
    }

    /**
     * Freezes the pager on its current page by turning swiping off and hiding the tab indicator
     * and action bar; unlockPager restores all three in reverse order.
     */
    public final void lockPager() {
        viewPager.setSwipeEnabled(false);
        tabController.hideIndicator();
        getSupportActionBar().hide();
    }

    public final void unlockPager() {
        getSupportActionBar().show();
        tabController.showIndicator();
        viewPager.setSwipeEnabled(true);
    }

    /**
     * Analytics for a contact filter choice, called from the spinner callback only when the chosen
     * filter differs from the stored one.
     */
    private static void trackContactFilter(ContactFilter filter) {
        switch (filter) {
        case SHOW_ALL:
            Analytics.logEvent("navigation_contact_filter_all");
            break;
        case SHOW_BLOCKED:
            Analytics.logEvent("navigation_contact_filter_joyn");
            break;
        case SHOW_FAVORITES:
            Analytics.logEvent("navigation_contact_filter_favorites");
            break;
        case SHOW_JOYN:
            Analytics.logEvent("navigation_contact_filter_joyn");
            break;
        }
    }

    private void setupViewPager() {
        viewPager = (JibeViewPager) findViewById(R.id.pager);

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        // Page changes go to pageChangeListener, which drives the indicator, titles and fading.
        viewPager.setOnPageChangeListener(pageChangeListener);
    }

    @Override
    public void onStart() {
        super.onStart();

        Analytics.logEvent("navigation_main_view_opened");

        // Reconnects the event service each time the screen becomes visible.
        communicationManager.reconnectEventService();

        IntentFilter filter = new IntentFilter();
        filter.addAction("st.jibe.intent.action.incomingFileTransfer");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // This callback only sees changes the manifest declares as handled; a font scale change
        // relaunches the screen with the same intent so resources reload at the new size.
        if (fontScale != newConfig.fontScale) {
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Null when onCreate finished early for a duplicate launch.
        if (communicationManager != null) {
            communicationManager.removeSessionEventListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        TabType tabType;
        // With no selected tab, the screen falls back to the chats tab and selects it.
        Tab currentTab = tabController.getSelectedTab();
        if (currentTab != null) {
            tabType = TabType.fromTab(currentTab);
        } else {
            Log.w(LOG_TAG, "Unexpected null current tab, falling back to showing chats");
            tabType = TabType.CHATS;
            tabController.selectTabById(tabType.ordinal());
        }
        // The badge is recounted unless Recents is showing, in which case now is stored as the
        // last query time, as onPageSelected does.
        if (tabType != TabType.RECENTS) {
            refreshRecentCount();
        } else {
            UserPreferences.setLastMissedCallsQueryTime(System.currentTimeMillis());
        }

        AppServices.getInstance().onMainScreenResumed();

        // Paired with the unregister calls in onPause, so listener and observer are active only
        // between resume and pause.
        CommunicationManager.registerListener(this);

        getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true,
                callLogObserver);

        // Runs on every resume, not only the first, so each step must be repeatable.
        performStartupChecks();

        // Callout visibility is recomputed each time so preferences changed elsewhere take effect.
        if (FeatureSupport.isInvitationReminderSupported() && UserPreferences.isInvitationReminderDue()) {
            invitationReminderCallout.setVisibility(View.VISIBLE);
        } else {
            invitationReminderCallout.setVisibility(View.GONE);
        }
        if (FeatureSupport.isRatingReminderSupported() && UserPreferences.shouldShowRatingReminder()) {
            ratingReminderCallout.setVisibility(View.VISIBLE);
        } else {
            ratingReminderCallout.setVisibility(View.GONE);
        }
    }

    private void performStartupChecks() {
        // On devices without default-SMS-app support, all three checks are skipped.
        if (DeviceUtils.supportsDefaultSmsApp()) {
            DefaultSmsApp.refreshIfPending(getActivity());

            handleFirstTimeLaunch();

            updateDefaultSmsApp();
        }
    }

    /**
     * Asks to become the default SMS app when the launching intent carries the first-launch flag.
     */
    private void handleFirstTimeLaunch() {
        Intent launchingIntent = getIntent();
        boolean firstTime = launchingIntent.getBooleanExtra("jibe.isFirstTimeLaunch", false);
        if (firstTime) {
            // Clear the extra, so it isn't processed again.
            launchingIntent.putExtra("jibe.isFirstTimeLaunch", false);

            DefaultSmsApp.requestDefaultSms(this);
        }
    }

    /**
     * Compares the stored default SMS package with the current one; TextUtils.equals treats two
     * nulls as equal. On a change, the new package is stored and logged with its app label.
     */
    private void updateDefaultSmsApp() {
        String oldDefaultSmsPackage = StatePreferences.getDefaultSmsAppName();
        String newDefaultSmsPackage = DefaultSmsApp.getDefaultSmsPackage(getActivity());

        if (!TextUtils.equals(oldDefaultSmsPackage, newDefaultSmsPackage)) {
            StatePreferences.setDefaultSmsAppName(newDefaultSmsPackage);

            String newDefaultSmsPackageName = AppUtils.getAppLabel(getActivity(), newDefaultSmsPackage);
            HashMap<String, String> attrs = new HashMap<String, String>();
            attrs.put("settings_default_sms_app_package_name", newDefaultSmsPackage);
            attrs.put("settings_default_sms_app_name", newDefaultSmsPackageName);
            Analytics.logEventWithParams("settings_default_sms_app_changed", attrs);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        CommunicationManager.unregisterListener(this);

        getContentResolver().unregisterContentObserver(callLogObserver);
    }

    /** Adds the available tabs in the configured order */
    private void addTabs() {
        // Unavailable tabs are skipped and unknown names logged, so positions stay compact; with
        // the order contacts, chats, dialer, recents and the dialer unavailable, ids 0, 1 and 3
        // take positions 0, 1 and 2.
        String[] tabOrder = getResources().getStringArray(R.array.tab_order);

        for (String tabName : tabOrder) {
            TabType tabType = TabType.fromName(tabName);
            if (tabType != null && tabType.isAvailable()) {
                addTab(tabType);
            } else if (tabType == null) {
                Log.e(LOG_TAG, "No tab definition found for tab name= " + tabName);
            }
        }

        // Tells the pager the count changed once, after all tabs are in.
        pagerAdapter.notifyDataSetChanged();

        handleIntent(getIntent());
    }

    /**
     * Adds the tab to the adapter and the controller in the same order; the badge tab's id is the
     * enum ordinal.
     */
    private void addTab(TabType tabType) {
        Tab tab = new PlainBadgeTab(this, tabType.ordinal(), tabType.getDrawableResId(), tabType.getContentDescriptionResId());
        pagerAdapter.addTab(tabType);
        tabController.addTab(tab);
    }

    @Override
    public final void onTabSelected(int tabId) {
        boolean isValidTabId = tabId >= 0;
        if (isValidTabId && viewPager.getCurrentItem() != tabId) {
            viewPager.setCurrentItem(tabId, false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent so getIntent() and the first-launch check see the newest one.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // No tabs to select when onCreate() finished early
        if (tabController == null) {
            return;
        }

        final boolean isFilterRequest = "st.jibe.intent.action.showMultipleUsers".equals(intent.getAction());

        // -1 means keep the current selection; CHATS applies only when nothing is selected yet.
        int tabId = tabController.getSelectedTab() == null
                ? TabType.CHATS.ordinal()
                : -1;

        // A filter request opens contacts with the joyn filter, storing the choice only when the
        // contacts fragment already exists; without contacts support the selection is not changed.
        if (isFilterRequest) {
            // Filter the Contacts by joyn capable only
            if (FeatureSupport.isContactsSupported()) {
                tabId = TabType.CONTACTS.ordinal();
                Fragment contactsFragment = pagerAdapter.getExistingFragment(tabId);
                if (contactsFragment != null) {
                    // Call setFilter() only if the fragment actually instantiated
                    ((ContactsTabFragment) contactsFragment).setFilter(ContactFilter.SHOW_JOYN);
                    UserPreferences.setContactsTabFilterValue(ContactFilter.SHOW_JOYN.ordinal());
                } else {
                    Log.e(LOG_TAG, "Fragment wasn't found in setCurrentTabByIntent(...); tabId: " + tabId);
                }
            }
            // Clear the action, so the filter isn't applied again
            intent.setAction("");
        } else if (intent.hasExtra(EXTRA_TAB)) {
            // The extra is read on every later handling of this intent, because it is never
            // removed.
            tabId = intent.getIntExtra(EXTRA_TAB, TabType.CHATS.ordinal());
        }
        if (tabId >= 0) {
            // The controller and pager are both updated; selectTabAt also refreshes the action bar
            // when the pager is already on that page.
            tabController.selectTabById(tabId);
            selectTabAt(tabId);
        }
    }

    /**
     * Standard mode only sets the mode; list mode first installs a spinner of contact filter
     * labels with a callback that applies the choice.
     */
    private void showActionBarNavigation(int navigationMode) {
        switch (navigationMode) {
        case ActionBar.NAVIGATION_MODE_LIST:
            String[] itemTitles = ContactFilter.getVisibleLabels(getApplicationContext());

            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
                    R.layout.actionbar_spinner_item,
                    R.id.text,
                    itemTitles);
            spinnerAdapter.setDropDownViewResource(R.layout.actionbar_spinner_dropdown_item);
            ActionBar.OnNavigationListener callback = new ActionBar.OnNavigationListener() {
                // The first callback after the list is installed is ignored and reported as
                // handled; only later calls are treated as user choices.
                private boolean initialized = false;
                @Override
                public final boolean onNavigationItemSelected(int itemPosition, long itemId) {
                    if (!initialized) {
                        initialized = true;
                        return true;
                    }

                    // The spinner position indexes ContactFilter.values(), so the visible labels
                    // must follow enum order.
                    ContactFilter filter = ContactFilter.values()[itemPosition];
                    int currentFilterPosition = UserPreferences.getContactsTabFilterValue(ContactFilter.SHOW_ALL.ordinal());
                    if (currentFilterPosition != itemPosition) {
                        trackContactFilter(filter);
                    }

                    // The choice is stored even when the fragment is missing, so the contacts tab
                    // picks it up when it is created.
                    UserPreferences.setContactsTabFilterValue(itemPosition);

                    int tabId = TabType.CONTACTS.ordinal();
                    Fragment contactsFragment = pagerAdapter.getExistingFragment(tabId);
                    if (contactsFragment != null) {
                        // Call applyFilter() only if the fragment actually instantiated
                        ((ContactsTabFragment) contactsFragment).applyFilter(filter);
                    } else {
                        Log.e(LOG_TAG, "Fragment wasn't found in onNavigationItemSelected(...); tabId: " + tabId);
                        // Reports the selection as unhandled when the contacts fragment has not
                        // been instantiated.
                        return false;
                    }

                    return true;
                }
            };

            getSupportActionBar().setListNavigationCallbacks(spinnerAdapter, callback);
            break;
        }

        getSupportActionBar().setNavigationMode(navigationMode);
    }

    /**
     * The ordinal of each constant is the tab id used by the controller, badges and EXTRA_TAB, so
     * reordering constants changes those ids; pager order comes from the tab_order resource
     * instead.
     */
    public enum TabType {
        CONTACTS(R.drawable.ic_tab_contacts, R.string.cd_contacts_tab) {
            @Override
            public final boolean isAvailable() {
                return FeatureSupport.isContactsSupported();
            }
        },
        CHATS(R.drawable.ic_tab_chats, R.string.cd_conversations_tab) {
            @Override
            public final boolean isAvailable() {
                return true;
            }
        },
        DIALER(R.drawable.ic_tab_calls_dialer, R.string.cd_dialer_tab) {
            @Override
            public final boolean isAvailable() {
                // The dialer tab needs both dialer support and a low-density screen.
                return FeatureSupport.isDialerSupported() && AppUtils.isLowDensity();
            }
        },
        RECENTS(R.drawable.ic_tab_calls_recent, R.string.cd_recent_calls_tab) {
            @Override
            public final boolean isAvailable() {
                return FeatureSupport.isRecentCallsSupported();
            }
        };

        private int mDrawableResId;
        private int mContentDescriptionResId;

        TabType(int drawableResId, int cdResId) {
            mDrawableResId = drawableResId;
            mContentDescriptionResId = cdResId;
        }

        public final int getDrawableResId() {
            return mDrawableResId;
        }

        public final int getContentDescriptionResId() {
            return mContentDescriptionResId;
        }

        /**
         * Case-insensitive match on the constant name; returns null when no constant matches.
         */
        public static TabType fromName(String name) {
            for (TabType tab : TabType.values()) {
                if (tab.name().equalsIgnoreCase(name)) {
                    return tab;
                }
            }
            return null;
        }

        /**
         * The tab id indexes values() directly, so an id outside the enum range throws.
         */
        public static TabType fromTab(Tab tab) {
            return values()[tab.getTabId()];
        }

        public abstract boolean isAvailable();
    }

    /**
     * Maps a tab id to its pager position. When that page is already current, setCurrentItem would
     * not fire a page selection, so the listener is called directly to refresh the action bar; a
     * tab that was never added gives -1 and is ignored.
     */
    private void selectTabAt(int tabId) {
        int position = pagerAdapter.getPosition(tabId);
        if (position == viewPager.getCurrentItem()) {
            pageChangeListener.onPageSelected(position);
        } else if (position >= 0 && position < pagerAdapter.getCount()) {
            viewPager.setCurrentItem(position);
        }
    }

    /**
     * Holds the tab types in pager order and a parallel list of fragment tags, so fragments can be
     * found again through the FragmentManager.
     */
    private final class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<TabType> tabTypes = new ArrayList<TabType>();
        private final List<String> tabTags = new ArrayList<String>();

        public TabPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        public final void addTab(TabType tabType) {
            tabTypes.add(tabType);
            // A placeholder tag keeps both lists the same length until instantiateItem records the
            // real tag.
            tabTags.add("");
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // super finds the fragment already attached for this position or obtains one from
            // getItem; its tag is recorded for later lookups.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            tabTags.set(position, fragment.getTag());
            return fragment;
        }

        /**
         * The tab id must belong to an added tab; otherwise getPosition returns -1 and the list
         * access throws.
         */
        public final Fragment getExistingFragment(int tabId) {
            int position = getPosition(tabId);
            String tag = tabTags.get(position);
            return getSupportFragmentManager().findFragmentByTag(tag);
        }

        private Fragment createFragment(TabType tabType) {
            ViewCacheFragment fragment = null;

            switch (tabType) {
            case CHATS:
                fragment = new ConversationsFragment();
                ((ConversationsFragment) fragment).setContainers(headerPlaceholder, footerPlaceholder);
                break;
            case DIALER:
                fragment = new DialerFragment();
                break;
            case CONTACTS:
                fragment = new ContactsTabFragment();
                break;
            case RECENTS:
                fragment = new RecentCallsFragment();
                break;
            }

            return fragment;
        }

        @Override
        public final Fragment getItem(int position) {
            String tag = tabTags.get(position);
            // Reuses a fragment already known under the recorded tag and only creates one when
            // none is found.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
            if (fragment == null) {
                TabType tabType = getTabType(position);
                fragment = createFragment(tabType);
            }
            return fragment;
        }

        @Override
        public final int getCount() {
            return tabTypes.size();
        }

        public final TabType getTabType(int position) {
            return tabTypes.get(position);
        }

        /**
         * Returns -1 for a tab type that was not added.
         */
        public final int getPosition(int tabId) {
            TabType tabType = TabType.values()[tabId];
            return tabTypes.indexOf(tabType);
        }
    }

    /**
     * Starts a new count query on each call and puts the result on the Recents badge by tab id.
     */
    private void refreshRecentCount() {
        MissedCallCountTask queryTask = new MissedCallCountTask(this) {
            @Override
            protected final void onPostExecute(Object result) {
                onMissedCountLoaded((Integer) result);
            }

            private void onMissedCountLoaded(Integer result) {
                // The base result handling runs before the badge is set; the result is unboxed, so
                // it must be an Integer.
                super.onPostExecute(result);
                tabController.setTabBadge(TabType.RECENTS.ordinal(), result.intValue());
            }
        };
        queryTask.execute();
    }

    @Override
    public final boolean onItemAdded(CommunicationItem itemToDisplay) {
        if (itemToDisplay.getType() != CommunicationItem.Type.FILE_TRANSFER) {
            return false;
        }

        FileTransferItem transferItem = (FileTransferItem) itemToDisplay;

        if (!itemToDisplay.isGroupChatItem() || !UserPreferences.isGroupChatNotificationsMuted(transferItem.getGroupSessionId())) {
            boolean onlyToastMessage = itemToDisplay.getId() == -1
                    && !transferItem.isRead();
            CallAudioManager.getInstance().playNotification(itemToDisplay.getUserId(), onlyToastMessage);
        }

        // The transfer itself is left to ActivityHandler under what 6.
        Message msg = handler.obtainMessage(6, transferItem);
        msg.sendToTarget();

        // Computed from the same mobile-data check ActivityHandler makes: true when a confirmation
        // will be shown instead of starting the transfer.
        return !AppUtils.canUseMobileData(this);
    }

    @Override
    public final boolean onItemUpdated(CommunicationItem conItem) {
        return false;
    }

    @Override
    public final void onSessionEvent(long sessionId, Event event) {
        if (!(event instanceof GroupChatSessionEvent)) {
            return;
        }

        handler.sendEmptyMessage(3);

        if (event.getEventCode() == 70005 &&
                isDrawerEnabled() &&
                event.getInfo() > 0) {
            String message = getString(R.string.group_session_terminated);
            Message msg = handler.obtainMessage(0, message);
            msg.sendToTarget();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Stops any notification sound when a dialog reporting to this activity closes.
        CallAudioManager.getInstance().stopNotification();
    }

    /**
     * Static with a weak reference, so queued messages do not keep a finished activity alive;
     * messages arriving after it is collected are dropped. what 0 carries a toast string and what
     * 6 a file transfer.
     */
    static final class ActivityHandler extends Handler {
        private final WeakReference<SplashScreenActivity> activityRef;

        ActivityHandler(SplashScreenActivity activity) {
            activityRef = new WeakReference<SplashScreenActivity>(activity);
        }

        @Override
        public final void handleMessage(Message msg) {
            final SplashScreenActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                case 0:
                    Toast.makeText(activity, (String) msg.obj, Toast.LENGTH_LONG).show();
                    break;
                case 6:
                    FileTransferItem incomingFileItem = (FileTransferItem) msg.obj;
                    // Transfers start at once when mobile data may be used; otherwise the task
                    // shows a confirmation first.
                    if (AppUtils.canUseMobileData(activity)) {
                        FileTransferTask notifyTask = new FileTransferTask(activity, incomingFileItem);
                        notifyTask.startTransfer();
                    } else {
                        new FileTransferTask(activity, incomingFileItem, activity)
                                .showConfirmation();
                    }
                    break;
                }
            }
        }
    }

    private void launchItemActivity(FileTransferItem item) {
        Intent intent = item.createChatIntent(this);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_tab, menu);

        if (!FeatureSupport.isUserFeedbackSupported()) {
            menu.removeItem(R.id.menu_tab_feedback);
        }

        addMenuLink(menu, R.id.menu_tab_imprint, R.bool.imprint_menu_item_supported, R.string.imprint_url, R.string.imprint_title);
        addMenuLink(menu, R.id.menu_tab_privacy, R.bool.privacy_menu_item_supported, R.string.privacy_url, R.string.privacy_title);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * When the boolean resource is true, the item gets a WebPageActivity intent with URL and
     * title, which onOptionsItemSelected starts; otherwise the item is removed.
     */
    private void addMenuLink(Menu menu, int menuItemId, int showLinkResId, int urlResId, int titleResId) {
        if (getResources().getBoolean(showLinkResId)) {
            Intent intent = new Intent(this, WebPageActivity.class);
            intent.putExtra(WebPageActivity.EXTRA_URL, getString(urlResId));
            intent.putExtra(WebPageActivity.EXTRA_TITLE, getString(titleResId));

            MenuItem menuItem = menu.findItem(menuItemId);
            menuItem.setIntent(intent);
        } else {
            menu.removeItem(menuItemId);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.menu_tab_settings:
            startActivity(new Intent(this, SettingsActivity.class));
            break;

        case R.id.menu_tab_imprint:
        case R.id.menu_tab_privacy:
            // Starts the intent attached in addMenuLink.
            startActivity(item.getIntent());
            break;

        case R.id.menu_tab_feedback:
            AppUtils.sendFeedback(this);
            break;

        case R.id.menu_tab_about:
            startActivity(new Intent(this, AboutActivity.class));
            break;

        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }

    @Override
    public final void onItemSelected(FileTransferItem item) {
        launchItemActivity(item);
    }

    public final void updateChatsUnread(int unread) {
        // When isDrawerEnabled() is false, the count is dropped and only a warning is logged.
        if (isDrawerEnabled()) {
            tabController.setTabBadge(TabType.CHATS.ordinal(), unread);
        } else {
            Log.w(LOG_TAG, "Unread messages count won't be updated. Activity is not resumed");
        }
    }

    /**
     * The position indexes the list navigation items, so list mode must already be installed.
     */
    private void setActionBarSelection(int position) {
        getSupportActionBar().setSelectedNavigationItem(position);
    }
}
