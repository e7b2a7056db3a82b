/*
 * Holds an immutable record of one document comparison: fields found only in the source, fields
 * found only in the target, and source/target pairs whose values differ, together with both
 * documents. Instances come only from Builder. Builder collects each category in a Guava
 * ImmutableList builder in insertion order, and build() freezes them, so the getters return lists
 * that cannot be modified.
 */
package t3.datacomp;

import com.google.common.collect.ImmutableList;

import java.util.List;

import t3.utils.document.Document;
import t3.utils.document.Field;

public class DocumentComparisonResult
{
    public static class Builder
    {
        /**
         * Each add appends in call order, keeping duplicates, and Guava rejects a null element
         * with a NullPointerException.
         */
        private ImmutableList.Builder<Field> sourceOnlyFields = ImmutableList.builder();
        private ImmutableList.Builder<Field> targetOnlyFields = ImmutableList.builder();
        private ImmutableList.Builder<SourceTargetFieldPair> fieldsWithDifferingValues = ImmutableList.builder();

        /**
         * Left null if its setter is never called; build() passes the null through.
         */
        private Document sourceDocument;
        private Document targetDocument;

        public Builder setSourceDocument(Document sourceDocument)
        {
            this.sourceDocument = sourceDocument;
            return this;
        }

        public Builder setTargetDocument(Document targetDocument)
        {
            this.targetDocument = targetDocument;
            return this;
        }

        public Builder addSourceOnlyField(Field sourceOnlyField)
        {
            this.sourceOnlyFields.add(sourceOnlyField);
            return this;
        }

        public Builder addTargetOnlyField(Field targetOnlyField)
        {
            this.targetOnlyFields.add(targetOnlyField);
            return this;
        }

        public Builder addFieldsWithDifferingValues(SourceTargetFieldPair sourceTargetFieldPair)
        {
            this.fieldsWithDifferingValues.add(sourceTargetFieldPair);
            return this;
        }

        /**
         * Each call snapshots the current contents, so fields added afterwards do not change a
         * result already built.
         */
        public DocumentComparisonResult build()
        {
            return new DocumentComparisonResult(
                sourceOnlyFields.build(),
                targetOnlyFields.build(),
                fieldsWithDifferingValues.build(),

                sourceDocument,
                targetDocument
            );
        }
    }

    public static Builder builder()
    {
        return new Builder();
    }

    private final List<Field> sourceOnlyFields;
    private final List<Field> targetOnlyFields;
    private final List<SourceTargetFieldPair> fieldsWithDifferingValues;
    private final Document sourceDocument;
    private final Document targetDocument;

    /**
     * Private so that results come only from Builder, whose lists are stored as given and so stay
     * immutable.
     */
    private DocumentComparisonResult(
        List<Field> sourceOnlyFields,
        List<Field> targetOnlyFields,
        List<SourceTargetFieldPair> fieldsWithDifferingValues,
        Document sourceDocument,
        Document targetDocument
    )
    {
        this.sourceOnlyFields = sourceOnlyFields;
        this.targetOnlyFields = targetOnlyFields;
        this.fieldsWithDifferingValues = fieldsWithDifferingValues;

        this.sourceDocument = sourceDocument;
        this.targetDocument = targetDocument;
    }

    public List<Field> getSourceOnlyFields()
    {
        return sourceOnlyFields;
    }

    public List<Field> getTargetOnlyFields()
    {
        return targetOnlyFields;
    }

    /**
     * Each pair links a source field with the target field of the same name whose value differs.
     */
    public List<SourceTargetFieldPair> getFieldsWithDifferingValues()
    {
        return fieldsWithDifferingValues;
    }

    public Document getSourceDocument()
    {
        return sourceDocument;
    }

    public Document getTargetDocument()
    {
        return targetDocument;
    }

    /**
     * The full documents are printed through their own toString, so the text can be long.
     */
    @Override
    public String toString()
    {
        return "DocumentComparisonResult{" +
            "sourceOnlyFields=" + sourceOnlyFields +
            ", targetOnlyFields=" + targetOnlyFields +
            ", fieldsWithDifferingValues=" + fieldsWithDifferingValues +
            ", sourceDocument=" + sourceDocument +
            ", targetDocument=" + targetDocument +
            '}';
    }
}
