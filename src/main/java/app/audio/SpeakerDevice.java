/*
 * Decides whether voice-communication audio goes to the loudspeaker or to the earpiece or a
 * headset, and tells registered callbacks when the route changes. Inputs are wired-headset plug
 * broadcasts, headset and SCO events from BluetoothScoManager, the proximity sensor and
 * forceSpeakerOn. On Android 12+ the route is set through the communication device and change
 * notices come from the system listener; older versions use setSpeakerphoneOn and notify directly.
 * The proximity sensor is registered only while a sensor listener is set and no headset or forced
 * speaker is active. The class also requests and abandons transient audio focus for its callers.
 */
package app.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import com.belrazo.util.AppExecutors;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class SpeakerDevice {
    private static final String TAG = "MXAudioManager";

    private final Context context;
    private final AudioManager audioManager;
    private final SensorManager sensorManager;
    private final Sensor proximitySensor;
    private final BluetoothScoManager bluetoothManager;
    /**
     * Copied before each notification, so a callback may add or remove itself while being
     * notified.
     */
    private final List<AudioRouteCallback> callbacks = new ArrayList<>();
    /**
     * The last request built on Android O+, which abandoning focus needs. stop sets it to null,
     * after which abandonAudioFocus2 does nothing on O+.
     */
    private AudioFocusRequest audioFocusRequest;
    private AudioAttributes audioAttributes;
    private SensorEventListener sensorListener;
    private AudioManager.OnCommunicationDeviceChangedListener communicationDeviceListener;
    /**
     * Guards against adding the device listener twice, since both the constructor and start
     * register it.
     */
    private boolean communicationDeviceListenerRegistered = false;

    /**
     * When true, the constructor switches to communication mode, SCO state is tracked and SCO is
     * started for a connected headset; stop restores normal mode.
     */
    private final boolean useBluetoothSco;
    /**
     * When false, setSensorListener ignores every call, so no sensor listener is ever set and the
     * proximity sensor is never registered.
     */
    private final boolean sensorEnabled;
    private boolean sensorRegistered = false;
    private boolean wiredHeadsetPlugged = false;
    private boolean bluetoothHeadsetConnected = false;
    private boolean scoConnected = false;
    private boolean nearProximity = false;
    /**
     * Null means no forced choice. Any non-null value stops proximity events from changing the
     * route. TRUE also blocks sensor registration through shouldMonitorProximity, while FALSE
     * still allows it.
     */
    private Boolean speakerOverride = null;

    /**
     * Receives 1 when SCO audio connects and 0 when it disconnects.
     */
    private RouteListener routeListener = null;

    public SpeakerDevice(Context context, boolean useBluetoothSco, boolean sensorEnabled) {
        this.context = context;
        this.useBluetoothSco = useBluetoothSco;
        this.sensorEnabled = sensorEnabled;

        // Obtain a reference to the system-wide audio manager.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Proximity sensor
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        } else {
            proximitySensor = null;
        }

        // Without SCO, the manager gets no ScoListener, so it never registers the SCO state
        // receiver.
        if (useBluetoothSco) {
            bluetoothManager = new BluetoothScoManager(context, headsetProfileListener, scoListener);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else {
            bluetoothManager = new BluetoothScoManager(context, headsetProfileListener, null);
        }

        // Set notification listener for routing change, Android 12+ only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12+, route notices come from here rather than from setSpeakerOn.
            communicationDeviceListener = new AudioManager.OnCommunicationDeviceChangedListener() {
                @Override
                public void onCommunicationDeviceChanged(AudioDeviceInfo device) {
                    if(device != null) {
                        Log.d(TAG, "onCommunicationDeviceChanged called, device is " + device.getType());
                    }
                    notifyRouteListeners();
                }
            };
            audioManager.addOnCommunicationDeviceChangedListener(context.getMainExecutor(), communicationDeviceListener);
            communicationDeviceListenerRegistered = true;
        }

        audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();

        // Ensure the route is set.
        setSpeakerOn(false);
    }

    /**
     * Returns early when the route already matches, so repeated calls send no notice. On Android
     * 12+, turning on selects the built-in speaker among the available communication devices and
     * leaves the route unchanged if none is listed. Turning off clears the communication device so
     * the system default route applies.
     */
    private void setSpeakerOn(boolean on) {
        Log.d(TAG, "setSpeakerOn: " + on);
        if(isSpeakerOn() == on) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (on) {
                List<AudioDeviceInfo> availableCommunicationDevices =
                        audioManager.getAvailableCommunicationDevices();
                if (availableCommunicationDevices != null) {
                    for (AudioDeviceInfo device : availableCommunicationDevices) {
                        if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                            boolean success = audioManager.setCommunicationDevice(device);
                            Log.d(TAG, "setCommunicationDevice() called and returned " + success);
                            break;
                        }
                    }
                }
            } else {
                audioManager.clearCommunicationDevice();
            }
        } else {
            audioManager.setSpeakerphoneOn(on);
            // No communication device listener below Android 12, so inform the listeners here.
            notifyRouteListeners();
        }
    }

    /**
     * Registration needs a sensor, a true result from shouldMonitorProximity, no current
     * registration and a set sensor listener. Unregistering also resets nearProximity. The 400000
     * µs sampling period asks for a reading about every 0.4 s.
     */
    private void updateSensorRegistration() {
        if (sensorManager == null || proximitySensor == null) {
            return;
        }
        if (shouldMonitorProximity()) {
            if (sensorRegistered) {
                return;
            }
            if (sensorListener == null) {
                return;
            }
            Log.d(TAG, "register sensor event listener");
            // registerListener returns false on failure, which leaves sensorRegistered false so a
            // later call tries again.
            sensorRegistered = sensorManager.registerListener(proximityListener, proximitySensor, 400000);
        } else {
            if (!sensorRegistered) {
                return;
            }
            Log.d(TAG, "unregister sensor event listener");
            sensorManager.unregisterListener(proximityListener);
            sensorRegistered = false;
            nearProximity = false;
        }
    }

    /**
     * Example: a plugged wired headset gives false, while speakerOverride FALSE with no headset
     * gives true.
     */
    private boolean shouldMonitorProximity() {
        return !Boolean.TRUE.equals(speakerOverride) && !bluetoothHeadsetConnected && !wiredHeadsetPlugged;
    }

    public void setRouteListener(RouteListener listener) {
        routeListener = listener;
    }

    /**
     * Ignored when the sensor is disabled or absent. For a new listener, registration runs 800 ms
     * later on the main thread and uses the state at that time, so a listener cleared within the
     * delay is not registered.
     */
    public void setSensorListener(SensorEventListener listener) {
        if (!sensorEnabled) {
            return;
        }
        if (proximitySensor == null) {
            return;
        }
        sensorListener = listener;
        if (listener != null) {
            // register the proximity listener after a delay of 800ms
            AppExecutors.mainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateSensorRegistration();
                }
            }, 800);
        } else {
            updateSensorRegistration();
        }
    }

    /**
     * ACTION_HEADSET_PLUG is a sticky broadcast, so headsetReceiver runs soon after registration
     * with the current plug state, besides the value read here.
     */
    public void start(boolean protectRoute) {
        Log.d(TAG, "start...");
        wiredHeadsetPlugged = audioManager.isWiredHeadsetOn();
        context.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !communicationDeviceListenerRegistered) {
            audioManager.addOnCommunicationDeviceChangedListener(context.getMainExecutor(), communicationDeviceListener);
            communicationDeviceListenerRegistered = true;
        }
        if (bluetoothManager != null) {
            bluetoothManager.startListening();
        }
    }

    /**
     * Must follow start, because unregisterReceiver throws for a receiver that is not registered.
     * Callbacks and the route listener are cleared first, so turning the speaker off below sends
     * them nothing.
     */
    public void stop() {
        Log.d(TAG, "stop...");
        audioFocusRequest = null;
        callbacks.clear();
        routeListener = null;
        wiredHeadsetPlugged = false;
        context.unregisterReceiver(headsetReceiver);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && communicationDeviceListenerRegistered) {
            audioManager.removeOnCommunicationDeviceChangedListener(communicationDeviceListener);
            communicationDeviceListenerRegistered = false;
        }
        if (bluetoothManager != null) {
            // SCO is turned off whenever a Bluetooth manager exists, whether or not SCO was in
            // use.
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
            bluetoothManager.stopListening();
            scoConnected = false;
            bluetoothHeadsetConnected = false;
        }
        speakerOverride = null;
        setSpeakerOn(false);
        sensorListener = null;
        updateSensorRegistration();
        if (useBluetoothSco) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                return;
            }
            // The plug state extra is 1 for plugged and 0 for unplugged, and defaults to 0 when
            // absent.
            int state = intent.getIntExtra("state", 0);
            String name = intent.getStringExtra("name");
            int microphoneState = intent.getIntExtra("microphone", 0);
            Log.d(TAG, "wired headset(name=" + name + ", microphone=" + microphoneState + ") plugged state update to " + state);
            wiredHeadsetPlugged = (state == 1);
            if (wiredHeadsetPlugged) {
                Log.d(TAG, "wired headset plugged");
                if (bluetoothHeadsetConnected) {
                    Log.d(TAG, "wired headset plugged: startBluetoothSco...");
                    audioManager.startBluetoothSco();
                }
                // Plugging in clears any forced speaker and turns the speaker off; unplugging
                // leaves the route as it is. Both cases then notify callbacks and re-check the
                // sensor.
                speakerOverride = null;
                setSpeakerOn(false);
            }
            notifyRouteListeners();
            updateSensorRegistration();
        }
    };

    /**
     * The Bluetooth flag passed to callbacks is true when either the headset profile or SCO audio
     * is connected.
     */
    public void notifyRouteListeners() {
        boolean speakerOn = this.isSpeakerOn();
        List<AudioRouteCallback> collection = new ArrayList<>(callbacks);
        for (AudioRouteCallback callback : collection) {
            callback.onAudioRouteChanged(speakerOn, bluetoothHeadsetConnected || scoConnected, wiredHeadsetPlugged);
        }
    }

    private final SensorEventListener proximityListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
            if (sensorListener != null) {
                sensorListener.onAccuracyChanged(sensor, i);
            }
        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            if (sensorListener == null) {
                return;
            }
            if (Sensor.TYPE_PROXIMITY != sensorEvent.sensor.getType()) {
                return;
            }
            // Any forced route, TRUE or FALSE, stops the sensor from switching the speaker.
            if (speakerOverride != null) {
                return;
            }
            // Sensor disabled if any of these apply:
            if (wiredHeadsetPlugged || bluetoothHeadsetConnected) {
                return;
            }
            if (!shouldMonitorProximity()) {
                return;
            }

            float[] values = sensorEvent.values;
            // A reading of 0 counts as near: values[0] = 0 turns the speaker off in favour of the
            // earpiece, and any other value, such as 5, turns it on.
            nearProximity = (values[0] == 0);
            Log.d(TAG, "Proximity near: {}", nearProximity);
            // The route changes before the event is forwarded below, so the receiver already sees
            // the new route.
            setSpeakerOn(!nearProximity);

            // proxy callback
            sensorListener.onSensorChanged(sensorEvent);
        }
    };

    /**
     * Both methods return early when the state already matches, which absorbs the repeated reports
     * BluetoothScoManager can send.
     */
    private final BluetoothScoManager.HeadsetListener headsetProfileListener = new BluetoothScoManager.HeadsetListener() {
        @Override
        public void onDisconnected() {
            Log.d(TAG, "Bluetooth HeadSet disconnected");
            if(!bluetoothHeadsetConnected) {
                return;
            }
            bluetoothHeadsetConnected = false;
            scoConnected = false;

            // Stop BT SCO connection with bluetooth headset
            if (useBluetoothSco) {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            }
            notifyRouteListeners();
            updateSensorRegistration();
        }

        @Override
        public void onConnected() {
            Log.d(TAG, "Bluetooth HeadSet connected");
            if(bluetoothHeadsetConnected) {
                return;
            }
            bluetoothHeadsetConnected = true;

            // Start BT SCO connection with bluetooth headset
            if (useBluetoothSco) {
                // The speaker is turned off at once, and SCO is started 800 ms later on the main
                // thread.
                setSpeakerOn(false);
                AppExecutors.mainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "startBluetoothSco...");
                        audioManager.startBluetoothSco();
                    }
                }, 800);
            }
            notifyRouteListeners();
            // With a headset connected, shouldMonitorProximity is false, so this unregisters the
            // sensor.
            updateSensorRegistration();
        }
    };

    /**
     * An SCO connection clears any forced speaker, turns the speaker off and turns SCO routing on
     * before notifying; a disconnection only updates state and notifies.
     */
    private final BluetoothScoManager.ScoListener scoListener = new BluetoothScoManager.ScoListener() {
        @Override
        public void onDisconnected() {
            Log.d(TAG, "Bluetooth SCO audio disconnected");
            scoConnected = false;
            if (routeListener != null) {
                routeListener.onRouteChanged(0);
            }
            notifyRouteListeners();
        }

        @Override
        public void onConnected() {
            Log.d(TAG, "Bluetooth SCO audio connected");
            scoConnected = true;
            speakerOverride = null;
            setSpeakerOn(false);
            audioManager.setBluetoothScoOn(true);
            if (routeListener != null) {
                routeListener.onRouteChanged(1);
            }
            notifyRouteListeners();
        }
    };

    // Request transient audio focus for playback
    public boolean requestAudioFocus2(AudioManager.OnAudioFocusChangeListener listener) {
        // On O+, a new request is built on each call and kept for abandonAudioFocus2. Delayed gain
        // is accepted, but a delayed result is not AUDIOFOCUS_REQUEST_GRANTED, so it counts as
        // failure here. Older versions request focus for the voice-call stream.
        Log.d(TAG, "requestAudioFocus()");
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android O+ uses AudioFocusRequest
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(audioAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(listener)
                    .build();
            result = audioManager.requestAudioFocus(audioFocusRequest);
        }
        else
        {
            // If Android version is too low, use old method
            result = audioManager.requestAudioFocus(listener,
                    AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }

        return (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }

    /**
     * On O+ the listener argument is not used: the last stored request is abandoned, and nothing
     * happens if none is stored.
     */
    public void abandonAudioFocus2(AudioManager.OnAudioFocusChangeListener listener) {
        Log.d(TAG, "abandonAudioFocus()");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusRequest != null) {
                audioManager.abandonAudioFocusRequest(audioFocusRequest);
            }
        } else {
            audioManager.abandonAudioFocus(listener);
        }
    }

    public void addCallback(AudioRouteCallback callback) {
        callbacks.add(callback);
    }

    /**
     * Forcing the speaker on stops SCO if it is connected; forcing it off starts SCO when a
     * Bluetooth headset is connected. The choice is kept in speakerOverride, so proximity no
     * longer switches the route, and forcing on also unregisters the sensor.
     */
    public void forceSpeakerOn(boolean on) {
        Log.d(TAG, "forceSpeakerOn: " + on);
        if (on) {
            if (scoConnected) {
                Log.d(TAG, "forceSpeakerOn: setBluetoothScoOn false");
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            }
        } else {
            if (bluetoothHeadsetConnected) {
                Log.d(TAG, "forceSpeakerOn: startBluetoothSco...");
                audioManager.startBluetoothSco();
            }
        }
        speakerOverride = on;
        setSpeakerOn(on);
        updateSensorRegistration();
    }

    /**
     * On Android 12+, this is true only when the current communication device is the built-in
     * speaker; older versions report the speakerphone flag.
     */
    public boolean isSpeakerOn() {
        boolean on;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo device = audioManager.getCommunicationDevice();
            on = (device != null && device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        } else {
            on = audioManager.isSpeakerphoneOn();
        }
        return on;
    }

    public void removeCallback(AudioRouteCallback callback) {
        callbacks.remove(callback);
    }

    public interface AudioRouteCallback {
        void onAudioRouteChanged(boolean speakerOn, boolean bluetoothHeadsetOn, boolean wiredHeadsetOn);
    }

    public interface RouteListener {
        void onRouteChanged(int route);
    }

}
