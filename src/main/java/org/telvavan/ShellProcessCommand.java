package org.telvavan;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Shell command. Always runs in a shell. This means pipes and redirects are
 * allowed. In addition, the command is an entire command line of this form: <br>
 *
 * "executable arg1". <br> 
 */
class ShellProcessCommand implements Command {
  protected String shellCommand;
  
  protected Process process;
  
  protected CommandOutput output;
  
  static final String HTMLTAG = "<html><p>";

  static final int TIME_TO_WAIT = 10;
  
  protected ExecutorService executor;

  public ShellProcessCommand(String shellCommand) {
    this.shellCommand = shellCommand;
    
    output = new CommandOutput();
    // Output is HTML: this opening tag, "<br>" after every line, and the closing tag only after
    // waitFor returns.
    output.appendOutput(HTMLTAG);
    
    // Two threads drain stdout and stderr at the same time. Reading only one can let the other
    // pipe fill and stall the process.
    executor = Executors.newFixedThreadPool(2);
  }

  public CommandOutput run(String taskName) {
    try {
      process = runCommandInShell(shellCommand);
    } catch (IOException e) {
      output.setStatus(Status.FAILURE);
      return output;
    }
    
    StreamRunnable inputStreamRunner =
      new StreamRunnable(process.getInputStream());
    executor.execute(inputStreamRunner);
    
    StreamRunnable errorStreamRunner =
      new StreamRunnable(process.getErrorStream());
    executor.execute(errorStreamRunner);
    
    int exitValue;
    try { 
      exitValue = process.waitFor();
    } catch (InterruptedException e) {
      output.setStatus(Status.FAILURE);
      return output;
    }

    try {
      executor.shutdown();
      // Once the process has exited, waits at most TIME_TO_WAIT (10) seconds for the readers to
      // take the rest of its output, so the closing tag comes after it. The result is not checked.
      executor.awaitTermination(TIME_TO_WAIT, TimeUnit.SECONDS);
    } catch (InterruptedException e1) {
      throw new RuntimeException(e1);
    }
    output.appendOutput("</p></html>");
    
    if (exitValue == 0) {    
      output.setStatus(Status.SUCCESS);
    } else if (output.getStatus() != Status.KILLED) {
      output.setStatus(Status.FAILURE);
    }
    
    return output;
  }
  
  /**
   * Executes a command on the command line directly.  This shell command allows for the use
   * of the pipe operator (|).  This allows for chaining multiple commands (or lines) of shell
   * command statements.
   * @param command   contains the command statement to execute on the command line.
   * @return          the started process.
   */
  Process runCommandInShell(String command) throws IOException {
    String os = System.getProperty("os.name").toLowerCase();
    String[] execString;
    // Only os.name containing "linux" or "windows" is handled. Anything else throws from run,
    // which only catches IOException.
    if (os.indexOf("linux") >= 0) {
      execString = new String[] { "/bin/sh", "-c", command };
    } else if (os.indexOf("windows") >= 0){
      // /C runs the string and exits, and /S changes how cmd treats surrounding quotes.
      execString = new String[] { "cmd", "/S", "/C", command };
    } else {
      throw new UnsupportedOperationException("Unsupported OS: " + os);
    }
    
    return Runtime.getRuntime().exec(execString);
  }
  
  /**
   * The Class StreamRunnable is the thread worker class which runs the 
   * input and error stream.  Manages the output from an InputStream.
   */
  private class StreamRunnable implements Runnable {

    /** InputStream for reading from a Process. */
    InputStream is;
    
    /**
     * Instantiates a new stream runnable.
     *
     * @param is the IS
     */
    public StreamRunnable(InputStream is) {
      this.is = is;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run() {
      BufferedReader br = new BufferedReader(new InputStreamReader(is));
      String line;
      try {
        while ((line = br.readLine()) != null) {
          // Both readers append to one output, so each line goes in whole with its break.
          synchronized (output) {
            output.appendOutput(line);
            output.appendOutput("<br>");
          }
          Rube.appendTaskOutput(line + '\n');
        }
        is.close();
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }

  public boolean kill() {
    if (process != null) {
      // KILLED is set before destroy so the exit check in run sees it. Returns false when no
      // process has been started yet.
      output.setStatus(Status.KILLED);
      // The shell's own children go first, or they keep running and hold its output open.
      process.descendants().forEach(ProcessHandle::destroy);
      process.destroy();
      return true;
    }
    return false;
  }
}
