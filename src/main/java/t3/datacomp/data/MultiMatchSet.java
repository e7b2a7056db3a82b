/*
 * Groups the source and target row ids that share one set of match key values, and summarizes the
 * groups where a row matched more than one row on the other side. Callers fill the two id sets
 * through the getters, which return the live sets. matchValuesToString renders keys and values as
 * two comma-separated strings built in one pass, so their positions line up.
 */
package t3.datacomp.data;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math3.util.Pair;

import t3.utils.json.JSONEscapers;
import t3.utils.mongodb.MongoConverter;

public class MultiMatchSet {
    private Map<String, Object> matchValues; //a map of <matchKey, matchValue>
    private Set<Object> sourceRawIds;        //rows that match the criteria on source collection
    private Set<Object> targetRawIds;        //rows that match the criteria on target collection
    
    private MongoConverter mongoConverter;   //for converting values to human-readable and storible forms
    
    /**
     * The map is kept as given, not copied, and both id sets start empty.
     */
    public MultiMatchSet(Map<String, Object> matchValues){
        this.mongoConverter = new MongoConverter();
        
        this.matchValues = matchValues;
        this.sourceRawIds = new HashSet<>();
        this.targetRawIds = new HashSet<>();
    }
    
    public Object getMatchValue(String matchKey){
        return this.matchValues.get(matchKey);
    }
    
    public Set<Object> getSourceRawIds(){
        return this.sourceRawIds;
    }
    
    public Set<Object> getTargetRawIds(){
        return this.targetRawIds;
    }
    
    /**
     * The nth key pairs with the nth value, in the map's iteration order.
     */
    public Pair<String, String> matchValuesToString(){
        StringBuilder sbKeys = new StringBuilder();
        StringBuilder sbValues = new StringBuilder();
        
        boolean isFirst = true;
        for (String matchKey : this.matchValues.keySet()){
            if (!isFirst){
                sbKeys.append(", ");
                sbValues.append(", ");
            }
            else
                isFirst = false;
                
            //escape the strings in case any match key/value has bad characters \t,\n,",\
            sbKeys.append( JSONEscapers.STRING_ESCAPER_DISPLAY.escape( mongoConverter.convertValueToString(matchKey) ) );
            // The value passes through the same converter and escaper as its key.
            sbValues.append( JSONEscapers.STRING_ESCAPER_DISPLAY.escape( mongoConverter.convertValueToString(this.matchValues.get(matchKey)) ) );
        }
        
        return new Pair<String, String>(sbKeys.toString(), sbValues.toString());
    }
    

    /**
     * Returns (source count, target count). A group with 2 source ids and 3 target ids adds 2 to
     * the source count and 3 to the target count. A group with 1 source and 3 targets adds 1 to
     * the source count only, because the target count needs more than one source id.
     */
    public static Pair<Integer, Integer> calcMultiMatchStats( Collection<MultiMatchSet> multiMatches ){
        int nSourceDocsWithMultiMatches = 0;
        int nTargetDocsWithMultiMatches = 0;
        
        for (MultiMatchSet match : multiMatches){
            // Source rows count only when their group holds more than one target row, that is,
            // when each matched several targets.
            if (match.getTargetRawIds().size() > 1)
                nSourceDocsWithMultiMatches += match.getSourceRawIds().size();
            
            if (match.getSourceRawIds().size() > 1)
                nTargetDocsWithMultiMatches += match.getTargetRawIds().size();
        }
        
        return new Pair<Integer, Integer>(nSourceDocsWithMultiMatches, nTargetDocsWithMultiMatches);
    }
    
}
