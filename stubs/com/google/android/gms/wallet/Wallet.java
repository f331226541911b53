package com.google.android.gms.wallet;

import android.content.Context;

/**
 * Stand-in for Google Pay's Wallet entry point (play-services-wallet is not served by Maven
 * Central): makes the {@link PaymentsClient} stand-in.
 */
public final class Wallet {
    private Wallet() {
    }

    /**
     * The context is ignored in this stub, unlike Google Pay, whose payments client is bound to
     * it.
     */
    public static PaymentsClient getPaymentsClient(Context context, WalletOptions options) {
        return new PaymentsClient(options != null ? options.environment : WalletConstants.ENVIRONMENT_TEST);
    }

    public static final class WalletOptions {
        final int environment;

        private WalletOptions(int environment) {
            this.environment = environment;
        }

        public static final class Builder {
            private int environment = WalletConstants.ENVIRONMENT_TEST;

            public Builder setEnvironment(int environment) {
                this.environment = environment;
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions(environment);
            }
        }
    }
}
