package progress.message.resources;

import java.util.ListResourceBundle;

/**
 * A resource bundle whose values are TranslatableStrings.
 */
public abstract class ProgressResources extends ListResourceBundle {

    /**
     * Returns the text stored under key; an unknown key throws MissingResourceException.
     */
    public String getTranString(String key) {
        return getObject(key).toString();
    }
}
