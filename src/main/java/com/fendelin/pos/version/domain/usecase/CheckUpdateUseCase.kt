package com.fendelin.pos.version.domain.usecase

import com.fendelin.pos.version.domain.entity.UpdateInfo
import com.fendelin.pos.version.domain.error.Result
import com.fendelin.pos.version.domain.error.VersionError
import com.fendelin.pos.version.domain.repository.IVersionRepository
import com.fendelin.pos.version.domain.service.IVersionService

/**
 * Applies shouldPresentUpdate to the repository's list; the repository may return entries that are
 * never shown.
 */
class CheckUpdateUseCase(
    private val repository: IVersionRepository,
    private val versionService: IVersionService
) {
    /**
     * Check for available updates and filter out versions that shouldn't be presented
     * @param softwareCode Software code
     * @param currentVersion Current app version
     * @return List of updates that should be presented to the user
     */
    suspend operator fun invoke(
        softwareCode: String,
        currentVersion: String
    ): Result<List<UpdateInfo>, VersionError> {
        // Errors pass through untouched; only a successful list is filtered.
        return when (val result = repository.checkForUpdate(softwareCode, currentVersion)) {
            is Result.Success -> {
                // Filter updates based on business rules
                val filteredUpdates = result.value.filter { updateInfo ->
                    versionService.shouldPresentUpdate(updateInfo, currentVersion)
                }
                // An empty list is a Success, meaning nothing to show, not an error.
                Result.Success(filteredUpdates)
            }
            is Result.Error -> {
                result
            }
        }
    }
}
