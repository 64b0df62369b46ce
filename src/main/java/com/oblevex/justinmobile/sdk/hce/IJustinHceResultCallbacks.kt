package com.oblevex.justinmobile.sdk.hce

/**
 * Result callbacks of [JustinHce.initialize].
 */
interface IJustinHceResultCallbacks : IJustinHceResultBaseCallbacks
