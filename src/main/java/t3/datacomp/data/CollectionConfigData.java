/*
 * Describes one side of a comparison (connection, database, collection and filter query) and
 * converts it to and from a flat map keyed by field name. toMap always writes the current "3.0.0"
 * layout, with the connection stored as an XML string. fromMap also reads the "2.0.0" layout,
 * where the connection is looked up by UUID through the ConnectionManager held by
 * ConnectionManagerProvider, which must be set before such a map is read. deepCopy chains the two
 * calls, so a copy always goes through the XML path.
 */
package t3.datacomp.data;

import com.google.common.collect.Sets;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import t3.utils.connman.ConnectionInfo;
import t3.utils.properties.FieldChecker;

/**
 * Holds the data required to configure a single side of a comparison.
 * Contains the connection to use, the database and collection, and an
 * optional filter query to restrict the documents from the collection.
 */
public class CollectionConfigData {
    /**
     * Version tag written by toMap; fromMap accepts this value and "2.0.0", and rejects any other
     * with IllegalStateException.
     */
    private static final String VERSION = "3.0.0";
    /**
     * Used by fromMap only when the map has no "filterQuery" key; a key that is present with a
     * null value stays null.
     */
    public static final String DEFAULT_FILTER_QUERY = "{}";

    private final ConnectionInfo connectionInfo;
    private final String databaseName;
    private final String collectionName;
    /**
     * The only field that is not final, changed through setFilterQuery, so equals and hashCode of
     * an instance can change after it is stored in a hash-based collection.
     */
    private String filterQuery;

    /**
     * Constructor
     *
     * @param connectionInfo  connection info
     * @param databaseName    name of DB to configure
     * @param collectionName  name of Collection to configure
     * @param filterQuery     An optional query to filter the results of this selection
     */
    public CollectionConfigData(ConnectionInfo connectionInfo,
                                String databaseName,
                                String collectionName,
                                String filterQuery) {

        // No argument is checked here; a null connectionInfo is accepted, but toMap then throws
        // NullPointerException when it calls toXMLString.
        this.connectionInfo = connectionInfo;
        this.databaseName = databaseName;
        this.collectionName = collectionName;
        this.filterQuery = filterQuery;
    }

    /**
     * @return A completely new instance of this config object
     */
    public CollectionConfigData deepCopy() {
        // Round-trips through toMap and fromMap, so it raises the same IllegalStateException as
        // fromMap if the connection read back from XML is null.
        return fromMap(toMap());
    }

    public static CollectionConfigData fromMap(Map<String,Object> dataMap) throws IllegalStateException {
        Set<String> missingFields = FieldChecker.getMissingFields(
                Sets.newHashSet("VERSION", "connectionInfo", "databaseName", "collectionName"), dataMap);
        // Any of the four required keys reported missing fails fast, with the missing names listed
        // in the message.
        if(!missingFields.isEmpty()) {
            throw new IllegalStateException("Collection config has missing fields: " + missingFields);
        }

        ConnectionInfo connectionInfo = null;

        Object versionObj = dataMap.get("VERSION");
        Object connInfoObj = dataMap.get("connectionInfo");
        // In the old layout the connection is a nested map whose "id" must be a UUID; any other
        // shape leaves connectionInfo null and is rejected below.
        if ("2.0.0".equals(versionObj)) {
            if(connInfoObj instanceof Map) {
                Map<String, Object> connInfoMap = (Map<String, Object>) connInfoObj;
                Object idObj = connInfoMap.get("id");
                if(idObj instanceof UUID) {
                    connectionInfo = ConnectionManagerProvider.getConnectionManager().getConnectionInfo((UUID) idObj);
                }
            }
        }
        else if(VERSION.equals(versionObj)) {
            // A "3.0.0" map whose connection is not a String is reported as an older, unsupported
            // format.
            if(!(connInfoObj instanceof String)) {
                throw new IllegalStateException("Configuration is from an older version which is no longer supported.");
            }

            connectionInfo = ConnectionInfo.fromXMLString((String) connInfoObj);
        }
        else {
            throw new IllegalStateException("Unsupported configuration format: " + versionObj);
        }

        // Also catches "2.0.0" lookups where the connection manager found no connection for the
        // UUID.
        if(connectionInfo == null) {
            throw new IllegalStateException("Could not determine connection details for this configuration.");
        }

        // Uses containsKey rather than a null check because toMap always writes "filterQuery"; a
        // copied config therefore keeps a null filter as null instead of turning it into "{}".
        return new CollectionConfigData(connectionInfo,
                                  (String)dataMap.get("databaseName"),
                                  (String)dataMap.get("collectionName"),
                                  dataMap.containsKey("filterQuery") ? (String)dataMap.get("filterQuery") : DEFAULT_FILTER_QUERY);
    }

    public Map<String,Object> toMap() {
        // LinkedHashMap keeps the keys in the order they are put, so the serialized layout is
        // stable.
        Map<String,Object> result = new LinkedHashMap<>();

        result.put("VERSION", VERSION);
        result.put("connectionInfo", connectionInfo.toXMLString());
        result.put("databaseName", databaseName);
        result.put("collectionName", collectionName);
        result.put("filterQuery", filterQuery);

        return result;
    }

    ///// Accessors /////

    public ConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public String getFilterQuery() {
        return filterQuery;
    }
    public void setFilterQuery(String query) {
        this.filterQuery = query;
    }

    ///// Equals/HashCode/ToString Methods /////

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CollectionConfigData that = (CollectionConfigData) o;

        // Compares all four fields null-safely; hashCode combines the same four fields in order
        // with factor 31, so equal instances hash alike.
        if (collectionName != null ? !collectionName.equals(that.collectionName) : that.collectionName != null)
            return false;
        if (connectionInfo != null ? !connectionInfo.equals(that.connectionInfo) : that.connectionInfo != null)
            return false;
        if (databaseName != null ? !databaseName.equals(that.databaseName) : that.databaseName != null)
            return false;
        if (filterQuery != null ? !filterQuery.equals(that.filterQuery) : that.filterQuery != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = connectionInfo != null ? connectionInfo.hashCode() : 0;
        result = 31 * result + (databaseName != null ? databaseName.hashCode() : 0);
        result = 31 * result + (collectionName != null ? collectionName.hashCode() : 0);
        result = 31 * result + (filterQuery != null ? filterQuery.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "CollectionConfigData{" +
                "connectionInfo=" + connectionInfo +
                ", databaseName='" + databaseName + '\'' +
                ", collectionName='" + collectionName + '\'' +
                ", filterQuery='" + filterQuery + '\'' +
                '}';
    }
}
