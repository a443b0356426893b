/*
 * Runs commands on lowest-priority background threads through one process-wide instance. Callers
 * get the instance, optionally registering an application context, and enqueue commands; each
 * command is wrapped in a CommandTask and handed to the executor. clearQueue and removeExcept edit
 * the tasks still waiting in the shared queue.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Process;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CommandQueue {
	
	private static CommandQueue instance = null;
	private final ThreadPoolExecutor executor;
	private static final TimeUnit timeUnit = TimeUnit.SECONDS;
	private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();

	private CommandQueue() {

		// Two core threads, four at most, and a one-second idle timeout for threads beyond the
		// core. Because the LinkedBlockingQueue has no capacity limit, offers to it never fail, so
		// the executor does not start threads beyond the two core ones and at most two commands
		// run at once.
		executor = new ThreadPoolExecutor(2, 4, 1, timeUnit, queue, new PriorityThreadFactory());
	}

	static {
		instance = new CommandQueue();
	}

	public static CommandQueue getInstance() {
		return instance;
	}

	/**
	 * Also keeps the application context, which enqueue(BaseCommand) runs commands with.
	 */
	public static CommandQueue getInstance(Context context) {
		if (context != null) {
			instance.context = context.getApplicationContext();
		}
		return instance;
	}

	private Context context;
	private final RequestFactory requestFactory = new RequestFactory();

	public RequestFactory getRequestFactory() {
		return requestFactory;
	}

	/**
	 * Runs the command with the context last given to getInstance(Context).
	 */
	public void enqueue(BaseCommand command) {
		enqueue(context, command);
	}
	
	public static void enqueue(Context context, BaseCommand command) {
		CommandTask task = new CommandTask(context, command);
		instance.executor.execute(task);
	}
	public void clearQueue(){
		instance.executor.purge();
		ArrayList<Runnable> listQ = new ArrayList<Runnable>(); 
		instance.executor.getQueue().drainTo(listQ);
		for (Runnable r : listQ) {
			instance.executor.remove(r);
		}
	}

	public void removeExcept(int commandCode) {
		instance.executor.purge();
		ArrayList<Runnable> listQ = new ArrayList<Runnable>(); 
		instance.executor.getQueue().drainTo(listQ);
		for (Runnable r : listQ) {
			// The cast holds because enqueue only ever submits CommandTask instances.
			CommandTask task = (CommandTask)r;
			// Tasks whose code differs from commandCode go back on the queue in drained order, and
			// matching ones are dropped.
			if(task.getCommandCode() != commandCode){
				instance.executor.getQueue().add(r);
			}
		}	
	}
	
	
	class PriorityThreadFactory implements ThreadFactory {
		@Override
		public Thread newThread(final Runnable runnable) {
			// the priority is set on the worker thread when it starts running
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
					runnable.run();
				}
			});
			return thread;
		}
	}
}
