package org.telvavan;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.telvavan.ui.MainPanel;
import org.telvavan.ui.ParentPanel;

/**
 * A gui front-end to manage a set of tasks and workflows. It maintains a set of
 * tasks and workflows to perform an overall action within the machine.
 */
public class Rube {

  /**
   * Shared by every listener below. Menu actions only exist once the queued setup has set this.
   */
  private static JFrame frame;

  /**
   * Used by addLogEntry as well as the menu listeners. It is null until createRube's queued task
   * or setPanel assigns it.
   */
  private static ParentPanel mainPanel;

  /**
   * Sets up the main frame, including panels and menu bar.
   */
  public static void createRube() {
    // invokeLater runs this on the event dispatch thread, where Swing components must be built.
    // createRube returns before it runs, so frame and mainPanel stay null until then.
    javax.swing.SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        mainPanel = new MainPanel();
        frame = new JFrame("");

        JMenuBar menuBar = new JMenuBar();
        frame.setJMenuBar(menuBar);
        JMenu filemenu = new JMenu("File");
        menuBar.add(filemenu);

        // Create menu items
        JMenuItem newAction = new JMenuItem("New");
        // The menu shortcut mask is the platform's modifier, Ctrl or Command. false makes the
        // stroke fire on key press.
        newAction.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit
            .getDefaultToolkit().getMenuShortcutKeyMask(), false));

        JMenuItem openAction = new JMenuItem("Open");
        openAction.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit
            .getDefaultToolkit().getMenuShortcutKeyMask(), false));

        JMenuItem saveAction = new JMenuItem("Save");
        saveAction.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit
            .getDefaultToolkit().getMenuShortcutKeyMask(), false));

        JMenuItem refreshAction = new JMenuItem("Refresh Workflow");
        refreshAction.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));

        JMenuItem closeAction = new JMenuItem("Exit");

        // Register action listeners
        openAction.addActionListener(new OpenActionListener());
        newAction.addActionListener(new NewActionListener());
        saveAction.addActionListener(new SaveActionListener());
        closeAction.addActionListener(new CloseActionListener());
        refreshAction.addActionListener(new RevertActionListener());

        // Add items to menu bar
        filemenu.add(newAction);
        filemenu.add(openAction);
        filemenu.add(saveAction);
        filemenu.add(refreshAction);
        filemenu.add(closeAction);

        // Closing the window ends the JVM, the same as Exit.
        frame.setDefaultCloseOperation(
            javax.swing.WindowConstants.EXIT_ON_CLOSE);
        frame.setContentPane(mainPanel.getTopPanel());
        frame.pack();
        frame.setVisible(true);
      }
    });
  }

  /**
   * Listener that is used whenever the user selects the Open button
   */
  static class OpenActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      String filename = openFile();
      // "##noname##" is what openFile returns when the dialog is not approved, so a cancelled Open
      // leaves the current graph untouched.
      if (!filename.equals("##noname##")) {
        mainPanel.createGraphPanel(filename, true);
        // The top panel is read again after createGraphPanel, so the frame shows whatever that
        // call leaves as the top panel.
        frame.setContentPane(mainPanel.getTopPanel());
      }
    }

    /**
     * Shows a file chooser for xml files and returns the selection
     * @returns filename or ##noname## if user cancelled
     */
    public String openFile() {
      JFileChooser openDialog = new JFileChooser();
      // The chooser keeps its accept-all option, so non-xml files can still be picked.
      openDialog.addChoosableFileFilter(new XmlFilter());
      int val = openDialog.showOpenDialog(frame);

      if (val == JFileChooser.APPROVE_OPTION) {
        File file = openDialog.getSelectedFile();
        try {
          // The canonical path is absolute with "." and ".." resolved. Its IOException is rethrown
          // unchecked because actionPerformed cannot throw checked exceptions.
          return file.getCanonicalPath();
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
      }

      return "##noname##";
    }
  }

  /**
   * This listener handles the user clicking the New button
   */
  static class NewActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // "##noname##" here marks a workflow with no file behind it, the same marker a cancelled
      // dialog yields.
      mainPanel.createGraphPanel("##noname##", true);
      frame.setContentPane(mainPanel.getTopPanel());
    }
  }

  /**
   * Action listener for the refresh menu item. Recreates the graph panel for
   * the existing workflow and shows it
   */
  static class RevertActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // "##existing##" stands in for a filename, and the flag is false here, unlike Open and New.
      mainPanel.createGraphPanel("##existing##", false);
      frame.setContentPane(mainPanel.getTopPanel());
    }
  }

  /**
   * Listener that handles the user closing Rube. Simply exits the application
   */
  static class CloseActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      System.exit(0);
    }
  }

  /**
   * Listener that handles user save clicks. Tells the panel to save the current
   * workflow to disk if it was opened from disk, otherwise asks for the panel
   * to save as a new file
   */
  static class SaveActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // Only a workflow already tied to a file is saved in place. Otherwise the user picks a name,
      // and a cancelled dialog passes "##noname##" on to replaceFileName.
      if (!mainPanel.isCurrentFileNew()){
        mainPanel.saveUiAndWorkflow();
      } else {
        String newFilename = saveFile();
        mainPanel.replaceFileName(newFilename);
      }
    }

    public String saveFile() {
      JFileChooser saveDialog = new JFileChooser();
      saveDialog.addChoosableFileFilter(new XmlFilter());
      int val = saveDialog.showSaveDialog(frame);

      if (val == JFileChooser.APPROVE_OPTION) {
        File file = saveDialog.getSelectedFile();
        try {
          return file.getCanonicalPath();
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
      }

      return "##noname##";
    }
  }

  // Accepts directories and files with the xml extension
  static class XmlFilter extends FileFilter {
    public boolean accept(File file) {
      // Directories must pass so the user can navigate into them.
      if (file.isDirectory()) {
        return true;
      }
      String extension = Utils.getExtension(file);
      // Only an exact "xml" matches, and a null extension is rejected.
      if ((extension != null) && (extension.equals("xml"))) {
        return true;
      }
      return false;
    }

    public String getDescription() {
      return ".xml";
    }
  }

  /**
   * Accepts a status change from a task and tells the panel to log it
   * @param taskName - name of the task
   * @param status - the new task status
   * @param message - additional information from the task
   */
  public static void addLogEntry(String taskName, TaskStatus status,
      String message) {
    mainPanel.addToLog(taskName, status, message);
  }

  /**
   * Receives a line of output from a running task. Currently does nothing.
   */
  public synchronized static void appendTaskOutput(String output) {
  }

  /**
   * Set the panel.
   */
  public static void setPanel(ParentPanel panel) {
    mainPanel = panel;
  }

  /**
   * Just makes Rube and goes from there.
   */
  public static void main(String[] args) {
    // Returns at once, and the window appears later on the event dispatch thread.
    Rube.createRube();
  }
}
