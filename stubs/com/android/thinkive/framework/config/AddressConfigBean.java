/* Stand-in for the Thinkive framework's address configuration entry (not served by any
 * registry): one named address from the app's settings file. */
package com.android.thinkive.framework.config;

public class AddressConfigBean {

    private final String value;

    public AddressConfigBean(String value) {
        this.value = value;
    }

    /** The address to use. */
    public String getPriorityValue() {
        return value;
    }
}
