package com.talvazo.enterprise.appserv.deployment.hotdeploy;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The record file of the hot deployer, plain UTF-8 text: one application a line, its name and
 * its file name separated by a tab.
 */
public class HotdeployRecordFile {

    private final File file;

    public HotdeployRecordFile(File file) {
        this.file = file;
    }

    /** The records; none when the file does not exist. Malformed lines are skipped. */
    public List<HotdeployRecord> getHotdeployRecords() throws IOException {
        List<HotdeployRecord> records = new ArrayList<HotdeployRecord>();
        // A missing file, or a directory at that path, gives an empty list rather than an error.
        if (!file.isFile()) {
            return records;
        }
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            int tab = line.indexOf('\t');
            // Both the name and the file name must be non-empty: "a\tb" is read, but "\tb" and
            // "a\t" are skipped. Only the first tab splits, so later tabs stay in the file name.
            if (tab > 0 && tab < line.length() - 1) {
                HotdeployRecord record = new HotdeployRecord();
                record.setName(line.substring(0, tab));
                record.setFileName(line.substring(tab + 1));
                records.add(record);
            }
        }
        return records;
    }

    /** Replaces the file's content with the records. */
    public void writeHotdeployRecords(Collection<HotdeployRecord> records) throws IOException {
        StringBuilder text = new StringBuilder();
        for (HotdeployRecord record : records) {
            // Nothing is escaped, so a tab in a name or a newline in either field breaks the line
            // format.
            text.append(record.getName()).append('\t').append(record.getFileName()).append('\n');
        }
        // This overwrites the whole file; an empty collection leaves it empty.
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
    }
}
