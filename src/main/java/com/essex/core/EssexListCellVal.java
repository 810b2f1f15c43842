package com.essex.core;

import java.io.File;

/**
 * One file of the files list, shown by its name.
 */
public class EssexListCellVal {
    private final File file;

    public EssexListCellVal(File file)
    {
        this.file = file;
    }

    public String getFullName()
    {
        return file.getAbsolutePath();
    }

    @Override
    public String toString()
    {
        return file.getName();
    }
}
