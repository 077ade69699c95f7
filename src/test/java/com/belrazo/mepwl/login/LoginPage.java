package com.belrazo.mepwl.login;

import java.io.File;

import standin.Host;

/** The opening the login tests share: from the launcher through the start pages to the login page, then the test portal. */
public final class LoginPage {

    private LoginPage() {
    }

    /** Launches the app (its screens written to {@code out} in the build folder) and goes on to the login page. */
    public static Host open(String out) {
        Host host = Host.launch(new File(System.getProperty("build.dir", "target"), out));
        host.tap("Agree");
        host.tap("Ok");
        startNow(host);
        return host;
    }

    /** From the onboarding page: Start now, then Agree to the terms; the login page with its portal field shows. */
    public static void startNow(Host host) {
        host.tap("btn_start_now");
        host.tap("Agree");
    }

    /** Types the test portal's address into the login page and goes on to that portal's login form. */
    public static void portal(Host host) {
        host.type("login_site_name", "app.portal.example");
        host.tap("login_continue");
    }
}
