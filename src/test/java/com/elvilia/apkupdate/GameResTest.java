/*
 * Robolectric tests of updateGame against the resList entries of the served config. The update
 * helper waits for the next updateEnd call and returns its state. The tests expect 1 after a
 * listed zip unpacks and records its version, and 0 for a missing, broken or unreachable zip. For
 * unlisted games the result depends on what already exists on disk. Other tests check that
 * start-up unpacks game0 before passing on the page, and that a call made before any config was
 * loaded fetches it.
 */
package com.elvilia.apkupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameResTest extends UpdateTestBase {
    /**
     * Copy-on-write lists, so the listener can add from another thread while the test thread
     * reads.
     */
    final List<Integer> progress = new CopyOnWriteArrayList<>();
    final List<Integer> ends = new CopyOnWriteArrayList<>();

    String game(String name, int version, String url) {
        return "{\"name\":\"" + name + "\",\"version\":" + version + ",\"url\":\"" + url + "\"}";
    }

    /** updateGame as an app calls it, until updateEnd; gives its state */
    int update(String gameName) throws Exception {
        // Counting earlier ends lets one test call update several times and read only this call's
        // state.
        final int before = ends.size();
        manager.updateGame(activity, gameName, new UpdateResListener() {
            @Override
            public void updateProgress(int value) {
                progress.add(value);
            }

            @Override
            public void updateEnd(int state) {
                ends.add(state);
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ends.size() > before;
            }
        });
        return ends.get(before);
    }

    @Test
    public void updateGameUnpacksListedGame() throws Exception {
        serve("game2.zip", zip("index.html", "<html/>", "img/a.txt", "a"));
        serveConfig("{\"versionCode\":3,\"resList\":[" + game("game2", 2, server.url("game2.zip")) + "]}");
        startUp();
        assertTrue(manager.needUpdateGame("game2"));

        assertEquals(1, update("game2"));
        // The last progress value must be 100, the percentage after the final read.
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertTrue(new File(ApkUpdateManager.BASE_PATH, "game2/index.html").isFile());
        assertTrue(new File(ApkUpdateManager.BASE_PATH, "game2/img/a.txt").isFile());
        assertEquals(2, manager.getGameVersion(app, "game2"));
        assertFalse(manager.needUpdateGame("game2"));
    }

    @Test
    public void brokenDownloadEndsWithZero() throws Exception {
        serve("game4.zip", "not a zip".getBytes());
        serveConfig("{\"versionCode\":3,\"resList\":[" + game("game3", 2, server.url("game3.zip")) + ","
                + game("game4", 2, server.url("game4.zip")) + "]}");
        startUp();
        // game3.zip is never served, so its request gets 404.
        assertEquals(0, update("game3"));
        assertEquals(0, update("game4"));
        server.stop();
        // With the server stopped, the request fails with an IOException instead of a status code.
        assertEquals(0, update("game4"));
    }

    @Test
    public void unlistedGameEndsByWhatIsThere() throws Exception {
        serveConfig("{\"versionCode\":3,\"resList\":[" + game("game2", 2, server.url("game2.zip")) + "]}");
        startUp();
        // game1 is not in resList yet still ends with 1; game5 ends with 0 until a game5 folder
        // exists under BASE_PATH.
        assertEquals(1, update("game1"));
        assertEquals(0, update("game5"));
        new File(ApkUpdateManager.BASE_PATH, "game5").mkdir();
        assertEquals(1, update("game5"));
    }

    @Test
    public void startUpUnpacksGameHallFirst() throws Exception {
        serve("game0.zip", zip("index.html", "<html/>"));
        serveConfig("{\"versionCode\":3,\"resList\":[" + game("game0", 1, server.url("game0.zip")) + "]}");
        manager.checkUpdate(app, activity, false, new ApkUpdateListener() {
            @Override
            public void showNextActivity(String url) {
                // The page entry records whether game0's index.html existed when the listener ran,
                // so "true" shows the unpack came first.
                pages.add(url + " " + new File(ApkUpdateManager.BASE_PATH, "game0/index.html").isFile());
            }
        });
        waitForPages(1);
        settle();
        assertEquals(Arrays.asList(LOCAL_PAGE + " true"), pages);
        assertEquals(1, manager.getGameVersion(app, "game0"));
    }

    @Test
    public void calledWithoutConfigFetchesIt() throws Exception {
        startUp();
        assertTrue(manager.gameResInfoMap.isEmpty());

        // The config is served only after start-up found none, so updateGame begins with an empty
        // map.
        serveConfig("{\"versionCode\":3,\n\n\"resList\":[" + game("game2", 2, server.url("game2.zip")) + "]}");
        // This first call ends with 0; the map then gains game2, showing the call also fetched the
        // config.
        assertEquals(0, update("game2"));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return manager.gameResInfoMap.containsKey("game2");
            }
        });
        serve("game2.zip", zip("index.html", "<html/>"));
        assertEquals(1, update("game2"));
    }
}
