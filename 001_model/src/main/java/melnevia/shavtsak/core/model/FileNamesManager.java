/*
 * Keeps numbered save files named "<base>-N" in one folder as an undo/redo history ordered by N.
 * The constructor scans the folder into a sorted set and deletes the lowest-numbered files beyond
 * 30. Stepping back moves the newest entry onto a redo stack and returns the one before it, and
 * redo moves entries back. Asking for a new save name first deletes every file on the redo stack,
 * then registers the name with the next number.
 */
package melnevia.shavtsak.core.model;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileNamesManager {

    private final File baseFolderFile;
    private final String baseFileName;
    private final Pattern namePattern;
    /**
     * Ordered by N; two names with the same N, such as "-01" and "-1", compare equal, so only one
     * of them is kept.
     */
    private final TreeSet<FileWrapper> filesSet;
    private final LinkedList<FileWrapper> redo;

    private boolean removeOldFiles = true;
    private int amountToKeep = 30;

    public FileNamesManager(File baseFolderFile, String baseFileName) {
        redo = new LinkedList<>();
        // Only names "<base>-" plus digits are tracked; group 1 is the number N used for ordering
        // and for the next save name.
        namePattern = Pattern.compile(Pattern.quote(baseFileName) + "-(\\d+)$");
        this.baseFolderFile = baseFolderFile;
        this.baseFileName = baseFileName;
        // The prefix filter is coarse and the pattern below does the exact check; a null listing
        // leaves the set empty.
        File[] list = baseFolderFile.listFiles(new BaseFileNameFilter());
        filesSet = new TreeSet<>(new FilesComparator());
        Matcher m;
        if (list != null) {
            for (File f : list) {
                m = namePattern.matcher(f.getName());
                if (m.matches()) {
                    filesSet.add(new FileWrapper(f, m));
                }
            }
        }
        if (removeOldFiles && filesSet.size() > amountToKeep)
            cleanOldFiles();
    }

    private void cleanOldFiles() {
        while (filesSet.size() > amountToKeep) {
            // pollFirst takes the lowest N, so the oldest files are deleted first.
            FileWrapper first = filesSet.pollFirst();
            first.file.delete();

        }
    }

    public File getLatestFile() {
        if (filesSet.isEmpty()) {
            return null;
        }
        return filesSet.last().file;
    }

    public boolean isPreviousExists() {
        if (filesSet.size() < 2) {
            return false;
        }
        return true;
    }

    public File getPreviousFile() {
        if (!isPreviousExists())
            return null;
        // Pushing onto the front makes redo return entries in reverse order of undo: undoing 5
        // then 4 leaves 4 first.
        redo.addFirst(filesSet.pollLast());

        return filesSet.last().file;
    }

    public boolean isRedoExists() {
        return !redo.isEmpty();
    }

    public File getRedoFile() {
        if (!isRedoExists())
            return null;
        FileWrapper wrapper = redo.pollFirst();
        filesSet.add(wrapper);
        return wrapper.file;
    }

    public File getNextSaveName() {
        cleanRedo();
        File file = null;
        if (filesSet.isEmpty()) {
            file = new File(baseFolderFile, baseFileName + "-1");
        } else {
            // With "<base>-7" as the newest entry this yields "<base>-8".
            String group = filesSet.last().matcher.group(1);
            file = new File(baseFolderFile, String.format("%s-%d", baseFileName, Integer.parseInt(group) + 1));
        }

        // Only the name is registered; no file is created here, but it now counts as the latest
        // entry.
        filesSet.add(new FileWrapper(file));
        return file;
    }

    public void cleanRedo() {
        // Undone files are deleted from disk, since a new save discards the redo branch.
        for (FileWrapper fileWrapper : redo) {
            fileWrapper.file.delete();
        }
        redo.clear();
    }

    private class FileWrapper {
        private File file;
        private Matcher matcher;

        public FileWrapper(File file, Matcher matcher) {
            this.file = file;
            this.matcher = matcher;
        }

        public FileWrapper(File f) {
            // matches() must succeed before group(1) can be read, which the comparator relies on.
            this(f, namePattern.matcher(f.getName()));
            if (!matcher.matches()) {
                throw new RuntimeException("Wrong file format: " + f.getName());
            }

        }
    }

    private class FilesComparator implements Comparator<FileWrapper> {
        @Override
        public int compare(FileWrapper o1, FileWrapper o2) {
            Matcher m1 = o1.matcher;
            Matcher m2 = o2.matcher;
            String group1 = m1.group(1);
            String group2 = m2.group(1);
            return Integer.parseInt(group1) - Integer.parseInt(group2);
        }
    }

    private class BaseFileNameFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            return name.startsWith(baseFileName);
        }
    }
}
