package org.cydatec.core.vfs;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.cydatec.core.utils.PathUtils;
import org.cydatec.core.vfs.metadata.VFSMetadataFactory;
import org.cydatec.core.vfs.metadata.VFSMetadataHandler;
import org.cydatec.core.vfs.security.SecurityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Path helpers for the user and common space markers, and helpers for
 * metadata files and their XML form.
 */
public final class VFSUtils implements MapperConstants {

    private VFSUtils() {
    }

    /**
     * @param virtualPath path to check
     * @return whether the path holds the [user] or [users] marker
     */
    public static boolean isUserSpaceSpecific(final String virtualPath) {
        return virtualPath.indexOf(USERSPACE) >= 0 || virtualPath.indexOf(USERSPACE_ROOT) >= 0;
    }

    /**
     * Replaces [user] with the current principal's own space and [users]
     * with the root of all user spaces.
     * @param virtualPath path holding a user space marker
     * @return the path as it lies in the VFS tree
     */
    public static String spliceUserSpaceInToPath(final String virtualPath) {
        String userSpace = USERSPACE_ROOT_PATH_NAME + "/" + SecurityUtils.getThreadPrincipalName();
        return virtualPath.replace(USERSPACE, userSpace).replace(USERSPACE_ROOT, USERSPACE_ROOT_PATH_NAME);
    }

    /**
     * Replaces the path element of the user spaces' root with [users], so
     * that the masked path maps to the same place.
     * @param virtualPath spliced path
     * @return the masked path
     */
    public static String maskUserSpaceRoot(final String virtualPath) {
        String element = "/" + USERSPACE_ROOT_PATH_NAME;
        String masked = virtualPath.replace(element + "/", "/" + USERSPACE_ROOT + "/");
        if (masked.endsWith(element)) {
            masked = masked.substring(0, masked.length() - element.length()) + "/" + USERSPACE_ROOT;
        }
        return masked;
    }

    /**
     * @param virtualPath path to check
     * @return whether the path holds the [common] marker
     */
    public static boolean isCommonSpaceSpecific(final String virtualPath) {
        return virtualPath.indexOf(COMMONSPACE) >= 0;
    }

    /**
     * Drops the [common] path element.
     * @param virtualPath path that may hold the marker
     * @return the path without it
     */
    public static String stripOutCommonSpaceFlag(final String virtualPath) {
        String stripped = virtualPath.replace(COMMONSPACE + "/", "");
        if (stripped.endsWith(COMMONSPACE)) {
            stripped = stripped.substring(0, stripped.length() - COMMONSPACE.length());
        }
        return stripped;
    }

    /**
     * Packs the handler into a new document and returns it as indented XML.
     * @param handler metadata handler, ACL or ACE
     * @return the XML text, empty when the handler packs to nothing
     */
    public static String metadataToString(final VFSMetadataHandler handler) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element element = handler.pack(doc);
            if (element == null) {
                return "";
            }
            doc.appendChild(element);
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new VFSInternalError("Cannot write metadata as XML: " + e);
        }
    }

    /**
     * Lists the metadata files directly in a directory.
     * @param dir the directory
     * @param excludeDirMetadata whether to leave out the directory's own metadata
     * @return paths of the metadata files
     */
    public static String[] getAllMetadataPaths(final File dir, final boolean excludeDirMetadata) {
        List paths = new ArrayList();
        String dirPath = PathUtils.normalisePath(dir.getPath(), true);
        String[] names = listNames(dir);
        for (int i = 0; i < names.length; i++) {
            if (names[i].endsWith(VFSMetadataFactory.META_EXTENSION)
                && !(excludeDirMetadata && names[i].equals(VFSMetadataFactory.META_EXTENSION))
                && new File(dir, names[i]).isFile()) {
                paths.add(dirPath + names[i]);
            }
        }
        return (String[]) paths.toArray(new String[paths.size()]);
    }

    /**
     * Lists the directories directly in a directory.
     * @param dir the directory
     * @return their paths, each ending in "/"
     */
    public static String[] getAllSubdirectoryPaths(final File dir) {
        List paths = new ArrayList();
        String dirPath = PathUtils.normalisePath(dir.getPath(), true);
        String[] names = listNames(dir);
        for (int i = 0; i < names.length; i++) {
            if (new File(dir, names[i]).isDirectory()) {
                paths.add(dirPath + names[i] + "/");
            }
        }
        return (String[]) paths.toArray(new String[paths.size()]);
    }

    /**
     * The names in a directory in sorted order, none when it cannot be read.
     */
    static String[] listNames(final File dir) {
        String[] names = dir.list();
        if (names == null) {
            return new String[0];
        }
        Arrays.sort(names);
        return names;
    }
}
