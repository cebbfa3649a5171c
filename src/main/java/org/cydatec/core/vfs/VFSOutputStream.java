package org.cydatec.core.vfs;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Overrides FilterOutputStream to ensure close() does a <code>close</code> of
 * the underlying OutputStream and then saves the metadata of the associated
 * mapped object, which releases its lock.
 */
public class VFSOutputStream extends FilterOutputStream {

    private MappedObject mappedObj;

    VFSOutputStream(final OutputStream out,
                    final MappedObject mappedObj) {
        super(out);
        this.mappedObj = mappedObj;
    }

    /**
     * Writes the bytes to the underlying stream in one call.
     */
    public void write(final byte[] b, final int off, final int len) throws IOException {
        out.write(b, off, len);
    }

    /**
     * The wrapped stream closes first, then the metadata is saved.
     */
    public void close() throws IOException {
        super.close();
        mappedObj.closeMetadataAfterWrite();
    }
}
