/*
 * Binary search tree of Element records keyed by an int. It is stored in an array and linked by
 * array indices, with index 0 as a sentinel meaning no node. Equal keys go along the gte side, so
 * findElement walks that chain and picks the entry whose slot fields match. findElement leaves in
 * prev the last node it visited, and insertElement links the new element under that node, so an
 * insert has to follow a search that missed. Element indices come from a stack of free indices,
 * and the array grows by allocsize when the stack is empty.
 */
package oracle.ias.cache;

class SlotTree {
    /**
     * Indexed by element id; tree[0] is the sentinel, and removeElement clears any links written
     * to it.
     */
    Element tree[];
    /**
     * Stack of free element indices; tstack is the index of its top, or -1 when it is empty.
     */
    int freeSlots[];
    int allocsize;
    int tstack;
    int treesize;
    int root;
    /**
     * Last node visited by a failed findElement, used by insertElement; 0 means the new element
     * becomes the root.
     */
    int prev;
//
// Slot 0 is unused in the element tree. Good so we
// can use 0 to mean null;
//
    public SlotTree(int allocsize){
        this.tree = new Element[allocsize];
        this.allocsize = allocsize;
        this.tstack = -1;
        this.treesize = 0;
        this.root = 0;
        this.prev = 0;
    }

    /**
     * Returns the matching element or null; prev is 0 after a hit or on an empty tree.
     */
    Element findElement(int key,Object name,String qualifier,int regnum,boolean initFlag){
        int tmpidx=root;
        Mdslot slot;
        if(tmpidx==0){
            prev=0;
            return(null);
        }
        Element tele = tree[tmpidx];
        while(tmpidx!=0){
            while(tmpidx!=0 && tele.key!= key){
            prev=tmpidx;
            if(key< tele.key)
                tmpidx= tele.lt;
            else
                tmpidx= tele.gte;
            tele=tree[tmpidx];
            }
            // A key match whose slot differs moves on along the gte chain, where further equal
            // keys are kept.
            while(tmpidx!=0 && tele.key==key){
                slot=tele.slot;
                // Only slots whose OBJECT_LOADER state bit matches initFlag can match. Region and name
                // are compared when both regnum and the slot's region are nonzero, otherwise qualifier
                // and name.
                if(initFlag == ((slot.state & CacheInternal.OBJECT_LOADER)!=0)){
                if(regnum !=0 && slot.regionNumber != 0 ){
                    if((slot.regionNumber ==regnum) && (slot.name.equals(name))){
                    prev=0;
                    return(tele);
                    }
                }
                else {
                    if(slot.qualifier.equals(qualifier) && (slot.name.equals(name))){
                        prev=0;
                        return(tele);
                    }
                }
                }
                prev=tmpidx;
                tmpidx=tele.gte;
                tele=tree[tmpidx];
                }
        }
        return(null);
    }
    void insertElement(Element newEl){
// if tree is empty,  root==0
        int newidx=newEl.elid;
        int key=newEl.key;
        // After a miss, the prev node's child on the chosen side is 0, so the new element gets no
        // child there. The side test matches the one findElement used: smaller keys go to lt,
        // equal or greater keys to gte.
        if(prev!=0){

// insert to tree
            Element pele = tree[prev];
            if(pele.key <= key){
            newEl.gte = pele.gte;
            tree[newEl.gte].parent=newidx;
            pele.gte=newidx;
            }
            else{
            newEl.lt = pele.lt;
            tree[newEl.lt].parent=newidx;
            pele.lt= newidx;
            }
        }
        else
            root=newidx;
        newEl.parent=prev;
// set prev for next operation - use  find again
           prev=0;
       }

