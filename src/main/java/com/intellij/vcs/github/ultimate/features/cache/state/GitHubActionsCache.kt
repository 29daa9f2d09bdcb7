/*
 * Keeps a project-level, persisted catalog of GitHub Actions: which versions are known for each
 * action name, and for each action reference either a resolved file URL or the message of a failed
 * lookup. Both maps, the set of inaccessible repositories and the last organization scan time are
 * guarded by one read-write lock. getState and loadState copy data to and from InternalCacheState,
 * keying references by their string value. refreshCache starts a local scan and, unless a TTL gate
 * says the last organization scan is recent enough, a remote scan on Dispatchers.IO. Two atomic
 * flags stop either scan from running twice at once.
 */
package com.intellij.vcs.github.ultimate.features.cache.state

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.RoamingType
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.application.smartReadAction
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.psi.search.FilenameIndex
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.vcs.github.ultimate.features.cache.GitHubActionFileNotFoundException
import com.intellij.vcs.github.ultimate.features.cache.GitHubActionName
import com.intellij.vcs.github.ultimate.features.cache.GitHubActionReference
import com.intellij.vcs.github.ultimate.features.cache.GitHubActionVersion
import com.intellij.vcs.github.ultimate.features.cache.providers.LocalFilesProvider
import com.intellij.vcs.github.ultimate.features.cache.providers.RemoteFilesProvider
import com.intellij.vcs.github.ultimate.features.ide.githubActionsSupportEnabled
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jetbrains.plugins.github.api.GHRepositoryCoordinates
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

/**
 * Shared by other code in this package, since it is internal and top-level.
 */
internal val LOG = logger<GitHubActionsCache>()

private const val ORG_SCAN_TTL_REGISTRY_KEY = "github.actions.org.scan.ttl.hours"
/**
 * The default of 168 hours is one week, which orgScanTtlMs turns into 604,800,000 ms.
 */
private const val DEFAULT_ORG_SCAN_TTL_HOURS = 168

/**
 * Time-to-live of an organization scan in milliseconds, taken from the registry (never negative).
 */
internal fun orgScanTtlMs(): Long {
  // A negative registry value becomes 0, and refreshCache only applies the TTL gate when the TTL
  // is above 0.
  val hours = Registry.intValue(ORG_SCAN_TTL_REGISTRY_KEY, DEFAULT_ORG_SCAN_TTL_HOURS).coerceAtLeast(0)
  return TimeUnit.HOURS.toMillis(hours.toLong())
}

