/*
 * Manages the folder of uploaded files belonging to one static book: uploading, listing, creating,
 * renaming, moving and clearing, with results described as JSON. Every operation resolves paths
 * against getRootDirectory, which gives the book a random folder name and saves it on first use.
 * describeFile, relativePath and buildUrl turn a File into its root-relative id and a link. The
 * link uses the book's primary publishing once one is found, and the /r/static/load route
 * otherwise.
 */
package com.zensario.book.domain;

import com.zensario.ErrorType;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Upload;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.util.AppUtils;
import com.zensario.util.FileOps;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class StaticFileManager
{
    private static final Logger logger = Logger.getLogger(StaticFileManager.class.getName());

    /**
     * Maps a client-supplied path to a File under the root. Both "/" and any path whose canonical
     * form equals the root return the root itself; any other sanitised path is joined to the root.
     * Containment is not checked here; upload checks it after choosing the final name.
     */
    private static File resolveSafeFile(StaticFileManager staticFileManager, String relativePath)
    {
        File root = staticFileManager.getRootDirectory();
        if ("/".equals(relativePath))
            return root;

        File result = new File(root, AppUtils.sanitizePath(relativePath));
        try
        {
            if (result.getCanonicalPath().equals(root.getCanonicalPath()))
                return root;
        }
        catch (IOException ex)
        {
            throw new RuntimeException(ex);
        }
        return result;
    }
    
    private final Book book;
    /**
     * Set by buildUrl once a primary publishing is found; while none exists, it stays null and is
     * looked up again on every call.
     */
    private Publishing publishing;
    
    /**
     * Only static books are accepted; any other book fails here with the book_is_not_static
     * message.
     */
    public StaticFileManager(Book book)
    {
        if (!book.isStatic())
            throw new IllegalArgumentException("book_is_not_static");
        
        this.book = book;
    }
    
    public final void upload(HttpServletRequest req)
    {
        final File parent = resolveSafeFile(this, Upload.getDecodedHeader(req, "r-path"));
        final String fileName = Upload.getFileName(req);
        
        // On a name clash, a counter is added before the extension until a free name is found. If
        // report.pdf and report (1).pdf both exist, the upload becomes report (2).pdf; a name with
        // no dot, such as notes, becomes notes (1).
        File target = new File(parent, fileName);
        if (target.exists())
        {   
            String baseName = null;
            String ext = null;
            
            // Splits at the last dot only, so archive.tar.gz keeps archive.tar as its base and gz
            // as its extension.
            int extPosition = fileName.lastIndexOf(".");
            if (extPosition != -1)
            {
                baseName = fileName.substring(0, extPosition);
                ext = fileName.substring(extPosition + 1);
            }

            for (int i = 0; target.exists(); i++)
                if (null == ext)
                    target = new File(parent, String.format("%s (%d)", fileName, i + 1));
                else
                    target = new File(parent, String.format("%s (%d).%s", baseName, i + 1, ext));
        }
        
        File finalTarget = target;
        // Checked after the final name is chosen, so a header path or file name that resolves
        // outside the root is refused before anything is written.
        if (!isInsideDirectory(getRootDirectory(), finalTarget))
            throw new IllegalArgumentException("invalid_file_name");
        try
        {
            // The request body is streamed straight to disk; REPLACE_EXISTING only matters if a
            // file appears between the exists check and the copy.
            Files.copy(req.getInputStream(), finalTarget.toPath(), StandardCopyOption.REPLACE_EXISTING);
            
            logger.info(new StringBuilder("static(")
                .append(book.getId()).append(")_file_uploaded(")
                .append(finalTarget.getAbsolutePath()).append(")").toString());
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }
    
    private static boolean isInsideDirectory(File directory, File file)
    {
        try
        {
            String directoryPath = directory.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Adding the separator stops a sibling such as /static/ab from counting as inside
            // /static/a. The root itself also fails this test, because its path lacks the trailing
            // separator.
            return filePath.startsWith(directoryPath.endsWith(File.separator) ? directoryPath : directoryPath + File.separator);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }
    
    public final File getRootDirectory()
    {
        // The first call for a book without a folder name creates one and saves the book, so
        // reading the root can write to storage.
        String folderName = book.getConfigString("static_file", null);
        if (StringUtils.isBlank(folderName))
        {
            folderName = AppUtils.generateRandomHex();
            book.setConfig("static_file", folderName);
            book.save();
        }
        
        File root = new File(Preference.STATIC_DIR.getDirectory(), folderName);
        FileOps.createDirectory(root);
        
        return root;
    }
    
    public final JsonArray listFileTree()
    {
        JsonArray result = new JsonArray();
        
        File root = getRootDirectory();
        // Lists directories only, which gives a folder tree; files are listed separately by
        // listDirectory.
        File[] children = root.listFiles(File::isDirectory);
        appendChildren(result, children, "");
        
        return result;
    }
    
    private void appendChildren(JsonArray result, File[] children, String _rel)
    {
        if (null == children)
            return;
        
        for (File child : children)
            result.addObject(json -> {
                String name = child.getName();
                // Ids extend the parent's id: a top-level folder img gets /img, and its subfolder
                // icons gets /img/icons.
                String id = String.format("%s/%s", _rel, name);
                json.putString("id", id);
                json.putString("name", name);

                File[] subDirectories = child.listFiles(File::isDirectory);
                // The children key is added only when subfolders exist, so leaf folders carry no
                // children array.
                if (null != subDirectories && subDirectories.length > 0)
                {
                    JsonArray subChildren = new JsonArray();
                    json.putValue("children", subChildren);
                    appendChildren(subChildren, subDirectories, id);
                }
            });
    }
    
    public final JsonArray listDirectory(String relativePath)
    {
        JsonArray result = new JsonArray();
        
        File directory = getFile(relativePath);
        if (directory.isDirectory())
        {
            File[] files = directory.listFiles();
            if (null != files)
            {
                // Sorting by isFile puts directories first, because false sorts before true; names
                // are then compared ignoring case. Folders docs and Img therefore come before
                // files a.txt and B.txt.
                Arrays.sort(files, Comparator.comparing(File::isFile).thenComparing(File::getName, String.CASE_INSENSITIVE_ORDER));
                for (File file : files)
                    result.addValue(describeFile(file));
            }
        }
        
        return result;
    }
    
    private String buildUrl(File file)
    {   
        if (null == publishing)
            publishing = PublishingLookup.findPrimaryByBookId(book.getId());
        
        String fileUrl = "#";
        // Directories and null get "#" instead of a link.
        if (null != file && file.isFile())
        {
            String root = AppUtils.getDomainUrlWithSlash();
            // The trailing slash is trimmed because relativePath starts with one for files under
            // the root; /img/a.png is then appended after the book id or the publishing link.
            if (root.endsWith("/"))
                root = root.substring(0, root.length() - 1);
            
            if (null == publishing)
                fileUrl = root + "/r/static/load/" + book.getId() + relativePath(file);
            else
                fileUrl = root + "/" + publishing.getLink() + relativePath(file);
        }
        return fileUrl;
    }
    
    private String relativePath(File file)
    {
        String absolutePath = file.getAbsolutePath();
        // Removes the root's absolute path and turns backslashes into slashes: root/img/a.png
        // becomes /img/a.png, and the root itself becomes "/".
        String rel = absolutePath.replaceAll(Pattern.quote(getRootDirectory().getAbsolutePath()), "");
        if (StringUtils.isBlank(rel))
            return "/";
        else
            return rel.replaceAll(Pattern.quote("\\"), "/");
    }
    
    public final JsonObject createDirectory(String rel, String name)
    {
        if (StringUtils.isBlank(name))
            throw ErrorType.DIRECTORY_NAME_REQUIRED.newException();
        
        // Commas and ".." sequences are removed from both parts before they are joined; a rel of
        // "/" puts the new folder directly under the root.
        name = name.replace(",", "").replaceAll(Pattern.quote(".."), "");
        if (null != rel)
            rel = rel.replace(",", "").replaceAll(Pattern.quote(".."), "");
        String path;
        if ("/".equals(rel))
            path = name;
        else
            path = rel + "/" + name;
        
        File directory = new File(getRootDirectory(), path);
        if (directory.exists())
            throw ErrorType.DIRECTORY_ALREADY_EXISTS.newException();
        
        FileOps.createDirectory(directory);
        return describeFile(directory);
    }
    
    public final void clearDirectory()
    {
        File root = getRootDirectory();
        try
        {
            FileUtils.cleanDirectory(root);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }
    
    public final File getFile(String relativePath)
    {
        // Uses the same comma and ".." removal as createDirectory before resolving against the
        // root.
        if (null != relativePath)
            relativePath = relativePath.replace(",", "").replaceAll(Pattern.quote(".."), "");
        
        return new File(getRootDirectory(), relativePath);
    }
    
    public static File findIndexFile(File dir)
    {
        // Matches index.html, index.xhtml or index.htm in any letter case; directories with those
        // names are skipped.
        File[] files = dir.listFiles(file -> {
            if (file.isDirectory())
                return false;
            
            String name = file.getName().toLowerCase();
            if (name.equals("index.html") || name.equals("index.xhtml") || name.equals("index.htm"))
                return true;
            return false;
        });
        
        // Without an index file, the directory itself is returned. If several files match, the
        // first in listFiles order is used, and the platform does not fix that order.
        if (null == files || files.length <= 0)
            return dir;
        
        return files[0];
    }
    
    public final JsonObject rename(String relativePath, String newName)
    {
        File existedFile = getFile(relativePath);
        if (!existedFile.exists())
            return null;
        
        // The new name goes through AppUtils.getFileName, and the file stays in its current parent
        // folder.
        File newFile = new File(existedFile.getParent(), AppUtils.getFileName(newName));
        // Returns null, without renaming, when the source is missing or the name is unchanged; a
        // clash with another file throws instead.
        if (newFile.getName().equals(existedFile.getName()))
            return null;
        
        if (newFile.exists())
            throw ErrorType.FILE_ALREADY_EXISTS.newException();
        
        FileOps.renameFile(existedFile, newFile);
        return describeFile(newFile);
    }
    
    private JsonObject describeFile(File file)
    {
        JsonObject json = new JsonObject();
        
        boolean isDirectory = file.isDirectory();
        json.putString("id", relativePath(file));
        json.putString("name", file.getName());
        json.putLong("updateTime", file.lastModified());
        
        // Directories get only the isDirectory flag; files get size and an href from buildUrl
        // instead.
        if (isDirectory)
            json.putBoolean("isDirectory", true);
        else
        {
            json.putLong("size", file.length());
            json.putString("href", buildUrl(file));
        }
        return json;
    }
    
    public final JsonObject moveToDirectory(String original, String directory)
    {
        File file = getFile(original);
        if (!file.exists())
            return null;
        
        if (directory != null)
            directory = directory.replace(",", "").replaceAll(Pattern.quote(".."), "");
        
        // The file keeps its name and moves into the cleaned directory under the root; an existing
        // target throws rather than being overwritten.
        File target = new File(getRootDirectory(), directory + "/" + file.getName());
        if (target.exists())
            throw ErrorType.FILE_ALREADY_EXISTS.newException();
        
        FileOps.renameFile(file, target);
        return describeFile(target);
    }
}
