package zenlevo.engine;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
* The audio side of the conversation: the audio mode, the audio focus, the output
* routing, and the CallService reason that keeps the process in the foreground while
* the conversation lasts.
*/
public final class InCall {

  private static final String TAG = "ZenleVo";

  /**
   * The application context, so that the conversation does not keep an activity alive after it
   * ends.
   */
  private final Context context; // application context
  private final AudioManager audio;
  private final AudioFocusRequest focus;
  private final int mode; // the audio mode before the conversation, to restore it afterwards
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Only set on API below 31. It makes sure only an SCO that this instance started is stopped.
   */
  private boolean scoStarted = false; // for stopping the SCO if it was started, pre-API 31
  private boolean left = false; // set by leave, so that a later route does not undo the teardown

  // The preferred output (see selectOutput), shared by all instances.
  private static final Object LOCK = new Object();
  /**
   * Static, so a choice made before or between conversations carries over to the next InCall.
   */
  private static String preferredOutput = ""; // a device identifier, or empty to mean automatic

  // The current conversation, so that selectOutput can apply the preference to it;
  // a preference set before it exists is applied by its first route().
  private static InCall active = null;

  // Re-routes whenever devices appear or disappear.
  private final AudioDeviceCallback devices = new AudioDeviceCallback() {
    // Delivered on the main looper; route is synchronized, so these calls serialize with
    // selectOutput from other threads.
    @Override public void onAudioDevicesAdded  (AudioDeviceInfo[] added  ) { route(); }
    @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) { route(); }
  };

  /**
  * Starts the audio side of the conversation: the communication mode, the audio focus,
  * the device listener, the initial route and the CallService notification.
  * @param context is an Android Context.
  */
  public InCall(Context context) {
    this.context = context.getApplicationContext();
    audio = this.context.getSystemService(AudioManager.class);

    // Communication mode; the previous mode is restored on leave.
    mode = audio.getMode();
    audio.setMode(AudioManager.MODE_IN_COMMUNICATION);

    // Voice communication focus; focus changes are only logged.
    focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(
    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                 .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                 .build())
                                 .setOnAudioFocusChangeListener(focusChange ->
                                                                Log.i(TAG, "audio focus " + focusChange), main)
                                 .build();

    audio.requestAudioFocus(focus);

    // Registered before the initial route(), so that a preferred output chosen
    // earlier or meanwhile is applied to this instance.
    synchronized (LOCK) {
      // Set before the callback registration and the initial route, so a selectOutput from now on
      // reaches this instance.
      active = this;
    }

    audio.registerAudioDeviceCallback(devices, main);

    route();

    // Keeps the process in the foreground from the beginning of the call.
    update();
  }

  /**
  * Starts or updates the CallService notification for the call.
  */
  public void update() {
    // A timeout of 0 makes hold return without waiting. Its result is ignored, so a refused start
    // leaves the call running without the foreground service.
    CallService.hold(context, CallService.CALL, 0); // does not wait
  }

  /**
  * Stops the audio side of the conversation, in the reverse order of the constructor,
  * and releases the CallService reason of the call.
  * Synchronized like route, so that a route already under way ends before the teardown.
  */
  public synchronized void leave() {
    left = true;

    synchronized (LOCK) {
      // Only this instance is cleared, so a newer conversation stays the target of selectOutput.
      if (active == this) {
        // Cleared first, so a concurrent selectOutput stops routing this instance while it is torn
        // down.
        active = null;
      }
    }

    CallService.release(context, CallService.CALL);

    // Unregistered before the route is cleared so that a device change does not call route and
    // undo the teardown.
    audio.unregisterAudioDeviceCallback(devices);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      audio.clearCommunicationDevice();
    }
    else {
      if (scoStarted) {
        audio.stopBluetoothSco();
        audio.setBluetoothScoOn(false);

        scoStarted = false;
      }

      audio.setSpeakerphoneOn(false);
    }

    audio.abandonAudioFocusRequest(focus);
    // Restore the audio mode prior to the call.
    audio.setMode(mode);
  }

  // Ordered preference of the automatic call routes on API 31+ (route() only picks
  // among the devices that the system allows for communication).
  private static final int[] ROUTES = { AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER };

  // The BLE device types only exist from API 31 on.
  private static boolean isBleHeadset(int device) {
    // On APIs below 31, no device reports this type, so the check keeps the match false there.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && device == AudioDeviceInfo.TYPE_BLE_HEADSET;
  }

  private static boolean isBleSpeaker(int device) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && device == AudioDeviceInfo.TYPE_BLE_SPEAKER;
  }

  // The part of an identifier that tells devices of one type apart: the address when
  // it is known (not empty nor the masked 00:00:00:00:00:00), otherwise the product
  // name, otherwise the device id.
  private static String deviceTag(AudioDeviceInfo info) {
    String addr = info.getAddress();

    // The masked all-zero address is treated as unknown, so devices that share it are told apart
    // by product name or id instead.
    if (addr == null || addr.isEmpty() || addr.equals("00:00:00:00:00:00")) {
      addr = "";
    }

    if (!addr.isEmpty()) {
      return addr;
    }

    CharSequence name = info.getProductName();

    if (name != null) {
      return name.toString().trim();
    }

    // The id is the last resort; unlike an address, it may differ after a reconnection.
    return String.valueOf(info.getId());
  }

  // The product name, or empty when there is none or when it is just the model name
  // of this phone.
  private static String cleanProductName(AudioDeviceInfo info) {
    CharSequence name = info.getProductName();

    if (name == null) {
      return "";
    }

    String s = name.toString().trim();

    // Some built-in devices report the phone model as their product name, which would make a
    // useless label.
    if (s.equalsIgnoreCase(Build.MODEL)) {
      return "";
    }

    return s;
  }

  // The identifier of a device that stays the same across reconnections, used in the
  // device lists and as the preferred output; null for the device types that are not
  // offered.
  private static String stableId(AudioDeviceInfo info, boolean in) {
    // Wired types map to a fixed "wired" or "in_wired", so several wired devices collapse into one
    // entry. A BLE speaker shares the "bt_a2dp:" prefix and is therefore routed in media mode.
    int t = info.getType();

    if (in) {
      if (t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
        return "in_bt_sco:" + deviceTag(info);
      }
      if (isBleHeadset(t)) {
        return "in_bt_ble:" + deviceTag(info);
      }
      if (t == AudioDeviceInfo.TYPE_USB_HEADSET || t == AudioDeviceInfo.TYPE_USB_DEVICE) {
        return "in_usb:" + deviceTag(info);
      }
      if (t == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
        return "in_wired";
      }
      if (t == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
        return "in_builtin";
      }

      return null;
    }

    if (t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
      return "bt_sco:" + deviceTag(info);
    }
    if (isBleHeadset(t)) {
      return "bt_ble:" + deviceTag(info);
    }
    if (t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
      return "bt_a2dp:" + deviceTag(info);
    }
    if (isBleSpeaker(t)) {
      return "bt_a2dp:" + deviceTag(info); // routed like the A2DP stereo
    }
    if (t == AudioDeviceInfo.TYPE_HEARING_AID) {
      return "bt_ha:" + deviceTag(info);
    }
    if (t == AudioDeviceInfo.TYPE_USB_HEADSET || t == AudioDeviceInfo.TYPE_USB_DEVICE) {
      return "usb:" + deviceTag(info);
    }
    if (t == AudioDeviceInfo.TYPE_WIRED_HEADSET || t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
      return "wired";
    }
    if (t == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
      return "speaker";
    }
    if (t == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
      return "earpiece";
    }

    return null;
  }

  // The label shown for a device in the lists: the product name with its kind, or a
  // generic name when there is no usable product name.
  private static String labelFor(AudioDeviceInfo info, boolean in) {
    int t = info.getType();
    String name = cleanProductName(info);

    if (in) {
      if (t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || isBleHeadset(t)) {
        return name.isEmpty() ? "Bluetooth" : (name + " (Bluetooth)");
      }
      if (t == AudioDeviceInfo.TYPE_USB_HEADSET || t == AudioDeviceInfo.TYPE_USB_DEVICE) {
        return name.isEmpty() ? "USB" : (name + " (USB)");
      }
      if (t == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
        return "Wired headset";
      }
      if (t == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
        return "Phone microphone";
      }

      return name.isEmpty() ? "Microphone" : name;
    }

    if (t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || isBleHeadset(t)) {
      return name.isEmpty() ? "Bluetooth headset" : (name + " (Bluetooth)");
    }
    if (t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || isBleSpeaker(t)) {
      return name.isEmpty() ? "Bluetooth stereo (A2DP)" : (name + " (Bluetooth A2DP)");
    }
    if (t == AudioDeviceInfo.TYPE_HEARING_AID) {
      return name.isEmpty() ? "Hearing aid (Bluetooth)" : (name + " (Bluetooth)");
    }
    if (t == AudioDeviceInfo.TYPE_USB_HEADSET || t == AudioDeviceInfo.TYPE_USB_DEVICE) {
      return name.isEmpty() ? "USB headset" : (name + " (USB)");
    }
    if (t == AudioDeviceInfo.TYPE_WIRED_HEADSET || t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
      return name.isEmpty() ? "Wired headphones" : name;
    }
    if (t == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
      return "Speaker";
    }
    if (t == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
      return "Earpiece";
    }

    return name.isEmpty() ? "Audio output" : name;
  }

  /**
  * Lists the available audio devices, one entry per identifier.
  * For outputs on API 31+, the communication devices come first.
  * @param context is an Android Context; without it the list is empty.
  * @param in inputs (true) or outputs (false).
  * @return the array {identifier, label, identifier, label, ...}.
  */
  public static String[] listDevices(Context context, boolean in) {
    if (context == null) {
      return new String[0];
    }

    AudioManager audio = context.getApplicationContext().getSystemService(AudioManager.class);

    if (audio == null) {
      return new String[0];
    }

    Map<String, String> uris = new LinkedHashMap<>(); // identifier -> label, in insertion order

    if (in) {
      for (AudioDeviceInfo d : audio.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
        String uri = stableId(d, true);

        // The first device with an identifier keeps its label; later ones with the same identifier
        // are dropped.
        if (uri != null && !uris.containsKey(uri)) {
          uris.put(uri, labelFor(d, true));
        }
      }
    }
    else {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // Listed first so that, when a device appears in both lists, its communication entry wins
        // the identifier.
        for (AudioDeviceInfo d : audio.getAvailableCommunicationDevices()) {
          String uri = stableId(d, false);

          if (uri != null && !uris.containsKey(uri)) {
            uris.put(uri, labelFor(d, false));
          }
        }
      }

      // The other outputs, such as the A2DP stereo, that are not communication devices.
      for (AudioDeviceInfo d : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
        String uri = stableId(d, false);

        if (uri != null && !uris.containsKey(uri)) {
          uris.put(uri, labelFor(d, false));
        }
      }
    }

    // Flattened in pairs; for example, two devices give {id1, label1, id2, label2}.
    List<String> out = new ArrayList<> (uris.size() * 2);

    for (Map.Entry<String, String> entry : uris.entrySet()) {
      out.add(entry.getKey());
      out.add(entry.getValue());
    }

    return out.toArray(new String[0]);
  }

  /**
  * Selects the preferred output and applies it to the current conversation, if any.
  * @param context is an Android Context
  * @param output is the identifier of the output that the user chose; null or empty to mean the automatic route.
  */
  public static void selectOutput(Context context, String output) {
    InCall call;

    synchronized (LOCK) {
      // Normalized to empty, so route and activeRouteType never see null.
      preferredOutput = output == null ? "" : output;
      call = active;
    }

    if (call != null) {
      // Called outside LOCK; route takes LOCK itself only to read the preference.
      call.route();
    }
  }

  /**
  * Resolves an identifier from listDevices to the id of a device that is present now.
  * @param context is an Android Context
  * @param uri is the device identifier.
  * @param in inputs (true) or outputs (false).
  * @return the AudioDeviceInfo id, or 0 if the device is not present.
  */
  public static int resolveDeviceId(Context context, String uri, boolean in) {
    if (context == null || uri == null || uri.isEmpty()) {
      return 0;
    }

    AudioManager audio = context.getApplicationContext().getSystemService(AudioManager.class);

    if (audio == null) {
      return 0;
    }

    // The communication devices first, except for the A2DP stereo that is not one.
    if (!in && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !uri.startsWith("bt_a2dp:")) {
      for (AudioDeviceInfo d : audio.getAvailableCommunicationDevices()) {
        if (uri.equals(stableId(d, false))) {
          return d.getId();
        }
      }
    }

    for (AudioDeviceInfo d : audio.getDevices(in ? AudioManager.GET_DEVICES_INPUTS : AudioManager.GET_DEVICES_OUTPUTS)) {
      if (uri.equals(stableId(d, in))) {
        return d.getId();
      }
    }

    return 0; // not present
  }

  /**
  * Routes the audio to the preferred output of the user or, by default, to the first route
  * available in the ROUTES order (API 31+) or by device types (pre-API 31).
  */
  private synchronized void route() {
    String preferred;

    if (left) { // a selectOutput or device change that reached this instance just before leave
      return;
    }

    synchronized (LOCK) {
      preferred = preferredOutput;
    }

    // Leaves the communication mode. The next route with any other preference sets
    // MODE_IN_COMMUNICATION again.
    if (preferred.startsWith("bt_a2dp:")) { // the A2DP stereo is not a communication device
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        audio.clearCommunicationDevice();
      }
      else {
        if (scoStarted) {
          audio.stopBluetoothSco();
          audio.setBluetoothScoOn(false);

          scoStarted = false;
        }
        audio.setSpeakerphoneOn(false);
      }

      // The stereo only plays in the normal mode.
      audio.setMode(AudioManager.MODE_NORMAL);

      Log.i(TAG, "the call's sound to Bluetooth A2DP (" + preferred + ")");

      return;
    }

    if (audio.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
      audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      List<AudioDeviceInfo> devices = audio.getAvailableCommunicationDevices();

      // The preferred device, if it is available.
      if (!preferred.isEmpty()) {
        for (AudioDeviceInfo d : devices) {
          if (preferred.equals(stableId(d, false))) {
            applyCommunicationDevice(d);

            return;
          }
        }

        // Without a match, a stale preference falls through to the automatic choice and is
        // kept for when the device returns.
      }

      for (int route : ROUTES) {
        for (AudioDeviceInfo d : devices) {
          if (d.getType() == route) {
            applyCommunicationDevice(d);

            return;
          }
        }
      }

      // If no available device matches ROUTES, the current communication device is left as it is.
      return;
    }

    // Pre-API 31: routing by device types; SCO when it is preferred or, automatically,
    // when present; otherwise the speaker when preferred or, automatically, when no
    // Bluetooth SCO nor wired device is present.
    boolean sco = false;
    boolean wired = false;

    for (AudioDeviceInfo d : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
      int t = d.getType();

      if (t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
        sco = true;
      }
      if (t == AudioDeviceInfo.TYPE_WIRED_HEADSET || t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || t == AudioDeviceInfo.TYPE_USB_HEADSET) { // a USB headset counts as wired
        wired = true;
      }
    }

    // Needs the SCO device to be present (see below). A "bt_sco:" preference with no SCO device
    // ends up on the earpiece or wired output, not the speaker.
    boolean useSco = preferred.startsWith("bt_sco:") || (preferred.isEmpty() && sco);
    // An explicit "speaker" wins even with a wired headset plugged in. "earpiece", "wired" and
    // "usb:" preferences turn the speaker off.
    boolean useSpeaker = "speaker".equals(preferred) || (preferred.isEmpty() && !sco && !wired);

    if (useSco && sco) {
      audio.setSpeakerphoneOn(false);

      // Started only once per instance so that repeated routes do not issue extra
      // startBluetoothSco calls.
      if (!scoStarted) {
        audio.startBluetoothSco();

        scoStarted = true;
      }

      audio.setBluetoothScoOn(true);

      Log.i(TAG, "the call's sound to Bluetooth SCO");
    }
    else {
      if (scoStarted) {
        audio.stopBluetoothSco();
        audio.setBluetoothScoOn(false);

        scoStarted = false;
      }

      audio.setSpeakerphoneOn(useSpeaker);

      Log.i(TAG, "the call's sound to " + (useSpeaker ? "speaker" : "earpiece/wired"));
    }
  }

  private void applyCommunicationDevice(AudioDeviceInfo device) {
    // Skips setCommunicationDevice when this device is already the current one, so device
    // callbacks do not re-apply it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !device.equals(audio.getCommunicationDevice())) { // only when it changes
      Log.i(TAG, "the call's sound to " + device.getProductName() + " (" + device.getType() + ")");

      audio.setCommunicationDevice(device);
    }
  }

  /**
  * The type of the active route of the conversation, to pick the right icon of the call.
  * @param context is a context.
  * @return a String: bluetooth, speaker, earpiece or wired; speaker
  *         by default.
  */
  public static String activeRouteType(Context context) {
    String preferred;

    synchronized (LOCK) {
      preferred = preferredOutput;
    }

    // The choice of the user decides.
    if (preferred.startsWith("bt_")) {
      return "bluetooth";
    }
    if ("speaker".equals(preferred)) {
      return "speaker";
    }
    if ("earpiece".equals(preferred)) {
      return "earpiece";
    }
    if ("wired".equals(preferred) || preferred.startsWith("usb:")) {
      return "wired";
    }

    // Automatic: ask the system.
    if (context == null) {
      return "speaker";
    }

    AudioManager audio = context.getApplicationContext().getSystemService(AudioManager.class);

    if (audio == null) {
      return "speaker";
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      AudioDeviceInfo device = audio.getCommunicationDevice();

      if (device != null) {
        int type = device.getType();

        if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || type == AudioDeviceInfo.TYPE_HEARING_AID || isBleHeadset(type) || isBleSpeaker(type)) {
          return "bluetooth";
        }
        if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || type == AudioDeviceInfo.TYPE_USB_HEADSET || type == AudioDeviceInfo.TYPE_USB_DEVICE) {
          return "wired";
        }
        if (type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
          return "earpiece";
        }
        if (type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
          return "speaker";
        }
      }
    }

    // Pre-API 31, or no known communication device: guess from the connected outputs.
    for (AudioDeviceInfo d : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
      int t = d.getType();

      if (t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || isBleHeadset(t) || isBleSpeaker(t)) {
        return "bluetooth";
      }
      if (t == AudioDeviceInfo.TYPE_WIRED_HEADSET || t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || t == AudioDeviceInfo.TYPE_USB_HEADSET) {
        return "wired";
      }
    }

    return "speaker";
  }

  /**
  * Plays a short tone for a call cue.
  * @param cue is the cue number; unknown numbers play the prompt tone.
  */
  public static void playCue(int cue) {
    int tone, ms;

    switch (cue) {
      case 0:  tone = ToneGenerator.TONE_PROP_ACK;    ms = 120; break;
      case 1:  tone = ToneGenerator.TONE_PROP_NACK;   ms = 120; break;
      case 2:  tone = ToneGenerator.TONE_PROP_BEEP;   ms = 70;  break;
      case 3:  tone = ToneGenerator.TONE_PROP_BEEP2;  ms = 200; break;
      default: tone = ToneGenerator.TONE_PROP_PROMPT; ms = 40;  break;
    }

    try {
      // A new generator per cue; the catch below covers a generator that cannot be created.
      ToneGenerator gen = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 35); // low volume

      gen.startTone(tone, ms);

      // Release shortly after the end of the tone.
      new Handler(Looper.getMainLooper()).postDelayed(gen::release, ms + 150);
    }
    catch (Throwable ignored) {
      // A cue that cannot be played is skipped.
    }
  }
}
