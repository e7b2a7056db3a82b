/*
 * Pairs a source and a target CollectionConfigData with the rules for grouping documents (on _id
 * or on chosen MatchFields) and for choosing which fields are compared (all, a listed set, or all
 * but an ignored set). Like CollectionConfigData, it serializes to a map: toMap writes the "3"
 * layout using MatchFields.toList. fromMap also reads "2.0.0" maps, which hold plain string paths
 * that it turns into ABSOLUTE_PATH MatchFields, and it hands both nested maps to
 * CollectionConfigData.fromMap. The three MatchFields fields are never null after construction,
 * and their setters refill the existing instances in place, so a list obtained earlier from a
 * getter sees later changes.
 */
package t3.datacomp.data;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import t3.utils.json.JSONEscapers;
import t3.utils.properties.FieldChecker;

/**
 * Models the configuration for a comparison.  Holds two
 * {@link CollectionConfigData} instances - a "source" and a "target"
 *
 * There are configuration options to control how documents from the source
 * and target collections are grouped and compared
 */
public class ComparisonConfigData {

    /**
     * Written by toMap; fromMap also understands "2.0.0", and any other value is not rejected: the
     * field lists fall back to their defaults.
     */
    private static final String VERSION = "3";

    private final CollectionConfigData sourceCollectionConfig;
    private final CollectionConfigData targetCollectionConfig;

    /**
     * Chooses the list used by getComparisonFieldsToString: ALL_FIELDS uses neither list,
     * SPECIFIC_FIELDS uses comparisonFields and IGNORE_FIELDS uses ignoredFields.
     */
    public enum CompareMode {
        ALL_FIELDS,
        SPECIFIC_FIELDS,
        IGNORE_FIELDS;

        /**
         * Convenience method to convert String -> enum
         * @param str String value
         * @return enum
         */
        public static CompareMode fromString(String str) {
            // Compares against the default enum names, the same text toMap stores through
            // toString; null or any unknown string, such as "all_fields" in lower case, yields
            // ALL_FIELDS.
            if (ALL_FIELDS.toString().equals(str)) {
                return ALL_FIELDS;
            } else if (SPECIFIC_FIELDS.toString().equals(str)) {
                return SPECIFIC_FIELDS;
            } else if (IGNORE_FIELDS.toString().equals(str)) {
                return IGNORE_FIELDS;
            }

            return ALL_FIELDS;
        }
    }

    /**
     * One shared list holding "_id" with type N_A; getMatchFields returns this same instance
     * whenever isMatchOnId is true, and fromMap seeds a new MatchFields from it when no match
     * fields were read.
     */
    public static final MatchFields DEFAULT_MATCH_FIELD;
    static {
        DEFAULT_MATCH_FIELD = new MatchFields();
        DEFAULT_MATCH_FIELD.add(new MatchField("_id", MatchField.MatchType.N_A));
    }

    /**
     * The constructor assigns every one of these fields, so these initial values are replaced
     * before any use.
     */
    private boolean isMatchOnId = true;
    private MatchFields matchFields;
    private CompareMode compareMode = CompareMode.ALL_FIELDS;
    private MatchFields comparisonFields;
    private MatchFields ignoredFields;

    /**
     * Constructor
     *
     * @param sourceCollectionConfig  One side of the comparison
     * @param targetCollectionConfig  Other side of the comparison
     * @param isMatchOnId             Match documents on their "_id" field?
     * @param matchFields             alternate fields used to group docs (if not using _id)
     * @param compareMode             Which fields are included / excluded in comparison process?
     * @param comparisonFields        Which fields to include (if compareMode == SPECIFIC_FIELDS)
     * @param ignoredFields           Which fields to ignore (if compareMode == IGNORE_FIELDS)
     */
    public ComparisonConfigData(CollectionConfigData sourceCollectionConfig,
                                CollectionConfigData targetCollectionConfig,
                                boolean isMatchOnId,
                                MatchFields matchFields,
                                CompareMode compareMode,
                                MatchFields comparisonFields,
                                MatchFields ignoredFields) {

        this.sourceCollectionConfig = sourceCollectionConfig;
        this.targetCollectionConfig = targetCollectionConfig;
        this.isMatchOnId = isMatchOnId;
        // Null lists become empty ones, so equals, hashCode, toMap and the setters can iterate
        // without null checks.
        this.matchFields = matchFields == null ? new MatchFields() : matchFields;
        this.compareMode = compareMode;
        this.comparisonFields = comparisonFields == null ? new MatchFields() : comparisonFields;
        this.ignoredFields = ignoredFields == null ? new MatchFields() : ignoredFields;
    }

