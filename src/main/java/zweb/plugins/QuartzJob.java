/*
 * Runs one firing of a cron-scheduled task, taking every input from the job data map that
 * QuartzTaskManager.schedule fills. When the end time has passed or the repeat limit is reached,
 * it cancels its own schedule through the stored task manager instead of running. Otherwise it
 * runs the task between the listener's callbacks.
 */
package zweb.plugins;

import java.util.Date;

import net.zweb.core.task.ScheduleConfig;
import net.zweb.core.task.Task;
import net.zweb.core.task.TaskManager;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class QuartzJob implements Job{
	@Override
	public void execute(JobExecutionContext ctx) throws JobExecutionException {
		Task.Listener listener = (Task.Listener) ctx.getJobDetail().getJobDataMap().get("listener");
		Task.Context context = (Task.Context) ctx.getJobDetail().getJobDataMap().get("ctx");
		// The run count lives in the shared context's data rather than in a field, because Quartz
		// builds a new job instance for each fire.
		Long count = (Long)context.getData().get("count");
		if(count == null){
			count = 0L;
		}
		Task task = (Task)ctx.getJobDetail().getJobDataMap().get("task");
		TaskManager taskManager = (TaskManager)ctx.getJobDetail().getJobDataMap().get("taskManager");
		Object [] args = (Object[]) ctx.getJobDetail().getJobDataMap().get("args");
		Integer maxRepeatCount = (Integer)ctx.getJobDetail().getJobDataMap().get("maxRepeatCount");
		ScheduleConfig  cfg= (ScheduleConfig)ctx.getJobDetail().getJobDataMap().get("scheduleConfig");
		Date endAt = (Date)ctx.getJobDetail().getJobDataMap().get("endAt");
		
		Date now = new Date();
		if(endAt != null && now.after(endAt)){
			taskManager.cancel(cfg.getId(),args);
			return;
		}
		// A limit of zero or less means unlimited; with a limit of 3, fires at counts 0, 1 and 2
		// run, and the fourth fire cancels.
		if(maxRepeatCount > 0 && count >= maxRepeatCount){
			taskManager.cancel(cfg.getId(), args);
			return;
		}
		try {
			listener.beforeExecute(context);
			task.execute(context);
			listener.afterExecute(context);
		}catch(Throwable e){
			//不在抛错
			listener.onExecuteError(e,context);
			return;
		}finally{
			// Failed runs are counted too, since finally runs before the catch's return.
			count++;
			context.getData().put("count", count);
		}
	}
}
