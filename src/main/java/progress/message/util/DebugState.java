package progress.message.util;

import java.util.HashSet;
import java.util.StringTokenizer;

/**
 * The broker's debug settings: the debug names that are enabled.
 */
public class DebugState {
    static HashSet s_enabledNames = new HashSet();

    /**
     * Enables the debug names of a comma separated list.
     */
    public static void parse(String names) {
        StringTokenizer st = new StringTokenizer(names, ",");
        while (st.hasMoreTokens()) {
            s_enabledNames.add(st.nextToken().trim());
        }
    }
}
