package t3.utils;

/**
 * A daemon thread, so that background work such as progress reporting never keeps the JVM alive.
 */
public class Daemon3TThread extends Thread
{
    public Daemon3TThread(Runnable runnable, String name)
    {
        super(runnable, name);
        setDaemon(true);
    }
}
