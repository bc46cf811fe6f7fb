// Stand-in for the host ORB (com.syrorio.jbroker), which no registry serves: message text from
// the bundle "messages" beside a class's package, with {0} filled from the argument.
package com.syrorio.jbroker.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class Messages {
    private final ResourceBundle _bundle;

    public Messages(Class<?> owner) {
        _bundle = ResourceBundle.getBundle(owner.getPackage().getName() + ".messages");
    }

    public String get(String key) {
        return _bundle.getString(key);
    }

    public String get(String key, String arg) {
        return MessageFormat.format(_bundle.getString(key), arg);
    }
}
