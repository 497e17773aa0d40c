/*
 * Holds the signed-in account's security state as immutable values. Account and its nested
 * Security both implement Serializable, so the whole object can go into an intent extra and be
 * read back, as SettingsActivity does.
 */
package data;

import java.io.Serializable;

/**
 * The signed-in account. It travels to the settings screen in an intent extra, so it and its
 * security part are Serializable.
 */
public class Account implements Serializable {
    /**
     * Final and set once in the constructor; it is not checked for null.
     */
    private final Security security;

    public Account(Security security) {
        this.security = security;
    }

    public Security getSecurity() {
        return security;
    }

    /**
     * The account's security state as the server last sent it: the OTP channel ("email", "sms"
     * or "none"), login notification and order verification.
     */
    public static class Security implements Serializable {
        private final String otp;
        private final boolean loginNotify;
        private final boolean orderVerify;

        public Security(String otp, boolean loginNotify, boolean orderVerify) {
            this.otp = otp;
            this.loginNotify = loginNotify;
            this.orderVerify = orderVerify;
        }

        public String getOtp() {
            return otp;
        }

        public boolean isLoginNotify() {
            return loginNotify;
        }

        public boolean isOrderVerify() {
            return orderVerify;
        }
    }
}
