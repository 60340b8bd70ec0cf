/*
 * Starts the Quartz plug-in the way a host would and schedules every @Schedule task class of this
 * package with a greeting in the run data. It lets the schedules fire for five seconds and then
 * stops them. Each nested Printer subclass prints its run count and the greeting, and the listener
 * prints each cancel.
 */
package zweb.plugins.example;

import java.util.Properties;

import net.zweb.core.ZWeb;
import net.zweb.core.ZWebConfig;
import net.zweb.core.task.Task;
import net.zweb.core.task.annotation.Schedule;
import zweb.plugins.QuartzPlugin;
import zweb.plugins.QuartzTaskManager;

/**
 * The start: does the host's part with the stand-in host of stubs/, and ends by itself.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		// The scan covers this class's own package, so the annotated nested classes below are the
		// tasks that get scheduled.
		settings.setProperty("task", "zweb.plugins.example");
		settings.setProperty("mode", "dev");
		ZWeb zweb = new ZWeb(new ZWebConfig(settings));

		QuartzPlugin plugin = new QuartzPlugin();
		plugin.init(zweb);
		plugin.start();
		((QuartzTaskManager) zweb.getTaskManager()).setListener(new Task.ListenerAdaptor() {
			@Override
			public void onCancel(Task.Context ctx) {
				System.out.println("cancelled a schedule");
			}
		});
		// Arguments are read as key, value pairs, so each run's data holds greeting=hello.
		zweb.getTaskManager().scheduleAll("greeting", "hello");

		// Keeps the main thread alive long enough for the schedules to fire before stop.
		Thread.sleep(5000);
		plugin.stop();
	}

	/**
	 * Prints each run; it has no @Schedule, so the scan skips it.
	 */
	public static class Printer implements Task {
		public void execute(Task.Context ctx) {
			System.out.println(getClass().getSimpleName() + " count=" + ctx.getData().get("count")
					+ " greeting=" + ctx.getData().get("greeting"));
		}
	}

	/**
	 * Fires each second with counts 0, 1 and 2, then is cancelled.
	 */
	@Schedule(period = "1", repeatCount = "3")
	public static class EverySecond extends Printer {
	}

	@Schedule(cron = "*/2 * * * * ?")
	public static class EveryTwoSecondsCron extends Printer {
	}

	@Schedule(delay = "2")
	public static class Delayed extends Printer {
	}

	@Schedule
	public static class Once extends Printer {
	}
}
