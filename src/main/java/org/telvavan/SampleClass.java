/*
 * Prints a test line built from the first two command-line arguments.
 */
package org.telvavan;

public class SampleClass {

  public static void main (String[] args) {
    // Needs at least two arguments; with args "a" "b" it prints "This is a testa b".
    System.out.println("This is a test" + args[0] + " " + args[1]);
  }
}
