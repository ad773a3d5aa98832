/*
 * Names a message by view id, sender index and serial number, and equals compares all three
 * fields.
 */
package oracle.ias.cache.group;

import java.io.Serializable;

class MsgInfo implements Serializable
{
	int viewId;
	int senderIndex;
	long serialNumber;

	public MsgInfo(int vid, int si, long sn)
	{
		viewId = vid;
		senderIndex = si;
		serialNumber = sn;
	}

	public boolean equals(Object o)
	{
		MsgInfo m = (MsgInfo)o;
		if ( (m.viewId == viewId) &&
			 (m.senderIndex == senderIndex) &&
			 (m.serialNumber == serialNumber) )
			return true;
		else
			return false;
	}
}
