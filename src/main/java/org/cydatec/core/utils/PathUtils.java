package org.cydatec.core.utils;

import java.io.File;

/**
 * Helpers for "/"-separated paths. A directory path ends in "/", a file path
 * does not.
 */
public final class PathUtils {

    private PathUtils() {
    }

    /**
     * @param path physical path
     * @return whether a file or directory exists there
     */
    public static boolean exists(final String path) {
        return new File(path).exists();
    }

    /**
     * @param path physical path
     * @return whether a file exists there
     */
    public static boolean isFile(final String path) {
        return new File(path).isFile();
    }

    /**
     * @param path physical path
     * @return whether a directory exists there
     */
    public static boolean isDirectory(final String path) {
        return new File(path).isDirectory();
    }

    /**
     * Returns the parent of a path with a trailing "/": both "/a/b/c" and
     * "/a/b/c/" give "/a/b/", and "/" gives "/".
     * @param path file or directory path
     * @return the parent directory path
     */
    public static String dotdot(final String path) {
        String trimmed = path;
        if (trimmed.length() > 1 && trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed.substring(0, trimmed.lastIndexOf('/') + 1);
    }

    /**
     * Returns the last element of a path, keeping its trailing "/", so that
     * dotdot(path) + lastPathElement(path) is the path.
     * @param path file or directory path
     * @return "c" for "/a/b/c" and "c/" for "/a/b/c/"
     */
    public static String lastPathElement(final String path) {
        return path.substring(dotdot(path).length());
    }

    /**
     * Turns "\" into "/", then gives a directory exactly one trailing "/" and
     * a file none.
     * @param path the path to normalise
     * @param isDirectory whether the path names a directory
     * @return the normalised path
     */
    public static String normalisePath(final String path, final boolean isDirectory) {
        String normalised = path.replace('\\', '/');
        while (normalised.endsWith("/")) {
            normalised = normalised.substring(0, normalised.length() - 1);
        }
        return isDirectory ? normalised + "/" : normalised;
    }
}
