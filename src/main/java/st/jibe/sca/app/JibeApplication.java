/*
 * Sets up and tears down the process-wide state of the messaging app: static receivers, executors,
 * stores and managers that other code reaches through getInstance(). In the main process
 * onCreate() creates the executors, starts a background scan for another enabled joyn client, and
 * calls initialize() only when the required permissions are held. initialize() builds everything
 * once, in a fixed order, and registers last as a service listener whose profile callback may show
 * an undelivered-messages notice. Memory trimming, the reference count and onTerminate() act only
 * after initialize() has set started.
 */
package st.jibe.sca.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.brasavik.rcs.util.PhoneUtils;
import com.brivavex.rcs.core.utils.Country;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import st.jibe.sca.R;
import st.jibe.sca.activity.media.VideoDurationCache;
import st.jibe.sca.icons.recents.RecentsManager;
import st.jibe.sca.icons.stickers.StickerCatalogManager;
import st.jibe.sca.icons.stickers.StickerPackManager;
import st.jibe.sca.jsc.dataprovider.ContactPhotoLoader;
import st.jibe.sca.jsc.dataprovider.ContactPhotoRequestHandler;
import st.jibe.sca.jsc.dataprovider.FileTransferRequestHandler;
import st.jibe.sca.jsc.dataprovider.LocationShareRequestHandler;
import st.jibe.sca.jsc.dataprovider.MmsPartRequestHandler;
import st.jibe.sca.jsc.dataprovider.history.HistoryStore;
import st.jibe.sca.jsc.dataprovider.history.model.FileTransferItem;
import st.jibe.sca.jsc.dataprovider.observer.RawContactsObserver;
import st.jibe.sca.listener.ImsModuleStateListener;
import st.jibe.sca.manager.AppManager;
import st.jibe.sca.manager.CommunicationManager;
import st.jibe.sca.manager.JibeEventManager;
import st.jibe.sca.manager.removal.ConversationRemovalManager;
import st.jibe.sca.mms.MessageStore;
import st.jibe.sca.mms.MmsConfig;
import st.jibe.sca.mms.MobileNetworkOperator;
import st.jibe.sca.mms.cache.MessageCache;
import st.jibe.sca.mms.transaction.TransactionHelper;
import st.jibe.sca.mms.util.DownloadManager;
import st.jibe.sca.mms.util.ImageCache;
import st.jibe.sca.mms.MmsUtils;
import st.jibe.sca.mms.util.PduLoader;
import st.jibe.sca.receivers.ImsModuleStateReceiver;
import st.jibe.sca.receivers.NetworkConnectivityReceiver;
import st.jibe.sca.receivers.RcsReconfigurationReceiver;
import st.jibe.sca.receivers.SdkStateReceiver;
import st.jibe.sca.receivers.UpdateAvailableReceiver;
import st.jibe.sca.sharing.FileSizeUtils;
import st.jibe.sca.util.Analytics;
import st.jibe.sca.util.DeviceUtils;
import st.jibe.sca.util.DiskCacheManager;
import st.jibe.sca.util.FileUtils;
import st.jibe.sca.util.IntentUtils;
import st.jibe.sca.util.MemoryTrimListener;
import st.jibe.sca.util.ServiceStateMonitor;
import st.jibe.sca.util.SwyftAnalytics;
import st.jibe.sca.util.contact.BlockedContactsManager;
import st.jibe.sca.util.contact.ContactInfo;
import st.jibe.sca.util.chat.MessageQueue;
import st.jibe.sca.util.chat.RetryScheduler;
import st.jibe.sca.util.chat.UndeliveredMessagesManager;
import st.jibe.sca.util.notification.MessagingNotification;
import st.jibe.sca.util.notification.OngoingCallNotifier;
import st.jibe.sca.util.notification.SessionNotifier;
import st.jibe.sca.util.notification.UndeliveredMessagesNotifier;
import st.jibe.sca.util.scale.ScaleSession;
import st.jibe.sca.util.scale.TranscodeRequest;
import st.jibe.sca.util.helpers.DefaultSmsApp;
import st.jibe.sdk.client.call.local.CallSession;
import st.jibe.sdk.client.permissions.Permissions;
import st.jibe.sdk.client.videosharing.session.VideoSharingSession;

