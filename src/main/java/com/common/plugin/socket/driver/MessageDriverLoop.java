/*
 * Dispatches queued requests to executors on a fixed set of worker threads. putMessage appends a
 * request to an unbounded queue. Each ExcutorTask thread blocks on take(), looks up the message's
 * interestKey() in executorMap and runs the matching IExecutor; if there is none it runs the
 * IOtherExecutor, or logs a warning when that is null too. Executors can be registered and
 * unregistered while workers run, because the map is concurrent. Workers run only between start()
 * and stop(), and requests still queued at stop() stay in the queue for the next start().
 */
package com.common.plugin.socket.driver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageDriverLoop {

	private final static Logger log = LoggerFactory.getLogger(MessageDriverLoop.class);

	/**
	 * 等待处理的消息
	 */
	private LinkedBlockingQueue<IRequest> loop = new LinkedBlockingQueue<IRequest>();
	/**
	 * 消息执行器
	 */
	private Map<String, IExecutor> executorMap = new ConcurrentHashMap<String, IExecutor>();
	
	private Thread[] threads;
	
	/**
	 * Read and written only inside the synchronized start() and stop(), so a repeated start() or
	 * stop() does nothing.
	 */
	private Boolean startFlag = false;

	private IOtherExecutor otherExecutor;

	/**
	 * 加入驱动器的消息队列中
	 * 
	 * @param msg
	 * @return
	 */
	public boolean putMessage(IRequest msg) {
		// The queue has no bound given, so add returns true and does not block the calling thread.
		return loop.add(msg);
	}

	public MessageDriverLoop() {
		// The default is one worker thread with no fallback executor, which means unknown keys are
		// only logged.
		this(1,null);
	}

	public MessageDriverLoop(int threadNum) {
		this(threadNum, null);
	}
	public MessageDriverLoop(int threadNum,IOtherExecutor otherExecutor){
		ThreadGroup group = new ThreadGroup("message-driver-thread");
		// Threads are created here, and again by stop(), and do not run until start().
		threads = new Thread[threadNum];
		// Counting starts at 1, so the names run from message-driver-thread-1 to -N. A threadNum
		// of 0 gives no workers, and a negative value throws NegativeArraySizeException.
		for(int i=1;i<=threadNum;i++){
			threads[i-1] = new Thread(group, new ExcutorTask(),"message-driver-thread-"+i);
		}
		this.otherExecutor = otherExecutor;
	}

	public synchronized void start() {
		if(startFlag){
			return;
		}
		for (Thread thread : threads) {
			thread.start();
		}
		startFlag = true;
	}
	
	public synchronized void stop() {
		if(!startFlag){
			return;
		}
		for (int i = 0; i < threads.length; i++) {
			Thread thread = threads[i];
			// A finished thread cannot start again, so the next start() gets a fresh one.
			threads[i] = new Thread(thread.getThreadGroup(), new ExcutorTask(), thread.getName());
			thread.interrupt();
		}
		startFlag = false;
	}

	/**
	 * 注册消息
	 * 
	 * @param executor
	 * @return
	 */
	public boolean register(IExecutor executor) {
		// For a duplicate key this returns false and keeps the existing executor. A null key makes
		// ConcurrentHashMap throw NullPointerException.
		if(executorMap.containsKey(executor.registerKey())){
			return false;
		}
		executorMap.put(executor.registerKey(), executor);
		return true;
	}

	/**
	 * 注销消息
	 * 
	 * @param register
	 */
	public void unRegister(String register) {
		executorMap.remove(register);
	}

	/**
	 * 执行逻辑
	 */
	class ExcutorTask implements Runnable {
		@Override
		public void run() {
			while (true) {
				try {
					IRequest request = loop.take();
					IExecutor executor = executorMap.get(request.getMsg()
							.interestKey());
					if (executor == null) {
						if (otherExecutor == null) {
							log.warn("unkown cmd:" + request.getMsg().interestKey());
						}else{
							otherExecutor.execute(request);
						}
					} else {
						executor.execute(request);
					}
				} catch (InterruptedException e) {
					// stop() 中断线程时退出
					Thread.currentThread().interrupt();
					return;
				} catch (Exception e) {
					// Any other exception, including one thrown by an executor, is logged, and the
					// thread goes on to the next request.
					log.error("main loop error", e);
				}
			}
		}
	}
}
