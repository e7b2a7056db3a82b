package t3.utils.connman;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps the saved connections by their id.
 */
public class ConnectionManager
{
    private final Map<UUID, ConnectionInfo> connections = new LinkedHashMap<>();

    public void addConnectionInfo(ConnectionInfo connectionInfo)
    {
        connections.put(connectionInfo.getId(), connectionInfo);
    }

    /**
     * Returns the connection with that id, or null.
     */
    public ConnectionInfo getConnectionInfo(UUID id)
    {
        return connections.get(id);
    }
}
