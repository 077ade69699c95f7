/*
 * Reports the device's active connection as a NetworkState: no network, Wi-Fi, 2G, 3G, 4G or
 * unknown. It reads the active network from ConnectivityManager, classifies it by type and mobile
 * subtype, and logs both the network info and the result.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.belrazo.util.Log;

public final class NetworkUtils {
    public enum NetworkState {
        NET_NO, // no network
        NET_2G, // 2G network
        NET_3G, // 3G network
        NET_4G,
        NET_WIFI, // WIFI
        NET_UNKNOWN // Unknown network
    }

    /**
     * The Context must supply the connectivity service; a null active network, or one neither
     * connected nor connecting, gives NET_NO.
     */
    public static NetworkState getNetworkState(Context context) {
        NetworkState stateCode = NetworkState.NET_NO;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        Log.d("NetUtil", "isConnected: network info=" + ni);
        if (ni != null && ni.isConnectedOrConnecting()) {
            // Any network type other than Wi-Fi or mobile gives NET_UNKNOWN.
            switch (ni.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                stateCode = NetworkState.NET_WIFI;
                break;
            case ConnectivityManager.TYPE_MOBILE:
                // Mobile subtypes are grouped by generation: GPRS, CDMA, 1xRTT, EDGE and iDEN
                // count as 2G, the UMTS, EVDO, HSPA and eHRPD family as 3G, and LTE alone as 4G;
                // any other subtype falls to NET_UNKNOWN.
                switch (ni.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    stateCode = NetworkState.NET_2G;
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    stateCode = NetworkState.NET_3G;
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    stateCode = NetworkState.NET_4G;
                    break;
                default:
                    stateCode = NetworkState.NET_UNKNOWN;
                }
                break;
            default:
                stateCode = NetworkState.NET_UNKNOWN;
            }
        }
        Log.d("NetUtil", "isConnected: stateCode=" + stateCode);
        return stateCode;
    }


}
