/*
 * Keeps one process-wide directory in a static field, and builds the preferences-file URI by
 * appending the preference name to a fixed base URL.
 */
package com.pelleren.launcher.network.service;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public class ConfigStorage {

    private static File directory;

    public static void setDirectory(File directory) {
        ConfigStorage.directory = directory;
    }

    public static File getDirectory() {
        return directory;
    }

    public static URI buildPreferencesUri(String preference) {
        URI uri = null;
        // The name is not encoded, so a name the URI parser rejects (one with a space, say) is
        // dropped and null is returned.
        try {
            uri = new URI("http://config.example:9020/services/api/preferences/files?preference=" + preference);
        } catch (URISyntaxException e) {
        }
        return uri;
    }

}
