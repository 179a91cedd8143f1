package www.glinkwin.com.glink.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs queued tasks one after another on a single worker thread, in the order they were added.
 * While a task runs, param holds that task's parameter at index 0. After close, the task that is
 * running finishes, the tasks still waiting are dropped and later addTask calls are ignored.
 */
public class ThreadQueue {

	public volatile List<Object> param = new ArrayList<Object>();
	private final LinkedBlockingQueue<Object[]> taskQueue = new LinkedBlockingQueue<Object[]>();
	private volatile boolean run = true;

	public ThreadQueue() {
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				while (run) {
					Object[] task;
					try {
						task = taskQueue.take();
					} catch (InterruptedException e) {
						break;
					}
					// The empty entry put by close only wakes the worker.
					if (!run || task.length == 0) {
						break;
					}
					List<Object> current = new ArrayList<Object>();
					current.add(task[1]);
					param = current;
					((Runnable) task[0]).run();
				}
			}
		}, "ThreadQueue");
		worker.start();
	}

	public void addTask(Runnable r, Object p) {
		if (run) {
			taskQueue.offer(new Object[]{r, p});
		}
	}

	public void close() {
		run = false;
		taskQueue.offer(new Object[0]);
	}
}
