/*
 * Wraps one File reference, fixed at construction and exposed only through a getter.
 */
package com.aldelin.lib.util.params;

import java.io.File;

public class FileHolder {
    private File file;

    public FileHolder(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