    /**
     * Unlinks an element without freeing it. When the element has two children, one child takes
     * its place and the other subtree is hung where key order is kept.
     */
    void removeElement(int delidx){
        Element delEl = tree[delidx];
        Element e = tree[delEl.parent];
        // When the root is deleted, the sentinel is made to look like its parent, pointing at it
        // from the side of the child that will replace it. The general code below then relinks
        // through the sentinel. The else belongs to the inner if.
        if(delEl.parent == 0)
           if(delEl.lt==0){
                root=delEl.gte;
                e.gte=delidx;
           }
        else{
                root=delEl.lt;
                e.lt=delidx;
           }
             // The left kid is promoted. Its old gte subtree holds keys between its own key and
             // the deleted key, so it becomes the left child of the smallest node in the deleted
             // element's gte subtree. For example, if P.lt is D and D has kids A and B, with B
             // having no left kid: P.lt becomes A, B.lt gets A's old gte, and A.gte becomes B.
             if(e.lt == delidx){
               if(delEl.lt!=0){
               e.lt = delEl.lt;
               Element e2 = tree[e.lt];
               e2.parent = delEl.parent;
// setting promoted node's right kid to delidx's right a kid, if any.
               if(delEl.gte != 0){
               int gkid=delEl.gte;
               e=tree[gkid];
               while(e.lt!= 0)
                   {
// get extreme left of gkid's kid
                        gkid=e.lt;
                        e=tree[gkid];
                   }
                   e.lt=e2.gte;
                    tree[e.lt].parent=gkid;
                    e2.gte= delEl.gte;
                    tree[delEl.gte].parent=delEl.lt;
               }
               }
               else{
               e.lt = delEl.gte;
               tree[delEl.gte].parent = delEl.parent;
               }
             }
             else if (e.gte==delidx){
               Element e2 = tree[delEl.gte];
               if(delEl.gte != 0){
               e.gte = delEl.gte;
               e2.parent = delEl.parent;
               if(delEl.lt != 0){
                   int lkid=delEl.lt;
                   e=tree[lkid];
                   while(e.gte!=0){
                   lkid=e.gte;// keep lkid back one level
                   e=tree[lkid];
               }
               e.gte = tree[delEl.gte].lt;
               tree[e.gte].parent=lkid;
// now put left tree under promoted gte
               tree[delEl.gte].lt = delEl.lt;
               tree[delEl.lt].parent=delEl.gte;
               }
               }
               else{
               e.gte = delEl.lt;
               tree[delEl.lt].parent = delEl.parent;
               }
             }
// Reinstate sentinel
       Element sentinel = tree[0];
       // Links written to tree[0] above, when a child index was 0, are cleared so the sentinel
       // points nowhere.
       sentinel.parent=0;
       sentinel.lt=0 ; sentinel.gte=0;
// reset deleted element
       delEl.lt=delEl.gte=delEl.parent=0;
     }

    /**
     * Frees the element's slot and pushes its index back; the stack has room for one entry per
     * element.
     */
    void freeElement(int idx){
        if( tree[idx].slot != null)
        tree[idx].slot.free();
        freeSlots[++tstack]=idx;
    }

    Element getElement(int idx){
          return tree[idx];
    }

    /**
     * When the stack is empty, the array grows by allocsize and the stack is refilled so lower
     * indices come off first. For example, with allocsize 4 the first call builds elements 0 to 3
     * with stack [3,2,1,0]; index 0 on top is skipped and 1 is returned, then 2 and 3. The next
     * call grows the array to 8 and returns 4.
     */
    Element getFreeElement(){
        if(tstack<0){
            int oldsize=treesize;
            treesize = treesize+allocsize;
            // The stack is rebuilt rather than copied because it is empty at this point.
            freeSlots= new int[treesize];
            Element tmpTree[] = new Element[treesize];
            int i=0;
            for(;i<oldsize;i++)
                tmpTree[i]=tree[i];
            tree = tmpTree;
            tstack=allocsize-1;
            i=tstack;
            while(i>=0){
                    tree[oldsize]=  new Element();
                    tree[oldsize].elid=oldsize;
                    freeSlots[i--]=oldsize++;
            }
        }

        // slot 0 is never handed out
        if(freeSlots[tstack]==0)
            tstack--;
            int elid = freeSlots[tstack];
            tstack--;
            return(tree[elid]);
        }

    /**
     * Prints root, prev and every element holding a slot to standard output.
     */
    public void dumpSlots(){
          Element e;
	  System.out.println(" root = "+root+" prev = "+prev);
          for(int i=0;i<treesize;i++){
              e = tree[i];
              if(e.slot != null){
	      System.out.print(" id "+i+" ");
              e.printElement();
              e.slot.printSlot();
              System.out.println();
              }
            }
        }

    /**
     * Scans every element linearly for a slot whose qualifier equals key and whose name equals
     * qid. Its instance number, record number and file name must match too, and a null qualifier,
     * name or file name never matches. Returns the first such element, or null.
     */
    Element getElement(Object qid,String key,int qcode,
                 int md, String fname){
        int j=0;
        Element e;
	Mdslot slot;
        while(j<treesize) {
            e=tree[j];
            slot = e.slot;
            if(   (slot != null)
               && (slot.qualifier != null && slot.qualifier.equals(key)
               && (slot.name!=null && slot.name.equals(qid))
               && (slot.instNum == qcode)
               && (slot.mdRecNum == md)
               && (slot.fileName != null && slot.fileName.equals(fname)) )){
            return(e);
            }
        j++;
        }
        return(null);
    }
    /**
     * Traces the elements that hold a named slot, printing the bucket header only before the first
     * one.
     */
    void dump(int index)	{
                 boolean once = true;
                   Element e;
	           for(int i=0;i<treesize;i++)    {
               		e = tree[i];
                     if (e.slot != null && e.slot.name != null) {
                            if (once) {
                                 CacheInternal.trace("<<< Bucket " + index +" >>>");
                                 once = false;
                            }
                       	    CacheInternal.trace (" ElementId " + i + " ");
                            e.dump();
                            e.slot.dump();
            	     }
                }
   }
}
