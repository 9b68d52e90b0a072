/*
 * Empty class with nothing but a no-argument constructor.
 */
package org.telvavan;

public class Read {

    public Read() {
    }
}
