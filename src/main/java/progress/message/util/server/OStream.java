package progress.message.util.server;

/**
 * The broker's output stream: each line goes to standard output.
 */
public class OStream {

    public static void println(String msg) {
        System.out.println(msg);
    }
}
