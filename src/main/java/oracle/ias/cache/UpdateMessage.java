/*
 * Carries an update for a key in a named cache and region, together with its groups, update object
 * and creation time. ttlInterval and idleTime start at zero and serialized at false until the
 * setters change them.
 */
package oracle.ias.cache;

import java.io.Serializable;

class UpdateMessage extends Message implements Serializable {
	Groups groups[];

	Object updateObj;
	long createTime;
	long ttlInterval;
	long idleTime;
	boolean serialized;

	UpdateMessage(Object key, String cacheName, String regionName,
			Groups groups[], long timeout, Object uObj, long createT,
			boolean isPutOp) {
		super(key, cacheName, regionName, timeout, isPutOp);
		this.updateObj = uObj;
		this.groups = groups;
		serialized = false;
		this.createTime = createT;
		this.ttlInterval = 0;
		this.idleTime = 0;
	}
  
	void setSerialized() {
		serialized = true;
	}

	void setIdleTime(long idle) {
		idleTime = idle;
	}
  
	void setTtlInterval(long ttl) {
		ttlInterval = ttl;
	}

}
