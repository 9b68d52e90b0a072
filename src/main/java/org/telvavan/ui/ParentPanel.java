package org.telvavan.ui;

import javax.swing.JPanel;

import org.telvavan.TaskStatus;

/**
 * The content of Rube's frame: it holds the workflow on screen and what the menus ask of it.
 */
public interface ParentPanel {

  /**
   * Shows a workflow.
   * @param fileName - the file to load, "##noname##" for a new workflow, or "##existing##"
   * @param isNew - true to load fileName, false to rebuild the graph of the workflow loaded
   */
  public void createGraphPanel(String fileName, boolean isNew);

  /**
   * The panel that the frame shows.
   */
  public JPanel getTopPanel();

  /**
   * True while the workflow on screen has no file.
   */
  public boolean isCurrentFileNew();

  /**
   * Writes the workflow and its layout to its file.
   */
  public void saveUiAndWorkflow();

  /**
   * Saves the workflow under a new file; "##noname##" saves nothing.
   */
  public void replaceFileName(String fileName);

  /**
   * Shows a status change of a task.
   */
  public void addToLog(String taskName, TaskStatus status, String message);
}
