package zenlevo.engine;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The foreground service that keeps the process in the foreground for the
 * whole duration of a call, or while sharing the screen.
 */
public final class CallService extends Service {

  /**
   * Tag of the reason that a conversation holds through InCall; unlike PROJECTION, it never adds
   * the media projection type.
   */
  public static final String CALL = "call";
  /**
   * Tag of the screen-sharing reason. While it is held, onStartCommand adds type 32, and hold
   * waits for that bit.
   */
  public static final String PROJECTION = "projection";

  private static final String TAG = "ZenleVo";
  // The id of the single notification that the service posts.
  private static final int NOTIFICATION = 1;
  // The notification channel of the service.
  private static final String CHANNEL = "call";

  // The actions that the notification buttons send to this service (they do not
  // open the activity).
  public static final String ACTION_TOGGLE_MUTE = "app.zenlevo.ACTION_TOGGLE_MUTE";
  public static final String ACTION_LEAVE = "app.zenlevo.ACTION_LEAVE";
  // The values that pollAction returns for the requested action (-1 means nothing
  // is pending).
  private static final int ACTION_MUTE = 0;
  private static final int ACTION_LEAVE_CONVERSATION = 1;

  // The reasons for keeping the process in the foreground, by tag, the microphone
  // state that the notification shows and the action that the notification has
  // requested, all guarded by lock.
  private static final Object lock = new Object();
  /**
   * A set, so holding one tag twice counts once, and a single release removes it.
   */
  private static final Set<String> holds = new HashSet<>();
  private static boolean mutedState = false;
  private static int pendingAction = -1;

  // The instance that is currently running, under lock, for setMuted to refresh the
  // notification.
  private static CallService runningInstance = null;

  /**
   * The foreground service types that the running instance has started with,
   * published under lock by onStartCommand for the waiters in hold; 0 when the
   * service is not in the foreground.
   */
  private static int types = 0;

  /**
   * Takes the action that the notification has requested.
   * @return 0 to toggle the microphone, 1 to leave, or -1 if nothing is pending.
   */
  public static int pollAction() {
    synchronized (lock) {
      int action = pendingAction;

      // Cleared on read, so each notification click is delivered to the conversation at most once.
      pendingAction = -1;

      return action;
    }
  }

  /**
   * Sets the microphone state that the notification shows and refreshes the
   * notification of the running instance, if there is one.
   * @param context is an android.content.Context.
   * @param muted is muted or not.
   */
  public static void setMuted(Context context, boolean muted) {
    CallService instance;

    synchronized (lock) {
      if (mutedState == muted) {
        // Unchanged, so the notification is not repainted uselessly.
        return;
      }

      mutedState = muted;
      instance = runningInstance;
    }

    if (instance != null) {
      instance.refreshNotification();
    }
  }

  /**
   * Keeps the process in the foreground for this reason and, if a timeout is given,
   * waits until the service has started in the foreground with the type that the
   * reason needs.
   * @param timeoutMs must be the maximum milliseconds to wait, or 0 for not waiting.
   * @return true if the reason has taken effect, or false if it has timed out,
   *         the wait was interrupted or the start has failed.
   */
  public static boolean hold(Context context, String tag, long timeoutMs) {
    synchronized (lock) {
      // Added before the start request so that the onStartCommand it triggers already sees the
      // tag. For PROJECTION, that is what adds type 32.
      holds.add(tag);
    }

    try {
      context.startForegroundService(new Intent(context, CallService.class));
    }
    catch (RuntimeException ex) {
      // android.app.ForegroundServiceStartNotAllowedException is a subclass of
      // IllegalStateException and it is thrown in Android 12+ if the app is
      // not in the foreground; any RuntimeException must be handled,
      // so as not to crash the app.
      Log.w(TAG, "the process is not kept in the foreground: " + ex);

      return false;
    }

    // Without a wait, true only means the start request was accepted, not that the service is
    // already in the foreground.
    if (timeoutMs <= 0) {
      return true;
    }

    // The bits that the types bitmask must contain.
    int needed = PROJECTION.equals(tag) ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION : ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;

    // A fixed deadline, so that the remaining time shrinks across wakeups instead of restarting at
    // timeoutMs each time.
    long deadline = SystemClock.uptimeMillis() + timeoutMs;

    synchronized (lock) {
      // A loop, because wait can return early or be woken by a start that published other types.
      // For example, PROJECTION needs 32, and a published 130 (2|128) gives 130 & 32 = 0, so the
      // loop keeps waiting.
      while ((types & needed) != needed) {
        long remaining = deadline - SystemClock.uptimeMillis();

        if (remaining <= 0) {
          return false; // timeout
        }

        try {
          lock.wait(remaining);
        }
        catch (InterruptedException ex) {
          Thread.currentThread().interrupt();

          return false;
        }
      }
    }

    return true;
  }

