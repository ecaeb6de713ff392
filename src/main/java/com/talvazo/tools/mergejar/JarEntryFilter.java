package com.talvazo.tools.mergejar;

import java.io.IOException;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public interface JarEntryFilter
{
    public boolean accept(JarFile jarFile, JarEntry jarEntry) throws IOException;
}
