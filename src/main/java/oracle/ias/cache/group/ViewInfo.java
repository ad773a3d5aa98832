/*
 * Bundles this node's state for one view: the view, its id, this node's index among the members
 * and the message buffer used for ordering and delivery. It can be made from an id alone before
 * the view is known, then filled by init, which keeps the same buffer object but reinitializes it
 * for the view. The endpoint list is built on demand and cached; equality follows the contained
 * view.
 */
package oracle.ias.cache.group;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ViewInfo 
{
	View view;
	int viewId;
	byte [] lock = new byte[0];
	Vector epList;
	int index;
	MessageBuffer msgbuf;

	public ViewInfo(int viewId)
	{
		this.viewId = viewId;
		view = null;
		epList = null;
		index = -1;
		msgbuf = new MessageBuffer();
	}

	public ViewInfo(View view)
	{
		this.view = view;
		viewId = view.getVid();
		epList = null;
		// indexOf gives -1 when the local address is not among the members.
		index = this.view.getMembers().indexOf(Transport.getLocalAddress());
		msgbuf = new MessageBuffer(view);
	}

	public ViewInfo(View view, int index)
	{
		this.view = view;
		viewId = view.getVid();
		epList = null;
		this.index = index;
		msgbuf = new MessageBuffer(view);
	}

	public void init(View view)
	{
		this.view = view;
		viewId = view.getVid();
		// Cleared so the next getEPList call rebuilds the list for the new view.
		epList = null;
		index = this.view.getMembers().indexOf(Transport.getLocalAddress());
		msgbuf.init(view);
	}

	public View getView()
	{
		return view;
	}

	public int getViewId()
	{
		return viewId;
	}

	/**
	 * Members with no entry in the transport's endpoint table are skipped, so the list can be
	 * shorter than the view; once cached, endpoints added later are missed until init clears it.
	 */
	public Vector getEPList()
	{
		// Building under the lock lets concurrent first callers share one list instead of each
		// building their own.
		synchronized(lock) {
			if(epList != null) {
				return epList;
			} else {
				Vector result = new Vector();
				Enumeration e = view.getMembers().elements();
				Hashtable ht = Transport.getEndPointList();
				while(e.hasMoreElements()) {
					EndPoint ep = (EndPoint)ht.get((Address)e.nextElement());
					if(ep != null)
						result.addElement(ep);
				}
				epList = result;
			}
			return epList;
		}
	}

	public int getMyIndex()
	{
		return index;
	}

	public MessageBuffer getMessageBuffer()
	{
		return msgbuf;
	}

	public boolean equals(Object o)
	{
	 if (!(o instanceof ViewInfo)) return false;
	 ViewInfo tmp = (ViewInfo)o;
	 View tmpv = tmp.getView();
		return view == null ? tmpv == null : view.equals(tmpv);
	}

	void dump() {
		GroupCommunication.log(
			"--- Begin ViewInfo Dump ---");
		GroupCommunication.log(
			"View="+view);
		msgbuf.dump();
		GroupCommunication.log(
			"--- End ViewInfo Dump ---");
	}
}
