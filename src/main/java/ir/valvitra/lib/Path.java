/*
 * Slash-separated path in which backslashes become forward slashes. A trailing slash marks a
 * directory, and a leading "./" or "../" marks a relative path. merge resolves a relative path by
 * stripping its dot segments and cutting one base segment for each "../".
 */
package ir.valvitra.lib;

public class Path {
    String _path;

    public Path() {
    }

    public Path(String path) {
        this(path, false);
    }

    public Path(String path, boolean append_slash) {
        // Replace possible backslashes with forward slashes
        _path = path.replaceAll("\\\\", "/");

        if (append_slash && !is_directory()) {
            _path = _path + "/";
        }
    }

    public boolean is_directory() {
        return _path.endsWith("/");
    }

    public boolean is_relative() {
        return _path.startsWith("./") || _path.startsWith("../");
    }

    /**
     * For example, "a/b/c" gives "a/b", and "a/b/" also gives "a/b", which then reads as a file.
     * With no slash at all, the same object is returned.
     */
    public Path getParent() {
        int pos = _path.lastIndexOf('/');
        if (pos != -1) {
            return new Path(_path.substring(0, pos));
        } else {
            return this;
        }
    }

    public String getLeaf() {
        int end = _path.length();
        if (is_directory()) {
            --end;
        }

        // For example, "a/b/" has end 3, so the search starts at index 2, finds the slash at 1 and
        // yields "b".
        int seg_sep_pos = _path.lastIndexOf('/', end - 1);
        return _path.substring(seg_sep_pos + 1, end);
    }

    public Path merge(String rel_path) {
        Path p = new Path(rel_path);
        return merge(p);
    }

    public Path merge(Path rel_path) {
        if (!rel_path.is_relative()) {
            return rel_path;
        }

        String rest = rel_path._path;
        int nuplevels = 0;
        for (; ; ) {
            if (rest.startsWith("./")) {
                rest = rest.substring(2);
            } else if (rest.startsWith("../")) {
                rest = rest.substring(3);
                ++nuplevels;
            } else {
                break;
            }
        }

        // For example, base "a/b/file" merged with "../x" counts one level for "../" and one for
        // the file, so base is cut to "a" and the result is "a/x".
        String base = _path;
        if (is_directory()) {
            // If _path is a directory, we want its content!
            base = base.substring(0, base.length() - 1);
        } else {
            // A file's own folder is one level up from it.
            ++nuplevels;
        }

        int prev_seg_sep = -1;
        while (nuplevels != 0) {
            prev_seg_sep = base.lastIndexOf('/');
            if (prev_seg_sep == -1) {
                // can't go up any more
                break;
            }

            base = base.substring(0, prev_seg_sep);

            --nuplevels;
        }

        return new Path(base + '/' + rest);
    }

    @Override
    public String toString() {
        return _path;
    }
}
