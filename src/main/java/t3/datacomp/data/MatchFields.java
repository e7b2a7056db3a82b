/*
 * Holds an ordered list of MatchField entries and answers whether a dotted field path is covered
 * by any of them. The copy constructors build a new MatchField for each entry, while toList and
 * iterator hand out the live list, so edits through them change this collection. contains checks
 * entries in order and returns on the first hit: ANY_OCCURRENCE entries match a whole run of
 * dot-separated segments anywhere in the path, and other entries need the exact path.
 */
package t3.datacomp.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import t3.utils.document.Field;

public class MatchFields implements Iterable<MatchField>{

    private List<MatchField> matchFields = new ArrayList<>();
    
    public MatchFields(){
    }
    
    /**
     * A null source gives an empty collection rather than an error.
     */
    public MatchFields(MatchFields matchfields){
        if (matchfields == null)
            return;
        
        for (MatchField matchField : matchfields){
            this.add(new MatchField(matchField)); //deep copy
        }
    }
    
    public MatchFields(List<MatchField> matchFields){
        if (matchFields == null)
            return;
        
        for (MatchField matchField : matchFields){
            this.add(new MatchField(matchField)); //deep copy
        }
    }
    
    /**
     * Returns the backing list itself, so changes made by callers alter this collection.
     */
    public List<MatchField> toList(){
        return this.matchFields;
    }
    
    public MatchField get(int index){
        return this.matchFields.get(index);
    }
    
    public void remove(int index){
        this.matchFields.remove(index);
    }
    
    public void add(MatchField field){
        this.matchFields.add(field);
    }
    
    public boolean isEmpty(){
        return this.matchFields.isEmpty();
    }
    
    public int size(){
        return this.matchFields.size();
    }
    
    
    public void clear(){
        this.matchFields.clear();
    }
    
    /**
     * Compares with == rather than equals, so only that exact instance is removed, and only its
     * first occurrence.
     */
    public void removeByIdentity(Object matchField) {
    	for (int i = 0; i < this.matchFields.size(); i++) {
    		if (this.matchFields.get(i) == matchField) {
    			this.matchFields.remove(i);
    			break;
    		}
    	}
    }
    
    public boolean contains(Field field){
        if (field == null)
            return false;
        
        return this.contains(field.getPathName());
    }
    
    /**
     * With an ANY_OCCURRENCE entry present, fieldName must not be null, since its length is read.
     */
    public boolean contains(String fieldName){
    	boolean isFullFieldNameMatch;
    	int pos;
        for (MatchField matchField : this.matchFields){
            if (matchField.matchType == MatchField.MatchType.ANY_OCCURRENCE) {
            	pos = -1;
            	// An empty name is found at every position, so the search stops past the path end.
            	while (pos < fieldName.length()) {
            		// Searching again from pos + 1 lets later occurrences be tried: entry "b" in
            		// "ab.b" is first found at 1 and rejected because 'a' precedes it, then found
            		// at 3 after a '.', which matches.
            		pos = fieldName.indexOf(matchField.fieldName, pos + 1);
            		if (pos == -1)
            			break;
            		isFullFieldNameMatch = true;
            		// Verify that it is preceded by a '.' or nothing (start of fieldName)
            		if (pos != 0 && fieldName.charAt(pos - 1) != '.')
    	        		isFullFieldNameMatch = false;
    	        	// Verify that it is followed by a '.' or nothing (end of fieldName)
            		if ((pos + matchField.fieldName.length()) < fieldName.length() &&
            			fieldName.charAt(pos + matchField.fieldName.length()) != '.')
            			isFullFieldNameMatch = false;
            		// Found a proper match. Return success
            		if (isFullFieldNameMatch) {
            			return true;
            		}
            	}
            }
            else if (matchField.fieldName.equals(fieldName)){
                return true;
            }
        }
        return false;
    }


    @Override
    public Iterator<MatchField> iterator() {
        return this.matchFields.iterator();
    }
}
