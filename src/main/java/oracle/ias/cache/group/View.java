/*
 * Holds one membership view: its id, the coordinator's index in the member list and the member
 * addresses, plus a bitmap of member positions built on first use. The bitmap is transient, so a
 * copy received over the wire rebuilds it when first asked. Two views are equal whenever their ids
 * match, whatever their members.
 */
package oracle.ias.cache.group;

import java.io.Serializable;
import java.util.Vector;

import oracle.ias.cache.BitMap;

public class View implements Serializable
{
	/**
	 * A cid of -1 means no coordinator index has been given.
	 */
	int vid = 0, cid = -1;
	Vector members;
	transient BitMap bm = null;

	public View(int vid, int cid, Vector members)
	{
		this.vid = vid;
		this.cid = cid;
		this.members = members;
		bm = null;
	}

	public int getVid()
	{
		return vid;
	}

	public int getCid()
	{
		return cid;
	}

	public Vector getMembers()
	{
		return members;
	}

	public int size()
	{
		return ((members==null)?0:members.size());
	}

	/**
	 * Sizes the bitmap to the highest position plus one and sets each member's bit; for positions
	 * 0, 3 and 5 it has 6 bits with bits 0, 3 and 5 set. It is cached, so later changes to the
	 * member vector are not reflected.
	 */
	public BitMap getBitMap()
	{
	 int size = 0;

		if(bm == null) 
		{
			for(int i = 0; i < members.size(); i ++)
			 if(size < ((Address)(members.elementAt(i))).getPosition())
			 {
				size = ((Address)(members.elementAt(i))).getPosition();
			 }
			bm = new BitMap(size+1);
			for(int i = 0; i < members.size(); i ++)
			{
				bm.setBit(((Address)(members.elementAt(i))).getPosition());
			}
		}
		return bm;
	}

	public String toString()
	{
	 StringBuffer sb = new StringBuffer();
	 	sb.append("Id=");
		sb.append(String.valueOf(vid));
		sb.append(" CId=");
		sb.append(String.valueOf(cid));
		sb.append(" Members=");
		sb.append(members);
		sb.append(" BitMap=");
		sb.append(bm);
		return sb.toString();
	}

	public boolean equals(Object view) 
	{
		if(view == null)
			return false;

		if(((View)view).vid == vid)
			return true;
		else
			return false;
	}
}
