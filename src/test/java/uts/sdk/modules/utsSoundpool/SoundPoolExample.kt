/*
 * Runs the module's script-facing calls end to end under Robolectric. It starts a 16-stream pool,
 * loads each listed file keyed by its file name and plays those that loaded. It then pauses and
 * resumes all, releases, and prints the loaded count before and after release. A failed load
 * prints its message and the loop moves on to the next path.
 */
package uts.sdk.modules.utsSoundpool

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper.idleMainLooper

// The start: does the script layer's part, with Robolectric as the Android host. Input from
// -Dsounds=a.wav,b.wav -Dvolume=0.8 -Drate=1.5 on the Maven command line.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingSoundPool::class])
class SoundPoolExample {
    @Test
    fun run() = runBlocking {
        val volume = System.getProperty("volume", "1").toDouble()
        val rate = System.getProperty("rate", "1").toDouble()
        val loaded = mutableListOf<String>()
        soundPoolInitByJs(16)
        for (path in System.getProperty("sounds", "").split(",").filter { it.isNotBlank() }) {
            val url = File(path).name
            try {
                // The shadow finishes decoding in a main-looper post, which only runs when the
                // looper is idled on this thread, so awaiting before idling would block.
                soundPoolLoadByJs(url, path).also { idleMainLooper() }.await()
                loaded += url
                println("loaded $url")
            } catch (e: Exception) {
                println(e.message)
            }
        }
        println("loaded count: ${soundPoolLoadedCountByJs()}")
        loaded.forEach { soundPoolPlayByJs(it, volume, rate) }
        soundPoolPauseAllByJs()
        soundPoolResumeAllByJs()
        soundPoolReleaseByJs()
        println("loaded count after release: ${soundPoolLoadedCountByJs()}")
    }
}