  /**
   * Removes this reason; if none is left, it stops the service.
   * @param context is an android.content.Context.
   * @param tag is the reason to remove.
   */
  public static void release(Context context, String tag) {
    boolean empty;

    synchronized (lock) {
      holds.remove(tag);

      // Computed under lock so that a hold racing with this release is either counted here or
      // happens after the stop decision.
      empty = holds.isEmpty();

      if (empty) {
        // Any pending action is out of scope once the last reason disappears
        // (a click on a stale action does not carry over to a later
        // conversation).
        pendingAction = -1;
      }
    }

    if (empty) {
      // onDestroy then resets types to 0, so later waiters in hold wait for a fresh start.
      context.stopService(new Intent(context, CallService.class));
    }
    else {
      // Restarting lets the service update its foreground types and notification
      // for the remaining reasons.
      try {
        context.startForegroundService(new Intent(context, CallService.class));
      }
      catch (RuntimeException ex) { // Android 12+, see hold.
        Log.w(TAG, "the process is not kept in the foreground: " + ex);
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int id) {
    // The notification actions: the state changes immediately and the
    // conversation picks the action up through pollAction.
    String action = intent != null ? intent.getAction() : null;

    if (ACTION_TOGGLE_MUTE.equals(action)) {
      synchronized (lock) {
        pendingAction = ACTION_MUTE;

        // Pressing the button toggles the state that the notification shows
        // and the conversation follows it.
        mutedState = !mutedState;
      }

      refreshNotification(); // the label changes immediately

      // Action intents return before startForeground, so they never change types or the foreground
      // state.
      return START_NOT_STICKY;
    }

    if (ACTION_LEAVE.equals(action)) {
      synchronized (lock) {
        pendingAction = ACTION_LEAVE_CONVERSATION;
      }

      return START_NOT_STICKY;
    }

    // The foreground types, as a bitmask.
    int flag = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
    boolean sharing;
    boolean muted;

    synchronized (lock) {
      // Published before startForeground so that setMuted can refresh the notification of this
      // instance as soon as it exists.
      runningInstance = this;

      sharing = holds.contains(PROJECTION);
      muted = mutedState;
    }

    NotificationChannel channel = new NotificationChannel(CHANNEL, "Calls", NotificationManager.IMPORTANCE_LOW);

    getSystemService(NotificationManager.class).createNotificationChannel(channel);

    // Types whose permission is not granted are left out of flag, so the foreground start does not
    // ask for them.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
      flag |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
      flag |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
    }

    if (sharing) {
      flag |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
    }

    try {
      startForeground(NOTIFICATION, buildNotification(sharing, muted), flag);
    }
    catch (RuntimeException ex) {
      Log.w(TAG, "the process is not kept in the foreground: " + ex);
      // types is not updated on failure, so a waiter in hold keeps waiting until its timeout.
      stopSelf();

      return START_NOT_STICKY;
    }

    synchronized (lock) {
      // Replaced, not OR-ed. A restart from release after PROJECTION is gone drops bit 32, for
      // example 162 becomes 130.
      types = flag;

      // Under lock, so that a waiter either reads the field already updated
      // or sleeps until it is notified.
      lock.notifyAll();
    }

    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    synchronized (lock) {
      // The service is no longer in the foreground.
      types = 0;

      if (runningInstance == this) {
        // Only this instance is cleared, so a newer instance that already registered itself stays
        // reachable from setMuted.
        runningInstance = null;
      }
    }

    super.onDestroy();
  }

  // Repaints the notification of this instance (if no reason is left, there is
  // nothing to show).
  private void refreshNotification() {
    boolean sharing;
    boolean muted;

    synchronized (lock) {
      // When no reason is left, the service is being stopped, and a repaint would bring the
      // notification back.
      if (holds.isEmpty()) {
        return;
      }

      sharing = holds.contains(PROJECTION);
      muted = mutedState;
    }

    try {
      NotificationManager manager = getSystemService(NotificationManager.class);

      if (manager != null) {
        manager.notify(NOTIFICATION, buildNotification(sharing, muted));
      }
    }
    catch (RuntimeException ex) {
      // The refresh is best-effort.
    }
  }

  // Clicking the notification opens the activity itself.
  private Notification buildNotification(boolean sharing, boolean muted) {
    // Read on every build, so a change of the default language shows up at the next refresh.
    boolean russian = "ru".equalsIgnoreCase(Locale.getDefault().getLanguage());
    String text = sharing ? (russian ? "\u0414\u0435\u043c\u043e\u043d\u0441\u0442\u0440\u0430\u0446\u0438\u044f \u044d\u043a\u0440\u0430\u043d\u0430"
                                     : "Sharing the screen")
                : muted ? (russian ? "\u0412 \u0437\u0432\u043e\u043d\u043a\u0435 \u00b7 \u043c\u0438\u043a\u0440\u043e\u0444\u043e\u043d \u0432\u044b\u043a\u043b."
                                   : "In a call \u00b7 muted")
                        : (russian ? "\u0412 \u0437\u0432\u043e\u043d\u043a\u0435" : "In a call");
    String mute = muted ? (russian ? "\u0412\u043a\u043b. \u043c\u0438\u043a\u0440\u043e\u0444\u043e\u043d" : "Unmute")
                        : (russian ? "\u0412\u044b\u043a\u043b. \u043c\u0438\u043a\u0440\u043e\u0444\u043e\u043d" : "Mute");
    String leave = russian ? "\u0412\u044b\u0439\u0442\u0438" : "Leave";
    // Looked up by name at run time; 0 means no drawable of that name exists.
    int resource = getResources().getIdentifier("ic_stat_zenlevo", "drawable", getPackageName());

    if (resource == 0) { // unlikely: the apk ships the icon
      resource = getApplicationInfo().icon;
    }

    Notification.Builder builder = new Notification.Builder(this, CHANNEL);

    builder.setSmallIcon(resource);
    builder.setContentTitle(getApplicationInfo().loadLabel(getPackageManager()));
    builder.setContentText(text);
    builder.setOngoing(true);
    // The state changes must not vibrate nor ring on every update.
    builder.setOnlyAlertOnce(true);

    Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());

    if (launch != null) {
      builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE));
    }

    // Request codes 1 and 2 and the distinct actions keep the two service PendingIntents apart, so
    // FLAG_UPDATE_CURRENT does not merge them.
    builder.addAction(new Notification.Action.Builder(null, mute, // the icon is null
                                                      PendingIntent.getService(this, 1, new Intent(this, CallService.class).setAction(ACTION_TOGGLE_MUTE),
                                                                               PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build());
    builder.addAction(new Notification.Action.Builder(null, leave,
                                                      PendingIntent.getService(this, 2, new Intent(this, CallService.class).setAction(ACTION_LEAVE),
                                                                               PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build());

    return builder.build();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null; // no binding
  }
}
