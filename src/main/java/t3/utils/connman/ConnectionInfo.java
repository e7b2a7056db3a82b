/*
 * Holds a connection's id, name and MongoDB connection string in final fields, and writes them to
 * and reads them from XML through one XStream instance shared by all instances. Equality and hash
 * code cover all three fields, so two infos with the same id but different strings are unequal.
 */
package t3.utils.connman;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;

import java.util.Objects;
import java.util.UUID;

/**
 * One saved connection: an id, a name and the MongoDB connection string it connects with. It is
 * stored as XML written by XStream.
 */
public class ConnectionInfo
{
    private static final XStream XSTREAM = new XStream();
    static
    {
        // Permits this class for deserialization. XML naming a type outside XStream's permissions
        // makes fromXML throw an XStreamException, which fromXMLString turns into null.
        XSTREAM.allowTypes(new Class[] { ConnectionInfo.class });
    }

    private final UUID id;
    private final String name;
    private final String connectionString;

    public ConnectionInfo(UUID id, String name, String connectionString)
    {
        this.id = id;
        this.name = name;
        this.connectionString = connectionString;
    }

    public UUID getId()
    {
        return id;
    }

    public String getConnectionString()
    {
        return connectionString;
    }

    public String toXMLString()
    {
        return XSTREAM.toXML(this);
    }

    /**
     * Returns null for XML that does not hold a ConnectionInfo.
     */
    public static ConnectionInfo fromXMLString(String xml)
    {
        try
        {
            Object result = XSTREAM.fromXML(xml);
            // A result of any other permitted type also yields null rather than a
            // ClassCastException.
            return result instanceof ConnectionInfo ? (ConnectionInfo) result : null;
        }
        catch (XStreamException e)
        {
            return null;
        }
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        ConnectionInfo that = (ConnectionInfo) o;
        return Objects.equals(id, that.id) && Objects.equals(name, that.name)
            && Objects.equals(connectionString, that.connectionString);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(id, name, connectionString);
    }

    @Override
    public String toString()
    {
        return "ConnectionInfo{id=" + id + ", name='" + name + "', connectionString='" + connectionString + "'}";
    }
}
