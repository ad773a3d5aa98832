package oracle.ias.cache.group;

import oracle.ias.cache.BitMap;

/**
 * Returned by a multicast: the view the message was sent in, so the caller
 * knows which members (bits set at their positions) are expected to reply.
 */
public class ReplyInfo
{
    public int viewId;
    View view;

    public ReplyInfo(View view)
    {
        this.view   = view;
        this.viewId = view.getVid();
    }

    public View getView()
    {
        return view;
    }

    /** one bit on for the position of each member of the view; callers clone it before changing it */
    public BitMap getBitMap()
    {
        return view.getBitMap();
    }
}
