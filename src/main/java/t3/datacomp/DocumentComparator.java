package t3.datacomp;

import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Pattern;

import t3.datacomp.data.MatchFields;
import t3.utils.document.ArrayField;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.ObjectField;
import t3.utils.document.SyncType;

/**
 * Static helpers that compare two documents field by field. As they compare they set each field's
 * sync type and link every field to its counterpart, so the documents themselves carry the result.
 * Every compare method here returns true when the two sides differ, not when they are equal.
 */
public class DocumentComparator
{
    /**
     * Compares with an empty ignore set, so no field is skipped.
     */
    public static boolean compare(Document sourceDocument, Document targetDocument)
    {
        return compare(sourceDocument, targetDocument, new MatchFields());
    }

    /**
     * A null ignore set skips nothing, like an empty one.
     */
    public static boolean compare(Document sourceDocument, Document targetDocument, MatchFields ignoreFields)
    {
        return compareFields(sourceDocument, targetDocument, ignoreFields == null ? new MatchFields() : ignoreFields);
    }

    private static boolean isIgnored(Field field, MatchFields ignoreFields)
    {
        // A null ignore set means nothing is skipped at this level.
        if (ignoreFields == null)
            return false;

        // Fields are matched by path name, so one entry skips that field wherever that path
        // occurs.
        return ignoreFields.contains(field.getPathName());
    }

    private static boolean compareFields(Field sourceField, Field targetField, MatchFields ignoreFields)
    {
        boolean fieldsDiffer = false;

        //If field should not be ignored, compare and update sync type.
        if (!isIgnored(sourceField, ignoreFields))
        {
            // Object and array fields are tested first because they recurse into their children.
            // byte[] and Pattern need their own branches because their own equals only matches the
            // same instance, so equal content would otherwise show as differing.
            if (sourceField instanceof ObjectField && targetField instanceof ObjectField)
            {
                if (compareObjectFields((ObjectField) sourceField, (ObjectField) targetField, ignoreFields))
                {
                    sourceField.setSyncType(SyncType.DIFFERING_SOURCE_SIDE);
                    targetField.setSyncType(SyncType.DIFFERING_TARGET_SIDE);
                    fieldsDiffer = true;
                }
            }
            else if (sourceField instanceof ArrayField && targetField instanceof ArrayField)
            {
                if (compareArrayFields((ArrayField) sourceField, (ArrayField) targetField, ignoreFields))
                {
                    sourceField.setSyncType(SyncType.DIFFERING_SOURCE_SIDE);
                    targetField.setSyncType(SyncType.DIFFERING_TARGET_SIDE);
                    fieldsDiffer = true;
                }
            }
            else if (sourceField.getValue() instanceof byte[] && targetField.getValue() instanceof byte[])
            {
                if (compareRawByteArrayFields((byte[]) sourceField.getValue(), (byte[]) targetField.getValue()))
                {
                    sourceField.setSyncType(SyncType.DIFFERING_SOURCE_SIDE);
                    targetField.setSyncType(SyncType.DIFFERING_TARGET_SIDE);
                    fieldsDiffer = true;
                }
            }
            else if (sourceField.getValue() instanceof Pattern && targetField.getValue() instanceof Pattern)
            {
                if (comparePatternFields((Pattern) sourceField.getValue(), (Pattern) targetField.getValue()))
                {
                    sourceField.setSyncType(SyncType.DIFFERING_SOURCE_SIDE);
                    targetField.setSyncType(SyncType.DIFFERING_TARGET_SIDE);
                    fieldsDiffer = true;
                }
            }
            else
            {
                //Only fields with the same name but different values are marked as differing.
                if (Objects.equals(sourceField.getName(), targetField.getName()) && !Objects.equals(sourceField.getValue(), targetField.getValue()))
                {
                    sourceField.setSyncType(SyncType.DIFFERING_SOURCE_SIDE);
                    targetField.setSyncType(SyncType.DIFFERING_TARGET_SIDE);
                    fieldsDiffer = true;
                }
            }
        }

        // The pairing is recorded even when the field is ignored or equal, so every compared field
        // points at its counterpart.
        sourceField.setCorrespondingField(targetField);
        targetField.setCorrespondingField(sourceField);

        return fieldsDiffer;
    }

