/*
 * Reads the file at a path into a list of strings.
 */
package org.telvavan;

import java.util.List;

public interface FileToStringReader {

    public List<String> readFromFile(String path);
}
