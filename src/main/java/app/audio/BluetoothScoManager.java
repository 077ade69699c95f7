/*
 * Reports Bluetooth headset connection changes and SCO audio link changes through two listener
 * interfaces. startListening asks the adapter for the HEADSET profile proxy, which arrives
 * asynchronously in profileListener. It also registers the SCO state receiver when a ScoListener
 * was given. The headset connection receiver is registered only once the proxy arrives, and an
 * already connected headset is then reported at once. stopListening unregisters both receivers,
 * closes the proxy and resets the SCO state. If the BLUETOOTH permission was missing at
 * construction, the adapter is null and start and stop do no Bluetooth work.
 */
package app.audio;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.belrazo.util.Log;

final class BluetoothScoManager {
    private static final String TAG = "MXBluetoothManager";

    /**
     * Null when the BLUETOOTH permission was missing at construction; startListening and
     * stopListening then skip all Bluetooth work.
     */
    private final BluetoothAdapter bluetoothAdapter;
    private final Context context;
    private ScoListener scoListener = null;
    private HeadsetListener headsetListener = null;

    private BluetoothHeadset bluetoothHeadset = null;
    private int scoAudioState = 0;
    /**
     * Set by startListening and cleared by stopListening; checked when the proxy arrives later,
     * since a stop may have run in between.
     */
    private boolean listening = false;

    public BluetoothScoManager(Context context, HeadsetListener headsetListener, ScoListener listener) {
        this.context = context;
        this.headsetListener = headsetListener;
        this.scoListener = listener;

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        } else {
            bluetoothAdapter = null;
        }
    }

    public void startListening() {
        if (bluetoothAdapter != null) {
            listening = true;
            // Establish connection to the proxy.
            bluetoothAdapter.getProfileProxy(context, profileListener, BluetoothProfile.HEADSET);
            if (scoListener != null) {
                // Register receiver for SCO audio state changes.
                context.registerReceiver(scoAudioStateReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
            }
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
     * each call is wrapped and the failure only logged. The headset receiver is tried only when a
     * proxy is held, because it is registered only after the proxy arrives.
     */
    public void stopListening() {
        listening = false;
        if (bluetoothAdapter != null) {
            if (scoListener != null) {
                try {
                    context.unregisterReceiver(scoAudioStateReceiver);
                }catch (Exception ex) {
                    Log.e(TAG, "mScoAudioStateReceiver not registered");
                }
            }
            if (bluetoothHeadset != null) {
                try {
                    context.unregisterReceiver(headsetStateReceiver);
                }catch (Exception ex) {
                    Log.e(TAG, "mHeadSetConnectionStateReceiver not registered");
                }
                bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
                bluetoothHeadset = null;
            }
        }
        // Reset even when the adapter is null.
        scoAudioState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;
    }

    private final BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (BluetoothProfile.HEADSET == profile) {
                Log.d(TAG, "onServiceConnected: HEADSET, " + proxy);
                // A proxy that arrives after stopListening is closed at once instead of being
                // kept.
                if (!listening) {
                    bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy);
                    return;
                }
                // Registering only when no proxy is held keeps a repeated onServiceConnected from
                // registering the receiver twice.
                if (bluetoothHeadset == null) {
                    context.registerReceiver(headsetStateReceiver, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
                }
                bluetoothHeadset = (BluetoothHeadset) proxy;
                // Check if headset already connected.
                boolean connected = false;
                // From Android 12, reading connected devices needs BLUETOOTH_CONNECT. Without it,
                // the headset counts as not connected until a connection broadcast arrives.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                    connected = !bluetoothHeadset.getConnectedDevices().isEmpty();
                }
                if (connected && headsetListener != null) {
                    headsetListener.onConnected();
                }
            } else {
                Log.d(TAG, "onServiceConnected, profile=" + profile + ", " + proxy);
            }
        }

        // onDisconnected is sent even when no headset was connected, so listeners must tolerate
        // it; SpeakerDevice ignores it when it has no headset marked.
        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET) {
                Log.d(TAG, "onServiceDisconnected: HEADSET");
                if (bluetoothHeadset != null) {
                    try {
                        context.unregisterReceiver(headsetStateReceiver);
                    }catch (Exception ex) {
                        Log.e(TAG, "mHeadSetConnectionStateReceiver not registered");
                    }
                    bluetoothHeadset = null;
                }
                if (headsetListener != null) {
                    headsetListener.onDisconnected();
                }
            } else {
                Log.d(TAG, "onServiceDisconnected: " + profile);
            }
        }
    };

    private final BroadcastReceiver headsetStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                return;
            }
            // A missing extra defaults to disconnected, so a broadcast without a state reports a
            // disconnect. Connecting and disconnecting states match neither branch and send
            // nothing.
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
            int previousState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, BluetoothHeadset.STATE_DISCONNECTED);
            Log.i(TAG, "headset profile connection state updates from " + previousState + " to " + state);

            if (BluetoothHeadset.STATE_CONNECTED == state) {
                // bluetooth headset connected
                if (headsetListener != null) {
                    headsetListener.onConnected();
                }
            }
            else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
                // bluetooth headset disconnected
                if (headsetListener != null) {
                    headsetListener.onDisconnected();
                }
            }
        }
    };


    private final BroadcastReceiver scoAudioStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) {
                return;
            }
            // The new state is stored before dispatch. Connecting and other intermediate states
            // send no callback, and an error state is reported as a disconnect.
            scoAudioState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
            int previousState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, 0);
            Log.i(TAG, "SCO audio state updates from " + previousState + " to " + scoAudioState);
            if (AudioManager.SCO_AUDIO_STATE_CONNECTED == scoAudioState) {
                if (scoListener != null) {
                    scoListener.onConnected();
                }
            } else if (scoAudioState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED || scoAudioState == AudioManager.SCO_AUDIO_STATE_ERROR) {
                if (scoListener != null) {
                    scoListener.onDisconnected();
                }
            }
        }
    };

    /**
     * A connected headset can be reported twice, once from the proxy check and once from the
     * broadcast, so implementations need to ignore repeats.
     */
    public interface HeadsetListener {
        void onDisconnected();
        void onConnected();
    }

    public interface ScoListener {
        void onDisconnected();
        void onConnected();
    }
}