    private static boolean compareObjectFields(ObjectField sourceObjectField, ObjectField targetObjectField, MatchFields ignoreFields)
    {
        boolean fieldsDiffer = false;

        // Source fields with no same-named target field are marked source-only, together with all
        // their descendants.
        for (Field sourceField : sourceObjectField.getFields())
        {
            if (ignoreFields.contains(sourceField))
                continue;

            Field targetField = targetObjectField.getField(sourceField.getName());

            if (targetField == null)
            {
                sourceField.setSyncTypeForAll(SyncType.SOURCE_ONLY_SOURCE_SIDE);
                fieldsDiffer = true;
            }
            else
            {
                if (compareFields(sourceField, targetField, ignoreFields))
                {
                    fieldsDiffer = true;
                }
            }
        }

        // This pass only looks for target-only fields. Fields present on both sides were already
        // compared in the first pass and are not compared again.
        for (Field targetField : targetObjectField.getFields())
        {
            if (ignoreFields.contains(targetField))
                continue;

            Field sourceField = sourceObjectField.getField(targetField.getName());

            if (sourceField == null)
            {
                targetField.setSyncTypeForAll(SyncType.TARGET_ONLY_TARGET_SIDE);
                fieldsDiffer = true;
            }
        }

        return fieldsDiffer;
    }

    /**
     * Compares array elements by index: the element at position i in the
     * sourceArrayField is compared with the element at the same position in
     * the targetArrayField.
     * <p/>
     * Extra elements on the sourceArrayField are marked as source-only, extra
     * elements on the targetArrayField are marked as target-only. Arrays of
     * differing length are always reported as differing.
     */
    private static boolean compareArrayFields(ArrayField sourceArrayField, ArrayField targetArrayField, MatchFields ignoreFields)
    {
        // A length mismatch alone counts as differing, even when every shared position matches.
        // For example, [a, b] against [a, b, c] differs because of the extra c.
        boolean fieldsDiffer = (sourceArrayField.getNumChildren() != targetArrayField.getNumChildren());

        //Mark all sourceArrayField fields beyond target end as source only fields
        for (int i = targetArrayField.getNumChildren(); i < sourceArrayField.getNumChildren(); i++)
        {
            Field sourceField = sourceArrayField.getElement(i);
            //There isn't an ignoreType for SourceOnly, so
            //We have to ignore everything of a particular
            //path
            if (!ignoreFields.contains(sourceField))
            {
                sourceField.setSyncTypeForAll(SyncType.SOURCE_ONLY_SOURCE_SIDE);
            }
        }

        //Mark all targetArrayField fields beyond source end as target only fields
        for (int i = sourceArrayField.getNumChildren(); i < targetArrayField.getNumChildren(); i++)
        {
            Field targetField = targetArrayField.getElement(i);
            //There isn't an ignoreType for TargetOnly, so
            //we have to ignore everything of a particular
            //path
            if (!ignoreFields.contains(targetField))
            {
                targetField.setSyncTypeForAll(SyncType.TARGET_ONLY_TARGET_SIDE);
            }
        }

        //compare array elements in common
        for (int i = 0; i < Math.min(sourceArrayField.getNumChildren(), targetArrayField.getNumChildren()); i++)
        {
            Field sourceField = sourceArrayField.getElement(i);

            if (!ignoreFields.contains(sourceField))
            {
                Field targetField = targetArrayField.getElement(i);

                // The pair is skipped if either element is ignored.
                if (!ignoreFields.contains(targetField))
                {
                    //For array fields of free-typed, heterogeneous elements,
                    //mimic the object field compare and recurse
                    if (compareFields(sourceField, targetField, ignoreFields))
                    {
                        fieldsDiffer = true;
                    }
                }
            }
        }

        return fieldsDiffer;
    }

    private static boolean compareRawByteArrayFields(byte[] sourceRawByteArrayField, byte[] targetRawByteArrayField)
    {
        return !Arrays.equals(sourceRawByteArrayField, targetRawByteArrayField);
    }

    private static boolean comparePatternFields(Pattern sourceFieldPattern, Pattern targetFieldPattern)
    {
        // Two patterns are treated as equal when both the regex text and the flags match. For
        // example, "a+" with CASE_INSENSITIVE differs from "a+" with no flags.
        return !(sourceFieldPattern.pattern().equals(targetFieldPattern.pattern()) && sourceFieldPattern.flags() == targetFieldPattern.flags());
    }
}