    /**
     * @return A completely new instance of this config object
     */
    public ComparisonConfigData deepCopy() {
        // The nested configs are copied through their own map round trip and the field lists are
        // rebuilt from toList output, so the copy shares none of these objects with the original.
        return fromMap(toMap());
    }

    ///// Map Conversions /////

    public static ComparisonConfigData fromMap(Map<String,Object> dataMap) throws IllegalStateException {
        // Only the version and the two nested configs are required; the three field lists,
        // matchOnId and compareMode are optional.
        Set<String> missingFields = FieldChecker.getMissingFields(
                Sets.newHashSet("VERSION", "sourceCollectionConfig", "targetCollectionConfig"), dataMap);
        if(!missingFields.isEmpty()) {
            throw new IllegalStateException("Comparison config has missing fields: " + missingFields);
        }

        // A VERSION value that is not a String throws ClassCastException here rather than
        // IllegalStateException.
        String version = (String)dataMap.get("VERSION");

        MatchFields matchFields = null;
        MatchFields compareFields = null;
        MatchFields ignoredFields = null;

        // The "2.0.0" layout stores plain field names; for example, ["a.b"] becomes one
        // MatchField("a.b", ABSOLUTE_PATH), and a missing key gives an empty list, so this branch
        // leaves all three lists non-null.
        if ("2.0.0".equals(version)) {
            List<String> fields = dataMap.containsKey("matchFields") ? (List<String>) dataMap.get("matchFields") : new ArrayList<String>();
            matchFields = new MatchFields();
            for (String field : fields) {
                matchFields.add(new MatchField(field, MatchField.MatchType.ABSOLUTE_PATH));
            }

            fields = dataMap.containsKey("comparisonFields") ? (List<String>)dataMap.get("comparisonFields") : new ArrayList<String>();
            compareFields = new MatchFields();
            for (String field : fields) {
                compareFields.add(new MatchField(field, MatchField.MatchType.ABSOLUTE_PATH));
            }

            fields = dataMap.containsKey("ignoredFields") ? (List<String>)dataMap.get("ignoredFields") : new ArrayList<String>();
            ignoredFields = new MatchFields();
            for (String field : fields) {
                ignoredFields.add(new MatchField(field, MatchField.MatchType.ABSOLUTE_PATH));
            }
        }
        else if (VERSION.equals(version)) {
            // The "3" layout stores lists of MatchField, as written by MatchFields.toList in
            // toMap.
            matchFields = new MatchFields((List<MatchField>) dataMap.get("matchFields"));
            compareFields = new MatchFields((List<MatchField>)dataMap.get("comparisonFields"));
            ignoredFields = new MatchFields((List<MatchField>)dataMap.get("ignoredFields"));
        }

        // These defaults apply only when the version matched neither branch: such a map groups on
        // the default "_id" field and starts with empty compare and ignore lists.
        if (matchFields == null) {
            matchFields = new MatchFields(DEFAULT_MATCH_FIELD);
        }
        if (compareFields == null) {
            compareFields = new MatchFields();
        }
        if (ignoredFields == null) {
            ignoredFields = new MatchFields();
        }

        // A missing "matchOnId" defaults to true, and a missing "compareMode" passes null to
        // fromString, which gives ALL_FIELDS; either nested map can still throw
        // IllegalStateException from CollectionConfigData.fromMap.
        return new ComparisonConfigData(
                CollectionConfigData.fromMap((Map<String,Object>)dataMap.get("sourceCollectionConfig")),
                CollectionConfigData.fromMap((Map<String,Object>)dataMap.get("targetCollectionConfig")),
                dataMap.containsKey("matchOnId") ? (Boolean)dataMap.get("matchOnId") : true,
                matchFields,
                CompareMode.fromString((String) dataMap.get("compareMode")),
                compareFields,
                ignoredFields);
    }

