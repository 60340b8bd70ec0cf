// Stand-in for the host framework's IOC container: a map from id to instance.
package net.zweb.core;

import java.util.HashMap;
import java.util.Map;

public class IOC {

	private Map<String, Object> instances = new HashMap<String, Object>();

	public boolean containsID(String id) {
		return instances.containsKey(id);
	}

	public void registerInstance(String id, Object instance) {
		instances.put(id, instance);
	}

	public Object getInstance(String id) {
		return instances.get(id);
	}
}
