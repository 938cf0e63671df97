// Stand-in for the zip library (not part of this project): a zip archive, password-protected ones
// included, handing on to zip4j's ZipFile.
package zip;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import zipmodel.ZipEntry;

public class ZipArchive implements Closeable {
    private final ZipFile zipFile;

    public ZipArchive(File file) {
        zipFile = new ZipFile(file);
    }

    public boolean isEncrypted() throws IOException {
        return zipFile.isEncrypted();
    }

    public void setPassword(char[] password) {
        zipFile.setPassword(password);
    }

    public List<ZipEntry> getEntries() throws IOException {
        List<ZipEntry> entries = new ArrayList<>();
        for (FileHeader header : zipFile.getFileHeaders()) {
            entries.add(new ZipEntry(header));
        }
        return entries;
    }

    /** The entry's content, decrypted with the password; a wrong password fails here or while reading. */
    public InputStream getInputStream(ZipEntry entry) throws IOException {
        return zipFile.getInputStream(entry.getHeader());
    }

    @Override
    public void close() throws IOException {
        zipFile.close();
    }
}
