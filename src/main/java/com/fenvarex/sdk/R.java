package com.fenvarex.sdk;

public final class R {

    public static final class string {
        public static final int fenvarex_network_error_message = 2131230846;
        public static final int fenvarex_unknown_error_message = 2131230847;
    }
}
