/*
 * Hands out pool indexes 0 to max-1 from an array under one lock, serving the preloaded indexes
 * below min before any higher one.
 */
package oracle.ias.cache;

class PoolMgr {
    PoolInstanceFactory factory;
    int   max;
    int   min;
    Attributes attr;
    private int[] indexStack;
    /**
     * hot counts low indexes in use and top is the next free slot for a high one; e.g. min 2, max
     * 4 yields 0, 1, 2, 3 and then -1.
     */
    private int hot, top;

    private Object lock = new Object();

    PoolMgr(PoolInstanceFactory factory, Attributes attr, int min, int max) { 
        this.min = min;
        this.max = max;
        this.factory = factory;
        this.attr = attr; 
        indexStack = new int[max];
	for (int i = 0;  i < max; i++)
            indexStack[i] = i;
        hot = 0;
        top = min;
    }

    int getIndex() {
	int index = -1;
        synchronized(lock) {
            if (hot < min)
                index = indexStack[hot++];
            else if (top != max)
                index = indexStack[top++];
            return index;
        }
    }

    /**
     * The index must come from getIndex and be released once. It goes back at --hot or --top by
     * its value; e.g. releasing 1 with hot 2 stores 1 at slot 1.
     */
    void releaseIndex(int index) {
        synchronized(lock) {
            if (index < min)
                 indexStack[--hot] = index;
            else 
                indexStack[--top] = index;
       }
    }

    public String toString() {
        String s = "stack:{";
        for (int i = 0; i < indexStack.length; i++) {
            if (i == indexStack.length - 1) 
		s = s + indexStack[i] + "}";
            else 
		s = s + indexStack[i] + ","; 
	 }
	 s = s + "::hot:" + hot;
	 s = s + "::top:" + top;
	 return s;
    }
}
