// Stand-in for the host platform: the logger interface.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void error(String msg);
}
