package www.glinkwin.com.glink.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs queued tasks one after another on a single worker thread, in the order they were added.
 * While a task runs, param holds that task's parameter at index 0. After close, the task that is
 * running finishes and the tasks still waiting are dropped; a later addTask starts a new worker,
 * so a screen that closes its queue in onStop can use it again when it comes back.
 */
public class ThreadQueue {

	public volatile List<Object> param = new ArrayList<Object>();
	private LinkedBlockingQueue<Object[]> taskQueue;

	private void start() {
		final LinkedBlockingQueue<Object[]> queue = new LinkedBlockingQueue<Object[]>();
		taskQueue = queue;
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					Object[] task;
					try {
						task = queue.take();
					} catch (InterruptedException e) {
						break;
					}
					// The empty entry put by close ends this worker.
					if (task.length == 0) {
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

	public synchronized void addTask(Runnable r, Object p) {
		if (taskQueue == null) {
			start();
		}
		taskQueue.offer(new Object[]{r, p});
	}

	public synchronized void close() {
		if (taskQueue != null) {
			taskQueue.clear();
			taskQueue.offer(new Object[0]);
			taskQueue = null;
		}
	}
}
