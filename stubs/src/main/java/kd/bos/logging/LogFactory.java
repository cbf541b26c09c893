// Stand-in for the host platform: the logger factory (prints to System.err).
package kd.bos.logging;

/**
 * Nothing filters by level: info prints as surely as error.
 */
public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        final String name = clazz.getSimpleName();
        return new Log() {
            @Override
            public void info(String msg) {
                print("INFO", msg);
            }

            @Override
            public void error(String msg) {
                print("ERROR", msg);
            }

            private void print(String level, String msg) {
                System.err.println(level + " [" + name + "] " + msg);
            }
        };
    }
}
