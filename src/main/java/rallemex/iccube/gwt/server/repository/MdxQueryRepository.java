package rallemex.iccube.gwt.server.repository;

import rallemex.common.exception.CdRuntimeException;
import rallemex.common.fs.CdVFileSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.Nullable;

/**
 * The saved MDX queries: folders, and one file a query named after it ({@code <name>.icc-mdx}), a
 * properties XML file with the schema name ({@code schema}) and the MDX text ({@code mdx}).
 */
public class MdxQueryRepository extends StringRepository
{
    private static final String EXTENSION = ".icc-mdx";
    private static final String SCHEMA = "schema";
    private static final String MDX = "mdx";

    public MdxQueryRepository(CdVFileSystem vfs, File baseDirectory)
    {
        super(vfs, baseDirectory);
    }

    /**
     * The folders in folder rPath (relative to the base directory), revision folders aside.
     */
    public Iterable<File> getDirectories(String rPath)
    {
        List<File> directories = new ArrayList<File>();
        for (File file : list(rPath))
        {
            if (file.isDirectory() && !CdVFileSystem.isRevFolder(file))
                directories.add(file);
        }
        return directories;
    }

    /**
     * The queries in folder rPath (relative to the base directory).
     */
    public Iterable<Query> getEntries(String rPath)
    {
        List<Query> entries = new ArrayList<Query>();
        for (File file : list(rPath))
        {
            if (isQueryFile(file))
                entries.add(new Query(file));
        }
        return entries;
    }

    /**
     * @return the query of file rPath (relative to the base directory), null when there is none.
     */
    @Nullable
    public Query findEntryByPath(String rPath)
    {
        File file = new File(getRepositoryBaseDirectory(), rPath);
        return isQueryFile(file) ? new Query(file) : null;
    }

    public boolean mkdir(File directory) throws IOException
    {
        Files.createDirectory(directory.toPath());
        return true;
    }

    /**
     * Deletes a query file, or a folder with all it holds.
     */
    public boolean delete(File path)
    {
        return FileUtils.deleteQuietly(path);
    }

    public boolean renameTo(File from, File to) throws IOException
    {
        Files.move(from.toPath(), to.toPath());
        return true;
    }

    private File[] list(String rPath)
    {
        File[] files = new File(getRepositoryBaseDirectory(), rPath).listFiles();
        return files != null ? files : new File[0];
    }

    private static boolean isQueryFile(File file)
    {
        return file.isFile() && file.getName().endsWith(EXTENSION);
    }

    /**
     * A saved query; its file is read when its schema or MDX is asked for.
     */
    public static class Query extends PersistentStringEntity
    {
        @Nullable
        private Properties properties;

        protected Query(File file)
        {
            super(file, file.getName().substring(0, file.getName().length() - EXTENSION.length()));
        }

        @Nullable
        public String getSchemaName()
        {
            return read().getProperty(SCHEMA);
        }

        @Nullable
        public String getContent()
        {
            return read().getProperty(MDX);
        }

        private Properties read()
        {
            if (properties == null)
            {
                Properties read = new Properties();
                try (InputStream in = new FileInputStream(getXmlFile()))
                {
                    read.loadFromXML(in);
                }
                catch (IOException ex)
                {
                    throw new CdRuntimeException("Could not read the MDX query [" + getXmlFile().getAbsolutePath() + "]", ex);
                }
                properties = read;
            }
            return properties;
        }
    }
}