@Service(Service.Level.PROJECT)
@State(
  name = "GitHubActionsCache",
  storages = [Storage(value = "\$CACHE_FILE\$", roamingType = RoamingType.DEFAULT, exportable = true)]
)
class GitHubActionsCache(
  internal val project: Project,
  private val coroutineScope: CoroutineScope
) : PersistentStateComponent<InternalCacheState> {

  /**
   * Guards actionsAndVersions, referencesAndFiles, inaccessibleRepos and lastOrgScanAt; every
   * reader and writer in this class goes through it.
   */
  internal val lock = ReentrantReadWriteLock()

  /**
   * Set by compareAndSet in refreshCache and cleared in invokeOnCompletion, so a cancelled or
   * failed job also releases it.
   */
  private val isLocalScanning = AtomicBoolean(false)
  private val isRemoteScanning = AtomicBoolean(false)
  val isScanning: Boolean
    get() = isLocalScanning.get() || isRemoteScanning.get()

  private val actionsAndVersions = mutableMapOf<GitHubActionName, MutableSet<GitHubActionVersion>>()
  private val referencesAndFiles = mutableMapOf<GitHubActionReference, FileUrlOrExceptionMessage>()

  fun listLocalFilesActions(): Set<GitHubActionReference> {
    lock.read {
      return referencesAndFiles.keys.toSet()
    }
  }

  /**
   * Does nothing when GitHub Actions support is off; otherwise the catalog is refreshed only if
   * the project contains something named ".github".
   */
  override fun initializeComponent() {
    if (!githubActionsSupportEnabled()) {
      return
    }

    logger<GitHubActionsCache>().debug("GitHub Actions cache is enabled, need to initialize catalog")
    coroutineScope.launch {
      val folderProcessor = GitHubActionsCacheInitializeComponentProcessorClosure1x1()

      // smartReadAction waits until indexing is finished before querying FilenameIndex, since that
      // index cannot be read earlier.
      smartReadAction(project) {
        FilenameIndex.processFilesByName(".github", true, GlobalSearchScope.projectScope(project), folderProcessor)
      }

      if (folderProcessor.isFound) {
        logger<GitHubActionsCache>().debug("Found .github folder. Initializing GitHub Actions catalog")

        // Not forced, so the remote part of this refresh still obeys the organization scan TTL.
        refreshCache()
      }
    }
  }

  /**
   * Each version set is copied inside the read lock, so the returned state does not change when
   * the cache is updated later.
   */
  override fun getState(): InternalCacheState {
    lock.read {
      return InternalCacheState(
        actionsAndVersions = actionsAndVersions.mapValues { it.value.toSet() },
        referenceAndResult = referencesAndFiles.mapKeys { it.key.value }.toMap(),
        lastOrgScanAt = lastOrgScanAt,
      )
    }
  }

  /**
   * A failure is logged rather than rethrown, so a bad stored state does not break the component;
   * maps cleared before the failure stay empty.
   */
  override fun loadState(state: InternalCacheState) {
    try {
      lock.write {
        actionsAndVersions.clear()
        actionsAndVersions.putAll(state.actionsAndVersions.mapValues { it.value.toMutableSet() }.toMutableMap())

        referencesAndFiles.clear()
        referencesAndFiles.putAll(state.referenceAndResult.mapKeys { GitHubActionReference(it.key) }.toMutableMap())

        lastOrgScanAt = state.lastOrgScanAt
      }
    }
    catch (e: Exception) {
      LOG.warnWithDebug("Cannot load state", e)
    }
  }

  fun getAllActions(): Sequence<GitHubActionName> {
    lock.read {
      // The keys are copied under the lock, so the lazy sequence does not read the live map after
      // the lock is released.
      val actions = actionsAndVersions.keys.toList()
      LOG.debug("GitHubActionsCache.getAllActions found ${actions.size} actions")
      return actions.asSequence()
    }
  }

  fun getVersions(actionName: GitHubActionName): Sequence<GitHubActionVersion> {
    lock.read {
      val versions = actionsAndVersions[actionName]
      LOG.debug("GitHubActionsCache.getVersions for '$actionName' found ${versions?.size ?: 0} versions")
      // The "DefaultActionVersion" entry stays stored but is never returned; an unknown action
      // gives an empty sequence.
      return (versions?.filter { it.value != "DefaultActionVersion" }?.toSet() ?: emptySet()).asSequence()
    }
  }

  fun addVersion(actionRef: GitHubActionName, version: GitHubActionVersion): GitHubActionVersion {
    lock.write {
      actionsAndVersions.computeIfAbsent(actionRef) { mutableSetOf() }.add(version)
    }

    return version
  }

  /**
   * Removes the reference's file entry and its version, and drops the action name entirely once it
   * has no versions left.
   */
  fun deleteEntry(actionReference: GitHubActionReference?) {
    if (actionReference == null) return

    val (ref, version) = actionReference.split()
    lock.write {
      referencesAndFiles.remove(actionReference)
      actionsAndVersions[ref]?.remove(version)

      if (actionsAndVersions[ref]?.isEmpty() == true) {
        actionsAndVersions.remove(ref)
      }
    }
  }

  /**
   * Clearing lastOrgScanAt to 0 makes the next non-forced refreshCache run the remote scan again.
   */
  internal fun reset() {
    lock.write {
      actionsAndVersions.clear()
      referencesAndFiles.clear()
      inaccessibleRepos.clear()
      lastOrgScanAt = 0L
    }
  }

  /**
   * Returns null when the reference was never looked up; a remembered failure is thrown again with
   * its stored message, so it is not retried until the entry is removed.
   */
  @Throws(GitHubActionFileNotFoundException::class)
  fun getActionFileUrl(actionReference: GitHubActionReference): String? {
    lock.read {
      val result = referencesAndFiles[actionReference] ?: return null

      return when (result.type) {
        Type.FILE -> result.fileUrl!!
        Type.EXCEPTION -> throw GitHubActionFileNotFoundException(result.exception!!)
      }
    }
  }

  fun registerActionFile(actionReference: GitHubActionReference, fileUrl: String) {
    lock.write {
      // A second registration only logs a warning; the new result still replaces the old one.
      if (referencesAndFiles[actionReference] != null) {
        LOG.warn("FileUrlOrExceptionMessage already registered for $actionReference")
      }

      referencesAndFiles[actionReference] =
        FileUrlOrExceptionMessage(type = Type.FILE, fileUrl = fileUrl)
    }
  }

  fun registerActionFailureToFind(actionReference: GitHubActionReference, exception: GitHubActionFileNotFoundException) {
    lock.write {
      if (referencesAndFiles[actionReference] != null) {
        LOG.warn("FileUrlOrExceptionMessage already registered for $actionReference")
      }

      referencesAndFiles[actionReference] =
        FileUrlOrExceptionMessage(type = Type.EXCEPTION, exception = exception.localizedMessage ?: "Unknown error while trying to find action")
    }
  }

  internal var lastOrgScanAt: Long = 0L
  private val inaccessibleRepos = mutableSetOf<GHRepositoryCoordinates>()

  // returns true if newly marked
  fun markRepoInaccessible(key: GHRepositoryCoordinates): Boolean = lock.write { inaccessibleRepos.add(key) }
  fun isRepoInaccessible(key: GHRepositoryCoordinates): Boolean = lock.read { key in inaccessibleRepos }
  /**
   * Returns true only if the repository was marked before.
   */
  fun clearInaccessibleRepo(key: GHRepositoryCoordinates): Boolean = lock.write { inaccessibleRepos.remove(key) }
  fun clearAllInaccessibleRepos() = lock.write { inaccessibleRepos.clear() }

  fun resetTtlGate() = lock.write { lastOrgScanAt = 0L }

  /**
   * Returns the remote scan job, or null when that scan is skipped by the TTL or already running;
   * the local scan job is never returned.
   */
  fun refreshCache(force: Boolean = false): Job? {
    val localProvider = project.service<LocalFilesProvider>()
    val remoteProvider = project.service<RemoteFilesProvider>()

    LOG.info("Refreshing actions catalog (force=$force)")

    if (isLocalScanning.compareAndSet(false, true)) {
      LOG.info("Starting local actions scan")

      val localJob = coroutineScope.launch(Dispatchers.IO, block = GitHubActionsCacheRefreshCacheLocalJobClosure(localProvider, this))

      localJob.invokeOnCompletion {
        isLocalScanning.set(false)
      }
    }

    if (!force) {
      val lastScan = lock.read { lastOrgScanAt }
      if (lastScan != 0L) {
        val ttl = orgScanTtlMs()
        val elapsed = System.currentTimeMillis() - lastScan
        // With the default TTL of 604,800,000 ms, a scan 1 hour ago (3,600,000 ms) skips the
        // remote scan. A negative elapsed time, as after a clock change, does not skip it.
        if (ttl > 0 && elapsed in 0..<ttl) {
          LOG.info("Skipping remote actions scan: last scan $elapsed ms ago, TTL=$ttl ms")
          return null
        }
      } else {
        LOG.info("Actions cache has never been scanned, proceeding with remote scan despite TTL")
      }
    }

    // Checked after the TTL so a skipped scan never takes the flag.
    if (!isRemoteScanning.compareAndSet(false, true)) {
      LOG.info("Remote actions scan is already in progress, skipping start of duplicate scan")
      return null
    }

    LOG.info("Starting remote actions scan")

    val job = coroutineScope.launch(Dispatchers.IO, block = GitHubActionsCacheRefreshCacheJobClosure(force, this, remoteProvider))

    job.invokeOnCompletion {
      isRemoteScanning.set(false)
    }

    return job
  }

}
