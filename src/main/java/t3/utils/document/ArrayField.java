/*
 * Wraps a list as a field whose children are built by Field.create, one per element and named by
 * its index, so nested lists and documents become subtrees.
 */
package t3.utils.document;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An array, whose elements are named by their index.
 */
public class ArrayField extends Field
{
    private final List<Field> elements = new ArrayList<>();

    public ArrayField(String name, List<?> value, String parentPathName)
    {
        super(name, value, parentPathName);
        for (int i = 0; i < value.size(); i++)
        {
            // getPathName() is already set by the super constructor, so element 2 of a field at
            // path tags gets the path tags.2.
            elements.add(Field.create(String.valueOf(i), value.get(i), getPathName()));
        }
    }

    public int getNumChildren()
    {
        return elements.size();
    }

    public Field getElement(int index)
    {
        return elements.get(index);
    }

    @Override
    protected Collection<Field> getChildren()
    {
        return elements;
    }
}
