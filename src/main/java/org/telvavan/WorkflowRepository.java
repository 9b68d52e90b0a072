/*
 * Storage contract for a workflow file: loading yields a workflow or error text, write saves one,
 * and a condition label for each parent and child pair is kept alongside.
 */
package org.telvavan;

import java.util.Map;

public interface WorkflowRepository {
	public String getFilename();
	public void write(WorkflowInterface workflow);
	public String getErrorStream();
	public boolean isError();
	public WorkflowInterface getWorkflow();
	public Map<String, String> getConditionMap();
	public void changeRepository(String filename);
	public String getFullFilePath();
	public void setWorkflow(WorkflowInterface workflow);
	public void setConditionMap(Map<String, String> conditionMap);
}
