package com.belrazo.binder.ui.notification;

import app.core2.ConfigHolder;
import app.core2.DbPassKeyChain;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.belrazo.isdk.BinderSdkCertConfig;
import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.mxtracer.MXLogLevel;
import com.belrazo.mxtracer.MXTracer;
import com.belrazo.mxtracer.OnNativeLogListener;
import com.belrazo.util.Log;

import dalvik.system.BaseDexClassLoader;

import app.config.FeatureFlags;
import app.notification2.NotificationHelper;
import api.Remote.ApiClient;
import app.update.TracerManager;

import java.io.File;

public class BinderSdkManager implements ApiClient.NotificationListener {
    private static final String emptyString = "";
    private static volatile BinderSdkManager instance = null;
    private boolean initialized = false;
    private String cachePath;
    private Context appContext;
    private ApiClient apiClient;
    private ConfigHolder serverFactory;

    private void createCacheDir() {
        File cacheDir = new File(appContext.getFilesDir(), "binder.data.remote");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        cachePath = cacheDir.getAbsolutePath();
    }

    private String findLibrary3(String name) {
        ClassLoader classLoader = appContext.getApplicationContext().getClassLoader();
        if (classLoader instanceof BaseDexClassLoader) {
            return ((BaseDexClassLoader) classLoader).findLibrary(name);
        }
        return null;
    }

    private String findNativeLibraryParent() {
        String soPath = findLibrary3("");
        if (soPath == null) {
            return null;
        }
        File soFile = new File(soPath);
        return soFile.getParent();
    }

    static String getCachePath() {
        return instance.cachePath;
    }


    public static BinderSdkManager getInstance() {
        if (instance == null) {
            synchronized (BinderSdkManager.class) {
                if (instance == null) {
                    instance = new BinderSdkManager();
                }
            }
        }
        return instance;
    }

    private String buildAppName() {
        StringBuffer buf = new StringBuffer();
        if (serverFactory != null) {
            buf.append(serverFactory.getConfig().getClientType());
        }
        buf.append("/");
        buf.append("6.1.0");
        buf.append("/");
        if (serverFactory != null) {
            buf.append(serverFactory.getConfig().getClientId());
        }

        buf.append("/").append(Build.MODEL).append("/").append(Build.VERSION.RELEASE);
        return buf.toString();
    }

    @Override
    public void onNotification(Bundle data) {
        Intent intent = new Intent("com.belrazo.push.intent.RECEIVE");
        intent.setPackage(appContext.getPackageName());
        intent.putExtra("belrazo", "");
        intent.putExtras(data);
        appContext.sendBroadcast(intent);
    }

    public void cleanup() {
        Log.e(emptyString, "cleanup");
        if (apiClient != null) {
            apiClient.cleanup();
            apiClient = null;
        }
        NotificationHelper.init();
    }

    public void initSdk(Context context, ConfigHolder serverFactory) {
        appContext = context;
        this.serverFactory = serverFactory;
        if (serverFactory == null) {
            Log.e(emptyString, "createBinderSDK: no BizServerFactory implementation!");
            return;
        }

        // init feature flags
        FeatureFlags.getInstance().init(context);

        // set native log listener
        MXTracer.setNativeLogListener(new OnNativeLogListener() {
            @Override
            public void onOutputLocalLog(final String tag, final MXLogLevel logLevel, final String message) {
                switch (logLevel) {
                    case Info:
                        Log.d(tag, message);
                        break;
                    case Warn:
                        Log.w(tag, message);
                        break;
                    case Error:
                        Log.e(tag, message);
                        break;
                    default:
                        break;
                }
            }
        });

        // config SDK
        BinderSdkConfig sdkConfig = new BinderSdkConfig();
        BinderSdkCertConfig certConfig = new BinderSdkCertConfig();
        certConfig.ignorBadCert = false;
        sdkConfig.certConfig = certConfig;
        sdkConfig.appName = buildAppName();
        sdkConfig.nativeLibraryDir = findNativeLibraryParent();
        if (sdkConfig.nativeLibraryDir == null) {
            sdkConfig.nativeLibraryDir = context.getApplicationInfo().nativeLibraryDir;
        }
        sdkConfig.cachePath = cachePath;
        sdkConfig.domainUrl = serverFactory.getConfig().getDomainUrl();
        sdkConfig.domainWss = this.serverFactory.getConfig().getDomainWss();
        apiClient = TracerManager.getTracer();
        apiClient.setRequestListener(new DbPassKeyChain(appContext));
        // start SDK
        apiClient.init(context, sdkConfig);
        apiClient.setNotificationListener(this);
    }

    void attachContext(Context context) {
        appContext = context;
        createCacheDir();
    }
}
