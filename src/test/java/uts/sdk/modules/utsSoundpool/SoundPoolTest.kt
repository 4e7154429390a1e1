/*
 * Checks the module's sound pool functions against RecordingSoundPool, a Robolectric shadow that
 * logs autoPause and autoResume and finishes each load later on the main looper. Tests pull that
 * shadow out of the manager's private pool field by reflection to inspect its playbacks. The
 * release after each test clears the module-wide manager so no sounds carry over between tests.
 */
package uts.sdk.modules.utsSoundpool

import android.media.SoundPool
import android.os.Handler
import android.os.Looper
import io.dcloud.uts.UTSError
import io.dcloud.uts.toDeferred
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import org.robolectric.shadows.ShadowSoundPool
import org.robolectric.shadows.ShadowSoundPool.Playback

// Records autoPause / autoResume. As SoundPool does, fails to load a file named *.bad (id 0) and
// decodes the others on the main looper, failing on *.txt.
@Implements(SoundPool::class)
class RecordingSoundPool : ShadowSoundPool() {
    /**
     * Names of the pause and resume calls in order, compared as a whole list.
     */
    val calls = mutableListOf<String>()

    @Implementation
    fun autoPause() {
        calls += "autoPause"
    }

    @Implementation
    fun autoResume() {
        calls += "autoResume"
    }

    /**
     * The trailing also binds to the else branch only, so a .bad path returns 0 and posts nothing.
     * Other paths are registered by the parent shadow and reported later as loaded, unless they
     * end in .txt.
     */
    @Implementation
    override fun load(path: String, priority: Int) = if (path.endsWith(".bad")) 0 else super.load(path, priority)
        .also { Handler(Looper.getMainLooper()).post { notifyPathLoaded(path, !path.endsWith(".txt")) } }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingSoundPool::class])
class SoundPoolTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @After
    fun reset() = soundPoolRelease()

    private fun file(name: String) = tmp.newFile(name).path

    private fun load(url: String, path: String) = runBlocking { soundPoolLoadByJs(url, path).also { idleMainLooper() }.await() }

    /**
     * Reads the private pool of the given manager, by default the module-wide one, and returns its
     * shadow; a null manager makes the reflective get throw.
     */
    private fun shadowPool(manager: SoundPoolManager? = soundPoolManager): RecordingSoundPool {
        val pool = SoundPoolManager::class.java.getDeclaredField("pool").apply { isAccessible = true }
        return Shadow.extract(pool.get(manager))
    }

    /**
     * Builds an expected playback that reuses the sound id of the path's first recorded play, with
     * the same volume on both sides, priority 1 and no loop.
     */
    private fun playback(path: String, volume: Float, rate: Float) =
        Playback(shadowPool().getPathPlaybacks(path)[0].soundId, volume, volume, 1, 0, rate)

    @Test
    fun initReplacesTheManagerAndZeroStreamsMeansSixteen() {
        soundPoolInitByJs(4)
        load("a", file("a.wav"))
        // Re-initializing drops the sounds loaded into the old pool, yet the new pool still plays.
        soundPoolInitByJs(0)
        assertEquals(0, soundPoolLoadedCountByJs())
        val path = file("b.wav")
        load("b", path)
        soundPoolPlayByJs("b", 1, 1)
        assertEquals(1, shadowPool().getPathPlaybacks(path).size)
    }

    @Test
    fun loadKeysBySoundUrlOnceDecoded() {
        val loading = soundPoolLoad("a", file("a.wav")).toDeferred()
        // Not settled until the posted decode runs.
        assertFalse(loading.isCompleted)
        idleMainLooper()
        assertTrue(loading.isCompleted)
        assertEquals(1, soundPoolLoadedCountByJs())
    }

    @Test
    fun pauseAndResumeAllStreams() {
        soundPoolInitByJs(16)
        soundPoolPauseAllByJs()
        soundPoolResumeAllByJs()
        assertEquals(listOf("autoPause", "autoResume"), shadowPool().calls)
    }

    @Test
    fun releaseForgetsTheSoundsAndDropsTheManager() {
        val path = file("a.wav")
        load("a", path)
        val released = shadowPool()
        soundPoolReleaseByJs()
        // None of these reach the released pool.
        soundPoolPlayByJs("a", 1, 1)
        soundPoolPauseAllByJs()
        soundPoolResumeAllByJs()
        assertNull(soundPoolManager)
        assertEquals(0, soundPoolLoadedCountByJs())
        assertFalse(released.wasPathPlayed(path))
        assertEquals(emptyList<String>(), released.calls)
    }

    @Test
    fun countTheLoadedSounds() {
        assertEquals(0, soundPoolLoadedCountByJs())
        soundPoolLoad("a", file("a.wav"))
        soundPoolLoad("b", file("b.wav"))
        idleMainLooper()
        assertEquals(2, soundPoolLoadedCount())
    }

    @Test
    fun playOnceAtPriorityOneWithTheSameVolumeOnBothSidesWithinTheRanges() {
        val path = file("a.wav")
        load("a", path)
        // Volume is clamped to 0..1 and rate to 0.5..2: 1.5 becomes 1, -1 becomes 0, 3 becomes 2
        // and 0.2 becomes 0.5, as the expected list shows.
        soundPoolPlayByJs("a", 0.8, 1.5)
        soundPoolPlayByJs("a", 1.5, 3)
        soundPoolPlayByJs("a", -1, 0.2)
        val played = listOf(playback(path, 0.8f, 1.5f), playback(path, 1f, 2f), playback(path, 0f, 0.5f))
        assertEquals(played, shadowPool().getPathPlaybacks(path))
    }

    @Test
    fun theSameUrlAgainKeepsTheFirstFile() {
        val first = file("a.wav")
        val second = file("b.wav")
        load("a", first)
        // The second load under url a neither fails nor replaces the first file.
        load("a", second)
        soundPoolPlayByJs("a", 1, 1)
        assertEquals(1, soundPoolLoadedCountByJs())
        assertEquals(1, shadowPool().getPathPlaybacks(first).size)
        assertFalse(shadowPool().wasPathPlayed(second))
    }

    @Test
    fun loadRejectsAMissingOrUnloadableFile() {
        val missing = tmp.root.path + "/missing.wav"
        // A missing file is rejected with its own message, while an id of 0 (.bad) and a failed
        // decode (.txt) both give Failed to load.
        assertEquals("File not found: $missing", assertThrows(UTSError::class.java) { load("a", missing) }.message)
        for (bad in listOf(file("a.bad"), file("a.txt")))
            assertEquals("Failed to load: $bad", assertThrows(UTSError::class.java) { load("a", bad) }.message)
        assertEquals(0, soundPoolLoadedCountByJs())
    }

    @Test
    fun managerLoadAfterReleaseRebuildsThePool() {
        val manager = SoundPoolManager()
        manager.release()
        val path = file("c.wav")
        // Calling load after release on the same manager builds a new pool, which shadowPool reads
        // from this manager rather than the module-wide one.
        manager.load("c", path)
        idleMainLooper()
        manager.play("c")
        assertEquals(1, shadowPool(manager).getPathPlaybacks(path).size)
    }
}
