package zweb.plugins.scanned;

import net.zweb.core.task.annotation.Schedule;
import zweb.plugins.QuartzPluginTest;

/**
 * The package that the start test scans: only Annotated is a Task with @Schedule.
 */
public class Scanned {

	@Schedule(period = "1")
	public static class Annotated extends QuartzPluginTest.Recorder {
	}

	public static class Plain extends QuartzPluginTest.Recorder {
	}

	@Schedule
	public static class NotATask {
	}

}
