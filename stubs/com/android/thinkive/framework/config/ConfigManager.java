/* Stand-in for the Thinkive framework's ConfigManager (not served by any registry): reads the
 * named addresses from the settings file address.properties in the app's assets, through the
 * context of the started framework. */
package com.android.thinkive.framework.config;

import android.content.Context;

import com.android.thinkive.framework.ThinkiveInitializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class ConfigManager {

    private static final String ADDRESS_FILE = "address.properties";

    private static final ConfigManager INSTANCE = new ConfigManager();

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    /**
     * The address configured under name, or null when there is none.
     *
     * @throws IllegalStateException when the framework has not been started
     */
    public AddressConfigBean getAddressConfigBean(String name) {
        Context context = ThinkiveInitializer.getInstance().getContext();
        if (context == null) {
            throw new IllegalStateException("framework not started");
        }
        Properties addresses = new Properties();
        try (InputStream in = context.getAssets().open(ADDRESS_FILE)) {
            addresses.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + ADDRESS_FILE, e);
        }
        String value = addresses.getProperty(name);
        return value == null ? null : new AddressConfigBean(value);
    }
}
