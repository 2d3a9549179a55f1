/*
 * Drives InCall and CallService under Robolectric and checks what they produce: the audio route,
 * the device lists, the foreground-service types, the notification text and the queue of button
 * actions. Each test first sets the shadow AudioManager's devices, either through phone or through
 * direct shadow calls. It then creates an InCall to start a call and plays Android's part with
 * run, which takes the next started-service intent and calls startCommand on it. Screen sharing
 * blocks inside hold, so holdProjection calls it on its own thread and waits until its start
 * intent is queued. tearDown resets the shared state in a fixed order.
 */
package zenlevo.engine;

import static android.content.pm.ServiceInfo.*;
import static android.media.AudioDeviceInfo.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static zenlevo.engine.CallExample.device;
import static zenlevo.engine.CallExample.notification;
import static zenlevo.engine.CallExample.run;
import static zenlevo.engine.CallExample.shown;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Looper;

import app.zenlevo.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

/**
 * What zenlevo.engine does, then the rules that it rests on, through InCall and CallService as the
 * app's native side and Android join them.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private final AudioManager audio = app.getSystemService(AudioManager.class);
  /**
   * Ids 1 to 4 are the values resolveDeviceId is expected to return. The speaker and earpiece get
   * empty names, so their labels come from their type, as the "Earpiece" label in listsDevices
   * shows.
   */
  private final AudioDeviceInfo speaker = device(TYPE_BUILTIN_SPEAKER, 1, "", "");
  private final AudioDeviceInfo earpiece = device(TYPE_BUILTIN_EARPIECE, 2, "", "");
  private final AudioDeviceInfo headset = device(TYPE_BLUETOOTH_SCO, 3, "Headset", "12:34:56:78:9A:BC");
  /**
   * An A2DP device is not a communication device, so phone adds it only to the outputs.
   * choosesOutput expects that choosing it leaves communication mode.
   */
  private final AudioDeviceInfo stereo = device(TYPE_BLUETOOTH_A2DP, 4, "Stereo", "00:00:00:00:00:00");
  /**
   * Stays null in tests that never start a call, and tearDown then skips leave.
   */
  private InCall call;
  /**
   * Set only by tests that run the service; tearDown destroys it after every hold has been
   * released.
   */
  private ServiceController<CallService> service;

  // The static state of InCall and CallService outlives a test: each leaves it as it found it.
  @After
  public void tearDown() {
    if (call != null) {
      // leave undoes what the constructor did: it requests the service stop, clears the
      // communication device, abandons focus and restores the earlier mode, as leaves asserts.
      call.leave();
    }

    // Both kinds are released because a test may hold either one. Releasing the last hold also
    // drops pending button actions, as queuesButtons shows.
    CallService.release(app, CallService.PROJECTION);
    CallService.release(app, CallService.CALL);
    CallService.setMuted(app, false);
    // A null choice returns routing to the automatic order, so the next test starts with no
    // preference.
    InCall.selectOutput(app, null);

    if (service != null) {
      service.destroy();
    }
  }

  // The phone's communication devices, which are outputs too, beside the A2DP stereo.
  private void phone(AudioDeviceInfo... devices) {
    // The devices are copied into an ArrayList because List.of is immutable and stereo is appended
    // to the copy.
    List<AudioDeviceInfo> outputs = new ArrayList<>(List.of(devices));

    outputs.add(stereo);
    shadowOf(audio).setAvailableCommunicationDevices(List.of(devices));
    shadowOf(audio).setOutputDevices(outputs);
  }

  // A communication device comes or goes, and the main looper hands the change on to the listener.
  private void connect(AudioDeviceInfo device, boolean connected) {
    if (connected) {
      // The true flag notifies registered listeners, but the callback runs on the main looper.
      shadowOf(audio).addAvailableCommunicationDevice(device, true);
    }
    else {
      shadowOf(audio).removeAvailableCommunicationDevice(device, true);
    }

    // Idling runs the queued callback, so InCall has rerouted before the test asserts.
    // routesInOrder removes devices without notifying, and so it reselects by hand instead.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private int types() {
    // The bitmask passed to the last startForeground, compared below against ORs of
    // FOREGROUND_SERVICE_TYPE_* flags.
    return service.get().getForegroundServiceType();
  }

  // The user taps a button of the notification, and Android runs the service with its intent.
  private void tap(int button) throws Exception {
    // Button 0 is Mute or Unmute and button 1 is Leave, going by the notification texts. send only
    // queues the service start, and run then delivers it.
    shown(app).actions[button].actionIntent.send();
    run(app, service);
  }

  private Thread holdProjection(boolean[] result, long ms) throws InterruptedException {
    Thread thread = new Thread(() -> result[0] = CallService.hold(app, CallService.PROJECTION, ms));

    thread.start();

    // Polling with peek, not get, leaves the intent queued for run. When the loop ends, the hold
    // request has reached the service start even though the thread is still blocked.
    while (shadowOf(app).peekNextStartedService() == null) {
      Thread.sleep(5);
    }

    return thread;
  }

  // Start a conversation.
  @Test
  public void startsConversation() {
    phone(speaker, headset);
    // The constructor itself asks for CallService, which the next line checks before run delivers
    // the intent.
    call = new InCall(app);
    assertEquals(CallService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
    service = run(app, null);

    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
    assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audio).getLastAudioFocusRequest().durationHint);
    // The headset wins over the speaker because Bluetooth SCO comes first in the automatic order.
    assertEquals(headset, audio.getCommunicationDevice());
    // Without holds or permissions, only the media-playback type is published.
    assertEquals(FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, types());
    assertEquals("In a call [Mute] [Leave]", notification(app));

    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    // This hold returns before the service has run, since run comes after it on the same thread.
    // With RECORD_AUDIO and CAMERA granted, the CALL hold adds the microphone and camera types.
    CallService.hold(app, CallService.CALL, 0);
    run(app, service);
    assertEquals(FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK | FOREGROUND_SERVICE_TYPE_MICROPHONE | FOREGROUND_SERVICE_TYPE_CAMERA, types());
  }

  // Follow the devices.
  @Test
  public void followsDevices() {
    phone(speaker);
    call = new InCall(app);

    connect(headset, true);
    assertEquals(headset, audio.getCommunicationDevice());

    // When the headset goes, the route falls back to the one device left, the speaker.
    connect(headset, false);
    assertEquals(speaker, audio.getCommunicationDevice());
  }

  // List devices.
  @Test
  public void listsDevices() {
    phone(earpiece, headset);
    // The shadow lists outputs in a mixed order, yet the expected result comes back in a fixed
    // one: earpiece, SCO, wired, A2DP. The speaker is absent because it is not among these
    // outputs.
    shadowOf(audio).setOutputDevices(List.of(device(TYPE_WIRED_HEADSET, 5, "", ""), stereo, headset, device(TYPE_WIRED_HEADPHONES, 6, "", ""), earpiece));
    shadowOf(audio).setInputDevices(List.of(device(TYPE_BUILTIN_MIC, 7, "", ""), headset));

    // Ids and labels alternate, which is why CallExample.route steps by 2. The wired headset (id
    // 5) and the headphones (id 6) merge into one "wired" entry.
    assertArrayEquals(new String[] { "earpiece", "Earpiece", "bt_sco:12:34:56:78:9A:BC", "Headset (Bluetooth)", "wired", "Wired headphones",
                                     "bt_a2dp:Stereo", "Stereo (Bluetooth A2DP)" }, InCall.listDevices(app, false));
    assertArrayEquals(new String[] { "in_builtin", "Phone microphone", "in_bt_sco:12:34:56:78:9A:BC", "Headset (Bluetooth)" }, InCall.listDevices(app, true));
    // A null context yields an empty array rather than an exception.
    assertEquals(0, InCall.listDevices(null, false).length);
  }

  // Choose the output.
  @Test
  public void choosesOutput() {
    phone(speaker, earpiece, headset);
    // A choice made before the call exists is applied when InCall is constructed.
    InCall.selectOutput(app, "earpiece");
    call = new InCall(app);
    assertEquals(earpiece, audio.getCommunicationDevice());

    InCall.selectOutput(app, "speaker");
    assertEquals(speaker, audio.getCommunicationDevice());

    // An id that matches no device falls back to the automatic route, which picks the headset.
    InCall.selectOutput(app, "bt_sco:gone");
    assertEquals(headset, audio.getCommunicationDevice());

    InCall.selectOutput(app, "bt_a2dp:Stereo");
    // Choosing A2DP drops communication mode entirely: the mode returns to normal and no
    // communication device is set.
    assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    assertNull(audio.getCommunicationDevice());

    InCall.selectOutput(app, "");
    // Clearing the choice brings back communication mode and the automatic headset route.
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
    assertEquals(headset, audio.getCommunicationDevice());
  }

  // Resolve an id.
  @Test
  public void resolvesDeviceId() {
    phone(speaker, headset);
    shadowOf(audio).setInputDevices(List.of(device(TYPE_BUILTIN_MIC, 7, "", "")));

    assertEquals(3, InCall.resolveDeviceId(app, "bt_sco:12:34:56:78:9A:BC", false));
    // Id 4 is found because phone added stereo to the outputs. Id 7 needs the input flag, since
    // the microphone is only an input.
    assertEquals(4, InCall.resolveDeviceId(app, "bt_a2dp:Stereo", false));
    assertEquals(7, InCall.resolveDeviceId(app, "in_builtin", true));
    // The earpiece is not in this phone, and an unresolved id gives 0.
    assertEquals(0, InCall.resolveDeviceId(app, "earpiece", false));
  }

  // The route's icon: the choice decides, else the communication device.
  @Test
  public void givesRouteType() {
    phone(speaker, earpiece, headset);
    audio.setCommunicationDevice(speaker);
    InCall.selectOutput(app, "earpiece");
    assertEquals("earpiece", InCall.activeRouteType(app));
    // No device "usb:Dock" exists here, yet the choice alone decides the icon, which is "wired".
    InCall.selectOutput(app, "usb:Dock");
    assertEquals("wired", InCall.activeRouteType(app));
    InCall.selectOutput(app, "bt_a2dp:Stereo");
    assertEquals("bluetooth", InCall.activeRouteType(app));

    InCall.selectOutput(app, null);
    assertEquals("speaker", InCall.activeRouteType(app));
    audio.setCommunicationDevice(earpiece);
    assertEquals("earpiece", InCall.activeRouteType(app));
  }

  // Cues.
  @Test
  public void playsCues() {
    for (int cue = 0; cue <= 4; cue++) {
      // Cues 0 to 4 map in order to ACK, NACK, BEEP, BEEP2 and PROMPT.
      InCall.playCue(cue);
    }

    List<Integer> played = new ArrayList<>();

    for (ShadowToneGenerator.Tone tone : ShadowToneGenerator.getPlayedTones()) {
      played.add(tone.type());
    }

    assertEquals(List.of(ToneGenerator.TONE_PROP_ACK, ToneGenerator.TONE_PROP_NACK, ToneGenerator.TONE_PROP_BEEP, ToneGenerator.TONE_PROP_BEEP2,
                         ToneGenerator.TONE_PROP_PROMPT), played);
  }

  // End the conversation.
  @Test
  public void leaves() {
    phone(speaker);
    // The mode is set before the call so the test can show that leave restores it, giving RINGTONE
    // again rather than normal.
    audio.setMode(AudioManager.MODE_RINGTONE);
    new InCall(app).leave();

    assertEquals(CallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    assertNull(audio.getCommunicationDevice());
    assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
    assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());

    // No longer listening: a new device routes nothing.
    connect(headset, true);
    assertNull(audio.getCommunicationDevice());
  }

  // Share the screen: hold waits on while the published types lack bit 32, which a restart
  // replaces, so that a second share waits again.
  @Test
  public void sharesScreen() throws Exception {
    // The CALL hold starts the service first, so the projection hold below meets a service that is
    // already running.
    CallService.hold(app, CallService.CALL, 0);
    service = run(app, null);

    for (int share = 0; share < 2; share++) {
      boolean[] shared = new boolean[1];
      Thread sharing = holdProjection(shared, 5000);

      // After 200 ms the thread is still alive, which shows hold blocks until the service runs its
      // start.
      sharing.join(200);
      assertTrue(sharing.isAlive());

      run(app, service);
      sharing.join();
      assertTrue(shared[0]);
      // The projection bit joins the playback bit only after the delivered start, and release plus
      // another run removes it again.
      assertEquals(FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK | FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, types());
      assertEquals("Sharing the screen [Mute] [Leave]", notification(app));

      CallService.release(app, CallService.PROJECTION);
      run(app, service);
      assertEquals(FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, types());
      assertEquals("In a call [Mute] [Leave]", notification(app));
    }
  }

  // A foreground start that the service's start refuses keeps a waiter in hold until its time runs out.
  @Test
  public void holdTimesOut() throws Exception {
    // The service is created but not started, and each startForeground will throw.
    service = Robolectric.buildService(CallService.class).create();
    shadowOf(service.get()).setThrowInStartForeground(new IllegalStateException("refused"));

    // The result starts as true, so reading false afterwards proves hold wrote its timeout result.
    boolean[] shared = { true };
    Thread sharing = holdProjection(shared, 100);

    run(app, service);

    for (int i = 0; i < 20 && sharing.isAlive(); i++) {
      // Advancing Robolectric's clock by 500 ms per round lets the 100 ms limit pass. The join
      // gives the thread real time to notice, and the loop stops after at most 20 rounds.
      ShadowSystemClock.advanceBy(Duration.ofMillis(500));
      sharing.join(50);
    }

    assertFalse(sharing.isAlive());
    assertFalse(shared[0]);
    // When its start is refused, the service stops itself.
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
  }

  // The notification.
  @Test
  public void showsNotification() throws Exception {
    CallService.hold(app, CallService.CALL, 0);
    service = run(app, null);
    Notification n = shown(app);

    assertEquals(R.drawable.ic_stat_zenlevo, n.getSmallIcon().getResId());
    assertEquals("ZenleVo", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

    // The content intent opens Qt's activity.
    n.contentIntent.send();
    assertEquals("org.qtproject.qt.android.bindings.QtActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }

  // The notification's Russian texts.
  @Test
  public void speaksRussian() throws Exception {
    // The default locale is saved and restored in the finally block, so later tests keep their own
    // texts.
    Locale locale = Locale.getDefault();

    Locale.setDefault(new Locale("ru"));

    try {
      CallService.hold(app, CallService.CALL, 0);
      service = run(app, null);
      assertEquals("\u0412 \u0437\u0432\u043e\u043d\u043a\u0435 [\u0412\u044b\u043a\u043b. \u043c\u0438\u043a\u0440\u043e\u0444\u043e\u043d] [\u0412\u044b\u0439\u0442\u0438]",
                   notification(app));

      CallService.setMuted(app, true);
      assertEquals("\u0412 \u0437\u0432\u043e\u043d\u043a\u0435 \u00b7 \u043c\u0438\u043a\u0440\u043e\u0444\u043e\u043d \u0432\u044b\u043a\u043b. [\u0412\u043a\u043b. \u043c\u0438\u043a\u0440\u043e\u0444\u043e\u043d] [\u0412\u044b\u0439\u0442\u0438]",
                   notification(app));

      // Only the start of this text is compared.
      CallService.hold(app, CallService.PROJECTION, 0);
      run(app, service);
      assertTrue(notification(app).startsWith("\u0414\u0435\u043c\u043e\u043d\u0441\u0442\u0440\u0430\u0446\u0438\u044f \u044d\u043a\u0440\u0430\u043d\u0430 ["));
    }
    finally {
      Locale.setDefault(locale);
    }
  }

  // The buttons: each action is handed on once, and the last release drops what is pending.
  @Test
  public void queuesButtons() throws Exception {
    CallService.hold(app, CallService.CALL, 0);
    service = run(app, null);

    tap(0);
    assertEquals("In a call \u00b7 muted [Unmute] [Leave]", notification(app));
    // Each tap is handed on once: the first poll returns 0, and the empty queue then gives -1.
    assertEquals(0, CallService.pollAction());
    assertEquals(-1, CallService.pollAction());

    tap(1);
    assertEquals(1, CallService.pollAction());

    tap(1);
    // The tap is still pending when the last hold is released, and the release discards it.
    CallService.release(app, CallService.CALL);
    assertEquals(-1, CallService.pollAction());
  }

  // The microphone from the conversation; an unchanged state repaints nothing.
  @Test
  public void showsMuted() {
    CallService.hold(app, CallService.CALL, 0);
    service = run(app, null);

    CallService.setMuted(app, true);
    assertEquals("In a call \u00b7 muted [Unmute] [Leave]", notification(app));

    Notification before = shown(app);

    CallService.setMuted(app, true);
    // The same Notification object remains shown, so setting an unchanged state posted nothing.
    assertSame(before, shown(app));
  }

  // A refused start.
  @Test
  public void goesOnWhenRefused() {
    Context refusing = new ContextWrapper(app) {
      // Returning itself keeps InCall on this wrapper, whose startForegroundService always throws.
      @Override public Context getApplicationContext() { return this; }
      @Override public ComponentName startForegroundService(Intent intent) { throw new IllegalStateException("not allowed"); }
    };

    phone(speaker);
    call = new InCall(refusing);

    // Routing still happens although the service start failed, and hold reports false.
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
    assertEquals(speaker, audio.getCommunicationDevice());
    assertFalse(CallService.hold(refusing, CallService.PROJECTION, 1000));
  }

  // Before API 31: routing by device types, and leave stops the SCO that it started.
  @Test
  public void routesBeforeApi31() {
    // An SDK level of R takes the routing path by device types. The finally block sets it back to
    // 35.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);

    try {
      shadowOf(audio).setOutputDevices(List.of(speaker, earpiece, headset));
      call = new InCall(app);
      // With a headset among the outputs, the constructor turns SCO on and leaves the speakerphone
      // off.
      assertTrue(audio.isBluetoothScoOn());
      assertFalse(audio.isSpeakerphoneOn());

      InCall.selectOutput(app, "speaker");
      assertFalse(audio.isBluetoothScoOn());
      assertTrue(audio.isSpeakerphoneOn());

      InCall.selectOutput(app, "bt_sco:12:34:56:78:9A:BC");
      assertTrue(audio.isBluetoothScoOn());

      call.leave();
      assertFalse(audio.isBluetoothScoOn());
      assertFalse(audio.isSpeakerphoneOn());

      InCall.selectOutput(app, null);
      shadowOf(audio).setOutputDevices(List.of(speaker, earpiece));
      call = new InCall(app);
      // Without a headset, the speaker is picked over the earpiece.
      assertTrue(audio.isSpeakerphoneOn());

      shadowOf(audio).setOutputDevices(List.of(speaker, earpiece, device(TYPE_WIRED_HEADSET, 5, "", "")));
      InCall.selectOutput(app, null);
      // A wired headset among the outputs turns the speakerphone off when the route is reselected
      // automatically.
      assertFalse(audio.isSpeakerphoneOn());
    }
    finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }
  }

  // The automatic route takes the ROUTES order, Bluetooth SCO first and the speaker last, and
  // keeps the device when none of them is left.
  @Test
  public void routesInOrder() {
    int[] order = { TYPE_BLUETOOTH_SCO, TYPE_BLE_HEADSET, TYPE_USB_HEADSET, TYPE_WIRED_HEADSET, TYPE_WIRED_HEADPHONES, TYPE_USB_DEVICE, TYPE_BUILTIN_SPEAKER };
    List<AudioDeviceInfo> devices = new ArrayList<>(List.of(earpiece));

    // Devices are added in reverse order of preference, with ids 10 + i, so list position cannot
    // explain the pick.
    for (int i = order.length - 1; i >= 0; i--) {
      devices.add(device(order[i], 10 + i, "Device " + i, ""));
    }

    shadowOf(audio).setAvailableCommunicationDevices(devices);
    call = new InCall(app);

    for (int type : order) {
      assertEquals(type, audio.getCommunicationDevice().getType());
      // Removing without notifying and then selecting null forces one new automatic pick per
      // round.
      shadowOf(audio).removeAvailableCommunicationDevice(audio.getCommunicationDevice(), false);
      InCall.selectOutput(app, null);
    }

    // After seven rounds only the earpiece is available, yet the speaker stays the communication
    // device.
    assertEquals(TYPE_BUILTIN_SPEAKER, audio.getCommunicationDevice().getType());
  }

  // A preference whose device is gone is kept, and applied when the device comes back.
  @Test
  public void keepsStalePreference() {
    phone(speaker, headset);
    InCall.selectOutput(app, "bt_sco:12:34:56:78:9A:BC");
    call = new InCall(app);

    // With its device gone, the kept choice yields to the speaker.
    connect(headset, false);
    assertEquals(speaker, audio.getCommunicationDevice());

    connect(headset, true);
    // The preference applies again when the headset returns, without a new selection.
    assertEquals(headset, audio.getCommunicationDevice());
  }

  // The ids and labels of each device type, and the part of an id that tells devices of one type
  // apart: the address, else (masked or none) the product name, else the id.
  @Test
  public void namesDevices() {
    // No communication devices, so only the outputs and inputs feed the lists.
    shadowOf(audio).setAvailableCommunicationDevices(List.of());
    shadowOf(audio).setOutputDevices(List.of(device(TYPE_BLE_HEADSET, 20, "Buds", "AA:AA:AA:AA:AA:AA"), device(TYPE_BLE_SPEAKER, 21, "Box", ""),
                                             device(TYPE_HEARING_AID, 22, "", "BB:BB:BB:BB:BB:BB"), device(TYPE_USB_DEVICE, 23, "Dock", ""),
                                             device(TYPE_WIRED_HEADPHONES, 24, "Phones", ""), device(TYPE_BUILTIN_SPEAKER, 25, "Loud", ""),
                                             device(TYPE_TELEPHONY, 26, "", ""), device(TYPE_BLUETOOTH_A2DP, 27, "", "00:00:00:00:00:00")));
    shadowOf(audio).setInputDevices(List.of(device(TYPE_BLE_HEADSET, 20, "Buds", "AA:AA:AA:AA:AA:AA"), device(TYPE_USB_HEADSET, 28, "", ""),
                                            device(TYPE_WIRED_HEADSET, 29, "Set", ""), device(TYPE_TELEPHONY, 30, "", "")));

    // The BLE speaker is listed as A2DP, the headphones get their name "Phones", and the speaker
    // ignores its name "Loud" and is labelled "Speaker". The telephony device is left out.
    assertArrayEquals(new String[] { "bt_ble:AA:AA:AA:AA:AA:AA", "Buds (Bluetooth)", "bt_a2dp:Box", "Box (Bluetooth A2DP)",
                                     "bt_ha:BB:BB:BB:BB:BB:BB", "Hearing aid (Bluetooth)", "usb:Dock", "Dock (USB)", "wired", "Phones",
                                     "speaker", "Speaker", "bt_a2dp:" + Build.MODEL, "Bluetooth stereo (A2DP)" }, InCall.listDevices(app, false));
    // The USB headset has no name, so its id takes Build.MODEL. The wired headset is labelled
    // "Wired headset" rather than "Set", and the telephony input is dropped.
    assertArrayEquals(new String[] { "in_bt_ble:AA:AA:AA:AA:AA:AA", "Buds (Bluetooth)", "in_usb:" + Build.MODEL, "USB", "in_wired", "Wired headset" },
                      InCall.listDevices(app, true));

    String model = Build.MODEL;

    ReflectionHelpers.setStaticField(Build.class, "MODEL", null);

    try {
      // Index 12 is the id of the seventh pair, the A2DP device. With MODEL null, its id falls
      // back to the device id 27.
      assertEquals("bt_a2dp:27", InCall.listDevices(app, false)[12]);
    }
    finally {
      ReflectionHelpers.setStaticField(Build.class, "MODEL", model);
    }
  }
}
