package rallemex.iccube.cluster.master.backup.save;

/**
 * The backups of the server (named in signatures only).
 */
public class M_BackupManagerContainer {
}