public class JibeApplication extends st.jibe.sdk.sync.service.JibeApplication implements ImsModuleStateListener, ServiceListener {
   private static final String logTag = JibeApplication.class.getCanonicalName();
   /**
    * Assigned in initialize() in the main process and stopped in onTerminate(); null until then.
    */
   private static ImsModuleStateReceiver imsStateReceiver;
   private static NetworkConnectivityReceiver networkReceiver;
   private static JibeApplication inst;
   /**
    * Created in initialize(); isFeatureEnabled() and onTerminate() dereference it, so both need
    * initialize() to have run in the main process first.
    */
   private static ServiceStateMonitor startupGate;
   /**
    * Evaluated once when the class loads; with the package declared above, st.jibe.sca.app,
    * startsWith("jibe.") is false, so this holds true.
    */
   private static final boolean standalone = computeStandalone();
   /**
    * Plain static flags written by other components through the setters further down; within this
    * class only their getters read them.
    */
   private static boolean sdkEnabled = false;
   private static boolean networkReady = false;
   private static boolean joynChecked = false;
   private AppManager appManager;
   private CallHoldManager notifier;
   /**
    * Both are created together by createExecutors(); networkExecutor is a cached pool that runs
    * the joyn scan, the history query and the notification check, while singleExecutor runs one
    * task at a time.
    */
   private ExecutorService networkExecutor;
   private ExecutorService singleExecutor;
   /**
    * Opened in initialize() and replaced by switchHistoryDatabase(); null before initialize() has
    * run.
    */
   private HistoryStore historyProvider;
   /**
    * Back the three overridden setter and getter pairs near the end of the class, one field per
    * pair in declaration order.
    */
   private String userMsisdn;
   private String userName;
   private String userDomain;
   private RawContactsObserver dataProviderWorker;
   private static SdkStateReceiver sdkStateReceiver;
   /**
    * Set true once by initialize() and never reset there; onCreate() writes false when permissions
    * are missing. Several lifecycle callbacks below do nothing until it is true.
    */
   private volatile boolean started;
   /**
    * Maintained by incrementRefCount() and decrementRefCount(); zero means idle, and the step from
    * zero to one triggers the contact reset and the default SMS refresh.
    */
   private volatile int refCount;
   /**
    * Set first thing in onCreate() because isMainProcess() reads running processes through it.
    */
   private ActivityManager activityManager;
   /**
    * Guarded by synchronizing on the list itself; entries are weak, so a listener nobody else
    * references drops out of snapshots once collected.
    */
   private ArrayList<WeakReference<MemoryTrimListener>> trimListeners = new ArrayList<>();
   /**
    * Volatile so a value written on one thread is seen on others; settingsIntent is set from the
    * joyn scan result and cleared by clearJoynSettings().
    */
   private volatile Bundle updateExtras;
   private volatile Intent settingsIntent;
   private JibeEventManager eventManager;

   // True when this build is not packaged under the "jibe." namespace.
   private static boolean computeStandalone() {
      String packageName = JibeApplication.class.getPackage().getName();
      return !packageName.startsWith("jibe.");
   }

   public static boolean getClassPackageName() {
      return standalone;
   }

   /**
    * Checks the permission set for this build and, when all are held, runs initialize() as a side
    * effect before returning true; calling it again later only re-checks, because initialize()
    * skips its own setup once started is set.
    */
   public final boolean isStPackage() {
      String[] permissions;
      if(getClassPackageName()) {
         permissions = Permissions.extendedPermissions;
      } else {
         permissions = Permissions.basePermissions;
      }

      boolean granted = Permissions.hasPermissions(this.getApplicationContext(), permissions);
      if(granted) {
         this.initialize();
      }

      return granted;
   }

   /**
    * Android creates one Application object per process before any other component, so
    * getInstance() returns this object from then on.
    */
   public JibeApplication() {
      inst = this;
   }

   @Override
   public void onCreate() {
      String tag = logTag;
      // Needed before isMainProcess(), which lists running processes through this manager.
      this.activityManager = (ActivityManager)this.getSystemService("activity");
      if(this.isMainProcess()) {
         UpdateAvailableReceiver.register(this);
      }

      super.onCreate();
      if(this.isMainProcess()) {
         tag = logTag;
         // Initialized before isStPackage() may run initialize(), which calls init again with the
         // same application context.
         StatePreferences.init(this.getApplicationContext());
         // Must precede startJoynClientScan(), which submits the scan to networkExecutor.
         this.createExecutors();
         this.startJoynClientScan();
         if(!standalone) {
            this.registerSdkReceiver();
         }

         // When a permission is missing, initialize() is skipped and started stays false, so
         // isReady() is false and arePermissionsGranted() fails on the runtime permission model.
         if(!this.isStPackage()) {
            Log.e(logTag, "Not enough permissions to run the app");
            this.started = false;
         }

      }
   }

   /**
    * Idempotent when both executors exist; if either is null both are replaced. onCreate() and
    * initialize() both call it, so whichever runs second finds them ready.
    */
   private void createExecutors() {
      if(this.networkExecutor == null || this.singleExecutor == null) {
         this.networkExecutor = Executors.newCachedThreadPool();
         this.singleExecutor = Executors.newSingleThreadExecutor();
      }

   }

   @SuppressLint("NewApi")
   private void startJoynClientScan() {
      // The scan runs only when this resource flag is true; executeOnExecutor exists from API 11,
      // hence the version check and the NewApi suppression.
      if(this.getResources().getBoolean(R.bool.check_active_joyn_client)) {
         JoynScanTask scanTask = new JoynScanTask((byte)0);
         if(DeviceUtils.isHoneycombOrLater()) {
            scanTask.executeOnExecutor(this.networkExecutor, new Void[0]);
         } else {
            scanTask.execute(new Void[0]);
         }
      }

   }

