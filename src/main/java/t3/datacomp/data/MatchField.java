/*
 * Describes one field used to match or compare documents: a field name plus how it is located, by
 * absolute path or by any occurrence. Equality and hashing use both parts. A nested XStream
 * converter writes each instance as three child nodes in a fixed order and reads them back by
 * position. It takes effect only after registerConverters has been applied to an XStream instance.
 */
package t3.datacomp.data;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class MatchField {
    public static final String VERSION = "1";

    /**
     * toString gives display text, and fromString parses only that text, not the enum names; the
     * converter stores and reads this display form.
     */
    public enum MatchType {
        ABSOLUTE_PATH,
        ANY_OCCURRENCE,
        N_A;

        @Override
        public String toString() {
            if (this == ABSOLUTE_PATH) {
                return "Absolute Path";
            }
            else if (this == ANY_OCCURRENCE) {
                return "Any Occurrence";
            }
            else if (this == N_A) {
                return "n/a";
            }

            return super.toString();
        }

        /**
         * Any unrecognized input, including "n/a", null, or a name like "ABSOLUTE_PATH", maps to
         * N_A.
         */
        public static MatchType fromString(String matchType) {
            if (ABSOLUTE_PATH.toString().equals(matchType)) {
                return ABSOLUTE_PATH;
            }
            else if (ANY_OCCURRENCE.toString().equals(matchType)) {
                return ANY_OCCURRENCE;
            }

            return N_A;
        }
    }

    /**
     * Public and mutable; a null fieldName makes hashCode and equals throw NullPointerException.
     */
    public String fieldName = "";
    public MatchType matchType = MatchType.ABSOLUTE_PATH;

    public MatchField(String fieldName, MatchType matchType) {
        this.fieldName = fieldName;
        this.matchType = matchType;
    }

    public MatchField(MatchField other) {
        this.fieldName = other.fieldName;
        this.matchType = other.matchType;
    }

    public int hashCode() {
        int result = fieldName.hashCode();
        // Hashes the display string; this stays consistent with equals because each constant has
        // its own distinct string.
        result = 31 * result + matchType.toString().hashCode();
        return result;
    }

    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (!(obj instanceof MatchField)) {
            return false;
        }

        MatchField other = (MatchField) obj;

        return fieldName.equals(other.fieldName) &&
                matchType.equals(other.matchType);
    }

    /**
     * One stateless converter instance is shared by every XStream it is registered with.
     */
    private static XStreamConverter xStreamConverter = new XStreamConverter();
    public static void registerConverters(XStream xstream) {
        xstream.registerConverter(xStreamConverter);
    }
    public static void activateSerializationObfuscation(XStream xstream) {
        // Makes XStream use the short element name "MF" for this class.
        xstream.alias("MF", MatchField.class);
    }

    public static class XStreamConverter implements Converter {
        @Override
        public void marshal(Object o, HierarchicalStreamWriter writer, MarshallingContext context) {
            MatchField matchField = (MatchField)o;

            writer.startNode("VERSION");
            writer.setValue(VERSION);
            writer.endNode();

            // Nodes are written in this order, and unmarshal ignores node names and reads by
            // position, so the two methods must keep the same order.
            writer.startNode("MF1");
            writer.setValue(matchField.fieldName);
            writer.endNode();

            writer.startNode("MF2");
            // Stores the display text, for example "Any Occurrence", which MatchType.fromString
            // reads back.
            writer.setValue(matchField.matchType.toString());
            writer.endNode();

        }

        @Override
        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            // The version node is read but not used
            reader.moveDown();
            reader.getValue();
            reader.moveUp();

            // The second child holds the field name; the third is parsed by fromString, so a value
            // written as "n/a" comes back as N_A.
            reader.moveDown();
            String matchField = reader.getValue();
            reader.moveUp();

            reader.moveDown();
            MatchType matchType = MatchType.fromString(reader.getValue());
            reader.moveUp();

            return new MatchField(matchField, matchType);
        }

        @Override
        public boolean canConvert(Class clazz) {
            // Matches only the exact class, so subclasses are not handled by this converter.
            return clazz.equals(MatchField.class);
        }
    }
}
