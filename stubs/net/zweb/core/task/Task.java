// Stand-in for the host framework's Task, with its listener and run context.
package net.zweb.core.task;

import java.util.Map;

import net.zweb.core.ZWeb;

public interface Task {

	void execute(Context ctx);

	interface Listener {
		void beforeExecute(Context ctx);

		void afterExecute(Context ctx);

		void onExecuteError(Throwable e, Context ctx);

		void onCancel(Context ctx);
	}

	/**
	 * The default listener: does nothing, but prints the errors that are not thrown on.
	 */
	class ListenerAdaptor implements Listener {
		public void beforeExecute(Context ctx) {
		}

		public void afterExecute(Context ctx) {
		}

		public void onExecuteError(Throwable e, Context ctx) {
			e.printStackTrace();
		}

		public void onCancel(Context ctx) {
		}
	}

	class Context {
		private ZWeb zweb;
		private Map<String, Object> data;

		public Context(ZWeb zweb, Map<String, Object> data) {
			this.zweb = zweb;
			this.data = data;
		}

		public Map<String, Object> getData() {
			return data;
		}
	}
}
