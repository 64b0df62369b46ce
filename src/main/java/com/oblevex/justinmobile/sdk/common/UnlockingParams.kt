/*
 * Only the nested Builder can create an unlocking mode and technology version pair. The builder
 * starts from STANDARD_MODE and V1, and each setter returns the same builder, so calls chain until
 * build copies the current values.
 */
package com.oblevex.justinmobile.sdk.common

/**
 * Parameters of an unlocking process.
 */
class UnlockingParams private constructor(
    val unlockingMode: UnlockingMode,
    val technologyVersion: TechnologyVersion
) {

    class Builder {
        private var unlockingMode = UnlockingMode.STANDARD_MODE
        private var technologyVersion = TechnologyVersion.V1

        fun unlockingMode(unlockingMode: UnlockingMode): Builder = apply { this.unlockingMode = unlockingMode }

        fun technologyVersion(technologyVersion: TechnologyVersion): Builder =
            apply { this.technologyVersion = technologyVersion }

        fun build(): UnlockingParams = UnlockingParams(unlockingMode, technologyVersion)
    }
}
