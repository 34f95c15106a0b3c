package progress.message.resources;

/**
 * A message text; whereUsed, width, comment and translate are notes for its translators.
 */
public class TranslatableString {
    String m_text;

    public TranslatableString(String text, String whereUsed, double width, String comment, boolean translate) {
        m_text = text;
    }

    public String toString() {
        return m_text;
    }
}
