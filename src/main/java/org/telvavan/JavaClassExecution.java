/*
 * Runs a command line as a Java class in the current JVM. The first space-separated word is loaded
 * as a class name, and its public static main(String[]) is invoked with the remaining words as
 * arguments. A missing class, a missing main, or an exception from the call sets FAILURE. In each
 * failure case the message is kept in the returned CommandOutput and echoed, after the task name,
 * to Rube's task output. A normal return from main gives SUCCESS.
 */
package org.telvavan;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

public class JavaClassExecution implements Command {
    String commandLine;
    /**
     * Created in the constructor and replaced just before main is invoked; the class-not-found and
     * main-not-found paths write into whichever instance is current at that point.
     */
    CommandOutput output;

    public JavaClassExecution(String commandLine) {
        this.commandLine = commandLine;

        output = new CommandOutput();
    }

    @Override
    public CommandOutput run(String taskName) {
        try {
            // For "a.b.Tool x y", the class name is a.b.Tool and the arguments are [x, y].
            String[] commandWords = commandLine.split(" +");
            Class toExecute = Class.forName(commandWords[0]);

            // Takes the public static main that takes a String[]; other methods named main, such
            // as overloads, are passed over.
            Method main = findMain(toExecute);
            if (main == null) {
                output.setStatus(Status.FAILURE);
                output.appendOutput("The main method was not found!!!");
                Rube.appendTaskOutput(taskName);
                Rube.appendTaskOutput("The main method was not found!!!\n");
                return output;
            }

            // A lone class name gives a zero-length argument array, and the copy is skipped.
            String [] arguments = new String[commandWords.length - 1];
            if(commandWords.length > 1) {
                System.arraycopy(commandWords, 1, arguments, 0, commandWords.length - 1);
            }

            // A fresh output, so text from an earlier run is not carried into this one.
            output = new CommandOutput();
            try {
                // The receiver is null because main is static; the cast passes the array as the
                // single String[] argument instead of spreading it as varargs.
                main.invoke(null, (Object)arguments);
            } catch (IllegalAccessException e) {
                output.setStatus(Status.FAILURE);

                // Uses the cause when there is one, otherwise the exception's own text.
                String line = e.getCause() != null ? e.getCause().toString() : e.toString();
                output.appendOutput(line);
                Rube.appendTaskOutput(taskName);
                Rube.appendTaskOutput(line + "\n");
                return output;
            } catch (InvocationTargetException e) {
                output.setStatus(Status.FAILURE);

                // The cause is the exception main itself threw, so its text is reported rather
                // than the wrapper's.
                String line = e.getCause().toString();
                output.appendOutput(line);
                Rube.appendTaskOutput(taskName);
                Rube.appendTaskOutput(line + "\n");
                return output;
            }
        } catch (ClassNotFoundException e) {
            String line = e.getMessage();
            output.setStatus(Status.FAILURE);
            output.appendOutput(line);
            Rube.appendTaskOutput(taskName);
            Rube.appendTaskOutput(line + "\n");
            return output;
        }


        output.setStatus(Status.SUCCESS);
        return output;
    }

    private Method findMain(Class toExecute) {
        // getMethods returns public methods only, inherited ones included, so a non-public main is
        // never found.
        Method[] methods = toExecute.getMethods();

        for (Method method : methods) {
            if (method.getName().equals("main") && Modifier.isStatic(method.getModifiers())
                    && Arrays.equals(method.getParameterTypes(), new Class[] {String[].class})) {
                return method;
            }
        }

        return null;
    }

    @Override
    public boolean kill() {
       // Does nothing and reports false.
       return false;
    }
}