   /**
    * Reached from onServiceFound() and onProfileReady(); shows the undelivered-messages notice
    * only while AppServices reports the profile as not ready.
    */
   private static void handleProfileReady() {
      if(AppServices.getInstance().isProfileReady()) {
         String tag = logTag;
      } else {
         String tag = logTag;
         UndeliveredMessagesNotifier.getInstance().show();
      }

   }

   private void startNotifications() {
      this.networkExecutor.execute(new Runnable() {
         @Override
         public final void run() {
            SessionNotifier.getInstance().showUndeliveredOrMissed();
         }
      });
   }

   /**
    * Copies the file at path into the app's databases directory as tmp.db, then closes the current
    * store and opens one on the copy. A missing source does nothing; if the package lookup or copy
    * throws, the exception is swallowed and the old store stays open, since close() comes after
    * the copy. Needs historyProvider from initialize().
    */
   public final void switchHistoryDatabase(String path) {
      File source = new File(path);
      if(!source.exists()) {
         String tag = logTag;
      } else {
         String packageName = this.getPackageName();
         PackageManager packageManager = this.getPackageManager();

         try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            FileUtils.copyFile(source, new File(packageInfo.applicationInfo.dataDir + "/databases", "tmp.db"));
            this.historyProvider.close();
            this.historyProvider = new HistoryStore(this, "tmp.db");
            Toast.makeText(this, R.string.history_switch_success, 0).show();
         } catch (PackageManager.NameNotFoundException e) {
         } catch (IOException e) {
         }

      }
   }

   /**
    * Starts a session only when the signed-up flag is set; initialize() calls it after
    * checkOperatorChange(), which may have cleared that flag.
    */
   private static void startSessionIfEnabled() {
      AppServices appServices = AppServices.getInstance();
      if(StatePreferences.isSignedUp()) {
         appServices.startSession();
      }

   }

   private void initPicasso() {
      // Each request handler lets Picasso load one more kind of source.
      // Picasso.setSingletonInstance throws if a singleton already exists, so this must run once
      // per process, which the started guard in initialize() ensures.
      Picasso picasso = (new Picasso.Builder(this)).addRequestHandler(new ContactPhotoRequestHandler(this)).addRequestHandler(new MmsPartRequestHandler(this)).addRequestHandler(new FileTransferRequestHandler()).addRequestHandler(new LocationShareRequestHandler()).build();
      Picasso.setSingletonInstance(picasso);
      // Comes before initDataProviderWorker(), which calls ContactPhotoLoader.getInstance().
      ContactPhotoLoader.init();
   }

   private void initIconsAndUtils() {
      StickerCatalogManager.initialize(this);
      StickerPackManager.init(this);
      SwyftAnalytics.init(this);
   }

   private static void shutdownIconsAndUtils() {
      StickerCatalogManager.getInstance().reset();
      StickerPackManager.getInstance().release();
      DiskCacheManager.getInstance().closeAll();
   }

   /**
    * Fetches pending file transfers on the network pool, then posts them to the main looper so
    * processHistoryEntries() and the sessions it starts run on the main thread. historyProvider
    * must be set first, which initialize() does before calling this.
    */
   private void loadHistoryAsync() {
      this.getNetworkExecutor().execute(new Runnable() {
         @Override
         public final void run() {
            final List pendingFiles = JibeApplication.this.historyProvider.getPendingFiles();
            Handler handler = new Handler(JibeApplication.this.getMainLooper());
            handler.post(new Runnable() {
               @Override
               public final void run() {
                  JibeApplication.this.processHistoryEntries(pendingFiles);
               }
            });
         }
      });
   }

   /**
    * Starts one ScaleSession per item, built from the media info parsed out of its file path; an
    * empty list starts nothing.
    */
   private void processHistoryEntries(List<FileTransferItem> items) {
      Iterator<FileTransferItem> iterator = items.iterator();

      while(iterator.hasNext()) {
         FileTransferItem item = iterator.next();
         TranscodeRequest request = FileSizeUtils.parseMediaInfo(item.getFilePath());
         ScaleSession session = new ScaleSession(this, item, request, CommunicationManager.getInstance());
         session.start();
      }

   }

   /**
    * Acts on the calling thread, the one running initialize(); it resets the context class loader
    * to this class's loader when they differ and logs the change.
    */
   private void fixContextClassLoader() {
      Thread thread = Thread.currentThread();
      ClassLoader contextClassLoader = thread.getContextClassLoader();
      ClassLoader classLoader = this.getClass().getClassLoader();
      if(contextClassLoader != classLoader) {
         Log.w(logTag, "Unexpected context class loader " + contextClassLoader + " set on the main thread. Setting it as " + classLoader);
         thread.setContextClassLoader(classLoader);
      }

   }

   /**
    * Registers a contacts observer that feeds the photo loader; the loader must already be
    * initialized, which initPicasso() does just before in initialize().
    */
   private void initDataProviderWorker() {
      ContactPhotoLoader dataProvider = ContactPhotoLoader.getInstance();
      this.dataProviderWorker = new RawContactsObserver(dataProvider);
      this.dataProviderWorker.register(this);
   }

   /**
    * Keeps the built intent, possibly null, so hasJoynSettings() and getJoynSettingsIntent()
    * report it, and passes it to IntentUtils to start the other client.
    */
   private void switchDefaultHandler(ApplicationInfo info) {
      this.settingsIntent = buildSettingsIntent(info);
      Context context = this.getApplicationContext();
      Intent intent = this.settingsIntent;
      IntentUtils.startActiveJoynClient(context, intent);
   }

   /**
    * Builds an intent for the action named in the client's meta-data, or returns null when that
    * entry is empty or missing. info.metaData is non-null here because findActiveJoynClient() only
    * returns clients whose meta-data passed isJoynClientEnabled().
    */
   private static Intent buildSettingsIntent(ApplicationInfo info) {
      String action = info.metaData.getString("gsma.joyn.settings.activity");
      Intent intent;
      if(TextUtils.isEmpty(action)) {
         intent = null;
      } else {
         intent = new Intent(action);
         intent.addCategory("android.intent.category.DEFAULT");
         intent.setFlags(268435456);
      }

      return intent;
   }

   /**
    * Walks installed applications, skipping this app's own package, and returns the first whose
    * joyn flag and enabled preference are both set; null when none qualifies. Runs on the scan
    * task's background thread, yielding between entries.
    */
   private ApplicationInfo findActiveJoynClient() {
      PackageManager packageManager = this.getPackageManager();
      String tag = logTag;
      Iterator<ApplicationInfo> iterator = packageManager.getInstalledApplications(128).iterator();

      while(iterator.hasNext()) {
         ApplicationInfo info = iterator.next();
         String packageName = info.packageName;
         String ownPackageName = this.getPackageName();
         if(packageName.equals(ownPackageName)) {
            continue;
         }

         Thread.yield();
         if(this.isJoynClientEnabled(info)) {
            tag = logTag;
            String message = "Found active joyn client: " + info;
            return info;
         }
      }

      tag = logTag;
      return null;
   }

   /**
    * A client counts as enabled only if its meta-data has the boolean gsma.joyn.client set and its
    * own preferences file gsma.joyn.preferences holds gsma.joyn.enabled as true; a package that
    * can't be found gives false with a warning.
    */
   private boolean isJoynClientEnabled(ApplicationInfo info) {
      boolean enabled = false;
      if(info.metaData != null && info.metaData.getBoolean("gsma.joyn.client")) {
         try {
            Context packageContext = this.createPackageContext(info.packageName, 2);
            SharedPreferences preferences = packageContext.getSharedPreferences("gsma.joyn.preferences", 1);
            enabled = preferences.getBoolean("gsma.joyn.enabled", false);
         } catch (PackageManager.NameNotFoundException e) {
            Log.w(logTag, "Unable to retrieve preferences for joyn client " + info);
         }
      }

      return enabled;
   }

   // Installs the platform HTTP response cache through reflection.
   private void installHttpCache() {
      try {
         // 10485760 bytes is 10 × 1024 × 1024. The class is looked up by name and install(File,
         // long) is invoked statically; any failure is swallowed, leaving no cache installed.
         long maxSize = 10485760L;
         File cacheDir = new File(this.getCacheDir(), "http");
         Object[] args = new Object[]{cacheDir, maxSize};
         Class[] parameterTypes = new Class[]{File.class, Long.TYPE};
         Class.forName("android.net.http.HttpResponseCache").getMethod("install", parameterTypes).invoke((Object)null, args);
      } catch (Exception e) {
         String tag = logTag;
      }

   }

   private static void enableStrictMode() {
      configureStrictMode();
   }

   /**
    * The policy applies to the calling thread only: network access there is logged and makes the
    * process die.
    */
   private static void configureStrictMode() {
      StrictMode.ThreadPolicy.Builder builder = new StrictMode.ThreadPolicy.Builder();
      builder.detectNetwork();
      builder.penaltyDeath();
      builder.penaltyLog();
      StrictMode.ThreadPolicy policy = builder.build();
      StrictMode.setThreadPolicy(policy);
   }

   private boolean isMainProcess() {
      String processName = this.getProcessName(android.os.Process.myPid());
      String tag = logTag;
      StringBuilder message = (new StringBuilder("Process name: ")).append(processName).append(", PID= ");
      int pid = android.os.Process.myPid();
      boolean mainProcess;
      // Main when the name ends with jibe.sca, or when the name is empty and some running process
      // name contains jibe.sdk. For example st.jibe.sca is main, while st.jibe.sca:push is not,
      // since it neither ends so nor is empty.
      if(!processName.endsWith("jibe.sca") && (!TextUtils.isEmpty(processName) || !this.hasJibeSdkProcess())) {
         mainProcess = false;
      } else {
         mainProcess = true;
      }

      return mainProcess;
   }

   /**
    * True as soon as any running process name contains jibe.sdk; false after the whole list.
    */
   private boolean hasJibeSdkProcess() {
      Iterator<ActivityManager.RunningAppProcessInfo> iterator = this.getRunningProcesses().iterator();

      boolean found;
      while(true) {
         if(iterator.hasNext()) {
            String processName = iterator.next().processName;
            if(!processName.contains("jibe.sdk")) {
               continue;
            }

            found = true;
            break;
         }

         found = false;
         break;
      }

      return found;
   }

   /**
    * Returns the name of the first running process with this pid, or an empty string when none
    * matches.
    */
   private String getProcessName(int pid) {
      Iterator<ActivityManager.RunningAppProcessInfo> iterator = this.getRunningProcesses().iterator();

      while(true) {
         ActivityManager.RunningAppProcessInfo info;
         String processName;
         do {
            if(!iterator.hasNext()) {
               return "";
            }

            info = iterator.next();
            processName = info.processName;
         } while(info.pid != pid);

         return processName;
      }
   }

   private List<ActivityManager.RunningAppProcessInfo> getRunningProcesses() {
      return this.activityManager.getRunningAppProcesses();
   }

   public final HistoryStore getHistoryStore() {
      return this.historyProvider;
   }

   /**
    * True once initialize() ran, which it does only with the permissions held. Screens check it
    * before touching the managers and stores initialize() creates.
    */
   public final boolean isReady() {
      return this.started;
   }

   /**
    * The app's one connection to the engine's event service, created on first use.
    */
   public final synchronized JibeEventManager getEventManager() {
      if(this.eventManager == null) {
         this.eventManager = new JibeEventManager(this.getApplicationContext());
      }

      return this.eventManager;
   }

   /**
    * Reports whether the SIM's IMSI differs from the stored one, sending the current operator to
    * analytics on the way. Returns false when either IMSI is empty, when the line number matches
    * the stored user id, or when the stored and current IMSIs match the operator pair tested
    * below. Example: stored A, current B, no line number, so true, and initialize() clears
    * signed-up.
    */
   private static boolean checkOperatorChange(TelephonyManager manager) {
      boolean changed = false;
      String subscriberId = getSubscriberId(manager);
      if(!TextUtils.isEmpty(subscriberId)) {
         try {
            JSONObject metadata = new JSONObject();
            MobileNetworkOperator operator = MobileNetworkOperator.fromImsi(subscriberId);
            String operatorInfo = operator.name() + " (IMSI: " + subscriberId + ")";
            metadata.put("mobile_network_operator", operatorInfo);
            Analytics.setMetadata(metadata);
         } catch (JSONException e) {
            Analytics.logException(e);
         }

         String storedImsi = StatePreferences.getImsi();
         if(!TextUtils.isEmpty(storedImsi)) {
            String line1Number = getLine1Number(manager);
            String myUserId = StatePreferences.getMyUserId();
            if(!TextUtils.isEmpty(line1Number) && TextUtils.equals(myUserId, line1Number)) {
               String tag = logTag;
            } else if(isVerizon(storedImsi) && isVodafoneNl(subscriberId)) {
               String tag = logTag;
            } else if(!subscriberId.equals(storedImsi)) {
               changed = true;
            }
         }
      }

      return changed;
   }

   private static boolean isVodafoneNl(String imsi) {
      return MobileNetworkOperator.fromImsi(imsi) == MobileNetworkOperator.VODAFONE_NL;
   }

   private static boolean isVerizon(String imsi) {
      return MobileNetworkOperator.fromImsi(imsi) == MobileNetworkOperator.VERIZON;
   }

   private static String getSubscriberId(TelephonyManager manager) {
      return manager.getSubscriberId();
   }

   private static String getLine1Number(TelephonyManager manager) {
      return PhoneUtils.normalizeNumberOrSelf(manager.getLine1Number());
   }

   private static String getSimOperator(TelephonyManager manager) {
      return manager.getSimOperator();
   }

   /**
    * Stores the current IMSI and the operator derived from the SIM operator code when the IMSI
    * differs from the stored one or isOperatorChanged() says so; an empty IMSI leaves both
    * untouched. initialize() runs it after checkOperatorChange(), so that check still compares
    * against the old IMSI.
    */
   private void updateOperatorState(TelephonyManager manager) {
      String subscriberId = getSubscriberId(manager);
      String storedImsi = StatePreferences.getImsi();
      if(!TextUtils.isEmpty(subscriberId)) {
         boolean sameImsi = TextUtils.equals(subscriberId, storedImsi);
         if(!sameImsi || this.isOperatorChanged(manager)) {
            MobileNetworkOperator operator = MobileNetworkOperator.fromSimOperator(getSimOperator(manager));
            StatePreferences.setImsi(subscriberId);
            StatePreferences.setMobileNetworkOperator(operator);
         }
      }

   }

   /**
    * Only packages whose name starts with msgplus can report a change, and only when the current
    * and stored operators are both known and differ.
    */
   private boolean isOperatorChanged(TelephonyManager manager) {
      boolean changed = false;
      String packageName = this.getPackageName();
      if(packageName.startsWith("msgplus")) {
         String simOperator = getSimOperator(manager);
         MobileNetworkOperator currentOperator = MobileNetworkOperator.fromSimOperator(simOperator);
         MobileNetworkOperator storedOperator = StatePreferences.getMobileNetworkOperator();
         if(currentOperator != null && storedOperator != null && currentOperator != storedOperator) {
            changed = true;
         }
      }

      return changed;
   }

   @Override
   public void onTerminate() {
      super.onTerminate();
      // Teardown runs only in the main process after initialize(), since the static receivers and
      // startupGate exist only then.
      if(this.started && this.isMainProcess()) {
         String tag = logTag;
         RcsReconfigurationReceiver.unregister();
         UpdateAvailableReceiver.unregister(this);
         PduLoader.getInstance().release();
         this.appManager.release();
         AppServices.getInstance().shutdown();
         networkReceiver.stop();
         imsStateReceiver.stop();
         RetryScheduler.getInstance().shutdown();
         ConversationRemovalManager.release();
         BlockedContactsManager.shutdown();
         UndeliveredMessagesManager.release();
         startupGate.stopListening(this.getApplicationContext());
         shutdownIconsAndUtils();
         if(!standalone) {
            this.unregisterSdkReceiver();
         }
      }

   }

   public static JibeApplication getInstance() {
      return inst;
   }

   public final AppManager getAppManager() {
      return this.appManager;
   }

   public final String getVersionName() {
      String versionName = "";

      try {
         PackageManager packageManager = this.getPackageManager();
         String packageName = this.getPackageName();
         PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
         versionName = packageInfo.versionName;
      } catch (PackageManager.NameNotFoundException e) {
         Log.e(logTag, "Name not found exception for package manager:" + e);
      }

      return versionName;
   }

   public static boolean isSdkEnabled() {
      return sdkEnabled;
   }

   public static void setSdkEnabled(boolean enabled) {
      sdkEnabled = enabled;
   }

   public static boolean isNetworkReady() {
      return networkReady;
   }

   public static void setNetworkReady(boolean ready) {
      networkReady = ready;
   }

   public static boolean isJoynChecked() {
      return joynChecked;
   }

   public static void setJoynChecked(boolean checked) {
      joynChecked = checked;
   }

   public final CallHoldManager getNotifier() {
      return this.notifier;
   }

   public final ExecutorService getNetworkExecutor() {
      return this.networkExecutor;
   }

   public final ExecutorService getSingleExecutor() {
      return this.singleExecutor;
   }

   private static void initManagers(Context context) {
      MmsConfig.init(context);
      PduLoader.init(context);
      ImageCache.init(context);
      ContactInfo.init(context);
      MessageStore.initialize(context);
      DownloadManager.init(context);
      MmsUtils.init(context);
      MessageCache.init(context);
      TransactionHelper.initialize(context);
   }

   private static String getDeviceId(TelephonyManager manager) {
      return manager.getDeviceId();
   }

   /**
    * Each of these three setters stores its argument unchanged for the matching getter, which
    * returns null until the base class has called the setter.
    */
   @Override
   protected final void setFlurryKey(String key) {
      this.userMsisdn = key;
   }

   @Override
   public final String getFlurryKey() {
      return this.userMsisdn;
   }

   @Override
   protected final void setAnalyticsTrackingId(String trackingId) {
      this.userName = trackingId;
   }

   @Override
   public final String getAnalyticsTrackingId() {
      return this.userName;
   }

   @Override
   protected final void setCrittercismKey(String key) {
      this.userDomain = key;
   }

   @Override
   public final String getCrittercismKey() {
      return this.userDomain;
   }

   /**
    * Ignored until started. At zero it resets contact info and resumes the photo loader, then
    * increments, and reaching one refreshes the default-SMS state; for example 0 gives reset,
    * resume, 1, refresh, while 1 just gives 2.
    */
   public final void incrementRefCount() {
      if(this.started) {
         if(this.refCount == 0) {
            ContactInfo.reset();
            ContactPhotoLoader.getInstance().resume();
         }

         this.refCount = 1 + this.refCount;
         if(this.refCount == 1) {
            DefaultSmsApp.refreshDefaultSms(this);
         }
      }

   }

   /**
    * Runs whether or not started is set; calls must pair with incrementRefCount(), because
    * isIdle() tests for exactly zero.
    */
   public final void decrementRefCount() {
      this.refCount = -1 + this.refCount;
   }

   @Override
   public final boolean arePermissionsGranted() {
      boolean granted = true;
      // Without the runtime permission model this always returns true; with it, the answer is
      // whether initialize() has run.
      if(!DeviceUtils.isPermissionModel()) {
         return granted;
      } else {
         if(!this.started) {
            granted = false;
         }

         return granted;
      }
   }

   public final boolean isIdle() {
      boolean idle;
      if(this.refCount == 0) {
         idle = true;
      } else {
         idle = false;
      }

      return idle;
   }

   public static boolean isFeatureEnabled() {
      return startupGate.isInService();
   }

   private static void setupRtpSession() {
      // Applies the stored country to phone-number handling only for a signed-up user;
      // initialize() calls it before the IMSI check, so it sees the signed-up flag as stored.
      if(StatePreferences.isSignedUp()) {
         Country country = StatePreferences.getMyCountry();
         PhoneUtils.setCountry(country);
      }

   }

   private static void initCallAndVideo() {
      // Reads flags that FeatureSupport.loadFlags() loads, which initialize() calls just before
      // this.
      CallSession.setHdAvailable(FeatureSupport.isLocalAlwaysOn());
      FeatureSupport.isLocalAlwaysOn();
      VideoSharingSession.disableDebugMode();
   }

   /**
    * Non-main processes only log. In the main process the superclass is notified only on low-RAM
    * devices, and registered listeners and the PDU and image caches are trimmed only once started
    * is set.
    */
   @Override
   @TargetApi(14)
   public void onTrimMemory(int level) {
      String tag = logTag;
      StringBuilder message = (new StringBuilder("Trim memory. Level ")).append(level);
      if(!this.isMainProcess()) {
         tag = logTag;
      } else {
         Analytics.beginTransaction("onTrimMemory() - level: " + level);
         if(DeviceUtils.isLowRamDevice()) {
            super.onTrimMemory(level);
         }

         if(this.started) {
            // Listeners are copied under the lock and called after it is released.
            ArrayList<MemoryTrimListener> listeners = this.snapshotTrimListeners();
            if(listeners != null) {
               Iterator<MemoryTrimListener> iterator = listeners.iterator();

               while(iterator.hasNext()) {
                  iterator.next().onTrimMemory(level);
               }
            }

            PduLoader.getInstance().trimMemory();
            ImageCache.getInstance().trimMemory();
         }
      }

   }

   @Override
   public void onLowMemory() {
      super.onLowMemory();
      // Forwarded as trim level 80 only after initialize() and on devices not flagged low-RAM.
      if(this.started && !DeviceUtils.isLowRamDevice()) {
         this.onTrimMemory(80);
      }

   }

   public final void addTrimListener(MemoryTrimListener listener) {
      synchronized(this.trimListeners) {
         // Held weakly, so this list does not keep a listener alive; adding the same listener
         // twice makes it called twice.
         WeakReference<MemoryTrimListener> reference = new WeakReference<>(listener);
         this.trimListeners.add(reference);
      }
   }

   /**
    * Returns null for an empty list, otherwise the still-reachable listeners, which may be an
    * empty list if all were collected.
    */
   private ArrayList<MemoryTrimListener> snapshotTrimListeners() {
      ArrayList<MemoryTrimListener> listeners;
      synchronized(this.trimListeners) {
         if(!this.trimListeners.isEmpty()) {
            listeners = new ArrayList<>(this.trimListeners.size());
            Iterator<WeakReference<MemoryTrimListener>> iterator = this.trimListeners.iterator();

            while(iterator.hasNext()) {
               MemoryTrimListener listener = iterator.next().get();
               if(listener != null) {
                  listeners.add(listener);
               }
            }
         } else {
            listeners = null;
         }
      }

      return listeners;
   }

   private void registerSdkReceiver() {
      sdkStateReceiver = new SdkStateReceiver();
      IntentFilter filter = new IntentFilter();
      filter.addAction("st.jibe.intent.action.enableSdk");
      filter.addAction("st.jibe.intent.action.disableSdk");
      // Only senders holding this permission can deliver the enable and disable actions.
      this.registerReceiver(sdkStateReceiver, filter, "st.jibe.sca.permission.SDK_STATE", null);
   }

   private void unregisterSdkReceiver() {
      if(sdkStateReceiver != null) {
         this.unregisterReceiver(sdkStateReceiver);
      }

   }

   @Override
   public final void onServiceFound(ServiceInfo info) {
      // Only the profile service matters here; the listener is removed so later finds are not
      // handled again, and when not yet logged in the app waits for onProfileReady() from the IMS
      // module state receiver.
      if(info == ServiceInfo.MY_RCS_PROFILE) {
         String tag = logTag;
         AppServices.getInstance().removeListener(this);
         if(AppServices.getInstance().isLoggedIn()) {
            tag = logTag;
            handleProfileReady();
         } else {
            tag = logTag;
            ImsModuleStateReceiver.addListener(this);
         }
      }

   }

   @Override
   public final void onServiceLost(ServiceInfo info) {
   }

   @Override
   public final void onServiceUpdated(ServiceInfo info) {
   }

   @Override
   public final void onProfileReady() {
      String tag = logTag;
      handleProfileReady();
   }

   @Override
   public final void initialize() {
      // The superclass part runs on every call; everything after it runs once, because started is
      // set before any setup step.
      super.initialize();
      if(this.started) {
         String tag = logTag;
      } else {
         String tag = logTag;
         this.started = true;
         // Null when initialize() runs before onCreate() has fetched it, and isMainProcess() below
         // needs it.
         if(this.activityManager == null) {
            this.activityManager = (ActivityManager)this.getSystemService("activity");
         }

         if(this.isMainProcess()) {
            Context context = this.getApplicationContext();
            this.installHttpCache();
            this.fixContextClassLoader();
            enableStrictMode();
            this.initPicasso();
            this.initDataProviderWorker();
            OngoingCallNotifier.getInstance().cancel();
            this.appManager = new AppManager(context);
            Context applicationContext = this.getApplicationContext();
            TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
            UserPreferences.init(context);
            String versionName = this.getVersionName();
            String deviceId = getDeviceId(telephonyManager);
            Analytics.initialize(applicationContext, versionName, deviceId);
            VideoDurationCache.initialize();
            AppServices.init(this);
            StatePreferences.init(context);
            setupRtpSession();
            // A changed IMSI clears the signed-up flag before startSessionIfEnabled(), so no
            // session starts after a SIM change.
            if(checkOperatorChange(telephonyManager)) {
               tag = logTag;
               StatePreferences.setSignedUp(false);
            }

            startSessionIfEnabled();
            FeatureSupport.loadFlags(context);
            initCallAndVideo();
            // The store must exist before loadHistoryAsync() below reads pending files from it.
            this.historyProvider = new HistoryStore(context);
            CommunicationManager.initialize(context);
            imsStateReceiver = ImsModuleStateReceiver.getInstance(context);
            imsStateReceiver.start();
            networkReceiver = NetworkConnectivityReceiver.getInstance(context);
            networkReceiver.start();
            this.updateOperatorState(telephonyManager);
            this.notifier = new CallHoldManager(context);
            initManagers(context);
            String myUserId = StatePreferences.getMyUserId();
            if(!TextUtils.isEmpty(myUserId)) {
               tag = logTag;
               String message = "Setting username for Crittercism to:" + myUserId;
               Analytics.setUsername(myUserId);
            }

            this.createExecutors();
            RetryScheduler.init(this);
            MessageQueue.init(this);
            ConversationRemovalManager.initialize();
            BlockedContactsManager.initialize();
            UndeliveredMessagesManager.init();
            startupGate = new ServiceStateMonitor(this.getApplicationContext());
            this.initIconsAndUtils();
            RecentsManager.loadAll();
            RcsReconfigurationReceiver.register(this);
            MessagingNotification.init(context);
            this.startNotifications();
            this.loadHistoryAsync();
            // Registered last, so service callbacks arrive only after every manager above is set
            // up.
            AppServices.getInstance().addListener(this);
         }

      }
   }

   public final void setUpdateExtras(Bundle extras) {
      String tag = logTag;
      StringBuilder message = (new StringBuilder("Application update extras: ")).append(extras);
      this.updateExtras = extras;
   }

   public final Bundle getUpdateExtras() {
      return this.updateExtras;
   }

   public final boolean hasUpdateExtras() {
      boolean hasExtras;
      if(this.updateExtras != null) {
         hasExtras = true;
      } else {
         hasExtras = false;
      }

      return hasExtras;
   }

   public final boolean hasJoynSettings() {
      boolean hasSettings;
      if(this.settingsIntent != null) {
         hasSettings = true;
      } else {
         hasSettings = false;
      }

      return hasSettings;
   }

   public final Intent getJoynSettingsIntent() {
      return this.settingsIntent;
   }

   /**
    * Clears the intent from the joyn scan, so hasJoynSettings() is false until
    * switchDefaultHandler() sets it again.
    */
   public final void clearJoynSettings() {
      String tag = logTag;
      this.settingsIntent = null;
   }

   /**
    * Finds an enabled joyn client off the main thread and, in onPostExecute on the main thread,
    * switches to it when one was found; a null result does nothing. The byte constructor only
    * delegates.
    */
   private final class JoynScanTask extends AsyncTask {
      private JoynScanTask() {
      }

      JoynScanTask(byte unused) {
         this();
      }

      @Override
      protected final Object doInBackground(Object[] params) {
         return this.scanForJoynClient();
      }

      @Override
      protected final void onPostExecute(Object result) {
         this.handleJoynClient((ApplicationInfo)result);
      }

      private ApplicationInfo scanForJoynClient() {
         return JibeApplication.this.findActiveJoynClient();
      }

      private void handleJoynClient(ApplicationInfo info) {
         if(info != null) {
            JibeApplication.this.switchDefaultHandler(info);
         }

      }
   }
}
