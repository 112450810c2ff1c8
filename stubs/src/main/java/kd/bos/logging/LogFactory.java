// Stand-in: a console log; "{}" placeholders take the arguments in turn.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log() {
            private void print(String level, String message, Object... args) {
                StringBuilder sb = new StringBuilder(String.valueOf(message));
                for (Object a : args) {
                    int at = sb.indexOf("{}");
                    if (at < 0) {
                        break;
                    }
                    sb.replace(at, at + 2, String.valueOf(a));
                }
                System.err.println(level + " " + type.getSimpleName() + ": " + sb);
            }

            @Override
            public void info(String message, Object... args) {
                print("INFO", message, args);
            }

            @Override
            public void warn(String message, Object... args) {
                print("WARN", message, args);
            }

            // Both error overloads that take a Throwable print only its toString, with no stack
            // trace, whereas the platform's log records the trace.
            @Override
            public void error(String message, Throwable t) {
                print("ERROR", message + " " + t);
            }

            @Override
            public void error(Throwable t) {
                print("ERROR", String.valueOf(t));
            }

            @Override
            public void error(String message, Object... args) {
                print("ERROR", message, args);
            }
        };
    }
}
