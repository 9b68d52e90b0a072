package org.telvavan.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.telvavan.TaskProperty;
import org.telvavan.TaskStatus;
import org.telvavan.UiView;
import org.telvavan.WorkflowRepository;
import org.telvavan.XmlWorkflowRepository;

/**
 * Shows the graph of one workflow, the form of the picked task, the Start All and Stop All
 * buttons and the log of status changes.
 */
public class MainPanel implements ParentPanel {

  /**
   * The form is static because UiView and the popup plugin fill and clear it without a panel.
   */
  private static JTextField nameField = new JTextField(12);
  private static JTextField commandField = new JTextField(12);
  private static JTextField delayField = new JTextField(12);
  private static JTextField retriesField = new JTextField(12);
  private static JTextField parentsField = new JTextField(12);
  private static JTextField timeToRetryField = new JTextField(12);

  /**
   * False while the form is cleared, so Save has no task to act on.
   */
  private static boolean formActive = false;

  private JPanel topPanel;
  private JPanel graphContainer;
  private JTextArea logArea;
  private WorkflowRepository workflowRepository;

  /**
   * The view on screen, which the form and the buttons act on.
   */
  UiView uiView;

  public MainPanel() {
    topPanel = new JPanel(new BorderLayout());
    graphContainer = new JPanel(new BorderLayout());
    graphContainer.setPreferredSize(new Dimension(900, 610));
    topPanel.add(graphContainer, BorderLayout.CENTER);
    topPanel.add(createFormPanel(), BorderLayout.EAST);
    logArea = new JTextArea(6, 80);
    logArea.setEditable(false);
    topPanel.add(new JScrollPane(logArea), BorderLayout.SOUTH);
    createGraphPanel("##noname##", true);
  }

  private JPanel createFormPanel() {
    JPanel form = new JPanel(new GridLayout(0, 2, 4, 4));
    form.add(new JLabel("Name"));
    form.add(nameField);
    form.add(new JLabel("Command"));
    form.add(commandField);
    form.add(new JLabel("Delay"));
    form.add(delayField);
    form.add(new JLabel("Max Retries"));
    form.add(retriesField);
    form.add(new JLabel("Parents"));
    form.add(parentsField);
    form.add(new JLabel("Time To Retry"));
    form.add(timeToRetryField);

    JButton saveButton = new JButton("Save");
    saveButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        saveTask();
      }
    });
    form.add(new JLabel());
    form.add(saveButton);

    JButton startAllButton = new JButton("Start All");
    startAllButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        uiView.startAllTasks();
      }
    });
    JButton stopAllButton = new JButton("Stop All");
    stopAllButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        uiView.stopAllTasks();
      }
    });
    form.add(startAllButton);
    form.add(stopAllButton);

    JPanel east = new JPanel(new BorderLayout());
    east.add(form, BorderLayout.NORTH);
    return east;
  }

  /**
   * Hands the form to the view for the picked vertex. Blank numbers count as 0.
   */
  private void saveTask() {
    if (formActive) {
      uiView.saveNewTask(nameField.getText().trim(), commandField.getText().trim(),
          toNumber(delayField), toNumber(retriesField),
          parentsField.getText().trim().split(","), toNumber(timeToRetryField));
    }
  }

  private static int toNumber(JTextField field) {
    String text = field.getText().trim();
    return text.equals("") ? 0 : Integer.parseInt(text);
  }

  /**
   * Where the new repository holds no workflow, its error has been shown and the workflow on
   * screen stays.
   */
  public void createGraphPanel(String fileName, boolean isNew) {
    WorkflowRepository repository = workflowRepository;
    if (isNew) {
      repository = new XmlWorkflowRepository(fileName);
    }
    if (repository.getWorkflow() == null) {
      return;
    }
    workflowRepository = repository;
    if (uiView != null) {
      uiView.stopLogging();
    }
    uiView = new UiView(repository);
    removePropertyList();
    graphContainer.removeAll();
    graphContainer.add(uiView.getGraphPanel(), BorderLayout.CENTER);
    graphContainer.revalidate();
    graphContainer.repaint();
  }

  public JPanel getTopPanel() {
    return topPanel;
  }

  public boolean isCurrentFileNew() {
    return uiView.getFilename().equals("##noname##");
  }

  public void saveUiAndWorkflow() {
    uiView.saveWorkflow();
  }

  public void replaceFileName(String fileName) {
    if (!fileName.equals("##noname##")) {
      uiView.changeFileNameAndSave(fileName);
    }
  }

  /**
   * Task threads call this while they hold the task's lock, so the Swing work is queued on the
   * event thread, not waited for.
   */
  public void addToLog(final String taskName, final TaskStatus status, final String message) {
    final UiView view = uiView;
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        logArea.append(taskName + " " + status.name() + " " + message + "\n");
        view.changeStatus(taskName, status);
      }
    });
  }

  /**
   * Fills the form from a task; null gives an empty form for a vertex that has no task yet.
   */
  public static void populateTaskProperties(TaskProperty property) {
    if (property == null) {
      property = new TaskProperty("", "", "", "", "", "");
    }
    nameField.setText(property.getName());
    commandField.setText(property.getCommand());
    delayField.setText(property.getDelay());
    retriesField.setText(property.getMaxRetries());
    parentsField.setText(property.getParents());
    timeToRetryField.setText(property.getTimeToRetry());
    formActive = true;
  }

  /**
   * Clears the form.
   */
  public static void removePropertyList() {
    populateTaskProperties(null);
    formActive = false;
  }
}
