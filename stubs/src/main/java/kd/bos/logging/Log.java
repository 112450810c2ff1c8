// Stand-in of the platform's log: writes to the console.
package kd.bos.logging;

public interface Log {
    void info(String message, Object... args);

    void warn(String message, Object... args);

    void error(String message, Throwable t);

    void error(Throwable t);

    void error(String message, Object... args);
}
