/*
 * Empty class holding only a no-argument constructor.
 */
package org.telvavan;

public class Operation {

    public Operation() {
    }

}
