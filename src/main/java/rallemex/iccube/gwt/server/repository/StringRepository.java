package rallemex.iccube.gwt.server.repository;

import rallemex.common.fs.CdVFileSystem;

import java.io.File;

/**
 * A repository of saved strings of one kind: a directory tree whose folders hold one file per saved
 * string.
 */
public abstract class StringRepository
{
    private final CdVFileSystem vfs;
    private final File baseDirectory;

    protected StringRepository(CdVFileSystem vfs, File baseDirectory)
    {
        this.vfs = vfs;
        this.baseDirectory = baseDirectory;
    }

    public CdVFileSystem getVfs()
    {
        return vfs;
    }

    public File getRepositoryBaseDirectory()
    {
        return baseDirectory;
    }

    /**
     * A saved string: its file and its name.
     */
    public static class PersistentStringEntity
    {
        private final File xmlFile;
        private final String name;

        protected PersistentStringEntity(File xmlFile, String name)
        {
            this.xmlFile = xmlFile;
            this.name = name;
        }

        public File getXmlFile()
        {
            return xmlFile;
        }

        public String getName()
        {
            return name;
        }
    }
}
