package com.belrazo.mxtracer;

public final class R {
    private R() {}

    public static final class string {
        public static final int app_name = 0x7f140b50;
        private string() {}
    }
}
