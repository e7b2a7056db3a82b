package t3.datacomp.data;

import t3.utils.connman.ConnectionManager;

/**
 * Holds a reference to a ConnectionManager instance.
 */
public class ConnectionManagerProvider {
    /**
     * One process-wide manager, null until setConnectionManager is called. Reading "2.0.0"
     * collection configs depends on it.
     */
    private static ConnectionManager connectionManager = null;

    /**
     * Retrieves the connection manager
     * @return The connection manager instance
     */
    public static ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    /**
     * Stores the provided connectionManager instance
     * @param connectionManager The connection manager to store
     */
    public static void setConnectionManager(ConnectionManager connectionManager)
    {
        ConnectionManagerProvider.connectionManager = connectionManager;
    }
}
