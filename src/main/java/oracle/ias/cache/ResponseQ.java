/*
 * Pool of Response objects indexed by id, with unused ones chained through their next field as a
 * free list. Callers take a slot with getRespSlot and return it with freeRespSlot. Reply handlers
 * locate a slot from a 64-bit message id and pass on the version part, which the Response itself
 * checks. Replies naming a slot outside the array are treated as handled.
 */
package oracle.ias.cache;

class ResponseQ
{
    static final int ALLOC_SIZE = 16;
    /**
     * Every slot created so far; a slot's index equals its id.
     */
    Response[] rList;
    Response freelist;

    ResponseQ()
    {
	growResponseList(ALLOC_SIZE);
    }

    /**
     * Takes the head of the free list, growing the pool by ALLOC_SIZE first when the list is
     * empty.
     */
    synchronized Response getRespSlot(boolean singleReply)
    {
	if ( freelist == null)
	    growResponseList(rList.length+ALLOC_SIZE);
    // remove from freelist
	Response rsp=freelist;
	freelist=rsp.next;
	rsp.singleReply=singleReply;
	return(rsp);
    }

   synchronized void freeRespSlot(int id)
    {
	// The slot goes back on the head of the list, so the most recently freed slot is reused first.
	Response rsp=rList[id];
	rsp.free();
	rsp.next=freelist;
	freelist=rsp;
    }

   /*
    * the upper 32 bits of msgId select the response slot,
    * the lower 32 bits carry its version
    */
    private Response slotFor(long msgId)
    {
	// For example, msgId (3<<32)|7 selects slot 3 and version 7.
	int idx = (int) (msgId>>32);
	// The array reference is read once, so the bounds check and the lookup use the same array even
	// if the pool grows meanwhile.
	Response[] list = rList;
	if (idx < 0 || list == null || idx >= list.length)
	    return null;
	return list[idx];
    }

    /**
     * Returns the Response's answer, or true for an unknown slot so the caller does not retry.
     */
    boolean record(long msgId,int srcId,int status)
    {
	Response rsp = slotFor(msgId);
	if (rsp == null)
	    return(true);
	return(rsp.recordResponse(srcId,status,(int)(msgId&0xFFFFFFFFL)));
    }

    boolean awaitOwnership(long msgId,int srcId,boolean fromMyself,int reject)
    {
	Response rsp = slotFor(msgId);
	if (rsp == null)
	    return(true);
	return(rsp.awaitOwnership(srcId,fromMyself,(int)(msgId&0xFFFFFFFFL), reject));
    }

    void saveSearch(long msgId,Object obj)
    {
	Response rsp = slotFor(msgId);
	if (rsp == null)
	    return;
	rsp.saveSearch((int)(msgId&0xFFFFFFFFL),obj);
    }
    void saveSearchList(long msgId,Object obj)
    {
	Response rsp = slotFor(msgId);
	if (rsp == null)
	    return;
	rsp.saveSearchList((int)(msgId&0xFFFFFFFFL),obj);
    }

    void setParticipants(long msgId,BitMap srcMap, int viewId)
    {
	Response rsp = slotFor(msgId);
	if (rsp == null)
	    return;
	rsp.setParticipants((int)(msgId&0xFFFFFFFFL),srcMap,viewId);
    }

    /**
     * Only slots that already have a participant set are narrowed to the new view's members.
     */
    synchronized void resetParticipants(BitMap liveMap,int newViewId)
       {
          for( int i=0; i< rList.length; i++)
             {
               Response rsp=rList[i];
               if(rsp != null)
                if( rsp.participants != null)
                   rsp.resetPmap(liveMap,newViewId);
             }
       }

    /**
     * Copies the old slots, creates new ones from the old length up to neededLen, and links them
     * in order. For example, growing from 16 to 32 chains slots 16 through 31 with 16 at the head.
     * The free list is replaced rather than joined, which fits getRespSlot because it grows only
     * when the list is empty.
     */
    private synchronized void growResponseList(int neededLen)
    {
	Response[] newlist;
	int oldlen=0;

	newlist=new Response[neededLen];
	int i=0;
	if(rList != null)
	  {
	    oldlen=rList.length;
	    for( ; i< rList.length; i++)
		newlist[i]=rList[i];
	  }
	newlist[i]= new Response(i);
	newlist[i].id = i;
	for( i++; i< neededLen; i++)
            {
             newlist[i]= new Response(i);
             newlist[i].id = i;
             newlist[i-1].next = newlist[i];
            }
	freelist=newlist[oldlen];
	rList=newlist;
    }
}
