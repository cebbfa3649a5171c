package org.cydatec.core.vfs;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Overrides FilterInputStream to ensure close() does a <code>close</code> of
 * the underlying InputStream and close on the associated metadata object that
 * was opened - so that, if necessary, a resource locking implementation can
 * be easily up put in place. IOHandlers should not close their supplied
 * resource streams unless they have locally accessed them.
 */
public class VFSInputStream extends FilterInputStream {

    private MappedObject mappedObj;
    
    VFSInputStream(final InputStream in,
                   final MappedObject mappedObj) {
        super(in);
        this.mappedObj = mappedObj;
    }
    
    /**
     * The wrapped stream closes first. If super.close() throws, closeMetadataAfterRead is not
     * reached.
     */
    public void close() throws IOException {
        super.close();        
        mappedObj.closeMetadataAfterRead();
    }
}
