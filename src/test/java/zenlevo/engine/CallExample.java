package zenlevo.engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.os.Build;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: plays the app's native side, which calls InCall and CallService through JNI, and
 * Android's part, which runs the service, under Robolectric, and prints what comes back.
 * Run with `mvn -B -q test -Dtest=CallExample`; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class CallExample {

  /**
   * A device of the phone's audio hardware, as ShadowAudioManager hands it on.
   * @param type is the AudioDeviceInfo type; TYPE_BUILTIN_MIC is made an input.
   */
  static AudioDeviceInfo device(int type, int id, String name, String address) {
    AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    Object port = ReflectionHelpers.getField(device, "mPort");

    if (type == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
      ReflectionHelpers.setField(port, "mType", AudioSystem.DEVICE_IN_BUILTIN_MIC);
    }

    ReflectionHelpers.setField(port, "mName", name);
    ReflectionHelpers.setField(port, "mAddress", address);
    ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", id);

    return device;
  }

  /**
   * Plays Android's part: runs the start that the app asked for with the running service.
   */
  static ServiceController<CallService> run(Application app, ServiceController<CallService> service) {
    Intent intent = shadowOf(app).getNextStartedService();

    if (service == null) {
      return Robolectric.buildService(CallService.class, intent).create().startCommand(0, 1);
    }

    return service.withIntent(intent).startCommand(0, 1);
  }

  // The service's notification as Android shows it.
  static Notification shown(Application app) {
    return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
  }

  static String notification(Application app) {
    Notification n = shown(app);

    return n.extras.getCharSequence(Notification.EXTRA_TEXT) + " [" + n.actions[0].title + "] [" + n.actions[1].title + "]";
  }

  // The label of the device that the call's sound goes to.
  private static String route(Application app, AudioManager audio) {
    String[] outputs = InCall.listDevices(app, false);

    for (int i = 0; i < outputs.length; i += 2) {
      if (InCall.resolveDeviceId(app, outputs[i], false) == audio.getCommunicationDevice().getId()) {
        return outputs[i + 1];
      }
    }

    return "none";
  }

  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    AudioManager audio = app.getSystemService(AudioManager.class);
    AudioDeviceInfo speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 1, Build.MODEL, "");
    AudioDeviceInfo earpiece = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, 2, Build.MODEL, "");
    AudioDeviceInfo headset = device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, 3, "Headset", "12:34:56:78:9A:BC");

    // The phone's audio hardware.
    shadowOf(audio).setOutputDevices(List.of(speaker, earpiece, headset));
    shadowOf(audio).setInputDevices(List.of(device(AudioDeviceInfo.TYPE_BUILTIN_MIC, 4, Build.MODEL, ""), headset));
    shadowOf(audio).setAvailableCommunicationDevices(List.of(earpiece, speaker, headset));

    InCall call = new InCall(app);
    ServiceController<CallService> service = run(app, null);

    System.out.println("route: " + route(app, audio) + ", icon " + InCall.activeRouteType(app));
    System.out.println("outputs: " + Arrays.toString(InCall.listDevices(app, false)));
    System.out.println("inputs: " + Arrays.toString(InCall.listDevices(app, true)));
    System.out.println("notification: " + notification(app));

    InCall.selectOutput(app, "earpiece");
    System.out.println("earpiece chosen, route: " + route(app, audio) + ", icon " + InCall.activeRouteType(app));

    // Sharing the screen waits for the service, so it is asked for from another thread.
    boolean[] shared = new boolean[1];
    Thread sharing = new Thread(() -> shared[0] = CallService.hold(app, CallService.PROJECTION, 2000));

    sharing.start();

    while (shadowOf(app).peekNextStartedService() == null) {
      Thread.sleep(10);
    }

    run(app, service);
    sharing.join();
    System.out.println("sharing the screen: " + shared[0] + ", notification: " + notification(app));

    CallService.release(app, CallService.PROJECTION);
    run(app, service);
    System.out.println("sharing stopped, notification: " + notification(app));

    // The user taps Mute on the notification.
    shown(app).actions[0].actionIntent.send();
    run(app, service);
    System.out.println("Mute tapped: action " + CallService.pollAction() + ", notification: " + notification(app));

    CallService.setMuted(app, false);
    System.out.println("unmuted, notification: " + notification(app));

    InCall.playCue(0);
    System.out.println("cue 0 played: " + ShadowToneGenerator.getPlayedTones());

    System.out.println("mode before leaving: " + audio.getMode());
    call.leave();
    System.out.println("mode after leaving: " + audio.getMode() + ", service stopped: " + (shadowOf(app).getNextStoppedService() != null));
    service.destroy();
    InCall.selectOutput(app, null);
  }
}
