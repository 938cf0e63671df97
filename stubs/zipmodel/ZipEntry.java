// Stand-in for the zip library's entry model (not part of this project): one entry of a ZipArchive,
// handing on to zip4j's FileHeader.
package zipmodel;

import net.lingala.zip4j.model.FileHeader;

public class ZipEntry {
    private final FileHeader header;

    public ZipEntry(FileHeader header) {
        this.header = header;
    }

    public FileHeader getHeader() {
        return header;
    }

    public String getName() {
        return header.getFileName();
    }

    public boolean isDirectory() {
        return header.isDirectory();
    }
}
