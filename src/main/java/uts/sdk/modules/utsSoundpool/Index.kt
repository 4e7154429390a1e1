/*
 * Keeps one shared SoundPoolManager in a global and exposes it as plain functions. Only
 * soundPoolInit and soundPoolLoad create a manager; play, pause, resume and count calls do nothing
 * or return 0 while none exists. Each ByJs function forwards to its plain counterpart, and the
 * load variant hands back a Deferred instead of a promise.
 */
package uts.sdk.modules.utsSoundpool

import io.dcloud.uts.UTSPromise
import io.dcloud.uts.toDeferred

import kotlinx.coroutines.Deferred

// 全局单例管理器对象
var soundPoolManager: SoundPoolManager? = null

// 初始化音频池
fun soundPoolInit(maxStreams: Number) {
    // Releasing the old manager first frees its pool and rejects its loads still decoding before
    // the new one replaces it.
    soundPoolManager?.release()
    // 创建新的管理器实例
    soundPoolManager = SoundPoolManager(maxStreams)
}

// 加载一个音频文件到池中
fun soundPoolLoad(url: String, filePath: String): UTSPromise<Unit> {
    // 如果没有初始化，使用默认参数初始化
    if (soundPoolManager == null) {
        // A load before any init lazily creates a manager with the default 16 streams.
        soundPoolManager = SoundPoolManager()
    }
    return soundPoolManager!!.load(url, filePath)
}

// 播放音频（支持音量和播放速率）
fun soundPoolPlay(url: String, volume: Number, rate: Number) {
    // 可以安全的忽略
    soundPoolManager?.play(url, volume, rate)
}

// 暂停所有音频流
fun soundPoolPauseAll() {
    // 可以安全的忽略
    soundPoolManager?.pauseAll()
}

// 恢复所有暂停的音频流
fun soundPoolResumeAll() {
    // 可以安全的忽略
    soundPoolManager?.resumeAll()
}

// 释放所有资源
fun soundPoolRelease() {
    // 可以安全的忽略
    soundPoolManager?.release()
    // Clearing the global makes later play, pause and count calls no-ops until the next init or
    // load creates a manager.
    soundPoolManager = null
}

// 获取已加载的音频数量
fun soundPoolLoadedCount(): Number {
    // 可以安全的忽略
    return soundPoolManager?.getLoadedCount() ?: 0
}

// 同步版本的函数，供 JS 直接调用

// 同步版本的初始化
fun soundPoolInitByJs(maxStreams: Number) {
    // 直接调用同步方法
    soundPoolInit(maxStreams)
}

// 异步版本的加载方法
suspend fun soundPoolLoadByJs(url: String, filePath: String): Deferred<Unit> {
    // Gives coroutine callers the same load as a Deferred they can await.
    return soundPoolLoad(url, filePath).toDeferred()
}

// 同步版本的播放方法
fun soundPoolPlayByJs(url: String, volume: Number, rate: Number) {
    soundPoolPlay(url, volume, rate)
}

// 同步版本的暂停方法
fun soundPoolPauseAllByJs() {
    // 直接调用同步方法
    soundPoolPauseAll()
}

// 同步版本的恢复方法
fun soundPoolResumeAllByJs() {
    // 直接调用同步方法
    soundPoolResumeAll()
}

// 同步版本的释放方法
fun soundPoolReleaseByJs() {
    // 直接调用同步方法
    soundPoolRelease()
}

// 同步版本的获取加载数量方法
fun soundPoolLoadedCountByJs(): Number {
    // 直接调用同步方法
    return soundPoolLoadedCount()
}
