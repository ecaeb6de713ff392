package com.talvazo.enterprise.appserv.deployment.hotdeploy;

/**
 * A hot-deployed application as the record file keeps it: its name and the name of the file or
 * directory it came from.
 */
public class HotdeployRecord {

    /**
     * The name must contain no tab or newline, or the record file reads it back wrong.
     */
    private String name;
    /**
     * The file name may contain tabs but no newline.
     */
    private String fileName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