    /**
     * compareMode is stored by its enum name so that CompareMode.fromString reads it back; the raw
     * matchFields are written even when isMatchOnId is true, so they survive a round trip.
     */
    public Map<String,Object> toMap() {
        Map<String,Object> result = new LinkedHashMap<>();

        result.put("VERSION", VERSION);
        result.put("sourceCollectionConfig", sourceCollectionConfig.toMap());
        result.put("targetCollectionConfig", targetCollectionConfig.toMap());
        result.put("matchOnId", isMatchOnId);
        result.put("matchFields", matchFields.toList());

        result.put("compareMode", compareMode.toString());
        result.put("comparisonFields", comparisonFields.toList());
        result.put("ignoredFields", ignoredFields.toList());

        return result;
    }

    ///// Accessors /////

    public CollectionConfigData getSourceConfig() {
        return sourceCollectionConfig;
    }

    public CollectionConfigData getTargetConfig() {
        return targetCollectionConfig;
    }

    public boolean isMatchOnId() {
        return isMatchOnId;
    }

    public void setMatchOnId(boolean isMatchOnId) {
        this.isMatchOnId = isMatchOnId;
    }

    /**
     * When isMatchOnId is true the stored list is ignored and the shared DEFAULT_MATCH_FIELD is
     * returned; getRawMatchFields returns the stored list in every case.
     */
    public MatchFields getMatchFields() {
        if (isMatchOnId) {
            return DEFAULT_MATCH_FIELD;
        }
        return matchFields;
    }

    public MatchFields getRawMatchFields() {
        return this.matchFields;
    }

    /**
     * Joins the effective match field names with ", " after escaping each one for display; with
     * isMatchOnId true the result is the escaped "_id", and an empty list gives an empty string.
     */
    public String getMatchFieldsToString() {
        StringBuilder matchFieldsString = new StringBuilder();

        boolean isFirst = true;
        for (MatchField matchField : getMatchFields()) {
            if (!isFirst) {
                matchFieldsString.append(", ");
            }

            matchFieldsString.append(JSONEscapers.STRING_ESCAPER_DISPLAY.escape(matchField.fieldName));
            isFirst = false;
        }

        return matchFieldsString.toString();
    }

    /**
     * Refills the held instance instead of replacing it, so a list returned earlier by
     * getRawMatchFields shows the new contents.
     */
    public void setMatchFields(MatchFields matchFields) {
        this.matchFields.clear();
        for (MatchField field : matchFields) {
            this.matchFields.add(field);
        }
    }

    public CompareMode getCompareMode() {
        return compareMode;
    }

    public void setCompareMode(CompareMode compareMode) {
        this.compareMode = compareMode;
    }

    public MatchFields getComparisonFields() {
        return comparisonFields;
    }

    /**
     * Example: IGNORE_FIELDS with fields "a" (ABSOLUTE_PATH) and "b" (ANY_OCCURRENCE) gives "All
     * fields, except: a, b (any)", with the names escaped for display; SPECIFIC_FIELDS leaves out
     * the prefix.
     */
    public String getComparisonFieldsToString() {
        if (getCompareMode() == CompareMode.ALL_FIELDS) {
            return "All Fields";
        }

        StringBuilder compareFieldsString = new StringBuilder();

        MatchFields fields;
        // Every mode other than ALL_FIELDS and SPECIFIC_FIELDS, null included, takes the
        // ignored-fields branch.
        if (compareMode == CompareMode.SPECIFIC_FIELDS) {
            fields = comparisonFields;
        }
        else {
            fields = ignoredFields;
            compareFieldsString.append("All fields, except: ");
        }

        boolean isFirst = true;
        for (MatchField matchField: fields) {
            if (!isFirst) {
                compareFieldsString.append(", ");
            }

            compareFieldsString.append(JSONEscapers.STRING_ESCAPER_DISPLAY.escape(matchField.fieldName));
            if (matchField.matchType == MatchField.MatchType.ANY_OCCURRENCE) {
                compareFieldsString.append(" (any)");
            }

            isFirst = false;
        }

        return compareFieldsString.toString();
    }

