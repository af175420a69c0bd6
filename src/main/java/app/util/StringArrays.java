package app.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StringArrays {
    /**
     * Either array may be null and is then treated as empty; order is kept, itemLabels first, and
     * two nulls give an empty array.
     */
    public static String[] concatenate(String[] itemLabels, String[] paids) {
        //Combine arrays into a list of strings
        List<String> finalList = new ArrayList<>();
        if (itemLabels != null){
            Collections.addAll(finalList, itemLabels);
        }
        if (paids != null){
            Collections.addAll(finalList, paids);
        }
        //Remove as list and store as string array instead
        return finalList.toArray(new String[finalList.size()]);
    }
}
