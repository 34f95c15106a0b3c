/*
 * Reads the settings file named through set() into a new Properties object on each
 * getPropertyObject() call, so set() must be called first.
 */
package progress.message.broker;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The broker's settings file: KEY=VALUE lines.
 */
public class ConfigProperties {
    String m_fileName;

    public void set(String fileName) {
        m_fileName = fileName;
    }

    public Properties getPropertyObject() throws IOException {
        Properties props = new Properties();
        FileInputStream in = new FileInputStream(m_fileName);
        try {
            props.load(in);
        } finally {
            // The stream is closed even when load fails.
            in.close();
        }
        return props;
    }
}
