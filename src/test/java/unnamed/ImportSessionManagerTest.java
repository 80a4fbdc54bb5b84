/*
 * Checks how ImportSessionManager keeps import sessions inside a local_import directory under a
 * base folder, and how it sweeps idle sessions. Each test builds a manager over a fresh canonical
 * temporary folder, together with a predicate that the manager uses to decide which paths are
 * links. createSessionDir registers a session as active in the static importSessionDirs set, and
 * releaseSession lets the sweep take it. cleanupStaleSessions then moves released, old sessions
 * into .Trash/local_import. Because the set is static, it outlives each test and must be emptied
 * after every one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

public class ImportSessionManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void clearActive() {
        // Without this, sessions created here would still count as active in the next test and
        // could not be recycled there.
        ImportSessionManager.importSessionDirs.clear();
    }

    private static void assertRejected(String message, ThrowingRunnable action) {
        // The message must match exactly, so rewording a requirement in the manager breaks these
        // assertions.
        assertEquals(message, assertThrows(IllegalArgumentException.class, action).getMessage());
    }

    @Test
    public void sessionsStayInsideTheImportDirectory() throws Exception {
        // The folder is made canonical so the parent comparison below holds even when the
        // temporary folder's path passes through a link.
        File base = tmp.newFolder("cache").getCanonicalFile();
        File linked = new File(base, "linked");
        ImportSessionManager manager = new ImportSessionManager(base, f -> ((File) f).getName().equals("linked"));

        // A prefix the manager does not accept is refused before any directory is made, while
        // "pick_" on the next line is accepted.
        assertRejected("Failed requirement.", () -> manager.createSessionDir("evil_"));
        File session = manager.createSessionDir("pick_");
        assertEquals(new File(base, "local_import"), session.getParentFile());
        assertTrue(session.getName().startsWith("pick_") && session.isDirectory());

        // A session that was just created is still active and has not been released, so it cannot
        // be recycled.
        assertRejected("活跃导入会话不能回收", () -> manager.recycleSession(session));
        assertRejected("导入工作区越界", () -> manager.checkInWorkspace(tmp.getRoot()));
        // Even a sibling inside local_import is out of bounds, so the workspace is narrower than
        // local_import itself.
        assertRejected("导入工作区越界", () -> manager.checkInWorkspace(new File(session.getParentFile(), "other_dir")));
        // The predicate flags "linked", so paths under it are refused as links even though nothing
        // exists on disk there.
        assertRejected("导入拒绝符号链接", () -> manager.checkPathAllowed(new File(linked, "book.txt")));
        // "../x" resolves to local_import/x, which is outside the session, so the path check
        // catches it despite its start.
        assertRejected("导入路径越界", () -> manager.checkPathAllowed(new File(session, "../x")));
    }

    @Test
    public void sweepRecyclesOnlyIdleSessionsOlderThanADay() throws Exception {
        File base = tmp.newFolder("cache").getCanonicalFile();
        ImportSessionManager manager = new ImportSessionManager(base, f -> false);
        // 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms, well past the one-day limit.
        long twoDaysAgo = System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000;

        File stale = manager.createSessionDir("session_");
        File staleFile = new File(stale, "0.txt");
        assertTrue(staleFile.createNewFile());
        File fresh = manager.createSessionDir("session_");
        File active = manager.createSessionDir("pick_");
        manager.releaseSession(stale);
        manager.releaseSession(fresh);
        // Both the directory and its file are aged, so the session counts as old whichever time
        // the sweep reads.
        assertTrue(staleFile.setLastModified(twoDaysAgo) && stale.setLastModified(twoDaysAgo));
        // active is old but never released, which shows that age alone does not get a session
        // swept.
        assertTrue(active.setLastModified(twoDaysAgo));

        ImportSessionManager.cleanupStaleSessions(manager);

        assertFalse(stale.exists());
        assertTrue(fresh.isDirectory());
        assertTrue(active.isDirectory());
        String[] trashed = new File(base, ".Trash/local_import").list();
        assertEquals(1, trashed.length);
        // The trashed copy keeps the session name after an added prefix and "_".
        assertTrue(trashed[0].endsWith("_" + stale.getName()));
    }
}
