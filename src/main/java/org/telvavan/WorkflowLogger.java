/*
 * Saves task statuses on a daemon thread: every two seconds it rewrites filename.stat with one
 * name-STATUS line per task, the format Workflow.reinitializeTaskStatus reads back.
 */
package org.telvavan;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

public class WorkflowLogger {

	String filename;
	
	WorkflowInterface workflow;
	
	Thread logger;
	
	/**
	 * Volatile so the logger thread sees stopLogger's write; the loop checks it only between
	 * cycles, so the thread exits after its current write and sleep.
	 */
	volatile boolean stop = false;

	public WorkflowLogger(String filename, WorkflowInterface workflow) {
		super();
		this.filename = filename;
		this.workflow = workflow;
	}

	private void logStatusToFile() throws IOException {
		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter (filename+".stat")));
		List<String> taskNames= workflow.getTaskNames();
    	for(String name:taskNames)
    	{
    		out.println(name+"-"+workflow.getTask(name).getStatus().name());
    	}
    	out.flush();
    	out.close();
	}
	
	public void startLogger() {
		logger = new Thread() {
			public void run() {
				while (!stop) {
					try {
						logStatusToFile();
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		};
		logger.setDaemon(true);
		logger.start();
	}
	
	public void stopLogger() {
		stop  = true;
	}
}
