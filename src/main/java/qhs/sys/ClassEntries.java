/*
 * Holds class entries, each a name with its byte codes, in an array with duplicate names removed
 * and sorted by name length and then lexicographic order, so find can look a name up by binary
 * search. The constructor fixes the array once. find reuses one mutable key entry whose tempName
 * carries the searched name, and getEntries hands out deep copies.
 */
package qhs.sys;

import java.util.ArrayList;
import java.util.Collections;

public class ClassEntries {

    public static class ClassEntry {

        public final String name;

        public final byte[] byteCodes;

        /**
         * Set only on the shared search key; when it is non-null, the comparator uses it in place
         * of name for the left operand.
         */
        private String tempName = null;

        public ClassEntry(
                String name,
                byte[] byteCodes
        )
        {
            this.name = name;

            this.byteCodes = byteCodes;
        }

        @Override
        public String toString()
        {
            return name;
        }
    }

    /**
     * Orders by length first, then by String.compareTo; for example "b" sorts before "aa" because
     * it is shorter. Only the first argument's tempName is consulted, so find passes the key
     * first.
     */
    public static class Comparator implements java.util.Comparator<ClassEntry> {

        @Override
        public int compare(
                ClassEntry c1,
                ClassEntry c2
        )
        {
            String tempStr = (c1.tempName != null) ? c1.tempName : c1.name;

            int r = tempStr.length() - c2.name.length();

            if( r != 0 )
            {
                return r;
            }

            return tempStr.compareTo( c2.name );
        }
    }

    private final Comparator comparator = new Comparator();

    private final ClassEntry key = new ClassEntry(
            new String(),
            new byte[0]
    );

    private final ClassEntry[] entryArray;

    public ClassEntries(
            ClassEntry[] entries
    )
    {
        ArrayList<ClassEntry> list = new ArrayList<ClassEntry>();

        try {
            for( ClassEntry entry : entries )
            {
                list.add( entry );
            }

            // delete the same name entry
            for( int i = 0; i < list.size(); i ++ )
            {
                // Removes every later entry whose name equals entry i's, so the first occurrence
                // of a repeated name is kept; j advances only when nothing was removed.
                for( int j = i+1; j < list.size(); )
                {
                    if( comparator.compare(
                                list.get(i),
                                list.get(j)
                            ) == 0
                    )
                    {
                        list.remove( j );
                    }
                    else
                    {
                        j ++;
                    }
                }
            }

            // sort
            Collections.sort(
                    list,
                    comparator
            );

            // assign entryArray
            entryArray = new ClassEntry[ list.size() ];

            list.toArray( entryArray );

        } finally {
            // The temporary list is emptied whether or not building the array succeeded.
            list.clear();
        }
    }

    public ClassEntry find(
            String name
    )
    {
        int index = -1;

        int beginIndex = 0;

        int endIndex = entryArray.length - 1;

        // Loads the searched name into the shared key instead of allocating an entry; it stays set
        // after the call.
        key.tempName = name;

        ClassEntry resultEntry = null;

        while( beginIndex <= endIndex )
        {
            index = ( beginIndex + endIndex ) / 2;

            ClassEntry classEntry = entryArray[ index ];

            int comparedResult = comparator.compare(
                    key,
                    classEntry
            );

            if( comparedResult > 0 )
            {
                beginIndex = index + 1;
            }
            else if( comparedResult < 0 )
            {
                endIndex = index - 1;
            }
            else
            {
                resultEntry = classEntry;

                break;
            }
        }

        // Null when the name is absent or the array is empty, since endIndex then starts at -1 and
        // the loop never runs.
        return resultEntry;
    }

    public int getEntryArrayLength()
    {
        return entryArray.length;
    }

    public ClassEntry[] getEntries()
    {
        ClassEntry[] a = new ClassEntry[ entryArray.length ];

        for( int i = 0; i < a.length; i ++ )
        {
            // Byte codes are cloned, so callers cannot change the stored arrays.
            a[i] = new ClassEntry(
                    entryArray[i].name,
                    entryArray[i].byteCodes.clone()
            );
        }

        return a;
    }
}
