/*
 * Holds a source field and the target field it is compared with, created through the static of
 * factory since the constructor is private. Equality and hashing use both fields by value, so
 * pairs can serve as set members or map keys.
 */
package t3.datacomp;

import t3.utils.document.Field;

/**
 * Represents a pair of source and target fields to compare
 */
public class SourceTargetFieldPair
{
   private final Field sourceField;
   private final Field targetField;

   public static SourceTargetFieldPair of(Field sourceField, Field targetField)
   {
      return new SourceTargetFieldPair(sourceField, targetField);
   }

   private SourceTargetFieldPair(Field sourceField, Field targetField)
   {
      this.sourceField = sourceField;
      this.targetField = targetField;
   }

   public Field getSourceField()
   {
      return sourceField;
   }

   public Field getTargetField()
   {
      return targetField;
   }

   @Override
   public boolean equals(Object o)
   {
      if (this == o)
         return true;
      if (o == null || getClass() != o.getClass())
         return false;

      SourceTargetFieldPair that = (SourceTargetFieldPair) o;

      // A null field equals only a null field in the other pair; otherwise the fields' own equals
      // decides.
      if (sourceField != null ? !sourceField.equals(that.sourceField) : that.sourceField != null)
         return false;
      if (targetField != null ? !targetField.equals(that.targetField) : that.targetField != null)
         return false;

      return true;
   }

   @Override
   public int hashCode()
   {
      // A null field hashes to 0, so the hash stays consistent with the null handling in equals.
      int result = sourceField != null ? sourceField.hashCode() : 0;
      result = 31 * result + (targetField != null ? targetField.hashCode() : 0);
      return result;
   }

   @Override
   public String toString()
   {
      return "SourceTargetFieldPair{" +
            "sourceField=" + sourceField +
            ", targetField=" + targetField +
            '}';
   }
}
