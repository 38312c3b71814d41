/*
 * Gathers static helpers for a push-messaging client: notification-permission checks, image MIME
 * detection from leading bytes, file-name building, component construction and small coroutine,
 * collection and string utilities. The helpers mostly stand alone: normalizeMimeType feeds
 * resolveMimeType, matchesAt feeds both byte-sniffing helpers, and detectImageMimeType calls
 * detectHeifMimeType for ftyp boxes. PushUtils itself only routes buildClientWithCallbacks into
 * buildClient, which subclasses must override. The only stored state read here lives in
 * preferences: the notify flag and the delegation-initialized flag.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.push2

import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Looper
import androidx.datastore.preferences.protobuf.ByteString
import app.checks.Checks
import app.client.ClientCallbacks
import app.client.ClientConnection
import app.client.ClientFailureCallbacks
import app.collections.CollectionBuilder
import app.components.Component
import app.components.ComponentType
import app.components.Dependency
import app.components.MessageListener
import app.connection.ClientOptions
import app.factory.FactoryHolder
import app.features.FeatureDefaults
import app.features.FeatureEntry
import app.library.ComponentHolder
import app.messaging.ComponentFactory
import app.messaging.NotificationPreferences
import ai.zenlenix.support.MimeTypes
import app.notification.DelegationTask
import app.notification.PushPreferences
import app.pool.BufferPool
import app.records.NotificationRecord
import app.records.PushRecord
import app.request.PushRequest
import app.support.NameSanitizer
import app.tasks.TaskCompletion
import com.huawei.hms.core.aidl.ArrayBufferPool
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.Collections
import java.util.HashSet
import java.util.Locale
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.unboxState

abstract class PushUtils {
    /**
     * Casts both callback objects to ClientOptions before delegating, so callbacks of any other
     * type fail with ClassCastException rather than reaching buildClient.
     */
    open fun buildClientWithCallbacks(
        context: Context,
        looper: Looper,
        request: PushRequest,
        options: Any?,
        connectionCallbacks: ClientCallbacks,
        connectionFailedCallbacks: ClientFailureCallbacks
    ): ClientConnection = buildClient(
        context,
        looper,
        request,
        options,
        connectionCallbacks as ClientOptions,
        connectionFailedCallbacks as ClientOptions
    )

    open fun buildClient(
        context: Context,
        looper: Looper,
        request: PushRequest,
        options: Any?,
        connectionCallbacks: ClientOptions,
        connectionFailedCallbacks: ClientOptions
    ): ClientConnection {
        // The base class has no client of its own; any subclass that is asked to build one must
        // override this method.
        throw UnsupportedOperationException("buildClient must be implemented")
    }

    companion object {
        @JvmStatic
        fun isNotificationEnabled(context: Context): Boolean {
            // A stored true value short-circuits the check and makes the method report
            // notifications as disabled.
            val notifyFlag = PushPreferences(context, "push_notify_flag").getBoolean("notify_msg_enable")
            if (notifyFlag) return false

            return when {
                // From API 33 the system NotificationManager answers directly; older levels fall
                // back to the app-op check by reflection.
                Build.VERSION.SDK_INT >= 33 -> {
                    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    nm.areNotificationsEnabled()
                }
                Build.VERSION.SDK_INT >= 24 -> isPostNotificationAllowed(context)
                else -> isPostNotificationAllowed(context)
            }
        }

        @JvmStatic
        fun matchesAt(bytes: ByteArray, offset: Int, value: String): Boolean {
            // Rejects a negative offset or a value that would run past the array, so the loop
            // below never indexes out of bounds.
            if (offset < 0 || value.length + offset > bytes.size) return false
            for (index in value.indices) {
                // Compares each char code truncated to a byte, so only single-byte characters
                // match; for example "PNG" at offset 1 needs bytes 0x50, 0x4E, 0x47.
                if (bytes[index + offset] != value[index].code.toByte()) return false
            }
            return true
        }

        @JvmStatic
        suspend fun ProducerScope<*>.awaitClose(block: () -> Unit) {
            // Fails fast unless the current coroutine's Job is this producer scope itself, because
            // the close callback must belong to the producer's own channel.
            check(kotlin.coroutines.coroutineContext[Job] === this) {
                "awaitClose() can only be invoked from the producer context"
            }
            try {
                suspendCancellableCoroutine<Unit> { continuation ->
                    invokeOnClose { continuation.resume(Unit) }
                }
            } finally {
                // Runs in finally so the cleanup block fires both on a normal close and when the
                // waiting coroutine is cancelled.
                block()
            }
        }

        @JvmStatic
        fun isPostNotificationAllowed(context: Context): Boolean {
            val opsManagerClass = AppOpsManager::class.java
            val appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager?
            val applicationInfo = context.applicationInfo
            val packageName = context.applicationContext.packageName
            val applicationInfoUid = applicationInfo.uid
            // The operation is looked up by reflection; any failure counts as allowed.
            return try {
                val opsManagerClass = Class.forName(opsManagerClass.name)
                val checkOpMethod = opsManagerClass.getMethod(
                    "checkOpNoThrow",
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    java.lang.String::class.java
                )
                val operationField = opsManagerClass.getDeclaredField("OP_POST_NOTIFICATION")
                // The operation constant is static, so the object passed to get is ignored and the
                // field's value is read.
                val operation = operationField.get(Integer::class.java) as Int
                (checkOpMethod.invoke(appOpsManager, operation, applicationInfoUid, packageName) as Int) == 0
            } catch (e: ClassNotFoundException) {
                // Each reflection failure, and any runtime error from the call, is treated as
                // permission granted.
                true
            } catch (e: NoSuchMethodException) {
                true
            } catch (e: NoSuchFieldException) {
                true
            } catch (e: InvocationTargetException) {
                true
            } catch (e: IllegalAccessException) {
                true
            } catch (e: RuntimeException) {
                true
            }
        }

        @JvmStatic
        fun normalizeMimeType(value: String?): String? {
            if (value == null) return null
            // Drops parameters after the first semicolon, then trims and lowercases; for example
            // "Image/PNG ; q=1" becomes "image/png", while "" or "; x" become null.
            val separatorIndex = value.indexOf(';')
            val base = if (separatorIndex >= 0) value.substring(0, separatorIndex) else value
            val normalized = base.trim().lowercase(Locale.US)
            return normalized.ifEmpty { null }
        }

        @JvmStatic
        fun detectHeifMimeType(bytes: ByteArray, offset: Int): String? = when {
            // Checks brand codes at the offset: AVIF brands win first, then HEIC/HEVC brands, then
            // the generic HEIF brands; an unknown brand yields null.
            matchesAt(bytes, offset, "avif") || matchesAt(bytes, offset, "avis") -> "image/avif"
            matchesAt(bytes, offset, "heic") ||
                matchesAt(bytes, offset, "heix") ||
                matchesAt(bytes, offset, "heim") ||
                matchesAt(bytes, offset, "heis") ||
                matchesAt(bytes, offset, "hevc") ||
                matchesAt(bytes, offset, "hevx") -> "image/heic"
            matchesAt(bytes, offset, "mif1") ||
                matchesAt(bytes, offset, "msf1") -> "image/heif"
            else -> null
        }

        @JvmStatic
        fun finalizeBuilder(builder: CollectionBuilder): CollectionBuilder {
            // Must be called on a still-mutable builder; after this it is read-only, and an empty
            // one is swapped for the shared EMPTY instance.
            builder.checkIsMutable()
            builder.isReadOnly = true
            return if (builder.length > 0) builder else CollectionBuilder.EMPTY
        }

        @JvmStatic
        fun createProxy(type: Class<*>, handler: InvocationHandler?): Any? {
            // A null handler gives null instead of a proxy; otherwise the proxy implements only
            // the given interface and is loaded through this class's loader.
            if (handler == null) return null
            return type.cast(
                Proxy.newProxyInstance(
                    PushUtils::class.java.classLoader,
                    arrayOf(type),
                    handler
                )
            )
        }

        @JvmStatic
        fun closeSafely(resource: java.io.Closeable?, error: Throwable?) {
            if (resource == null) return
            // With no pending error, a failure from close propagates to the caller unchanged.
            if (error == null) {
                resource.close()
                return
            }
            try {
                resource.close()
            } catch (closeError: Throwable) {
                // With a pending error, a close failure is attached to it as suppressed so the
                // original error stays the one the caller sees.
                error.addSuppressed(closeError)
            }
        }

        @JvmStatic
        fun buildComponent(
            name: String,
            description: String
        ): Component<*> {
            val holder = ComponentHolder(name, description)
            val builder = hashSetOf<ComponentType<*>>()
            val requiredDependencies = hashSetOf<Dependency<*>>()
            val optionalDependencies = hashSetOf<Dependency<*>>()
            // The component advertises only the ComponentHolder type and declares no dependencies;
            // the holder itself is wrapped in the MessageListener.
            builder.add(ComponentType.of(ComponentHolder::class.java))
            return Component(
                null,
                HashSet(builder),
                HashSet(requiredDependencies),
                0,
                1,
                MessageListener(0, holder),
                optionalDependencies
            )
        }

        @JvmStatic
        fun matchesCondition(current: String, comparison: String?): Boolean {
            // An exact match wins even when current is wrapped in parentheses; otherwise one outer
            // pair of parentheses may be removed before comparing.
            if (current == comparison) return true
            if (current.isEmpty()) return false

            var depth = 0
            current.forEachIndexed { index, character ->
                if (index == 0 && character != '(') return false

                if (character == '(') {
                    depth += 1
                } else if (character == ')') {
                    depth -= 1
                    // Depth returning to zero before the last character means the outer pair does
                    // not enclose the whole string; for example "(a)(b)" fails at index 2.
                    if (depth == 0 && index != current.length - 1) return false
                }
            }

            // Unbalanced input such as "(a" ends with depth 1 and is rejected.
            if (depth != 0) return false

            // For "( a )" compared to "a", the inner text "a" is trimmed and matches.
            val trimmed = current.substring(1, current.length - 1).trim()
            return trimmed == comparison
        }

        @JvmStatic
        fun escapeBytes(bytes: ByteString): String {
            // Produces a quoted-literal style escape: named escapes for quotes, backslash and
            // control characters, octal for the other unprintables.
            val sb = StringBuilder(bytes.size())
            for (i in 0 until bytes.size()) {
                when (val b = bytes.byteAt(i).toInt()) {
                    '"'.code -> sb.append("\\\"")
                    '\''.code -> sb.append("\\\'")
                    '\\'.code -> sb.append("\\\\")
                    '\u0007'.code -> sb.append("\\a")
                    '\b'.code -> sb.append("\\b")
                    '\n'.code -> sb.append("\\n")
                    '\r'.code -> sb.append("\\r")
                    '\t'.code -> sb.append("\\t")
                    0x0B /* vertical tab */ -> sb.append("\\v")
                    '\u000C'.code -> sb.append("\\f")
                    else -> {
                        // The byte arrives sign-extended, so every byte at or above 0x80 is
                        // negative and takes this branch along with control bytes.
                        if (b < ' '.code || b > '~'.code) {
                            // Non-printable bytes are written as three octal digits.
                            sb.append('\\')
                            // Only the low eight bits matter after masking; for 0xFF (int -1) the
                            // digits are 3, 7, 7, giving \377, and 0x01 gives \001.
                            sb.append(('0'.code + (b ushr 6 and 3)).toChar())
                            sb.append(('0'.code + (b ushr 3 and 7)).toChar())
                            sb.append(('0'.code + (b and 7)).toChar())
                        } else {
                            sb.append(b.toChar())
                        }
                    }
                }
            }
            return sb.toString()
        }

        @JvmStatic
        fun createBufferPool(page: Int): BufferPool =
            if (page == 2) ArrayBufferPool(4) else BufferPool(4)

        @JvmStatic
        fun formatCollection(collection: Collection<*>): String {
            // An empty collection yields only the closing brace, with no newline or trailing
            // comma.
            if (collection.isEmpty()) return " }"
            // prependIndent indents every line, blank ones included, so [1, 2] becomes "    \n
            // 1,\n    2\n    }," with the closing brace on its own indented line.
            return collection.joinToString(",\n", prefix = "\n", postfix = "\n").prependIndent() + "},"
        }

        @JvmStatic
        fun buildComponentWithFactory(
            name: String,
            factory: ComponentFactory<*>
        ): Component<*> {
            val interfaces = emptyArray<Class<*>>()
            val providedInterfaces = hashSetOf<ComponentType<*>>()
            val requiredDependencies = hashSetOf<Dependency<*>>()
            val optionalDependencies = hashSetOf<Dependency<*>>()
            // The component provides ComponentHolder and any listed interfaces, and must not
            // depend on a type it provides itself.
            providedInterfaces.add(ComponentType.of(ComponentHolder::class.java))
            for (interfaceType in interfaces) {
                Checks.checkNotNull(interfaceType, "Null interface")
                providedInterfaces.add(ComponentType.of(interfaceType))
            }

            val mainDependency = Dependency.of(android.content.Context::class.java)
            if (providedInterfaces.contains(mainDependency.type)) {
                throw IllegalArgumentException("Components are not allowed to depend on interfaces they themselves provide.")
            }
            // Context is the single required dependency; the factory is wrapped in FactoryHolder
            // together with the name.
            requiredDependencies.add(mainDependency)

            return Component(
                null,
                HashSet(providedInterfaces),
                HashSet(requiredDependencies),
                0,
                1,
                FactoryHolder(name, 8, factory),
                optionalDependencies
            )
        }

        @JvmStatic
        fun PushRecord.toRecord(): NotificationRecord {
            val uri = this.uri
            val timestamp = this.timestamp
            // Copies only the timestamp and uri; no other PushRecord fields reach the
            // NotificationRecord.
            return NotificationRecord(timestamp, uri)
        }

        @JvmStatic
        fun resolveMimeType(mimeType: String?, convertedType: String?): String? {
            // An explicit MIME type is returned as given, without normalizing it.
            if (mimeType != null) return mimeType
            val normalizedMimeType = normalizeMimeType(convertedType)
            return if (normalizedMimeType != null && normalizedMimeType.startsWith("image/") &&
                normalizedMimeType.length != 6 && !normalizedMimeType.contains("*")
            ) {
                normalizedMimeType
            } else {
                null
            }
        }

        @JvmStatic
        fun initNotificationDelegation(context: Context) {
            val prefs = NotificationPreferences.open(context)
            // Delegation setup runs once; after the stored flag is set, later calls return at
            // once.
            if (prefs.getBoolean("proxy_notification_initialized", false)) return

            val shouldDelegate = try {
                // Delegation defaults to on, and manifest meta-data under this key overrides it
                // only when the key is present.
                var delegate = true
                context.applicationContext.packageManager?.getApplicationInfo(
                    context.applicationContext.packageName,
                    android.content.pm.PackageManager.GET_META_DATA
                )?.let { info ->
                    val metaData = info.metaData
                    if (metaData != null && metaData.containsKey("firebase_messaging_notification_delegation_enabled")) {
                        delegate = info.metaData.getBoolean("firebase_messaging_notification_delegation_enabled")
                    }
                }
                delegate
            } catch (_: android.content.pm.PackageManager.NameNotFoundException) {
                // If the package's own info cannot be found, delegation stays enabled.
                true
            }

            // The delegation task runs only on API 29 and higher; older devices just produce an
            // already-completed result.
            if (Build.VERSION.SDK_INT >= 29) {
                DelegationTask(context, shouldDelegate, TaskCompletion()).run()
            } else {
                NameSanitizer.completedResult(null)
            }
        }

        @JvmStatic
        fun isFeatureEnabled(feature: String): Boolean {
            // Touches the defaults holder before the lookup.
            FeatureDefaults.DEFAULT
            // Collects every entry whose name equals the feature; the same name may appear more
            // than once.
            val featureEntries = Collections.unmodifiableSet(FeatureEntry.ALL).filterTo(hashSetOf()) {
                (it as FeatureEntry).name.equals(feature)
            }
            if (featureEntries.isEmpty()) {
                // A name with no matching entry is an error rather than false.
                throw RuntimeException("Unknown feature $feature")
            }

            return featureEntries.any {
                val featureEntry = it as FeatureEntry
                // One matching entry supported by either the platform or the runtime is enough for
                // true.
                featureEntry.isSupportedByPlatform() || featureEntry.isSupportedByRuntime()
            }
        }

        @JvmStatic
        fun isWhitespaceChar(value: Char): Boolean =
            Character.isWhitespace(value) || Character.isSpaceChar(value)

        @JvmStatic
        fun singletonListOf(value: Any?): List<Any?> {
            // The returned list is immutable, has exactly one element and allows that element to
            // be null.
            return java.util.Collections.singletonList(value)
        }

        @JvmStatic
        fun detectImageMimeType(bytes: ByteArray, length: Int): String? {
            // Clamps the claimed length to the array, so a too-large or negative length cannot
            // cause reads past the data.
            val safeLength = length.coerceIn(0, bytes.size)

            if (safeLength >= 3 &&
                bytes[0].toInt() and 0xFF == 0xFF &&
                bytes[1].toInt() and 0xFF == 0xD8 &&
                bytes[2].toInt() and 0xFF == 0xFF
            ) {
                return "image/jpeg"
            }

            if (safeLength >= 8 &&
                bytes[0].toInt() and 0xFF == 0x89 &&
                matchesAt(bytes, 1, "PNG") &&
                bytes[4].toInt() and 0xFF == 0x0D &&
                bytes[5].toInt() and 0xFF == 0x0A &&
                bytes[6].toInt() and 0xFF == 0x1A &&
                bytes[7].toInt() and 0xFF == 0x0A
            ) {
                return "image/png"
            }

            if (safeLength >= 6 && (matchesAt(bytes, 0, "GIF87a") || matchesAt(bytes, 0, "GIF89a"))) {
                return "image/gif"
            }

            if (safeLength >= 12 && matchesAt(bytes, 0, "RIFF") && matchesAt(bytes, 8, "WEBP")) {
                return "image/webp"
            }

            // A BMP also needs its four bytes at offsets 6 to 9 to be zero, which cuts false
            // matches on text that merely starts with "BM".
            if (safeLength >= 14 &&
                matchesAt(bytes, 0, "BM") &&
                bytes[6].toInt() and 0xFF == 0 &&
                bytes[7].toInt() and 0xFF == 0 &&
                bytes[8].toInt() and 0xFF == 0 &&
                bytes[9].toInt() and 0xFF == 0
            ) {
                return "image/bmp"
            }

            if (safeLength >= 12 && matchesAt(bytes, 4, "ftyp")) {
                // Offset 8 holds the major brand; AVIF or HEIC there is returned at once, while a
                // generic HEIF match is kept only as a fallback.
                var fallback = detectHeifMimeType(bytes, 8)
                if (fallback == "image/avif" || fallback == "image/heic") {
                    return fallback
                }

                // Scan the compatible brands that follow the major brand inside the ftyp box.
                val boxSize = (((bytes[0].toLong() and 0xFF) shl 24) or
                    ((bytes[1].toLong() and 0xFF) shl 16) or
                    ((bytes[2].toLong() and 0xFF) shl 8) or
                    (bytes[3].toLong() and 0xFF))
                // The big-endian box size bounds the scan only when it is at least 16; for a box
                // size of 24 and 100 bytes, offsets 16 and 20 are checked.
                val searchLimit = minOf(safeLength.toLong(), if (boxSize >= 16L) boxSize else safeLength.toLong()).toInt()
                var offset = 16
                while (offset + 4 <= searchLimit) {
                    val candidate = detectHeifMimeType(bytes, offset)
                    if (candidate == "image/avif" || candidate == "image/heic") {
                        return candidate
                    }
                    // The first generic HEIF brand found is kept, but a later AVIF or HEIC brand
                    // still takes priority.
                    if (candidate != null && fallback == null) {
                        fallback = candidate
                    }
                    offset += 4
                }

                // An ftyp box with no recognized brand gives null without trying the other
                // formats.
                return fallback
            }

            return null
        }

        // Starts the block in the caller's frame and completes the scope coroutine when it does not suspend.
        @JvmStatic
        fun <T> runSuspended(
            coroutine: ScopeCoroutine<T>,
            receiver: ScopeCoroutine<T>,
            block: suspend ScopeCoroutine<T>.() -> T
        ): Any? {
            val result = try {
                // The block runs in the caller's frame with coroutine as its completion, and a
                // thrown exception becomes a failed completion instead of escaping.
                block.startCoroutineUninterceptedOrReturn(receiver, coroutine)
            } catch (e: Throwable) {
                CompletedExceptionally(e, false)
            }
            if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
            val state = coroutine.makeCompletingOnce(result)
            // The scope must still wait for its child coroutines, so the caller sees a suspension
            // instead of a result.
            if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
            // A failed state is rethrown to the caller; a normal state is unwrapped into the plain
            // value.
            if (state is CompletedExceptionally) throw state.cause
            return state.unboxState()
        }

        @JvmStatic
        fun buildFileName(expectedName: String?, suffix: String): String {
            var base = when {
                // Null or blank names fall back to "image".
                expectedName == null || expectedName.trim().isEmpty() -> "image"
                else -> {
                    val sanitized = NameSanitizer.sanitize(expectedName)
                    // When the sanitizer reduces a different input to "sample-download", the
                    // generic "image" is used.
                    if ("sample-download" == sanitized && "sample-download" != expectedName.trim()) {
                        "image"
                    } else if (sanitized.lowercase(Locale.US).endsWith(".part")) {
                        // A trailing ".part" is removed; for example "clip.jpg.part" becomes
                        // "clip.jpg", and a remainder made only of dots and underscores becomes
                        // "image".
                        sanitized.substring(0, sanitized.length - 5).trim().let { trimmed ->
                            if (trimmed.isEmpty() ||
                                trimmed.replace(".", "").replace("_", "").trim().isEmpty()
                            ) {
                                "image"
                            } else trimmed
                        }
                    } else {
                        sanitized
                    }
                }
            }

            val separatorIndex = base.lastIndexOf('.')
            // A dot at index 0 is not a separator, so a name like ".hidden" keeps its text.
            if (separatorIndex > 0) {
                val extension = base.substring(separatorIndex + 1)
                val mimeType = MimeTypes.getMimeType(extension)
                // Removes an extension that MimeTypes maps to an image type or that equals the
                // suffix, so "photo.jpg" with ".png" ends up as "photo.png".
                if ((mimeType?.startsWith("image/") == true) ||
                    base.substring(separatorIndex).equals(suffix, ignoreCase = true)
                ) {
                    base = base.substring(0, separatorIndex)
                }
            }

            base = base.trim().ifEmpty { "image" }

            // The whole name is capped at 80 characters; with ".png" the base may keep at most 76.
            val availableLength = 80 - suffix.length
            if (base.length > availableLength) {
                base = base.substring(0, availableLength).trim()
                if (base.isEmpty()) {
                    base = "image"
                }
            }

            return base + suffix
        }
    }
}
