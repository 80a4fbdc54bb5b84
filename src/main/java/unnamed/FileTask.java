/*
 * Acts as one Function1 that dispatches on mode to an operation on the bound receiver: linking a
 * file for export, forwarding an error, opening a file under shared storage, moving a file to the
 * trash, checking a file with isLink2, or passing text on. Every throwable, checked or not, is
 * rethrown unchanged through sneakyThrow, so invoke needs no throws clause.
 */
package unnamed;

import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class FileTask extends FunctionReferenceImpl implements Function1 {
    public final int mode;

    public FileTask(int mode, Object arg, Class clazz, String name, String sourceDir, int splitIndex, int apkSigningVersion, int i) {
        super(mode, arg, clazz, name, sourceDir, splitIndex);
        // The last constructor argument, not the first, chooses the operation in invoke; the first
        // six go to the function reference base.
        this.mode = i;
    }

    @Override
    public final Object invoke(Object t) {
        try {
            Object receiver = this.receiver;
            switch (this.mode) {
                case 0:
                    return ((ExportSession) receiver).link((File) t);
                case 1:
                    ((ErrorCallback) receiver).onError((Throwable) t);
                    return Unit.INSTANCE;
                case 2: {
                    File file = (File) t;
                    LocalImportState action2 = (LocalImportState) receiver;
                    FileImporter primaryImporter = action2.importer;
                    action2.prepare();
                    ArrayList list = action2.loadRoots();
                    File sharedPath = null;
                    for (Object next : list) {
                        File root = (File) next;
                        // Appending "/" stops a sibling from matching: root /storage/a accepts
                        // /storage/a/x.txt but not /storage/ab/x.txt.
                        if (StringUtils.startsWith(file.getPath(), root.getPath() + "/", false)) {
                            sharedPath = root;
                            break;
                        }
                    }
                    // Paths outside every root are refused through Failures.fail; if that call
                    // returns, invoke returns null.
                    if (sharedPath == null) {
                        Failures.fail("不能访问共享存储以外的路径");
                        return null;
                    }
                    primaryImporter.resolveSafe(sharedPath, file);
                    // O_NOFOLLOW makes the open fail when the last path component is a symbolic
                    // link, and O_NONBLOCK keeps the open from waiting on something like a FIFO.
                    FileDescriptor fd = Os.open(file.getPath(),
                            OsConstants.O_RDONLY | OsConstants.O_NOFOLLOW | OsConstants.O_CLOEXEC
                            | OsConstants.O_NONBLOCK, 0);
                    try {
                        // The opened descriptor is checked rather than the path, so directories,
                        // devices and pipes are rejected.
                        if (!OsConstants.S_ISREG(Os.fstat(fd).st_mode)) {
                            throw new IllegalArgumentException("请选择普通文件");
                        }
                        // Runs the same validation again now that the file is open, against the
                        // root found above.
                        primaryImporter.resolveSafe(sharedPath, file);
                        // the opened descriptor must still be the file found at the path
                        StructStat lstat = Os.lstat(file.getPath());
                        StructStat fstat = Os.fstat(fd);
                        if (lstat.st_dev != fstat.st_dev || lstat.st_ino != fstat.st_ino) {
                            throw new IllegalArgumentException("文件路径已改变，请重新选择");
                        }
                        return new FileInputStream(fd);
                    } catch (Exception e) {
                        Os.close(fd);
                        throw e;
                    }
                }
                case 3: {
                    File file = (File) t;
                    LanTransferChannel server = (LanTransferChannel) receiver;
                    // Both the target and the trash folder under filesDir must pass checkPath
                    // before anything is moved.
                    server.checkPath(file);
                    server.checkPath(new File(server.filesDir, "h2read/.Trash"));
                    SourceManager.INSTANCE.moveToTrash(server.activity, file);
                    return Unit.INSTANCE;
                }
                case 4:
                    return LanTransferChannel.isLink2((LanTransferChannel) receiver, (File) t);
                case 5:
                    return LanTransferChannel.isLink2((LanTransferChannel) receiver, (File) t);
                default:
                    ((TextReceiver) receiver).receive((String) t);
                    return Unit.INSTANCE;
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
