/*
 * No-op configuration hook; StrictModeConfigurator overrides configure to apply a permissive
 * thread policy.
 */
package com.mellano.voicerec;

public class BaseConfigurator {

    /**
     * Package-private, so only classes in this package can construct it.
     */
    BaseConfigurator() {
    }

    public void configure() {
    }

}