    /**
     * Like setMatchFields, this keeps the same instance and replaces its contents.
     */
    public void setComparisonFields(MatchFields comparisonFields) {
        this.comparisonFields.clear();
        for (MatchField field : comparisonFields)  {
            this.comparisonFields.add(field);
        }
    }

    public MatchFields getIgnoredFields() {
        return ignoredFields;
    }

    /**
     * Keeps the same instance and replaces its contents, as the other two list setters do.
     */
    public void setIgnoredFields(MatchFields ignoredFields) {
        this.ignoredFields.clear();
        for (MatchField field : ignoredFields)  {
            this.ignoredFields.add(field);
        }
    }

    ///// Equals/Hashcode/ToString Methods /////

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ComparisonConfigData that = (ComparisonConfigData) o;

        if (sourceCollectionConfig != null ? !sourceCollectionConfig.equals(that.sourceCollectionConfig) : that.sourceCollectionConfig != null)
            return false;
        if (targetCollectionConfig != null ? !targetCollectionConfig.equals(that.targetCollectionConfig) : that.targetCollectionConfig != null)
            return false;

        // The lists below are compared element by element in order, so the same fields in a
        // different order make two configs unequal; matchFields is compared raw, not through
        // getMatchFields.
        if (compareMode != that.compareMode)
            return false;

        if (isMatchOnId != that.isMatchOnId)
            return false;
        
        if (matchFields == null) {
            return that.matchFields == null;
        }
        else {
            if (that.matchFields == null)
                return false;

            if (matchFields.size() != that.matchFields.size())
                return false;

            for (int i = 0; i < matchFields.size(); i++) {
                if (!matchFields.get(i).equals(that.matchFields.get(i)))
                    return false;
            }
        }

        if (comparisonFields == null) {
            return that.comparisonFields == null;
        }
        else {
            if (that.comparisonFields == null)
                return false;

            if (comparisonFields.size() != that.comparisonFields.size())
                return false;

            for (int i = 0; i < comparisonFields.size(); i++) {
                if (!comparisonFields.get(i).equals(that.comparisonFields.get(i)))
                    return false;
            }
        }

        if (ignoredFields == null) {
            return that.ignoredFields == null;
        }
        else {
            if (that.ignoredFields == null)
                return false;

            if (ignoredFields.size() != that.ignoredFields.size())
                return false;

            for (int i = 0; i < ignoredFields.size(); i++) {
                if (!ignoredFields.get(i).equals(that.ignoredFields.get(i)))
                    return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = sourceCollectionConfig != null ? sourceCollectionConfig.hashCode() : 0;
        result = 31 * result + (targetCollectionConfig != null ? targetCollectionConfig.hashCode() : 0);
        result = 31 * result + compareMode.hashCode();
        result = 31 * result + (isMatchOnId ? 1 : 0);
        // Mixes in each list element in order, matching the order-sensitive comparison in equals.
        for (MatchField f : matchFields) {
            result = 31 * result + (f != null ? f.hashCode() : 0);
        }
        for (MatchField f : comparisonFields) {
            result = 31 * result + (f != null ? f.hashCode() : 0);
        }
        for (MatchField f : ignoredFields) {
            result = 31 * result + (f != null ? f.hashCode() : 0);
        }
        return result;
    }

    @Override
    public String toString() {
        // Shows only the two nested configs; the matching and comparison settings are left out.
        return "ComparisonConfigData{" +
                "sourceCollectionConfig=" + sourceCollectionConfig +
                ", targetCollectionConfig=" + targetCollectionConfig +
                '}';
    }
}
