/*
 * Wraps an Android SoundPool so callers load and play sounds by URL. It maps each URL to a sound
 * id. load returns a promise that settles from the pool's load-complete listener, through a
 * callback kept in pending under that sound id. Only loads that decode successfully enter the map.
 * release rejects the waiting loads and drops the pool, and a later load rebuilds the pool through
 * initPool.
 */
package uts.sdk.modules.utsSoundpool

import android.media.AudioAttributes
import android.media.SoundPool

import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSPromise

import java.io.File

open class SoundPoolManager {
    /**
     * URL to sound id, written only after a sample decodes, so getLoadedCount counts finished
     * loads only.
     */
    private var soundMap: Map<String, Number> = Map()
    private var maxStreams: Number = 16
    private var pool: SoundPool? = null
    // Loads still decoding, by sound id
    private val pending = HashMap<Int, (Boolean) -> Unit>()

    constructor(maxStreams: Number = 16) {
        this.maxStreams = maxStreams
        initPool()
    }

    // 初始化或重置 SoundPool 实例
    private fun initPool() {
        // 先释放旧的实例
        if (pool != null) {
            // Rebuilding first releases any existing pool, so only one SoundPool is held at a
            // time.
            pool!!.release()
            pool = null
        }

        // 创建 AudioAttributes
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()

        // 创建 SoundPool 实例（无效的数量时使用默认值 16）
        pool = SoundPool.Builder()
            .setMaxStreams(if (this.maxStreams.toInt() > 0) this.maxStreams.toInt() else 16)
            .setAudioAttributes(audioAttributes)
            .build()
        // A load settles once its sample is decoded (status 0) or not
        pool!!.setOnLoadCompleteListener { _, soundId, status ->
            synchronized(pending) { pending.remove(soundId) }?.invoke(status == 0)
        }
    }

    open fun load(url: String, filePath: String) = UTSPromise<Unit> { resolve, reject ->
        if (pool == null) {
            // After release the pool is null; this rebuilds it with the stored maxStreams so the
            // manager can be reused.
            initPool()
        }

        // A URL already in the map resolves at once; one still decoding is not in the map yet, so
        // a second call starts another load.
        if (soundMap.has(url)) {
            resolve(Unit)
            return@UTSPromise
        }
        if (!File(filePath).exists()) {
            reject(UTSError("File not found: $filePath"))
            return@UTSPromise
        }
        // The lock covers both load and registration, so the listener, which takes the same lock,
        // cannot look up this id before its callback is stored.
        synchronized(pending) {
            val soundId = pool!!.load(filePath, 1)
            // A zero id is treated as immediate failure, and no callback is registered.
            if (soundId == 0) {
                reject(UTSError("Failed to load: $filePath"))
                return@UTSPromise
            }
            // Status 0 stores the URL mapping and then resolves; any other status rejects.
            pending[soundId] = {
                if (it) {
                    soundMap.set(url, soundId)
                    resolve(Unit)
                } else reject(UTSError("Failed to load: $filePath"))
            }
        }
    }

    open fun play(url: String, volume: Number = 1.0, rate: Number = 1.0) {
        if (pool == null) return
        val soundId = soundMap.get(url)
        // Unknown URLs, or URLs still decoding, are silently ignored.
        if (soundId == null) return
        // Clamps volume to 0..1 and rate to 0.5..2; for example, volume 1.5 becomes 1.0 and rate 3
        // becomes 2.0.
        val safeVolume = Math.max(0.0, Math.min(1.0, volume))
        val safeRate = Math.max(0.5, Math.min(2.0, rate))
        // Uses the same volume for the left and right channels, priority 1 and loop 0, so the
        // sound plays once.
        pool!!.play(
            soundId.toInt(),
            safeVolume.toFloat(),
            safeVolume.toFloat(),
            1,
            0,
            safeRate.toFloat()
        )
    }

    open fun pauseAll() {
        pool?.autoPause()
    }

    open fun resumeAll() {
        pool?.autoResume()
    }

    open fun release() {
        soundMap.clear()
        // Loads still decoding fail with the pool.
        synchronized(pending) { pending.values.forEach { it(false) }; pending.clear() }
        // Pending callbacks are cleared before the pool goes, so no load is left waiting.
        pool?.release()
        pool = null
    }

    // 获取当前已加载的音频数量
    open fun getLoadedCount(): Number {
        return soundMap.size
    }
}
